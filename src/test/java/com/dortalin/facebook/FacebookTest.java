/*
 * Tests the Facebook module both through HandonSDK's Unity-facing calls and through HandonFacebook
 * directly, capturing results as messages in UnityPlayer.messages or in a Rec callback. init()
 * optionally adds a device account of type com.facebook.auth.login, initializes Facebook, logs out
 * and settles, so each test starts with no access token. With that account present login succeeds;
 * without it login is answered with "cancel". login() builds on init(true) and returns the profile
 * data sent to Game.onFacebook. Results arrive only after play.settle(), which the helpers call
 * before reading.
 */
package com.dortalin.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.dortalin.HandonSDK;
import com.dortalin.SDKCallback;
import com.dortalin.example.UnityPlay;
import com.facebook.*;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private UnityPlay play;
    private HandonSDK sdk;

    /** Keeps what a module's SDKCallback got. */
    private static class Rec implements SDKCallback {
        /**
         * Only the latest info of each kind is kept; a field still null means that callback never
         * ran.
         */
        String ok, fail;

        @Override public void onSuccess(String info) { ok = info; }

        @Override public void onFail(String info) { fail = info; }
    }

    @Before
    public void setUp() throws Exception {
        play = UnityPlay.start();
        sdk = HandonSDK.instance();
    }

    /** Initializes Facebook with no one logged in, optionally with a device account. */
    private HandonFacebook init(boolean account) throws Exception {
        if (account) {
            // This account is what lets a later login succeed; init(false) leaves it out, and
            // login is then cancelled.
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                    .addAccount(new Account("Player One", "com.facebook.auth.login"));
        }
        sdk.initFacebook("1234567890");
        // Logging out after init means every test begins without an access token, whatever an
        // earlier test did.
        LoginManager.getInstance().logOut();
        play.settle();
        return HandonSDK.getFacebook();
    }

    private String lastMessage() throws Exception {
        play.settle();
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    /** Checks the last message went to target with ret_code 0, and returns its data. */
    private JSONObject ok(String target) throws Exception {
        String m = lastMessage();
        assertTrue(m, m.startsWith(target + " "));
        // target.length() + 1 skips the target and the separating space.
        JSONObject json = new JSONObject(m.substring(target.length() + 1));
        assertEquals(m, 0, json.getJSONObject("state").getInt("ret_code"));
        return json.getJSONObject("data");
    }

    private JSONObject login() throws Exception {
        init(true);
        sdk.facebookLogin("Game", "onFacebook");
        return ok("Game.onFacebook");
    }

    private void answered(Rec rec) throws Exception {
        play.settle();
        assertNull(rec.fail);
        // Passes only when onSuccess ran with non-empty info and onFail never ran.
        assertFalse(rec.ok.isEmpty());
    }

    @Test
    public void initFacebookSetsUpSdk() {
        // AppEventsLogger.activations is a running count, so comparing with the value before the
        // call keeps the check independent of other tests.
        int activations = AppEventsLogger.activations;
        sdk.initFacebook("app-42");
        assertEquals("app-42", FacebookSdk.applicationId);
        assertEquals(activations + 1, AppEventsLogger.activations);
    }

    @Test
    public void facebookLoginSendsProfileAfterToken() throws Exception {
        JSONObject data = login();
        assertEquals("Player One", data.getString("name"));
        // The module's token equals the SDK's current AccessToken, so login updates both.
        String token = HandonSDK.getFacebook().getmAccessToken();
        assertFalse(token.isEmpty());
        assertEquals(token, AccessToken.getCurrentAccessToken().getToken());
    }

    @Test
    public void facebookLogoutClearsToken() throws Exception {
        login();
        sdk.facebookLogout("Game", "onLogout");
        // Logout sends an empty data object with ret_code 0 and message SUCCESS.
        assertEquals("Game.onLogout {\"data\":{},\"state\":{\"ret_code\":0,\"message\":\"SUCCESS\"}}", lastMessage());
        assertEquals("", HandonSDK.getFacebook().getmAccessToken());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void getFacebookProfileDataReturnsAndSendsProfile() throws Exception {
        JSONObject profile = login();
        // The returned string has the profile fields such as id at top level beside state, and the
        // same profile is also sent to Game.onProfile.
        JSONObject ret = new JSONObject(sdk.getFacebookProfileData("Game", "onProfile"));
        assertEquals(0, ret.getJSONObject("state").getInt("ret_code"));
        assertEquals(profile.getString("id"), ret.getString("id"));
        assertEquals(profile.toString(), ok("Game.onProfile").toString());
    }

    @Test
    public void sendGameRequestAnswersRequestId() throws Exception {
        Rec rec = new Rec();
        // A game request to one recipient must end in onSuccess with non-empty info and no onFail.
        init(true).sendGameRequest("{\"title\":\"Play\",\"message\":\"Join me\",\"to\":\"42\"}", rec);
        answered(rec);
    }

    @Test
    public void sendGameSharingAnswersPostId() throws Exception {
        Rec rec = new Rec();
        init(true).sendGameSharing("{\"title\":\"T\",\"message\":\"M\",\"url\":\"https://a.example\",\"to\":\"42\"}", rec);
        answered(rec);
    }

    @Test
    public void askPermissionGrantsIt() throws Exception {
        HandonFacebook fb = init(true);
        // user_friends is not granted after init; askPermission's success info is the access
        // token, and the permission is granted afterwards.
        assertFalse(fb.isGrantedPermission("user_friends"));
        Rec rec = new Rec();
        fb.askPermission("user_friends", rec);
        answered(rec);
        assertEquals(fb.getmAccessToken(), rec.ok);
        assertTrue(fb.isGrantedPermission("user_friends"));
    }

    @Test
    public void notificationsNeedAccessToken() throws Exception {
        Rec rec = new Rec();
        // Without login there is no access token, so the notification fails with code
        // ERROR_FACEBOOK_GRAPHAPI.
        init(true).notifications("42", "A gift", rec);
        play.settle();
        assertEquals(HandonSDK.ERROR_FACEBOOK_GRAPHAPI, new JSONObject(rec.fail).getString("code"));
        login();
        rec = new Rec();
        HandonSDK.getFacebook().notifications("42", "A gift", rec);
        play.settle();
        // Once logged in, a successful notification answers onSuccess with an empty string.
        assertEquals("", rec.ok);
        // Without network the error has no response body.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        rec = new Rec();
        HandonSDK.getFacebook().notifications("42", "A gift", rec);
        play.settle();
        assertEquals(HandonSDK.ERROR_FACEBOOK_GRAPHAPI, new JSONObject(rec.fail).getString("code"));
    }

    @Test
    public void onResumeActivatesAppEvents() throws Exception {
        init(false);
        // Measured after init so only the activation made by onResume is counted.
        int activations = AppEventsLogger.activations;
        sdk.onResume();
        assertEquals(activations + 1, AppEventsLogger.activations);
    }

    @Test
    public void cancelledLoginSendsCancelAndEmptiesToken() throws Exception {
        Rec rec = new Rec();
        // init(false) adds no account, so login ends in onFail with the plain word "cancel" and
        // the module's token is emptied.
        init(false).login(rec);
        play.settle();
        assertEquals("cancel", rec.fail);
        assertEquals("", HandonSDK.getFacebook().getmAccessToken());
        sdk.facebookLogin("Game", "onFacebook");
        // "cancel" is no JSON, so callSDKResult sends Unity an empty message.
        assertEquals("Game.onFacebook ", lastMessage());
    }

    @Test
    public void loginWhileTokenHeldAnswersAtOnce() throws Exception {
        JSONObject profile = login();
        UnityPlayer.messages.clear();
        // With a token already held, the SDK answers at once from it: exactly one message and no
        // activity started for a result.
        sdk.facebookLogin("Game", "onFacebook");
        assertEquals(1, UnityPlayer.messages.size());
        assertNull(shadowOf(play.main).getNextStartedActivityForResult());
        assertEquals(profile.toString(), ok("Game.onFacebook").toString());
    }

    @Test
    public void errorInfoCodesPerExceptionClass() throws Exception {
        // The request error's code, 190, becomes the subcode for the two exceptions built from it;
        // the dialog exception's -2 becomes its subcode; the rest give 0.
        FacebookRequestError error = new FacebookRequestError(190, "expired");
        // Each row holds an exception, its expected code and its expected subcode; the classes map
        // to -1301 through -1307, and any other exception gives -999.
        Object[][] cases = {
                {new FacebookException("x"), "-1301", "0"},
                {new FacebookAuthorizationException("x"), "-1302", "0"},
                {new FacebookDialogException("x", -2, "u"), "-1303", "-2"},
                {new FacebookGraphResponseException(new GraphResponse(error), "x"), "-1304", "190"},
                {new FacebookOperationCanceledException("x"), "-1305", "0"},
                {new FacebookSdkNotInitializedException("x"), "-1306", "0"},
                {new FacebookServiceException(error, "x"), "-1307", "190"},
                {new IllegalStateException("x"), "-999", "0"},
        };
        for (Object[] c : cases) {
            // The exception's toString labels each assertion, so a failure names the row that
            // broke.
            JSONObject info = new JSONObject(HandonFacebook.getErrorInfoFromFacebookException((Exception) c[0]));
            assertEquals(c[0].toString(), c[1], info.getString("code"));
            assertEquals(c[0].toString(), c[2], info.getString("subcode"));
        }
    }
}
