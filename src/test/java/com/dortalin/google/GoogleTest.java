/*
 * Checks Google sign-in through HandonSDK: initGoogle with a web client id, googleLogin and
 * googleLogout, startPlayerServices, profile reads and activity results. account() adds a device
 * account of type com.google, which login needs; with none, login fails. last() settles, requires
 * the newest message to have gone to the target with the given ret_code, and returns its data.
 * signIn() chains an account, initGoogle and googleLogin, and returns the profile sent to
 * Game.onGoogle.
 */
package com.dortalin.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.dortalin.HandonSDK;
import com.dortalin.example.UnityPlay;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
    private UnityPlay play;
    private HandonSDK sdk;

    @Before
    public void setUp() throws Exception {
        play = UnityPlay.start();
        sdk = HandonSDK.instance();
    }

    private void account(String email) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
    }

    /** Settles, checks the last message went to target with ret_code, and returns its data. */
    private JSONObject last(String target, int retCode) throws Exception {
        play.settle();
        String m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertTrue(m, m.startsWith(target + " "));
        JSONObject json = new JSONObject(m.substring(target.length() + 1));
        assertEquals(m, retCode, json.getJSONObject("state").getInt("ret_code"));
        return json.getJSONObject("data");
    }

    private JSONObject signIn() throws Exception {
        account("player@gmail.com");
        assertTrue(sdk.initGoogle("web-client-1"));
        sdk.googleLogin("Game", "onGoogle");
        return last("Game.onGoogle", 0);
    }

    @Test
    public void googleLoginSendsProfileWithIdTokenForWebClient() throws Exception {
        JSONObject data = signIn();
        assertEquals("player@gmail.com", data.getString("email"));
        assertFalse(data.getString("id").isEmpty());
        // The id token is a JWT: its second dot-separated part is URL-safe Base64 JSON whose aud
        // claim must equal the web client id given to initGoogle.
        String claims = new String(Base64.decode(data.getString("idToken").split("\\.")[1], Base64.URL_SAFE));
        assertEquals("web-client-1", new JSONObject(claims).getString("aud"));
    }

    @Test
    public void googleLogoutForgetsAccount() throws Exception {
        signIn();
        sdk.googleLogout("Game", "onGoogleLogout");
        last("Game.onGoogleLogout", 0);
        // After logout the stored profile is an empty JSON object.
        assertEquals(0, HandonSDK.getGoogle().getProfileData().length());
    }

    @Test
    public void startPlayerServicesSignsInWithGamesClient() throws Exception {
        account("gamer@gmail.com");
        assertTrue(sdk.initGoogle("web-client-1"));
        sdk.startPlayerServices();
        play.settle();
        // Player services sign in without messaging Unity; the profile is kept only in the module.
        assertTrue(UnityPlayer.messages.isEmpty());
        JSONObject profile = HandonSDK.getGoogle().getProfileData();
        assertFalse(profile.getString("id").isEmpty());
        // The games options (request code 9006) ask for no id token, unlike googleLogin's.
        assertEquals("", profile.getString("idToken"));
    }

    @Test
    public void getGoogleProfileReturnsAndSendsSignedInProfile() throws Exception {
        JSONObject login = signIn();
        String ret = sdk.getGoogleProfile("Game", "onProfile");
        JSONObject data = last("Game.onProfile", 0);
        // getGoogleProfile both returns and sends the same profile googleLogin reported.
        assertEquals(login.toString(), data.toString());
        assertEquals(login.toString(), new JSONObject(ret).toString());
    }

    @Test
    public void noGoogleAccountFailsLogin() throws Exception {
        assertTrue(sdk.initGoogle("web-client-1"));
        sdk.googleLogin("Game", "onGoogle");
        JSONObject data = last("Game.onGoogle", -1);
        assertEquals(HandonSDK.ERROR_GOOGLE_LOGIN, data.getString("code"));
        // The subcode carries the sign-in's numeric status, here 12501.
        assertEquals("12501", data.getString("subcode"));
    }

    @Test
    public void loginThatCannotStartFails() throws Exception {
        account("player@gmail.com");
        assertTrue(sdk.initGoogle("web-client-1"));
        sdk.googleLogin("Game", "onGoogle");
        // Google is dropped before the sign-in screen opens, so it has no client to start.
        assertFalse(sdk.initGoogle(""));
        // The failure shows only after settling, since the sign-in step runs after initGoogle("")
        // has dropped Google.
        assertEquals(HandonSDK.ERROR_GOOGLE_LOGIN, last("Game.onGoogle", -1).getString("code"));
    }

    @Test
    public void resultWithOtherRequestCodeIsIgnored() throws Exception {
        JSONObject login = signIn();
        int before = UnityPlayer.messages.size();
        // A result for the achievements request code is not treated as sign-in: no message is sent
        // and the profile stays as it was.
        sdk.onActivityResult(HandonSDK.RC_GOOGLE_ACHIEVEMENTS, Activity.RESULT_OK, new Intent());
        play.settle();
        assertEquals(before, UnityPlayer.messages.size());
        assertEquals(login.toString(), HandonSDK.getGoogle().getProfileData().toString());
    }

    @Test
    public void initGoogleWithEmptyIdFailsAndDropsGoogle() {
        assertTrue(sdk.initGoogle("web-client-1"));
        // An empty id makes initGoogle return false and leaves getGoogle() null, even after an
        // earlier successful init.
        assertFalse(sdk.initGoogle(""));
        assertNull(HandonSDK.getGoogle());
    }
}
