// Plain stand-in for Google Sign-In's account, read from SignInActivity's result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String email;
    private final String idToken;

    GoogleSignInAccount(Intent data) {
        id = data.getStringExtra(SignInActivity.ID);
        displayName = data.getStringExtra(SignInActivity.NAME);
        email = data.getStringExtra(SignInActivity.EMAIL);
        idToken = data.getStringExtra(SignInActivity.ID_TOKEN);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** A device account carries no profile photo. */
    public Uri getPhotoUrl() {
        // Never a photo here, unlike Google Sign-In, which gives one for profile scope.
        return null;
    }

    public String getIdToken() {
        return idToken;
    }
}
