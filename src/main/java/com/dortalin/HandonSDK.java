package com.dortalin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.auth.AuthCredential;
import com.dortalin.admob.HandonAdMob;
import com.dortalin.admob.HandonAdMobCallback;
import com.dortalin.billing.HandonBillingCallback;
import com.dortalin.billing.HandonBillingMod;
import com.dortalin.facebook.HandonFacebook;
import com.dortalin.firebase.HandonFirebase;
import com.dortalin.google.HandonGoogle;
import com.dortalin.platform.HandonPlatformApi;
import com.dortalin.util.CSActivity;
import com.dortalin.util.PopupViewActivity;
import com.dortalin.util.WebViewActivity;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points (getters, push callbacks, AdMob calls) reach the per-instance submodules
 * through instance(), so every path ends up on the same single object.
 */
public class HandonSDK {

    /**
     * Advertising ID shared by all callers; it stays the empty string until the background task in
     * initAdid succeeds, and keeps that value when the user limits ad tracking.
     */
    private static String mAdid = "";

    private static final String LOG_TAG = "HandonSDK";

    // Request Codes.
    public static final int RC_FIREBASE_MESSAGING = 999;
    public static final int RC_GOOGLE_PERMISSIONS = 99;
    public static final int RC_GOOGLE_SIGN_IN = 9001;
    public static final int RC_GOOGLE_ACHIEVEMENTS = 9002;
    public static final int RC_GOOGLE_LEADERBOARDS = 9003;
    public static final int RC_GOOGLE_PURCHASE_REQUEST = 9004;
    public static final int RC_GOOGLE_SUBSCRIPTION_REQUEST = 9005;
    public static final int RC_GOOGLE_PLAYSERVICES_SIGN_IN = 9006;
    public static final int RC_FACEBOOK_SIGN_IN = 9011;
    public static final int RC_ONE_STORE_PURCHASE = 9101;
    public static final int RC_ONE_STORE_LOGIN = 9102;

    // Error Codes.
    public static final String ERROR_UNKNOWN = "-999";
    /**
     * Error codes are strings because getErrorInfo stores them in the JSON "code" field; the link
     * callbacks compare a parsed code with ERROR_FIREBASE_LOGIN using equals, so a changed value
     * here changes that match.
     */
    public static final String ERROR_JSONEXCEPTION = "-997";
    public static final String ERROR_IOEXCEPTION = "-998";
    public static final String ERROR_USERRECOVERABLEAUTHEXCEPTION = "-996";
    public static final String ERROR_GOOGLEAUTHEXCEPTION = "-995";
    public static final String ERROR_ADJUST_NOTINITIALIZED = "-1900";
    public static final String ERROR_UNITYADS_NOTINITIALIZED = "-1800";
    public static final String ERROR_TWITTER_NOTINITIALIZED = "-2000";
    public static final String ERROR_TWITTER_LOGIN = "-2001";
    public static final String ERROR_TWITTER_TWEET = "-2002";
    public static final String ERROR_ADMOB_NOTINITIALIZED = "-2100";
    public static final String ERROR_ADMOB_START = "-2101";
    public static final String ERROR_ADMOB_INVALIDADUNITID = "-2102";
    public static final String ERROR_ADMOB_NOTLOADEDAD = "-2103";
    public static final String ERROR_ADMOB_FAILLOAD = "-2104";
    public static final String ERROR_ONESTORE_NOTINITIALIZED = "-2300";

    public static final String ERROR_GOOGLE_NOTINITIALIZED = "-1200";
    public static final String ERROR_GOOGLE_LOGIN = "-1201";
    public static final String ERROR_GOOGLE_NOTSIGNEDIN = "-1202";
    public static final String ERROR_GOOGLE_ACHIEVEMENTS = "-1203";
    public static final String ERROR_GOOGLE_LEADERBOARDS = "-1204";
    public static final String ERROR_GOOGLE_LOGOUT = "-1205";
    public static final String ERROR_GOOGLE_SILENTLOGIN = "-1206";
    public static final String ERROR_GOOGLE_PLAYSERVICESLOGIN = "-1207";

    public static final String ERROR_FACEBOOK_NOTINITIALIZED = "-1300";
    public static final String ERROR_FACEBOOK_FACEBOOKEXCEPTION = "-1301";
    public static final String ERROR_FACEBOOK_AUTHORIZATIONEXCEPTION = "-1302";
    public static final String ERROR_FACEBOOK_DIALOGEXCEPTION = "-1303";
    public static final String ERROR_FACEBOOK_GRAPHRESPONSEEXCEPTION = "-1304";
    public static final String ERROR_FACEBOOK_OPERATIONCANCELEDEXCEPTION = "-1305";
    public static final String ERROR_FACEBOOK_SDKNOTINITIALIZEDEXCEPTION = "-1306";
    public static final String ERROR_FACEBOOK_SERVICEEXCEPTION = "-1307";
    public static final String ERROR_FACEBOOK_GRAPHAPI = "-1308";
    public static final String ERROR_FACEBOOK_REQUEST = "-1309";
    public static final String ERROR_FACEBOOK_SHARE = "-1310";

    public static final String ERROR_BILLING_NOTINITIALIZED = "-1500";
    public static final String ERROR_BILLING_SETUP = "-1501";
    public static final String ERROR_BILLING_QUARYINVECTORY = "-1502";
    public static final String ERROR_BILLING_CHECKRECEIPT = "-1503";
    public static final String ERROR_BILLING_PURCHASEFINISH = "-1504";
    public static final String ERROR_BILLING_PURCHASE = "-1505";

    /**
     * ERROR_FIREBASE_NOTINITIALIZED is what every Firebase wrapper below reports when
     * getFirebase() is null, which is also the case after an initSDK call that failed for lack of
     * a context.
     */
    public static final String ERROR_FIREBASE_NOTINITIALIZED = "-1000";
    public static final String ERROR_FIREBASE_SENDPUSHMESSAGE = "-1001";
    public static final String ERROR_FIREBASE_LOGIN = "-1002";
    public static final String ERROR_FIREBASE_FCMTOKENNOTREADY = "-1003";
    public static final String ERROR_FIREBASE_GOOGLENOTLINKED = "-1004";
    public static final String ERROR_FIREBASE_FACEBOOKNOTLINKED = "-1005";

    /**
     * Public and mutable; initSDK overwrites it on each call with its debug argument.
     */
    public static boolean is_debug = false;
    public static boolean IsReceivePushOnForeground = false;
    /**
     * Created on the first instance() call and never replaced, so all the non-static fields below
     * live on this one object for the whole process.
     */
    private static HandonSDK m_instance;

