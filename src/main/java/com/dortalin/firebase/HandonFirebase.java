/*
 * Wraps FirebaseAuth for HandonSDK. init must run first: it takes the FirebaseAuth instance and
 * current user, then onStart and onStop add and remove a listener that keeps m_user in step with
 * sign-in changes. Most actions hand their Task to answer(), which on completion refreshes m_user
 * and reports either the given text or the user's JSON. Actions on the current user first pass
 * noUser and fail at once when nobody is signed in. sendMailForLink saves the address in the app's
 * SharedPreferences, and loginEmailLink reads it back along with the link from the main activity's
 * intent.
 */
package com.dortalin.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.dortalin.HandonLog;
import com.dortalin.HandonSDK;
import com.dortalin.SDKCallback;
import com.dortalin.google.HandonGoogle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase Auth for HandonSDK. Every string handed to an SDKCallback is JSON object text: the
 * user's info (or {"email":...} for the mail actions) on success, HandonSDK.getErrorInfo on failure.
 */
public class HandonFirebase {
    private static final String LOG_TAG = "HandonSDK Firebase";
    /**
     * Preferences file and key where sendMailForLink keeps the address that loginEmailLink needs.
     */
    public static final String PREFS_NAME = "HandonFirebase";
    public static final String PREF_EMAIL_FOR_LINK = "emailForSignInLink";
    /**
     * Continue URL for the sign-in link; setHandleCodeInApp(true) asks for the link to be
     * completed in the app.
     */
    private static final String EMAIL_LINK_URL = "https://auth.example/emailSignIn";

    private FirebaseAuth m_auth;
    /**
     * Null while signed out; set by init, the listener and answer, and cleared at once by logout.
     */
    private FirebaseUser m_user;
    private final FirebaseAuth.AuthStateListener m_authListener = auth -> m_user = auth.getCurrentUser();

    public void init() {
        m_auth = FirebaseAuth.getInstance();
        m_user = m_auth.getCurrentUser();
    }

    public void onStart() {
        m_auth.addAuthStateListener(m_authListener);
    }

    public void onStop() {
        m_auth.removeAuthStateListener(m_authListener);
    }

    public void loginAnonymously(SDKCallback callback) {
        // Null success text, so the callback gets the new user's JSON.
        answer(m_auth.signInAnonymously(), callback, null);
    }

    public void deleteUser(SDKCallback callback) {
        if (noUser(callback)) return;
        // userInfo is read before the delete runs, so success reports the deleted user rather than
        // the "{}" of nobody signed in.
        answer(m_user.delete(), callback, userInfo(m_user));
    }

    public String getUserInfo() {
        return userInfo(m_user);
    }

    public void logout() {
        m_auth.signOut();
        m_user = null;
    }

    public static AuthCredential getGoogleCredential(String idToken) {
        // Builds the Google credential from an ID token only; the access token is null.
        return GoogleAuthProvider.getCredential(idToken, null);
    }

    public static AuthCredential getFacebookCredential(String accessToken) {
        return FacebookAuthProvider.getCredential(accessToken);
    }

    public void linkWithCredential(String providerName, AuthCredential credential, SDKCallback callback) {
        HandonLog.d(LOG_TAG, "linkWithCredential: " + providerName);
        if (noUser(callback)) return;
        answer(m_user.linkWithCredential(credential), callback, null);
    }

    /** Adds the signed-in Google profile under "google"; text that isn't JSON comes back as it was. */
    public static String addGoogleLoginInfo(String info) {
        try {
            JSONObject json = new JSONObject(info);
            HandonGoogle google = HandonSDK.getGoogle();
            // Example: {"uid":"u1"} becomes {"uid":"u1","google":{...}}; with no HandonGoogle, the
            // same JSON comes back.
            if (google != null) json.put("google", google.getProfileData());
            return json.toString();
        } catch (JSONException e) {
            return info;
        }
    }

    public void unlink(String providerName, SDKCallback callback) {
        if (noUser(callback)) return;
        if (!isLinked(m_user, providerName)) {
            // Any provider name other than facebook.com gets the Google not-linked code.
            String code = "facebook.com".equals(providerName) ? HandonSDK.ERROR_FIREBASE_FACEBOOKNOTLINKED : HandonSDK.ERROR_FIREBASE_GOOGLENOTLINKED;
            callback.onFail(HandonSDK.getErrorInfo(code, providerName + " is not linked."));
            return;
        }
        answer(m_user.unlink(providerName), callback, null);
    }

