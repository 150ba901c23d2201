// Plain stand-in of the Facebook SDK's LoginManager: a login sets the current token, then the
// profile follows on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookStandInActivity;
import com.facebook.Profile;

import java.util.Arrays;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, callback, data -> {
            AccessToken token = new AccessToken(data.getStringExtra("answer"),
                    Arrays.asList(data.getStringArrayExtra("permissions")));
            AccessToken.setCurrentAccessToken(token);
            // The SDK fetches the profile from the Graph API; here it comes from the result's
            // extras.
            Profile profile = new Profile(data.getStringExtra("id"), data.getStringExtra("name"));
            new Handler(Looper.getMainLooper()).post(() -> Profile.setCurrentProfile(profile));
            return new LoginResult(token);
        });
    }

    /**
     * Unlike the SDK, publish permissions are not refused here.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookStandInActivity.start(activity, REQUEST_CODE, "login", permissions.toArray(new String[0]));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