    /**
     * Set only by setSendPushMessageCallback, and only while Firebase exists; a later call
     * replaces the earlier listener, and onMessageSent and onSendError report to whichever
     * listener is current.
     */
    private static SDKCallback sSendPushMessageCallback;
    private static SDKCallback sTokenRefreshCallback;
    /**
     * Created by initSDK; gameLogTrace checks it for null, while the other platform server methods
     * call it directly, so initSDK must have run before any of them.
     */
    private HandonPlatformApi m_api;
    private HandonFirebase m_firebase;
    /**
     * Non-null only after initGoogle succeeded, since a failed init resets it to null.
     */
    private HandonGoogle m_google;
    private HandonFacebook m_facebook;
    /**
     * Holds the shared instance from HandonBillingMod.getInstance(); billingStart reconfigures
     * that same object on every purchase.
     */
    private HandonBillingMod m_billing;
    /**
     * Replaced by a fresh object on each initAdMob call; the AdMob entry points treat null as not
     * initialized.
     */
    private HandonAdMob m_admob;

    private WebView m_webView;

    public static int ProcessId;

    /**
     * Both set from Unity's current activity by onStart, through setContext.
     */
    private Context context;
    private Activity mainActivity;

    // Activity
    public static HandonSDK instance() {
        // Lazy creation without locking; the first caller creates the object and every later
        // caller gets the same one.
        if (m_instance == null) {
            m_instance = new HandonSDK();
        }
        return m_instance;
    }

    /**
     * The context must be an Activity, as the cast throws ClassCastException otherwise; onStart
     * always passes Unity's current activity, so context and mainActivity end up as the same
     * object.
     */
    private void setContext(Context context) {
        this.context = context;
        mainActivity = (Activity) context;
    }

    /**
     * Returns null until the first onStart; initAdid, loadWebPage, loadPopup and loadCSPage all
     * depend on a non-null value.
     */
    public Context getContext(){
        return this.context;
    }

    public Activity getMainActivity() { return this.mainActivity;}

    /**
     * Called from the initAdid background task, so readers on other threads may see the empty
     * string for a while after initAdid returns.
     */
    public static void setAdid(String mAdid) { HandonSDK.mAdid = mAdid; }
    public static String getAdid() { return HandonSDK.mAdid;}

    /**
     * Initializes SDK components.
     *
     * @param authorizationKey The secret key used for signing platform server requests.
     * @param debug Enables debug mode when true.
     */
    public boolean initSDK(String authorizationKey, boolean debug) {
        // Runs in a fixed order: API client and debug flags first, then Firebase, AdMob and
        // billing, then the server secret key, and only after that the context check. A second
        // call rebuilds m_api and m_admob, keeps an existing Firebase and billing object, and
        // nulls both again if the context is still missing.
        is_debug = debug;
        HandonLog.d(LOG_TAG, "HandonSDK, Enabled debug mode");

        m_api = new HandonPlatformApi();
        m_api.setDebugOption(debug);

        // CSActivity reads its debug flag from a static field, so it is set here once rather than
        // per launch in loadCSPage.
        CSActivity.setDebugOption(debug);


        // initFirebase creates the object only when m_firebase is null, so a Firebase object from
        // an earlier successful initSDK is reused instead of being initialised twice.
        initFirebase();
        initAdMob();
        initBilling(authorizationKey, debug);

        // The key and the JCA algorithm name are stored statically in HandonPlatformApi; per the
        // javadoc above, the key signs platform server requests, and it stays set even when
        // initSDK returns false.
        HandonPlatformApi.setPlatformServerSecretKey(authorizationKey, "HmacSHA256");

        // context is assigned only by onStart, through setContext. Calling initSDK before the first
        // onStart therefore returns false and discards Firebase and billing, while m_api, AdMob
        // and the server secret key stay set.
        if (context == null) {
            HandonLog.e(LOG_TAG, "HandonSDK initialization failed.");

            m_firebase = null;
            m_billing = null;

            return false;
        }



        return true;
    }