    public void sendMailForLink(String email, SDKCallback callback) {
        ActionCodeSettings settings = ActionCodeSettings.newBuilder()
                .setUrl(EMAIL_LINK_URL)
                .setHandleCodeInApp(true)
                .build();
        // Unlike answer(), this does not refresh m_user; the address is saved only after the send
        // succeeds.
        m_auth.sendSignInLinkToEmail(email, settings).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                prefs().edit().putString(PREF_EMAIL_FOR_LINK, email).apply();
                callback.onSuccess(HandonSDK.stringToJson("email", email));
            } else {
                callback.onFail(error(task.getException()));
            }
        });
    }

    /** Finishes the sign-in with the link that opened the main activity and the email kept by sendMailForLink. */
    public void loginEmailLink(SDKCallback callback) {
        Activity activity = HandonSDK.instance().getMainActivity();
        // The link is null when there is no main activity or its intent carries no data URI.
        Uri data = activity != null ? activity.getIntent().getData() : null;
        String link = data != null ? data.toString() : null;
        String email = prefs().getString(PREF_EMAIL_FOR_LINK, null);
        // The link is tested before the email, so a missing link is reported even when no email
        // was kept either.
        if (!m_auth.isSignInWithEmailLink(link)) {
            callback.onFail(HandonSDK.getErrorInfo(HandonSDK.ERROR_FIREBASE_LOGIN, "No sign-in link opened the app."));
        } else if (email == null) {
            callback.onFail(HandonSDK.getErrorInfo(HandonSDK.ERROR_FIREBASE_LOGIN, "No email was kept for the sign-in link."));
        } else {
            answer(m_auth.signInWithEmailLink(email, link), callback, null);
        }
    }

    public void createUserWithEmail(String email, String password, SDKCallback callback) {
        answer(m_auth.createUserWithEmailAndPassword(email, password), callback, null);
    }

    public void loginEmail(String email, String password, SDKCallback callback) {
        answer(m_auth.signInWithEmailAndPassword(email, password), callback, null);
    }

    public void sendPasswordResetEmail(String email, SDKCallback callback) {
        // Success reports {"email": address} rather than user info, since this call signs nobody
        // in.
        answer(m_auth.sendPasswordResetEmail(email), callback, HandonSDK.stringToJson("email", email));
    }

    public void emailVerification(SDKCallback callback) {
        if (noUser(callback)) return;
        // The address is read when the call is made, before the send completes.
        answer(m_user.sendEmailVerification(), callback, HandonSDK.stringToJson("email", m_user.getEmail()));
    }

    public void reauthenticate(String email, String password, SDKCallback callback) {
        if (noUser(callback)) return;
        answer(m_user.reauthenticate(EmailAuthProvider.getCredential(email, password)), callback, null);
    }

    public void updateProfile(String name, String photoUrl, SDKCallback callback) {
        if (noUser(callback)) return;
        UserProfileChangeRequest request = new UserProfileChangeRequest.Builder()
                .setDisplayName(name)
                .setPhotoUri(photoUrl == null || photoUrl.isEmpty() ? null : Uri.parse(photoUrl))
                .build();
        answer(m_user.updateProfile(request), callback, null);
    }

    public void updateEmail(String email, SDKCallback callback) {
        if (noUser(callback)) return;
        answer(m_user.updateEmail(email), callback, null);
    }

    public void updatePassword(String password, SDKCallback callback) {
        if (noUser(callback)) return;
        answer(m_user.updatePassword(password), callback, null);
    }

    private SharedPreferences prefs() {
        // Needs HandonSDK's context, so it is read only when an email-link action runs.
        return HandonSDK.instance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private boolean noUser(SDKCallback callback) {
        if (m_user != null) return false;
        callback.onFail(HandonSDK.getErrorInfo(HandonSDK.ERROR_FIREBASE_LOGIN, "No user is signed in."));
        return true;
    }

    /** Answers the callback when the task completes: successInfo, or the signed-in user's info when null. */
    private <T> void answer(Task<T> task, SDKCallback callback, String successInfo) {
        task.addOnCompleteListener(done -> {
            if (done.isSuccessful()) {
                // Refreshed from FirebaseAuth, so the reported info and later calls see the state
                // after sign-in, link or unlink.
                m_user = m_auth.getCurrentUser();
                callback.onSuccess(successInfo != null ? successInfo : userInfo(m_user));
            } else {
                HandonLog.e(LOG_TAG, "Firebase Auth failed: " + done.getException());
                callback.onFail(error(done.getException()));
            }
        });
    }

    private static String error(Exception e) {
        // The sub code is Firebase's error code for auth exceptions, otherwise the exception's
        // simple class name; a null message becomes "null".
        String subCode = e instanceof FirebaseAuthException ? ((FirebaseAuthException) e).getErrorCode() : e.getClass().getSimpleName();
        return HandonSDK.getErrorInfo(HandonSDK.ERROR_FIREBASE_LOGIN, subCode, String.valueOf(e.getMessage()));
    }

    private static boolean isLinked(FirebaseUser user, String providerName) {
        for (UserInfo info : user.getProviderData()) {
            // Provider ids must match exactly, for example "google.com" or "facebook.com".
            if (info.getProviderId().equals(providerName)) return true;
        }
        return false;
    }

    private static String userInfo(FirebaseUser user) {
        // With nobody signed in the info is "{}", not an error.
        if (user == null) return "{}";
        JSONObject json = new JSONObject();
        try {
            JSONArray providers = new JSONArray();
            for (UserInfo info : user.getProviderData()) {
                // The "firebase" entry is left out, so an anonymous user gets an empty providers
                // array.
                if (!"firebase".equals(info.getProviderId())) providers.put(info.getProviderId());
            }
            json.put("uid", user.getUid());
            json.put("email", text(user.getEmail()));
            json.put("name", text(user.getDisplayName()));
            json.put("photoUrl", user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : "");
            json.put("isAnonymous", user.isAnonymous());
            json.put("providers", providers);
        } catch (JSONException e) {
            HandonLog.e(LOG_TAG, e.toString());
        }
        return json.toString();
    }

    private static String text(String s) {
        return s != null ? s : "";
    }
}
