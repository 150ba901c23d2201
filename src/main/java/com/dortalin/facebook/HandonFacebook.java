/*
 * Wraps the Facebook SDK for login, permissions, game requests, link sharing, notifications and
 * profile data, and reports outcomes through SDKCallback. init() must run first: it sets the app
 * ID, initializes the SDK, starts app-event logging and creates the shared CallbackManager. Most
 * methods check mIsInit and fail with ERROR_FACEBOOK_NOTINITIALIZED until then. Dialog and login
 * callbacks are registered on the shared CallbackManager, so they fire only when the host forwards
 * activity results through onActivityResult. A token string cached in mAccessToken by
 * askPermission lets login() answer without any UI. Facebook exceptions are turned into error
 * strings by getErrorInfoFromFacebookException.
 */
package com.dortalin.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.FacebookGraphResponseException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.FacebookSdkNotInitializedException;
import com.facebook.FacebookServiceException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.dortalin.HandonLog;
import com.dortalin.HandonSDK;
import com.dortalin.SDKCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HandonFacebook {
    private static final String LOG_TAG = "HandonSDK Facebook";
    private CallbackManager mCallbackManager;
    private ProfileTracker mProfileTracker;

    /**
     * False until init() runs. Nothing in this class sets it back to false.
     */
    private boolean mIsInit;
    /**
     * An empty string means no token is cached. It is filled by askPermission and cleared by
     * logout, and it stays null until init sets it to "".
     */
    private String mAccessToken;

    public String getmAccessToken() {
        return mAccessToken;
    }

    public void setmAccessToken(String mAccessToken) {
        this.mAccessToken = mAccessToken;
    }

    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    public void setCallbackManager(CallbackManager callbackManager) {
        this.mCallbackManager = callbackManager;
    }

    public ProfileTracker getProfileTracker() {
        return mProfileTracker;
    }

    public void setProfileTracker(ProfileTracker profileTracker) {
        this.mProfileTracker = profileTracker;
    }

    /**
     * A null applicationID throws a NullPointerException at the log call, before any SDK setup
     * happens.
     */
    public void init(String applicationID){
        HandonLog.d(LOG_TAG,"Initializing Facebook."+applicationID.toString());
        // The ID is set before sdkInitialize so that the initialization step uses it.
        FacebookSdk.setApplicationId(applicationID);
        FacebookSdk.sdkInitialize(HandonSDK.instance().getMainActivity().getApplicationContext());
        AppEventsLogger.activateApp(HandonSDK.instance().getMainActivity().getApplication());
        // One manager is shared by every dialog and login registration made afterwards.
        mCallbackManager = CallbackManager.Factory.create();
        mAccessToken = "";
        mIsInit = true;
    }

    /**
     * Logs an app activation on every resume once init has run. Before init it does nothing.
     */
    public void onResume(){
        if(mIsInit) {
            AppEventsLogger.activateApp(HandonSDK.instance().getMainActivity().getApplication());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        HandonLog.d(LOG_TAG,"Facebook onActivityResult");

        if(mIsInit){
            // Forwarding the result here is what triggers the FacebookCallback registrations. A
            // result that arrives before init is dropped.
            mCallbackManager.onActivityResult(requestCode,resultCode,intent);
        }
    }

    /**
     * Returns null when init has not run or when the SDK holds no current token.
     */
    public AccessToken getAccessToken(){
        if(!mIsInit){
            HandonLog.e(LOG_TAG, "Facebook is not initialized.");
            return null;
        }
        return AccessToken.getCurrentAccessToken();
    }

    public Profile getProfile(){
        if(!mIsInit){
            HandonLog.e(LOG_TAG, "Facebook is not initialized.");
            return null;
        }
        return Profile.getCurrentProfile();
    }

    /**
     * 로그인
     * @param loginCallback
     */
    public void login(final SDKCallback loginCallback){
        if(!mIsInit){
            HandonLog.e(LOG_TAG, "Facebook is not initialized.");
            loginCallback.onFail(HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_NOTINITIALIZED, "Facebook is not initialized."));
            return ;
        }

        //로그인을 이미 하고 있다면 바로 액세스 토큰을 콜백함수로 리턴하면 된다.
        if(!mAccessToken.isEmpty()){
            HandonLog.e(LOG_TAG, "Facebook AccessToken is Empty.");
            loginCallback.onSuccess(mAccessToken);
            return ;
        }

        HandonLog.d(LOG_TAG, "LoginManager.getInstance() was called");
        // The system creates the activity from an Intent, so the callback is handed over through a
        // static field. A second login before the first one finishes replaces it.
        LoginActivity.loginCallback = loginCallback;
        // The intent is built with the SDK context but started from the main activity.
        Intent intent = new Intent(HandonSDK.instance().getContext(), LoginActivity.class);
        HandonSDK.instance().getMainActivity().startActivity(intent);
    }

    /**
     * Ends the SDK login session and clears the cached token. No callback reports the result.
     */
    public void logout(){
        if(!mIsInit){
            HandonLog.e(LOG_TAG, "Facebook is not initialized.");
            return ;
        }

        LoginManager.getInstance().logOut();

        mAccessToken = "";
    }

    public interface loginComplete{
        void onLoginComplete(int requestCode, int resultCode, Intent data);
    }

    /**
     * msgParams must be JSON with title, message and to. For example
     * {"title":"Hi","message":"Join","to":"123"} sends one request to the single recipient "123".
     * A missing key gives ERROR_FACEBOOK_REQUEST with ERROR_JSONEXCEPTION, and no dialog is shown.
     */
    public void sendGameRequest(String msgParams, final SDKCallback callback){
        if(!mIsInit){
            HandonLog.e(LOG_TAG, "Facebook is not initialized.");
            callback.onFail(HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_NOTINITIALIZED, "Facebook is not initialized."));
            return ;
        }
        try {
            JSONObject json = new JSONObject(msgParams);

            String title = json.getString("title");
            String message = json.getString("message");
            String userId = json.getString("to");

            List<String> userIds = new ArrayList<String>();
            userIds.add(userId);

            GameRequestContent gameRequestContent = new GameRequestContent.Builder()
                    .setTitle(title)
                    .setMessage(message)
                    .setRecipients(userIds)
                    .build();

            GameRequestDialog gameRequestDialog = new GameRequestDialog(HandonSDK.instance().getMainActivity());
            // Each call creates a new dialog and registers its own callback on the shared manager.
            gameRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    callback.onSuccess(result.getRequestId());
                }

                @Override
                public void onCancel() {
                    // A cancel is reported as the plain string "cancel", not in the getErrorInfo
                    // format.
                    callback.onFail("cancel");
                }

                @Override
                public void onError(FacebookException e) {
                    callback.onFail(getErrorInfoFromFacebookException(e));
                }
            });

            gameRequestDialog.show(gameRequestContent);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFail(HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_REQUEST, HandonSDK.ERROR_JSONEXCEPTION, e.toString()));
        }

    }

    /**
     * The callback is registered before the canShow check. If the dialog cannot show a link, the
     * failure is reported without parsing msgParams.
     */
    public void sendGameSharing(String msgParams, final SDKCallback callback){
        if(!mIsInit){
            HandonLog.e(LOG_TAG, "Facebook is not initialized.");
            callback.onFail(HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_NOTINITIALIZED, "Facebook is not initialized."));
            return ;
        }

        final ShareDialog shareDialog = new ShareDialog(HandonSDK.instance().getMainActivity());
        shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                callback.onSuccess(result.getPostId());
            }

            @Override
            public void onCancel() {
                callback.onFail("cancel");
            }

            @Override
            public void onError(FacebookException e) {
                callback.onFail(getErrorInfoFromFacebookException(e));
            }
        });

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            try {
                JSONObject json = new JSONObject(msgParams);

                // All four keys must be present or a JSONException is thrown. Only url and to are
                // put into the shared content.
                String title = json.getString("title");
                String message = json.getString("message");
                String url = json.getString("url");
                String userId = json.getString("to");

                List<String> userIds = new ArrayList<String>();
                userIds.add(userId);

                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url))
                        .setPeopleIds(userIds)
                        .build();
                shareDialog.show(linkContent);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFail(HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_SHARE, HandonSDK.ERROR_JSONEXCEPTION, e.toString()));
            }
        }else{
            callback.onFail(HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_SHARE, "Cannot show ShareDialog."));
        }
    }

    /**
     * Needs no init check and reads the SDK's current token directly. It returns false when there
     * is no token.
     */
    public boolean isGrantedPermission(String permission){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null) {
            return  accessToken.getPermissions().contains(permission);
        }else{
            return false;
        }
    }

    /**
     * Registers on the LoginManager with the shared manager, then starts a login that asks for the
     * single given read permission. On success the token string is cached, so a later login() call
     * returns it without any UI.
     */
    public void askPermission(String permission, final SDKCallback callback){
        if(!mIsInit){
            HandonLog.e(LOG_TAG, "Facebook is not initialized.");
            callback.onFail(HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_NOTINITIALIZED, "Facebook is not initialized."));
            return ;
        }

        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult result) {
                mAccessToken = result.getAccessToken().getToken();
                callback.onSuccess(mAccessToken);
            }

            @Override
            public void onCancel() {
                callback.onFail("cancel");
            }

            @Override
            public void onError(FacebookException error) {
                HandonLog.e(LOG_TAG, "Facebook askPermission error - desc:"+error.toString());
                callback.onFail(getErrorInfoFromFacebookException(error));
            }

        });

        LoginManager.getInstance().logInWithReadPermissions(HandonSDK.instance().getMainActivity(),
                Arrays.asList(permission));
    }

    /**
     * Posts a notification for userId with the content as the template parameter, using the SDK's
     * current token. For example, userId "42" posts to "/42/notifications".
     */
    public void notifications(String userId, String content, final SDKCallback callback){
        if(!mIsInit){
            HandonLog.e(LOG_TAG, "Facebook is not initialized.");
            callback.onFail(HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_NOTINITIALIZED, "Facebook is not initialized."));
            return ;
        }

        String path = "/"+userId+"/";
        Bundle params = new Bundle();
        params.putString("template",content);
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                path + "notifications",
                params,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        HandonLog.d(LOG_TAG, "Facebook notifications - response:"+response.toString());

                        FacebookRequestError error = response.getError();
                        // Errors are reported through ERROR_FACEBOOK_GRAPHAPI. The raw response
                        // body is used when there is one, and the error message otherwise.
                        if (error != null){
                            // A client-side error, such as no network, comes with no response body.
                            callback.onFail(HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_GRAPHAPI, error.getRequestResultBody() != null
                                    ? error.getRequestResultBody().toString() : error.getErrorMessage()));
                        }
                        else {
                            // Success carries an empty string, because the response content is not
                            // passed on.
                            callback.onSuccess("");
                        }
                    }
                });

        request.executeAsync();
    }

    /**
     * @return JSONObject (id, name, photoUrl) or null.
     */
    public JSONObject getProfileData(){
        Profile currProfile = getProfile();
        if(currProfile != null){
            try {
                JSONObject json = new JSONObject();

                json.put("id", currProfile.getId());
                json.put("name", currProfile.getName());
                // The picture link is requested at 128 by 128.
                json.put("photoUrl", currProfile.getProfilePictureUri(128,128));

                return json;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The specific Facebook exception types are tested before the general FacebookException
     * fallback, so each one gets its own error constant. The dialog, graph-response and service
     * cases add the request's error code and message when they are available, and fall back to
     * toString otherwise. For example, a service exception whose request error has code 4 becomes
     * getErrorInfo(ERROR_FACEBOOK_SERVICEEXCEPTION, "4", its message).
     */
    public static String getErrorInfoFromFacebookException(Exception e){
        if(e instanceof FacebookException){
            if(e instanceof FacebookAuthorizationException){
                return HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_AUTHORIZATIONEXCEPTION, e.toString());
            }
            else if(e instanceof FacebookDialogException){
                FacebookDialogException dialogException = (FacebookDialogException)e;
                return HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_DIALOGEXCEPTION, String.valueOf(dialogException.getErrorCode()), dialogException.toString());
            }
            else if(e instanceof  FacebookGraphResponseException){
                FacebookGraphResponseException graphResponseException = (FacebookGraphResponseException)e;
                FacebookRequestError error = null;
                // The graph response can be absent, so the error stays null and the toString
                // branch below is used.
                if(graphResponseException.getGraphResponse() != null){
                    error = graphResponseException.getGraphResponse().getError();
                }
                if(error != null) {
                    return HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_GRAPHRESPONSEEXCEPTION, String.valueOf(error.getErrorCode()), error.getErrorMessage());
                } else {
                    return HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_GRAPHRESPONSEEXCEPTION, graphResponseException.toString());
                }
            }
            else if(e instanceof FacebookOperationCanceledException){
                return HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_OPERATIONCANCELEDEXCEPTION, e.toString());
            }
            else if(e instanceof FacebookSdkNotInitializedException){
                return HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_SDKNOTINITIALIZEDEXCEPTION, e.toString());
            }
            else if(e instanceof FacebookServiceException){
                FacebookServiceException serviceException = (FacebookServiceException)e;
                FacebookRequestError error = serviceException.getRequestError();
                if(error != null) {
                    return HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_SERVICEEXCEPTION, String.valueOf(error.getErrorCode()), error.getErrorMessage());
                } else {
                    return HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_SERVICEEXCEPTION, serviceException.toString());
                }
            }
            else{
                return HandonSDK.getErrorInfo(HandonSDK.ERROR_FACEBOOK_FACEBOOKEXCEPTION, e.toString());
            }
        }
        else{
            // Any non-Facebook exception is reported as ERROR_UNKNOWN with its toString text.
            return HandonSDK.getErrorInfo(HandonSDK.ERROR_UNKNOWN, e.toString());
        }
    }
}