    //ads
    public void initAdid(){
        // The advertising ID lookup runs on AsyncTask's shared executor because the Play Services
        // call blocks and must not run on the main thread; it reads the context through
        // instance(), so onStart has to have run first.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HandonLog.d(LOG_TAG, "HandonSDK initAdid try");
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HandonSDK.instance().getContext());
                    final boolean isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                    // With limit ad tracking on, the ID is never stored and mAdid keeps its
                    // previous value, which is the empty string on a fresh start.
                    if (!isLimitAdTrackingEnabled) {
                        HandonSDK.setAdid(adInfo.getId());
                        HandonLog.d(LOG_TAG, "HandonSDK initAdid success");
                    }
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    HandonLog.d(LOG_TAG, "HandonSDK initAdid catch");
                    e.printStackTrace();
                }
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Submodule Initializers
    //////////////////////////////////////////////////////////////////////////////////////////

    public void initFirebase() {
        // The null check makes repeated calls harmless: init runs once per object, and only after
        // initSDK has cleared the field is a new one built.
        if (m_firebase == null) {
            m_firebase = new HandonFirebase();
            m_firebase.init();
        }
    }

    /**
     * Only takes the shared billing instance when none is held yet; repeated calls keep the same
     * object.
     */
    public void initBilling(String str, boolean debug) {
        HandonLog.d(LOG_TAG, "initBilling");
        if (m_billing == null) {
            m_billing = HandonBillingMod.getInstance();
        }
    }

    /**
     * No null check here, unlike initFirebase: every call builds a new AdMob object and drops the
     * previous one.
     */
    public void initAdMob() {
        m_admob = new HandonAdMob();
    }

    /**
     * Runs on every activity start, so the stored context always follows Unity's latest current
     * activity rather than the one seen at init.
     */
    public void onStart() {
        // Picks up Unity's current activity on every start, as context and main activity both.
        setContext(UnityPlayer.currentActivity);

        // On the very first onStart, before initSDK, m_firebase is still null, so Firebase does
        // not receive this start; it receives later ones.
        if (m_firebase != null) m_firebase.onStart();
    }

    public void onStop() {

        if (m_firebase != null) m_firebase.onStop();
    }

    /**
     * Firebase only receives start and stop, Google receives no lifecycle calls, and Facebook
     * receives only resume; pause and destroy go to AdMob alone.
     */
    public void onResume() {
        if (m_facebook != null) m_facebook.onResume();
        if (m_admob != null) m_admob.onResume();
    }
    public void onPause() {
        if (m_admob != null) m_admob.onPause();
    }
    public void onDestroy() {
        if (m_admob != null) m_admob.onDestroy();
    }
    //////////////////////////////////////////////////////////////////////////////////////////
    // Submodules initializers
    //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Initializes the Google components.
     *
     * @param webClientId The web client id for the game.
     * @return true if the initialization succeeded.
     */
    public boolean initGoogle(String webClientId) {
        // A new object replaces any earlier one before init runs, so a failed re-init also
        // discards a previously working Google module and leaves m_google null, which googleLogin
        // then reports as ERROR_GOOGLE_NOTINITIALIZED.
        m_google = new HandonGoogle();
        if (m_google.init(webClientId)) {
            return true;
        }

        m_google = null;
        return false;
    }

    /**
     * Initializes the Facebook components.
     */
    public void initFacebook(String appId) {
        // Unlike initGoogle, the result of init is not checked, so m_facebook is non-null after
        // this call whatever init did.
        m_facebook = new HandonFacebook();
        m_facebook.init(appId);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Getters
    //////////////////////////////////////////////////////////////////////////////////////////
    public static HandonPlatformApi getPlatform() {
        // These getters return null for any submodule not yet created; the callers below check for
        // null before use where they report an error.
        return instance().m_api;
    }
    public static HandonFirebase getFirebase() {
        return instance().m_firebase;
    }

    public static HandonBillingMod getBilling() {
        return instance().m_billing;
    }

    public static HandonGoogle getGoogle() {
        return instance().m_google;
    }

    public static HandonFacebook getFacebook() {
        return instance().m_facebook;
    }

    public static HandonAdMob getAdMob() {
        return instance().m_admob;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Callbacks
    //////////////////////////////////////////////////////////////////////////////////////////
    public static void onFCMTokenRefresh(String fcmToken) {
        // Sends {"data":{"pushToken":"<token>"},"state":{"ret_code":0,"message":"SUCCESS"}} to the
        // fixed GameObject "UnityPlugin", so the Unity side needs an object of that name with this
        // method. A null token is dropped by JSONObject.put, which leaves data as {}.
        JSONObject json = new JSONObject();
        try {
            json.put("pushToken", fcmToken);
        } catch (JSONException e) {
            e.getStackTrace();
        }

        callSDKResult("UnityPlugin", "__fromnative_OnFirebaseTokenRefresh", "FIREBASE", "SUCCESS", json.toString());
    }

    public static void setSendPushMessageCallback(SDKCallback user) {
        // When Firebase is missing, the listener is told at once and is not stored, so later send
        // results never reach it.
        if (HandonSDK.instance().getFirebase() == null) {
            user.onFail(getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        HandonSDK.sSendPushMessageCallback = user;
    }

    /**
     * Does nothing when no listener was registered; the uid string is passed on unchanged.
     */
    public static void onMessageSent(String uid) {
        if (sSendPushMessageCallback != null) {
            sSendPushMessageCallback.onSuccess(uid);
        }
    }

    /**
     * The uid goes into the subcode slot, so a failure for uid "m1" reaches the listener as
     * {"code":"-1001","subcode":"m1","msg":"<exception text>"}.
     */
    public static void onSendError(String uid, Exception exception) {
        if (sSendPushMessageCallback != null) {
            sSendPushMessageCallback.onFail(getErrorInfo(ERROR_FIREBASE_SENDPUSHMESSAGE, uid, exception.toString()));
        }
    }

    /**
     * Returns the empty string both when info is not JSON and when the key is missing, since
     * getString throws JSONException for a missing key; numbers are returned as their text.
     */
    public static String getItemFromInfo(String info, String item) {
        String item_str = "";
        try{
            JSONObject jsonObject = new JSONObject(info);
            item_str = jsonObject.getString(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item_str;
    }


    /**
     * Fills subcode with "0", so ("-1000", "x") gives {"code":"-1000","subcode":"0","msg":"x"}.
     */
    public static String getErrorInfo(String code, String msg) {
        return getErrorInfo(code, "0", msg);
    }

    /**
     * Always produces the three keys code, subcode and msg; a JSONException leaves info as the
     * empty string.
     */
    public static String getErrorInfo(String code, String subCode, String msg) {
        String info = "";

        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("subcode", subCode);
            json.put("msg", msg);

            info = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Wraps one value in a one-key object, e.g. ("info", "show video") gives {"info":"show
     * video"}; a null value is dropped by put and yields {}.
     */
    public static String stringToJson(String key, String value) {
        String s = "";
        try {
            JSONObject json = new JSONObject();
            json.put(key, value);
            s = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Sends one result to Unity as a JSON string through UnitySendMessage. objName names the
     * receiving GameObject and objMethod names its method. info must be JSON object text.
     * If info or any step here fails to parse, the JSONException is swallowed and the finally
     * block still sends ret, which is then the empty string.
     */
    public static void callSDKResult(String objName, final String objMethod, String module_name, String state, String info) {
        //unity callback
        String ret = "";
        // The state argument is used differently per module: PLATFORM ignores it and copies "data"
        // and "state" out of info itself, ADMOB and all other modules turn it into ret_code 0 or
        // -1 through addState.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject object = new JSONObject(info);
            // For PLATFORM, info must itself carry a "state" key; object.get throws when it is
            // missing, and Unity then receives the empty string.
            if(module_name.equals("PLATFORM")) {
                if (object.has("data"))
                    jsonObject.put("data", object.get("data"));
                jsonObject.put("state", object.get("state"));
            }else if(module_name.equals("ADMOB")){
                // For state "open" and info {"info":"x"}, data becomes
                // {"result":"open","message":"x"}.
                jsonObject.put("data", new JSONObject().put("result", state).put("message", object.getString("info")));
                // The comparison is case-insensitive through toUpperCase, so the callback states
                // "fail" and "error" give ret_code -1, while "receive", "open", "start", "finish",
                // "cancel" and "SUCCESS" give ret_code 0. info must contain a string "info" key,
                // as from stringToJson.
                if(state.toUpperCase().equals("ERROR") || state.toUpperCase().equals("FAIL"))
                    jsonObject = addState(-1, jsonObject);
                else
                    jsonObject = addState(0, jsonObject);
            }else{
                // Here only a state equal to SUCCESS in any case gives ret_code 0; "success" from
                // the link methods gives 0, while "already_in_use" and "fail" give ret_code -1
                // with message FAIL, the details staying under data.
                jsonObject.put("data", object);
                if(state.toUpperCase().equals("SUCCESS"))
                    jsonObject = addState(0, jsonObject);
                else
                    jsonObject = addState(-1, jsonObject);
            }
            // ret is assigned only after every put succeeded, so a partial object is never sent.
            ret = jsonObject.toString();

        } catch (JSONException e) {
            e.getStackTrace();
        } finally {
            HandonLog.i(LOG_TAG, "objName:" + objName + ", objMethod:" + objMethod + ", ret:" + ret);
            // Being in finally, the message goes out on both success and failure; Unity looks up
            // objName and objMethod by name, so a mismatch there drops the result silently on the
            // Unity side.
            UnityPlayer.UnitySendMessage(objName, objMethod, ret);
        }
    }

    /**
     * Parses info, adds a "state" object and returns the new text; with ret_code -1 and info
     * {"info":"x"} the result is {"info":"x","state":{"ret_code":-1,"message":"FAIL"}}. On a parse
     * error it returns the exception text instead of JSON.
     */
    private static String addState(int ret_code, String info){
        String result = "";
        try{
            JSONObject object = new JSONObject(info);
            String message;
            if (ret_code == 0)
                message = "SUCCESS";
            else
                message = "FAIL";
            // org.json's tokener accepts unquoted names and values, so this literal yields
            // ret_code as the number and message as the string SUCCESS or FAIL.
            JSONObject jo = new JSONObject("{ret_code:"+ret_code+",message:"+ message +"}");
            object.put("state", jo);
            result = object.toString();
        }catch (JSONException e){
            e.getStackTrace();
            result = e.toString();
        }

        return result;
    }

    /**
     * Changes the given object in place and returns it, replacing any existing "state" key;
     * callSDKResult relies on it to add state to the same object it later serialises.
     */
    private static JSONObject addState(int ret_code, JSONObject jsonObject){
        String message;
        try{
            if (ret_code == 0){
                message = "SUCCESS";
            }
            else {
                message = "FAIL";
            }
            JSONObject jo = new JSONObject("{ret_code:"+ret_code+",message:"+ message +"}");
            jsonObject.put("state", jo);
        }catch (JSONException e){
            e.getStackTrace();
        }

        return jsonObject;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Platform Server
    //////////////////////////////////////////////////////////////////////////////////////////

    public String gameLogTrace(String objName, String objMethod, String strParams) {
        // The server call runs on the caller's thread and its raw reply is both returned and
        // passed to callSDKResult; when m_api is null nothing is sent to Unity and "" is returned.
        String ret = "";
        try {
            if (m_api != null) {
                ret = m_api.logTrace(strParams);
                callSDKResult(objName, objMethod, "PLATFORM", "SUCCESS", ret);
            }
        } catch (IOException | JSONException e) {
            // Unity receives the empty string in this branch, because e.toString() is not JSON
            // object text and callSDKResult cannot parse it.
            callSDKResult(objName, objMethod, "PLATFORM", "FAIL", e.toString());
            e.getStackTrace();
        }

        return ret;
    }

    /**
     * Same shape as gameLogTrace but without the m_api null check; the caller gets the raw server
     * reply, while Unity gets only its "data" and "state" keys.
     */
    public String guestLogin(String objName, String objMethod, String params) {
        String ret = "";
        try {
            ret = m_api.guestLogin(params);
            callSDKResult(objName, objMethod, "PLATFORM", "SUCCESS", ret);
        } catch (IOException | JSONException e) {
            callSDKResult(objName, objMethod, "PLATFORM", "FAIL", e.toString());
            e.getStackTrace();
        }

        return ret;
    }

    /**
     * The server reply must contain a "state" key, or the PLATFORM branch of callSDKResult sends
     * Unity the empty string.
     */
    public String linkFirebase(String objName, String objMethod, String strParams) {
        String ret = "";
        try {
            ret = m_api.linkFirebase(strParams);
            callSDKResult(objName, objMethod, "PLATFORM", "SUCCESS", ret);
        } catch (IOException | JSONException e) {
            callSDKResult(objName, objMethod, "PLATFORM", "FAIL", e.toString());
            e.getStackTrace();
        }

        return ret;
    }

    /**
     * Like the other platform calls, strParams is passed through untouched; building it is left to
     * the Unity side.
     */
    public String linkSNS(String objName, String objMethod, String strParams) {
        String ret = "";
        try {
            ret = m_api.linkSNS(strParams);
            callSDKResult(objName, objMethod, "PLATFORM", "SUCCESS", ret);
        } catch (IOException | JSONException e) {
            callSDKResult(objName, objMethod, "PLATFORM", "FAIL", e.toString());
            e.getStackTrace();
        }

        return ret;
    }

    /**
     * Calls userBySns; the method names on this class and on HandonPlatformApi differ, so search
     * both when tracing a Unity call.
     */
    public String getUserBySNS(String objName, String objMethod, String strParams) {
        String ret = "";
        try {
            ret = m_api.userBySns(strParams);
            callSDKResult(objName, objMethod, "PLATFORM", "SUCCESS", ret);
        } catch (IOException | JSONException e) {
            callSDKResult(objName, objMethod, "PLATFORM", "FAIL", e.toString());
            e.getStackTrace();
        }

        return ret;
    }

    /**
     * Calls userByFuid on the platform client with the same success and failure reporting as
     * guestLogin.
     */
    public String getUserByFuid(String objName, String objMethod, String strParams) {
        String ret = "";
        try {
            ret = m_api.userByFuid(strParams);
            callSDKResult(objName, objMethod, "PLATFORM", "SUCCESS", ret);
        } catch (IOException | JSONException e) {
            callSDKResult(objName, objMethod, "PLATFORM", "FAIL", e.toString());
            e.getStackTrace();
        }

        return ret;
    }

    /**
     * Calls couponUse; the coupon outcome is judged by the server's own "state" in the reply, not
     * by the SUCCESS string passed here.
     */
    public String useCoupon(String objName, String objMethod, String strParams) {
        String ret = "";
        try {
            ret = m_api.couponUse(strParams);
            callSDKResult(objName, objMethod, "PLATFORM", "SUCCESS", ret);
        } catch (IOException | JSONException e) {
            callSDKResult(objName, objMethod, "PLATFORM", "FAIL", e.toString());
            e.getStackTrace();
        }

        return ret;
    }

    /**
     * Calls concurrentUser with the same blocking, synchronous pattern as the other platform
     * calls.
     */
    public String userConcurrent(String objName, String objMethod, String strParams) {
        String ret = "";
        try {
            ret = m_api.concurrentUser(strParams);
            callSDKResult(objName, objMethod, "PLATFORM", "SUCCESS", ret);
        } catch (IOException | JSONException e) {
            callSDKResult(objName, objMethod, "PLATFORM", "FAIL", e.toString());
            e.getStackTrace();
        }

        return ret;
    }

    /**
     * Calls receipt_validation and reports through callSDKResult like the other platform calls.
     */
    public String receiptValidation(String objName, String objMethod, String strParams) {
        String ret = "";
        try {
            ret = m_api.receipt_validation(strParams);
            callSDKResult(objName, objMethod, "PLATFORM", "SUCCESS", ret);
        } catch (IOException | JSONException e) {
            callSDKResult(objName, objMethod, "PLATFORM", "FAIL", e.toString());
            e.getStackTrace();
        } finally {
            // Returning from finally also discards any unchecked exception thrown in the try, so
            // this method always returns ret; the other platform methods let such exceptions reach
            // their caller.
            return ret;
        }
    }

    /**
     * Calls check_validation with the same reporting as guestLogin.
     */
    public String checkValidation(String objName, String objMethod, String strParams) {
        String ret = "";
        try {
            ret = m_api.check_validation(strParams);
            callSDKResult(objName, objMethod, "PLATFORM", "SUCCESS", ret);
        } catch (IOException | JSONException e) {
            callSDKResult(objName, objMethod, "PLATFORM", "FAIL", e.toString());
            e.getStackTrace();
        }

        return ret;
    }

    /**
     * Calls updateInfo with the same reporting as guestLogin.
     */
    public String updateInfo(String objName, String objMethod, String strParams) {
        String ret = "";
        try {
            ret = m_api.updateInfo(strParams);
            callSDKResult(objName, objMethod, "PLATFORM", "SUCCESS", ret);
        } catch (IOException | JSONException e) {
            callSDKResult(objName, objMethod, "PLATFORM", "FAIL", e.toString());
            e.getStackTrace();
        }

        return ret;
    }

    /**
     * Calls updatePushInfo with the same reporting as guestLogin.
     */
    public String updatePushInfo(String objName, String objMethod, String strParams) {
        String ret = "";
        try {
            ret = m_api.updatePushInfo(strParams);
            callSDKResult(objName, objMethod, "PLATFORM", "SUCCESS", ret);
        } catch (IOException | JSONException e) {
            callSDKResult(objName, objMethod, "PLATFORM", "FAIL", e.toString());
            e.getStackTrace();
        }

        return ret;
    }

    /**
     * Calls getReceipt with the same reporting as guestLogin.
     */
    public String getReceipt(String objName, String objMethod, String strParams) {
        String ret = "";
        try {
            ret = m_api.getReceipt(strParams);
            callSDKResult(objName, objMethod, "PLATFORM", "SUCCESS", ret);
        } catch (IOException | JSONException e) {
            callSDKResult(objName, objMethod, "PLATFORM", "FAIL", e.toString());
            e.getStackTrace();
        }

        return ret;
    }

    /**
     * Calls getMaintenance and sends its reply to Unity; loadPopup uses getMaintenanceObject for
     * the same parameters instead.
     */
    public String loadMaintenance(String objName, String objMethod, String strParams) {
        String ret = "";
        try {
            ret = m_api.getMaintenance(strParams);
            callSDKResult(objName, objMethod, "PLATFORM", "SUCCESS", ret);
        } catch (IOException | JSONException e) {
            callSDKResult(objName, objMethod, "PLATFORM", "FAIL", e.toString());
            e.getStackTrace();
        }

        return ret;
    }

    /**
     * The page settings travel through static fields on WebViewActivity that are set before the
     * activity starts, so a second call overwrites the first; getContext and getMainActivity must
     * be non-null, which needs onStart to have run.
     */
    public void loadWebPage(String lang, String gubun) {
        WebViewActivity.lang = lang;
        WebViewActivity.gubun = gubun;
        HandonLog.d(LOG_TAG, "loadWebPage");
        Intent intent = new Intent(HandonSDK.instance().getContext(), WebViewActivity.class);
        HandonSDK.instance().getMainActivity().startActivity(intent);
    }

    public void loadPopup(String strParams) {
        HandonLog.d(LOG_TAG, "loadPopup");

        JSONObject announces = new JSONObject();
        boolean isSuccessLoad = false;
        try {
            // getString gives JSON text whether "announces" holds an object or a string of JSON,
            // so both forms parse here; a missing key or a failed request leaves isSuccessLoad
            // false.
            JSONObject jsonObject = m_api.getMaintenanceObject(strParams);
            announces = new JSONObject(jsonObject.getString("announces"));
            isSuccessLoad = true;
        } catch (IOException | JSONException e) {
            e.getStackTrace();
        }

        // On failure no popup opens and nothing is sent to Unity; only the exception trace is
        // fetched.
        if(isSuccessLoad) {
            PopupViewActivity.message = announces.toString();
            Intent intent = new Intent(HandonSDK.instance().getContext(), PopupViewActivity.class);
            HandonSDK.instance().getMainActivity().startActivity(intent);
        }
    }

    /**
     * All six values are static fields on CSActivity, so the last call's values are what the next
     * launch sees; market must be non-null, as toUpperCase runs on it, and "one" becomes "ONE".
     */
    public void loadCSPage(String lang, String gubun, String game_id, String player_code, String market, String ver) {
        CSActivity.game_id = game_id;
        CSActivity.player_code = player_code;
        CSActivity.market = market.toUpperCase();
        CSActivity.ver = ver;
        CSActivity.lang = lang;
        CSActivity.gubun = gubun;

        HandonLog.d(LOG_TAG, "loadCSPage");
        Intent intent = new Intent(HandonSDK.instance().getContext(), CSActivity.class);
        HandonSDK.instance().getMainActivity().startActivity(intent);
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // Firebase
    //////////////////////////////////////////////////////////////////////////////////////////
    public void loginFirebaseAnonymously(final String objName, final String objMethod) {
        // Results arrive later through the SDKCallback, on whatever thread the Firebase module
        // calls it, and each outcome goes to the same objName and objMethod; the success text must
        // be JSON object text for callSDKResult to send anything but "".
        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        HandonSDK.instance().getFirebase().loginAnonymously(new SDKCallback() {
            @Override
            public void onSuccess(String uid) {
                callSDKResult(objName, objMethod, "FIREBASE", "SUCCESS", uid);
            }

            @Override
            public void onFail(String exception) {
                callSDKResult(objName, objMethod, "FIREBASE", "FAIL", exception);
            }
        });
    }

    /**
     * Same guard and reporting pattern as loginFirebaseAnonymously, with deleteUser as the
     * operation.
     */
    public void firebaseDeleteUser(final String objName, final String objMethod) {
        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        HandonSDK.instance().getFirebase().deleteUser(new SDKCallback(){
            @Override
            public void onSuccess(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "SUCCESS", info);
            }

            @Override
            public void onFail(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "FAIL", info);
            }
        });
    }

    /**
     * On success getUserInfo is called twice, once for Unity and once for the return value.
     * Without Firebase the single-quoted literal still parses with org.json, so Unity gets data
     * {"info":"Firebase is not initialize."} with ret_code -1, and the caller gets
     * {"info":"Firebase is not initialize.","state":{"ret_code":-1,"message":"FAIL"}}.
     */
    public String firebaseLoginInfo(String objName, final String objMethod){
        if(m_firebase != null) {
            callSDKResult(objName, objMethod, "FIREBASE", "SUCCESS", m_firebase.getUserInfo());
            return m_firebase.getUserInfo().toString();
        }else{
            String info = "{info:'Firebase is not initialize.'}";
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", info);
            info = addState(-1, info);
            return info;
        }
    }

    /**
     * Reports SUCCESS with data {} in every case, including when Firebase was never created.
     */
    public void logoutFirebase(String objName, String objMethod) {
        if(m_firebase != null) {
            m_firebase.logout();
        }
        callSDKResult(objName, objMethod, "FIREBASE", "SUCCESS", "{}");
    }

    /**
     * Links a Google id token to the current Firebase user under provider "google.com"; the
     * lowercase "success" still maps to ret_code 0 in callSDKResult.
     */
    public void linkGoogleOnFirebase(final String objName, final String objMethod, final String idToken) {
        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        AuthCredential credential = HandonFirebase.getGoogleCredential(idToken);
        String providerName = "google.com";
        HandonSDK.instance().getFirebase().linkWithCredential(providerName, credential, new SDKCallback(){
            @Override
            public void onSuccess(String info){
                String result = HandonFirebase.addGoogleLoginInfo(info);
                callSDKResult(objName, objMethod, "FIREBASE", "success", result);
            }

            @Override
            public void onFail(String info){
                String code = getItemFromInfo(info, "code");
                String subCode = getItemFromInfo(info, "subcode");
                // Both keys come from getItemFromInfo, which gives "" for unparsable info, so such
                // failures fall to the plain "fail" branch. For
                // {"code":"-1002","subcode":"ERROR_CREDENTIAL_ALREADY_IN_USE",...} Unity gets
                // state "already_in_use", which callSDKResult turns into ret_code -1 with the
                // enriched info under data.
                if(code.equals(ERROR_FIREBASE_LOGIN) && subCode.equals("ERROR_CREDENTIAL_ALREADY_IN_USE")) {
                    String result = HandonFirebase.addGoogleLoginInfo(info);
                    callSDKResult(objName, objMethod, "FIREBASE", "already_in_use", result);
                }
                else
                    callSDKResult(objName, objMethod, "FIREBASE", "fail", info);
            }
        });
    }

    /**
     * Same flow as linkGoogleOnFirebase with a Facebook access token and provider "facebook.com",
     * including the already-in-use branch and the same result enrichment.
     */
    public void linkFacebookOnFirebase(final String objName, final String objMethod, final String accessToken) {
        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        AuthCredential credential = HandonFirebase.getFacebookCredential(accessToken);
        String providerName = "facebook.com";
        HandonSDK.instance().getFirebase().linkWithCredential(providerName, credential, new SDKCallback(){
            @Override
            public void onSuccess(String info){
                String result = HandonFirebase.addGoogleLoginInfo(info);
                callSDKResult(objName, objMethod, "FIREBASE", "success", result);
            }

            @Override
            public void onFail(String info){
                String code = getItemFromInfo(info, "code");
                String subCode = getItemFromInfo(info, "subcode");
                if(code.equals(ERROR_FIREBASE_LOGIN) && subCode.equals("ERROR_CREDENTIAL_ALREADY_IN_USE")) {
                    String result = HandonFirebase.addGoogleLoginInfo(info);
                    callSDKResult(objName, objMethod, "FIREBASE", "already_in_use", result);
                }
                else
                    callSDKResult(objName, objMethod, "FIREBASE", "fail", info);
            }
        });
    }

    /**
     * Removes the "google.com" provider from the current Firebase user; "success" maps to ret_code
     * 0 and "fail" to -1.
     */
    public void unlinkWithGoogle(final String objName, final String objMethod){
        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        String providerName = "google.com";
        HandonSDK.instance().getFirebase().unlink(providerName, new SDKCallback(){
            @Override
            public void onSuccess(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "success", info);
            }

            @Override
            public void onFail(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "fail", info);
            }
        });
    }

    /**
     * Same as unlinkWithGoogle for the "facebook.com" provider.
     */
    public void unlinkWithFacebook(final String objName, final String objMethod){
        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        String providerName = "facebook.com";
        HandonSDK.instance().getFirebase().unlink(providerName, new SDKCallback(){
            @Override
            public void onSuccess(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "success", info);
            }

            @Override
            public void onFail(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "fail", info);
            }
        });
    }

    /**
     * The log line is written before the Firebase check, so it appears even when the call fails at
     * once; the email itself is not logged.
     */
    public void sendEmailForFirebaseLink(final String objName, final String objMethod, final String email){
        HandonLog.i(LOG_TAG, "objName:"+objName+",objMethod:"+objMethod);

        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        HandonSDK.instance().getFirebase().sendMailForLink(email, new SDKCallback(){
            @Override
            public void onSuccess(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "SUCCESS", info);
            }

            @Override
            public void onFail(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "FAIL", info);
            }
        });
    }

    /**
     * Takes no email or link argument; whatever loginEmailLink needs comes from the Firebase
     * module's own state.
     */
    public void signInEmailLink(final String objName, final String objMethod){
        HandonLog.i(LOG_TAG, "objName:"+objName+",objMethod:"+objMethod);

        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        HandonSDK.instance().getFirebase().loginEmailLink(new SDKCallback() {
            @Override
            public void onSuccess(String uid) {
                callSDKResult(objName, objMethod, "FIREBASE", "SUCCESS", uid);
            }

            @Override
            public void onFail(String exception) {
                callSDKResult(objName, objMethod, "FIREBASE", "FAIL", exception);
            }
        });
    }

    /**
     * Only objName and objMethod are logged, never the email or password, which go straight to
     * createUserWithEmail.
     */
    public void signUpFirebaseWithEmail(final String objName, final String objMethod, final String email, final String password){
        HandonLog.i(LOG_TAG, "objName:"+objName+",objMethod:"+objMethod);

        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        HandonSDK.instance().getFirebase().createUserWithEmail(email, password, new SDKCallback() {
            @Override
            public void onSuccess(String uid) {
                callSDKResult(objName, objMethod, "FIREBASE", "SUCCESS", uid);
            }

            @Override
            public void onFail(String exception) {
                callSDKResult(objName, objMethod, "FIREBASE", "FAIL", exception);
            }
        });
    }

    /**
     * Signs in with email and password; the success info from the Firebase module goes under data
     * unchanged.
     */
    public void signInFirebaseWithEmail(final String objName, final String objMethod, final String email, final String password){
        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        HandonSDK.instance().getFirebase().loginEmail(email, password, new SDKCallback(){
            @Override
            public void onSuccess(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "SUCCESS", info);
            }

            @Override
            public void onFail(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "FAIL", info);
            }
        });
    }

    /**
     * Asks Firebase to mail a password reset link to the given address, with the usual
     * not-initialized guard.
     */
    public void sendPasswordResetEmail(final String objName, final String objMethod, final String email){
        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        HandonSDK.instance().getFirebase().sendPasswordResetEmail(email, new SDKCallback(){
            @Override
            public void onSuccess(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "SUCCESS", info);
            }

            @Override
            public void onFail(String exception) {
                callSDKResult(objName, objMethod, "FIREBASE", "FAIL", exception);
            }
        });
    }

    /**
     * Sends a verification mail for the current Firebase user, with the usual not-initialized
     * guard.
     */
    public void emailVerification(final String objName, final String objMethod){
        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        HandonSDK.instance().getFirebase().emailVerification(new SDKCallback(){
            @Override
            public void onSuccess(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "SUCCESS", info);
            }

            @Override
            public void onFail(String exception) {
                callSDKResult(objName, objMethod, "FIREBASE", "FAIL", exception);
            }
        });
    }

    /**
     * Re-authenticates the current user with email and password, with the usual guard and
     * reporting.
     */
    public void reAuthenticate(final String objName, final String objMethod, final String email, final String password){
        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        HandonSDK.instance().getFirebase().reauthenticate(email, password, new SDKCallback(){
            @Override
            public void onSuccess(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "SUCCESS", info);
            }

            @Override
            public void onFail(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "FAIL", info);
            }
        });
    }

    /**
     * Passes name and photoUrl to the Firebase module unchanged; checking them is left to that
     * module.
     */
    public void updateProfile(final String objName, final String objMethod, final String name, final String photoUrl){
        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        HandonSDK.instance().getFirebase().updateProfile(name, photoUrl, new SDKCallback(){
            @Override
            public void onSuccess(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "SUCCESS", info);
            }

            @Override
            public void onFail(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "FAIL", info);
            }
        });
    }

    /**
     * Changes the current user's email through the Firebase module, with the usual guard and
     * reporting.
     */
    public void updateEmail(final String objName, final String objMethod, final String email){
        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        HandonSDK.instance().getFirebase().updateEmail(email, new SDKCallback(){
            @Override
            public void onSuccess(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "SUCCESS", info);
            }

            @Override
            public void onFail(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "FAIL", info);
            }
        });
    }

    /**
     * Changes the current user's password through the Firebase module; the password is not logged
     * here.
     */
    public void updatePassword(final String objName, final String objMethod, final String password){
        if (HandonSDK.instance().getFirebase() == null) {
            callSDKResult(objName, objMethod, "FIREBASE", "FAIL", getErrorInfo(ERROR_FIREBASE_NOTINITIALIZED, "Firebase is not initialized."));
            return;
        }

        HandonSDK.instance().getFirebase().updatePassword(password, new SDKCallback(){
            @Override
            public void onSuccess(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "SUCCESS", info);
            }

            @Override
            public void onFail(String info){
                callSDKResult(objName, objMethod, "FIREBASE", "FAIL", info);
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Google Login
    //////////////////////////////////////////////////////////////////////////////////////////
    public void googleLogin(final String objName, final String objMethod) {
        // On success the callback's info is only logged; Unity instead receives the module's
        // profile data, read after the login completed, as data with ret_code 0.
        HandonLog.d(LOG_TAG, "google_login started, objName:"+objName+", objMethod:"+objMethod);

        if(m_google != null) {
            m_google.login(new SDKCallback(){
                @Override
                public void onSuccess(String info){
                    JSONObject profile = m_google.getProfileData();
                    callSDKResult(objName, objMethod, "GOOGLE", "SUCCESS", profile.toString());
                    HandonLog.d(LOG_TAG, "google_login success : " + info);
                }
                @Override
                public void onFail(String info){
                    callSDKResult(objName, objMethod, "GOOGLE", "FAIL", info);
                    HandonLog.d(LOG_TAG, "google_login fail : " + info);
                }
            });
        } else {
            callSDKResult(objName, objMethod, "GOOGLE", "FAIL", getErrorInfo(ERROR_GOOGLE_NOTINITIALIZED, "Google is not initialized."));
            HandonLog.d(LOG_TAG, "Google is not initialized.");
        }
    }

    /**
     * Unlike googleLogin, sends nothing to Unity when Google was not initialized, so a Unity
     * caller receives no reply in that case.
     */
    public void googleLogout(String objName, String objMethod) {
        if(m_google != null) {
            m_google.logout();
            callSDKResult(objName, objMethod, "GOOGLE", "SUCCESS", "{}");
        }
    }

    /**
     * Both outcomes are only logged; no result goes to Unity, and nothing happens without a Google
     * module.
     */
    public void startPlayerServices(){
        if(m_google != null) {
            m_google.loginPlayServices(new SDKCallback(){
                @Override
                public void onSuccess(String info){
                    HandonLog.d(LOG_TAG, "startPlayerServices success : " + info);
                }
                @Override
                public void onFail(String info){
                    HandonLog.d(LOG_TAG, "startPlayerSevices fail : " + info);
                }
            });
        }
    }

    /**
     * Requires a successful initGoogle, as m_google is used without a null check; the same profile
     * text is sent to Unity and returned.
     */
    public String getGoogleProfile(String objName, String objMethod) {
        JSONObject profile = m_google.getProfileData();
        HandonLog.d(LOG_TAG, "profile:" + profile);
        callSDKResult(objName, objMethod, "GOOGLE", "SUCCESS", profile.toString());
        return profile.toString();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Facebook Login
    //////////////////////////////////////////////////////////////////////////////////////////
    public void facebookLogin(final String objName, final String objMethod) {
        // getFacebook() returns this same m_facebook through the singleton; on success Unity
        // receives the profile data rather than the callback's info.
        if(m_facebook != null) {
            getFacebook().login(new SDKCallback(){
                @Override
                public void onSuccess(String info){
                    callSDKResult(objName, objMethod, "FACEBOOK", "SUCCESS", m_facebook.getProfileData().toString());
                }
                @Override
                public void onFail(String info){
                    callSDKResult(objName, objMethod, "FACEBOOK", "FAIL", info);
                    HandonLog.d(LOG_TAG, "facebook_login fail : " + info);
                }
            });
        }
        else {
            callSDKResult(objName, objMethod, "FACEBOOK", "FAIL", getErrorInfo(ERROR_FACEBOOK_NOTINITIALIZED, "Facebook is not initialized."));
            HandonLog.d(LOG_TAG, "Facebook is not initialize");
        }
    }

    /**
     * Like googleLogout, sends nothing to Unity when Facebook was not initialized.
     */
    public void facebookLogout(String objName, String objMethod) {
        if(m_facebook != null) {
            m_facebook.logout();
            callSDKResult(objName, objMethod, "FACEBOOK", "SUCCESS", "{}");
        }
    }

    /**
     * Returns the profile with a "state" key added, e.g.
     * {...,"state":{"ret_code":0,"message":"SUCCESS"}}, while Unity gets
     * {"data":profile,"state":...}. Without Facebook the return value is the bare getErrorInfo
     * JSON, with no state key.
     */
    public String getFacebookProfileData(String objName, String objMethod){
        if(m_facebook != null) {
            String result = addState(0, m_facebook.getProfileData()).toString();
            callSDKResult(objName, objMethod, "FACEBOOK", "SUCCESS", m_facebook.getProfileData().toString());
            return result;
        }
        else {
            String result = getErrorInfo(ERROR_FACEBOOK_NOTINITIALIZED, "Facebook is not initialized.");
            callSDKResult(objName, objMethod, "FACEBOOK", "FAIL", result);
            return result;
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // Billing
    //////////////////////////////////////////////////////////////////////////////////////////
    public void billingStart(final String objName, final String objMethod, String product_id) {
        HandonLog.d(LOG_TAG, "product_id:" + product_id);
        // A blank or whitespace-only id ends the call with only a log line and no Unity reply;
        // product_id must be non-null, as trim runs on it.
        if(product_id.trim().length() == 0) {
            HandonLog.d(LOG_TAG, "billingStart product_id length is 0");
            return;
        }

        // With no billing module the call also ends without any Unity reply.
        if(m_billing != null) {
            List<String> product_list = new ArrayList<>();
            product_list.add(product_id);

            // Reconfigures the shared billing instance for this purchase only: the current main
            // activity, a one-item product list, and callbacks that only log connection and
            // product-check codes.
            m_billing
                    .whereToUse(mainActivity)
                    .setContentsList(product_list)
                    .setBillingModuleCallback(new HandonBillingCallback() {
                        @Override
                        public void onStoreConnection(HandonBillingMod mod, int responseCode) {
                            HandonLog.d(LOG_TAG, "onStoreConnection:" + responseCode);
                        }

                        @Override
                        public void onCheckProduct(HandonBillingMod mod, int responseCode) {
                            HandonLog.d(LOG_TAG, "onCheckProduct:" + responseCode);
                        }
                    });
            // The Unity target is handed to the billing module before start(), so it has to be set
            // on each purchase, not once.
            m_billing.setObjString(objName, objMethod);
            m_billing.start();
        }
    }

    public void product_check(String product_id) {
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Admob Advertisement
    //////////////////////////////////////////////////////////////////////////////////////////
    public static void adMobInitRewardedVideoAd(final String objName, final String objMethod) {
        // Registers the rewarded-video callback for this Unity target and then reports SUCCESS at
        // once, so Unity receives {"data":{"result":"SUCCESS","message":"Admob is
        // loaded."},"state":{"ret_code":0,"message":"SUCCESS"}}.
        if(HandonSDK.instance().getAdMob() == null) {
            callSDKResult(objName, objMethod, "ADMOB", "FAIL", stringToJson("info", "Admob is not loaded."));
            return;
        }
        HandonLog.d(LOG_TAG, "adMobInitRewardedVideoAd");
        rvAdSetResultCallback(objName, objMethod);
        callSDKResult(objName, objMethod, "ADMOB", "SUCCESS", stringToJson("info", "Admob is loaded."));
    }

    /**
     * Calling adMobInitRewardedVideoAd first re-registers the callback for this target and sends
     * its SUCCESS message before the load request, so Unity sees that reply first and the ad
     * events after it.
     */
    public static void rvAdLoadRequestWithId(final String objName, final String objMethod, final String unitId) {
        if(HandonSDK.instance().getAdMob() == null) {
            callSDKResult(objName, objMethod, "ADMOB", "FAIL", stringToJson("info", "Admob is not initialized."));
            return;
        }

        adMobInitRewardedVideoAd(objName, objMethod);
        HandonLog.d(LOG_TAG, "rvAdLoadRequestWithId");
        getAdMob().getHandonRewardedVideoAd().loadRewardedVideoAd(unitId);
    }

    /**
     * Has no null check of its own and relies on its callers having checked getAdMob(); each event
     * becomes a lowercase state, and callSDKResult maps only "fail" and "error" to ret_code -1.
     */
    public static void rvAdSetResultCallback(final String objName, final String objMethod) {
        getAdMob().getHandonRewardedVideoAd().setResultCallBack(new HandonAdMobCallback(){
            @Override
            public void onReceive(String msg){
                HandonLog.d(LOG_TAG + "-onReceive", msg);
                String info = stringToJson("info", msg);
                callSDKResult(objName, objMethod, "ADMOB", "receive", info);
            }
            @Override

            public void onFail(String msg){
                HandonLog.d(LOG_TAG + "-onFail", msg);
                String info = stringToJson("info", msg);
                callSDKResult(objName, objMethod, "ADMOB", "fail", info);
            }

            @Override
            public void onOpen(String msg) {
                HandonLog.d(LOG_TAG + "-onOpen", msg);
                String info = stringToJson("info", msg);
                callSDKResult(objName, objMethod, "ADMOB", "open", info);
            }

            @Override
            public void onStart(String msg) {
                HandonLog.d(LOG_TAG + "-onStart", msg);
                String info = stringToJson("info", msg);
                callSDKResult(objName, objMethod, "ADMOB", "start", info);
            }

            @Override
            public void onFinish(String msg) {
                HandonLog.d(LOG_TAG + "-onFinish", msg);
                String info = stringToJson("info", msg);
                callSDKResult(objName, objMethod, "ADMOB", "finish", info);
            }

            @Override
            public void onCancel(String msg) {
                HandonLog.d(LOG_TAG + "-onCancel", msg);
                String info = stringToJson("info", msg);
                callSDKResult(objName, objMethod, "ADMOB", "cancel", info);
            }

            @Override
            public void onError(String msg) {
                HandonLog.d(LOG_TAG + "-onError", msg);
                String info = stringToJson("info", msg);
                callSDKResult(objName, objMethod, "ADMOB", "error", info);
            }
        });
    }

    /**
     * The SUCCESS "show video" reply goes out right after show() is called, before any ad event;
     * whether the ad opened, finished or was cancelled comes later through the registered callback
     * states.
     */
    public static void rvAdShow(final String objName, final String objMethod, final String reward) {
        if(HandonSDK.instance().getAdMob() == null) {
            callSDKResult(objName, objMethod, "ADMOB", "FAIL", stringToJson("info", "Admob is not initialized."));
            return;
        }

        getAdMob().getHandonRewardedVideoAd().show(reward);
        callSDKResult(objName, objMethod, "ADMOB", "SUCCESS", stringToJson("info", "show video"));
    }
    //////////////////////////////////////////////////////////////////////////////////////////

    // Events.
    public void onActivityResult(int request, int result, Intent data) {
        // Every request code is forwarded unfiltered to both modules, Google first, and is not
        // passed on to Firebase, billing or AdMob.
        HandonLog.v(LOG_TAG, "onActivityResult - request:" + request + ", result : " + result);

        if (m_google != null) {
            m_google.onActivityResult(request, result, data);
        }

        if (m_facebook != null) {
            m_facebook.onActivityResult(request, result, data);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Test
    //////////////////////////////////////////////////////////////////////////////////////////
    private void ShowToast(String msg) {
        // Uses the stored context, which is null until onStart has run.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Bypasses callSDKResult, so Unity receives plain text such as "Manufacturer:X, Model:Y,
     * Version:Z" with no data or state wrapper.
     */
    private void AndroidVersionCheck(String objName, String objMethod) {
        String msg = "Manufacturer:" + Build.MANUFACTURER
                + ", Model:" + Build.MODEL
                + ", Version:" +Build.VERSION.RELEASE;
        UnityPlayer.UnitySendMessage(objName, objMethod, msg);
        HandonLog.d(LOG_TAG, msg);
    }
}
