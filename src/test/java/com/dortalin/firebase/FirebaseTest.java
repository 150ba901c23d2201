/*
 * Exercises the Firebase module: authentication through HandonSDK's Unity-facing calls, and push
 * messaging through HandonFirebaseMessagingService. setUp initializes the SDK, calls onStart and
 * logs out, so every test begins with nobody signed in; tearDown resets the static
 * IsReceivePushOnForeground flag and calls onStop to pair with onStart. Results come from the
 * newest UnityPlayer message after settling: ok() requires ret_code 0 and returns data, fail()
 * requires -1 and a given error code. fresh() appends a random UUID to emails and tokens so they
 * do not collide with accounts or credentials made earlier.
 */
package com.dortalin.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;

import com.dortalin.HandonSDK;
import com.dortalin.SDKCallback;
import com.dortalin.example.UnityPlay;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    private UnityPlay play;
    private HandonSDK sdk;

    @Before
    public void setUp() throws Exception {
        play = UnityPlay.start();
        sdk = HandonSDK.instance();
        assertTrue(sdk.initSDK("key", true));
        sdk.onStart();
        sdk.logoutFirebase("Game", "onLogout");
        play.settle();
    }

    @After
    public void tearDown() {
        // The flag is static, so leaving it true would let notifications appear in later tests.
        HandonSDK.IsReceivePushOnForeground = false;
        sdk.onStop();
    }

    /** Settles, then checks that the last message went to target and parses it. */
    private JSONObject last(String target) throws Exception {
        play.settle();
        // Only the newest message is checked, so earlier entries in the list do not affect the
        // result.
        String m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertTrue(m, m.startsWith(target + " "));
        return new JSONObject(m.substring(target.length() + 1));
    }

    private JSONObject ok(String target) throws Exception {
        JSONObject m = last(target);
        assertEquals(m.toString(), 0, m.getJSONObject("state").getInt("ret_code"));
        return m.getJSONObject("data");
    }

    private JSONObject fail(String target, String code) throws Exception {
        JSONObject m = last(target);
        assertEquals(m.toString(), -1, m.getJSONObject("state").getInt("ret_code"));
        assertEquals(code, m.getJSONObject("data").getString("code"));
        return m.getJSONObject("data");
    }

    private static String fresh(String what) {
        // For example fresh("player") gives "player-" followed by a random UUID.
        return what + "-" + UUID.randomUUID();
    }

    @Test
    public void anonymousLoginLinkUnlinkInfoLogoutAndDelete() throws Exception {
        // The anonymous user is what the Google and Facebook credentials are linked to below.
        sdk.loginFirebaseAnonymously("Game", "onAnon");
        JSONObject user = ok("Game.onAnon");
        String uid = user.getString("uid");
        assertTrue(user.getBoolean("isAnonymous"));

        sdk.linkGoogleOnFirebase("Game", "onLinkGoogle", fresh("google-token"));
        // providers lists the linked providers in link order: google.com first, then facebook.com.
        assertEquals("[\"google.com\"]", ok("Game.onLinkGoogle").getJSONArray("providers").toString());
        sdk.linkFacebookOnFirebase("Game", "onLinkFacebook", fresh("fb-token"));
        assertEquals("[\"google.com\",\"facebook.com\"]", ok("Game.onLinkFacebook").getJSONArray("providers").toString());

        // firebaseLoginInfo both returns the current user's JSON and sends it to the target.
        String info = sdk.firebaseLoginInfo("Game", "onInfo");
        assertEquals(uid, new JSONObject(info).getString("uid"));
        assertEquals(uid, ok("Game.onInfo").getString("uid"));

        sdk.unlinkWithGoogle("Game", "onUnlinkGoogle");
        assertEquals("[\"facebook.com\"]", ok("Game.onUnlinkGoogle").getJSONArray("providers").toString());
        sdk.unlinkWithFacebook("Game", "onUnlinkFacebook");
        // After both unlinks the providers array is still present but empty.
        assertEquals(0, ok("Game.onUnlinkFacebook").getJSONArray("providers").length());

        sdk.firebaseDeleteUser("Game", "onDelete");
        // Deleting the user echoes back its uid.
        assertEquals(uid, ok("Game.onDelete").getString("uid"));
    }

    @Test
    public void emailSignUpSignInVerifyReauthUpdateAndResetMail() throws Exception {
        String email = fresh("player") + "@example.com";
        // Sign-up also signs the new user in and reports its uid.
        sdk.signUpFirebaseWithEmail("Game", "onSignUp", email, "secret1");
        String uid = ok("Game.onSignUp").getString("uid");
        sdk.logoutFirebase("Game", "onLogout");
        ok("Game.onLogout");
        sdk.onStop(); // the app goes to the background and comes back
        sdk.onStart();
        play.settle();
        sdk.firebaseLoginInfo("Game", "onInfo");
        // After logout and a stop/start cycle the info carries no uid, so onStart did not bring
        // the session back.
        assertFalse(ok("Game.onInfo").has("uid"));

        sdk.signInFirebaseWithEmail("Game", "onSignIn", email, "secret1");
        JSONObject user = ok("Game.onSignIn");
        assertEquals(uid, user.getString("uid"));
        assertEquals(email, user.getString("email"));

        sdk.emailVerification("Game", "onVerify");
        assertEquals(email, ok("Game.onVerify").getString("email"));
        // lastMailLink gives the link mailed to that address; its mode parameter separates
        // verification from password reset.
        assertTrue(FirebaseAuth.lastMailLink(email).contains("mode=verifyEmail"));

        // Reauthenticating with the current password keeps the same uid.
        sdk.reAuthenticate("Game", "onReauth", email, "secret1");
        assertEquals(uid, ok("Game.onReauth").getString("uid"));

        sdk.updateProfile("Game", "onProfile", "Player One", "https://img.example/p1.png");
        user = ok("Game.onProfile");
        assertEquals("Player One", user.getString("name"));
        assertEquals("https://img.example/p1.png", user.getString("photoUrl"));

        String newEmail = fresh("renamed") + "@example.com";
        // The later sign-in with the new email and secret2 shows both the email and password
        // updates took effect.
        sdk.updateEmail("Game", "onEmail", newEmail);
        assertEquals(newEmail, ok("Game.onEmail").getString("email"));
        sdk.updatePassword("Game", "onPassword", "secret2");
        assertEquals(uid, ok("Game.onPassword").getString("uid"));

        // This logout is not read with ok(), since the next ok() looks only at the newest message,
        // the sign-in.
        sdk.logoutFirebase("Game", "onLogout");
        sdk.signInFirebaseWithEmail("Game", "onSignIn", newEmail, "secret2");
        assertEquals(uid, ok("Game.onSignIn").getString("uid"));

        sdk.sendPasswordResetEmail("Game", "onReset", newEmail);
        assertEquals(newEmail, ok("Game.onReset").getString("email"));
        assertTrue(FirebaseAuth.lastMailLink(newEmail).contains("mode=resetPassword"));
    }

    @Test
    public void emailLinkSignInNeedsTheOpenedLink() throws Exception {
        String email = fresh("linker") + "@example.com";
        sdk.sendEmailForFirebaseLink("Game", "onMail", email);
        assertEquals(email, ok("Game.onMail").getString("email"));

        // Without an intent carrying the mailed link, signInEmailLink fails with
        // ERROR_FIREBASE_LOGIN.
        sdk.signInEmailLink("Game", "onLinkSignIn");
        fail("Game.onLinkSignIn", HandonSDK.ERROR_FIREBASE_LOGIN);

        // The activity's intent, a VIEW of the mailed link, is where the second attempt finds the
        // link.
        play.main.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(FirebaseAuth.lastMailLink(email))));
        sdk.signInEmailLink("Game", "onLinkSignIn");
        assertEquals(email, ok("Game.onLinkSignIn").getString("email"));
    }

    @Test
    public void credentialAlreadyInUseIsReportedAsSuch() throws Exception {
        String token = fresh("google-token");
        sdk.loginFirebaseAnonymously("Game", "onAnon");
        ok("Game.onAnon");
        // The same token is linked first to one anonymous user; linking it to a second one fails
        // with ERROR_FIREBASE_LOGIN and subcode ERROR_CREDENTIAL_ALREADY_IN_USE.
        sdk.linkGoogleOnFirebase("Game", "onLinkGoogle", token);
        ok("Game.onLinkGoogle");

        sdk.logoutFirebase("Game", "onLogout");
        sdk.loginFirebaseAnonymously("Game", "onAnon");
        ok("Game.onAnon");
        sdk.linkGoogleOnFirebase("Game", "onLinkGoogle", token);
        JSONObject data = fail("Game.onLinkGoogle", HandonSDK.ERROR_FIREBASE_LOGIN);
        assertEquals("ERROR_CREDENTIAL_ALREADY_IN_USE", data.getString("subcode"));
    }

    @Test
    public void unlinkingWhatIsNotLinkedAndCallsWithNobodySignedInFail() throws Exception {
        // Straight after setUp nobody is signed in, so verification fails with
        // ERROR_FIREBASE_LOGIN.
        sdk.emailVerification("Game", "onVerify");
        fail("Game.onVerify", HandonSDK.ERROR_FIREBASE_LOGIN);

        sdk.loginFirebaseAnonymously("Game", "onAnon");
        ok("Game.onAnon");
        // The anonymous user has nothing linked, so each unlink fails with its own not-linked
        // code.
        sdk.unlinkWithGoogle("Game", "onUnlinkGoogle");
        fail("Game.onUnlinkGoogle", HandonSDK.ERROR_FIREBASE_GOOGLENOTLINKED);
        sdk.unlinkWithFacebook("Game", "onUnlinkFacebook");
        fail("Game.onUnlinkFacebook", HandonSDK.ERROR_FIREBASE_FACEBOOKNOTLINKED);
    }

    @Test
    public void tokenReachesUnityAndSendResultsReachTheCallback() throws Exception {
        List<String> got = new ArrayList<>();
        // Registered through a static setter before the service exists, so the service's send
        // callbacks reach it.
        HandonSDK.setSendPushMessageCallback(new SDKCallback() {
            @Override
            public void onSuccess(String info) {
                got.add("sent " + info);
            }

            @Override
            public void onFail(String info) {
                got.add("error " + info);
            }
        });
        // create() runs the service's onCreate before the test calls its handlers.
        HandonFirebaseMessagingService service = Robolectric.buildService(HandonFirebaseMessagingService.class).create().get();

        service.onNewToken("fcm-token-1");
        // A new token goes to UnityPlugin.__fromnative_OnFirebaseTokenRefresh as data.pushToken,
        // with no target registered by the test.
        assertEquals("fcm-token-1", ok("UnityPlugin.__fromnative_OnFirebaseTokenRefresh").getString("pushToken"));

        service.onMessageSent("msg-1");
        // onMessageSent passes the message id to onSuccess; onSendError passes JSON with code
        // ERROR_FIREBASE_SENDPUSHMESSAGE and the message id as subcode.
        service.onSendError("msg-2", new Exception("no route"));
        assertEquals(2, got.size());
        assertEquals("sent msg-1", got.get(0));
        // substring(6) drops the "error " prefix the callback above added.
        JSONObject error = new JSONObject(got.get(1).substring(6));
        assertEquals(HandonSDK.ERROR_FIREBASE_SENDPUSHMESSAGE, error.getString("code"));
        assertEquals("msg-2", error.getString("subcode"));
    }

    @Test
    public void messagePostsNotificationOnlyWhileReceivePushOnForeground() throws Exception {
        HandonFirebaseMessagingService service = Robolectric.buildService(HandonFirebaseMessagingService.class).create().get();
        NotificationManager nm = (NotificationManager) play.main.getSystemService(Context.NOTIFICATION_SERVICE);
        HandonSDK.IsReceivePushOnForeground = false;
        service.onMessageReceived(message("Quiet", "not shown"));
        play.settle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        HandonSDK.IsReceivePushOnForeground = true;
        // With the flag on, the notification's title and text are the message's title and body.
        service.onMessageReceived(message("Hello", "Your base is ready"));
        play.settle();
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("Hello", String.valueOf(all.get(0).extras.get(Notification.EXTRA_TITLE)));
        assertEquals("Your base is ready", String.valueOf(all.get(0).extras.get(Notification.EXTRA_TEXT)));
    }

    @Test
    public void dataOnlyMessageShowsNothingAndLiteralLabelTitlesUntitledOne() throws Exception {
        HandonFirebaseMessagingService service = Robolectric.buildService(HandonFirebaseMessagingService.class).create().get();
        NotificationManager nm = (NotificationManager) play.main.getSystemService(Context.NOTIFICATION_SERVICE);
        HandonSDK.IsReceivePushOnForeground = true;
        Bundle data = new Bundle();
        data.putString("from", "sender-1");
        data.putString("gift", "gold");
        // A message with only data keys and no notification fields posts nothing, even with the
        // flag on.
        service.onMessageReceived(new RemoteMessage(data));
        play.settle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // Setting labelRes to 0 and a nonLocalizedLabel makes the app's label a known value for
        // the title check.
        ApplicationInfo app = shadowOf(play.main.getPackageManager()).getInternalMutablePackageInfo(play.main.getPackageName()).applicationInfo;
        app.labelRes = 0;
        app.nonLocalizedLabel = "Handon Game";
        // An empty title falls back to the app's label.
        service.onMessageReceived(message("", "No title here"));
        play.settle();
        assertEquals("Handon Game", String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.get(Notification.EXTRA_TITLE)));
    }

    /**
     * The gcm.n keys give the message a notification title and body, unlike the data-only message
     * built in the test above.
     */
    private static RemoteMessage message(String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender-1");
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        return new RemoteMessage(bundle);
    }
}
