/*
 * Sets up two sign-in clients from the main activity in init: one asks for an ID token and email
 * with the given web client id, the other uses games sign-in defaults. login and loginPlayServices
 * keep the caller's callback, put their request code and this object's onActivityResult into
 * GoogleLoginActivity's static fields, and start that activity from the main activity. When the
 * result reaches onActivityResult, the account is read from the intent and kept, and the callback
 * gets the profile JSON or error text built from the request code's error constant. logout signs
 * out the ID-token client and forgets the account.
 */
package com.dortalin.google;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dortalin.HandonLog;
import com.dortalin.HandonSDK;
import com.dortalin.SDKCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google sign-in and Play services sign-in. Both run through GoogleLoginActivity, whose result
 * comes back to onActivityResult.
 */
public class HandonGoogle {
    private static final String LOG_TAG = "HandonSDK Google";

    /** Receives GoogleLoginActivity's result. */
    public interface loginComplete {
        void onLoginComplete(int requestCode, int resultCode, Intent data);
    }

    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInClient mPlayServicesTemporarySignInClient;
    /**
     * Last signed-in account; getProfileData reads it, and through it so does
     * HandonFirebase.addGoogleLoginInfo.
     */
    private GoogleSignInAccount mAccount;
    /**
     * Only one pending login is tracked; a second login before the first result replaces this
     * callback.
     */
    private SDKCallback mCallback;

    /**
     * Sets up the sign-in clients for the main activity; false with no main activity or an empty
     * web client id.
     */
    public boolean init(String webClientId) {
        Activity activity = HandonSDK.instance().getMainActivity();
        if (activity == null || webClientId == null || webClientId.isEmpty()) {
            HandonLog.d(LOG_TAG, "init failed, activity:" + activity + ", webClientId:" + webClientId);
            return false;
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

        GoogleSignInOptions games = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
        mPlayServicesTemporarySignInClient = GoogleSignIn.getClient(activity, games);
        return true;
    }

    /**
     * Null until init succeeds.
     */
    public GoogleSignInClient getmGoogleSignInClient() {
        return mGoogleSignInClient;
    }

    public GoogleSignInClient getPlayServicesTemporarySignInClient() {
        return mPlayServicesTemporarySignInClient;
    }

    public void login(SDKCallback callback) {
        startLogin(HandonSDK.RC_GOOGLE_SIGN_IN, callback);
    }

    public void loginPlayServices(SDKCallback callback) {
        startLogin(HandonSDK.RC_GOOGLE_PLAYSERVICES_SIGN_IN, callback);
    }

    private void startLogin(int requestCode, SDKCallback callback) {
        HandonLog.d(LOG_TAG, "login, requestCode:" + requestCode);
        mCallback = callback;
        // These statics are overwritten on each login, so the latest call's request code and
        // receiver get the result.
        GoogleLoginActivity.requestCode = requestCode;
        GoogleLoginActivity.loginCallback = this::onActivityResult;

        Intent intent = new Intent(HandonSDK.instance().getContext(), GoogleLoginActivity.class);
        // A plain startActivity with no request code, so the result comes back through
        // loginCallback rather than the main activity.
        HandonSDK.instance().getMainActivity().startActivity(intent);
    }

    public void logout() {
        if (mGoogleSignInClient != null) {
            // Only the ID-token client is signed out; the games client is left as it was.
            mGoogleSignInClient.signOut();
        }
        mAccount = null;
    }

    /** id, name, email, photoUrl and idToken of the signed-in account; empty when none. */
    public JSONObject getProfileData() {
        JSONObject profile = new JSONObject();
        if (mAccount == null) {
            return profile;
        }
        try {
            Uri photo = mAccount.getPhotoUrl();
            profile.put("id", orEmpty(mAccount.getId()));
            profile.put("name", orEmpty(mAccount.getDisplayName()));
            profile.put("email", orEmpty(mAccount.getEmail()));
            profile.put("photoUrl", photo != null ? photo.toString() : "");
            profile.put("idToken", orEmpty(mAccount.getIdToken()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return profile;
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    /** Acts only on the two Google sign-in request codes; others are ignored. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return at once, so every forwarded activity result can be passed in
        // here.
        if (requestCode != HandonSDK.RC_GOOGLE_SIGN_IN && requestCode != HandonSDK.RC_GOOGLE_PLAYSERVICES_SIGN_IN) {
            return;
        }
        HandonLog.d(LOG_TAG, "onActivityResult: " + requestCode + ", " + resultCode);

        try {
            // getResult throws ApiException when sign-in failed; mAccount is then left at its
            // previous value.
            mAccount = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            if (mCallback != null) {
                mCallback.onSuccess(getProfileData().toString());
            }
        } catch (ApiException e) {
            // The error constant follows which login was started, read from the request code.
            String code = requestCode == HandonSDK.RC_GOOGLE_SIGN_IN
                    ? HandonSDK.ERROR_GOOGLE_LOGIN : HandonSDK.ERROR_GOOGLE_PLAYSERVICESLOGIN;
            HandonLog.d(LOG_TAG, "sign-in failed: " + e.getStatusCode());
            if (mCallback != null) {
                // The sign-in status code becomes the sub code, next to the exception's message.
                mCallback.onFail(HandonSDK.getErrorInfo(code, String.valueOf(e.getStatusCode()), e.getMessage()));
            }
        }
    }
}
