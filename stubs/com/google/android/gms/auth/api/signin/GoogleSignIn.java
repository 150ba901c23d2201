// Plain stand-in for Google Sign-In's entry point: clients, and the sign-in screen's result as a Task.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** The account SignInActivity answered with, or its failure as an ApiException. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(SignInActivity.ID)) {
            return Tasks.forResult(new GoogleSignInAccount(data));
        }
        Status status = data == null ? new Status(CommonStatusCodes.INTERNAL_ERROR)
                : new Status(data.getIntExtra(SignInActivity.STATUS, CommonStatusCodes.INTERNAL_ERROR),
                        data.getStringExtra(SignInActivity.MESSAGE));
        return Tasks.forException(new ApiException(status));
    }
}
