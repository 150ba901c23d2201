// Plain stand-in for Google Sign-In's client: the sign-in screen's intent, and sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /** Opens SignInActivity, carrying what the options ask for. */
    public Intent getSignInIntent() {
        return new Intent(activity, SignInActivity.class)
                .putExtra(SignInActivity.REQUEST_ID_TOKEN, options.idTokenClientId)
                .putExtra(SignInActivity.REQUEST_EMAIL, options.email);
    }

    /** Nothing is kept between sign-ins, so this only completes. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
