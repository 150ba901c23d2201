/*
 * Runs a Facebook login that asks for the gaming profile, gaming user picture and email read
 * permissions, and reports the outcome through the static loginCallback, which must be assigned
 * before this activity is started. onCreate registers outcome handlers on the callback manager
 * shared through HandonSDK, then opens the login screen. The login screen's result comes back to
 * onActivityResult, which hands it to the SDK's Facebook helper and then closes the activity.
 */
package com.dortalin.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dortalin.HandonLog;
import com.dortalin.HandonSDK;
import com.dortalin.SDKCallback;

import java.util.Arrays;

public class LoginActivity extends Activity {

	/**
	 * Every outcome handler calls this field without a null check, so it must be set before login
	 * starts.
	 */
	public static SDKCallback loginCallback;
	private static final String LOG_TAG = "HandonSDK Facebook loginActivity";
	/**
	 * This initializer runs when the activity object is constructed, so HandonSDK's Facebook
	 * helper must already exist by then.
	 */
	private CallbackManager callbackManager =  HandonSDK.getFacebook().getCallbackManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
   
		HandonLog.d(LOG_TAG, "onCreate");
        
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
				HandonLog.d(LOG_TAG, "Facebook login success : "+ loginResult.toString());
				final String token = loginResult.getAccessToken().getToken();
				HandonSDK.getFacebook().setmAccessToken(token);
				// With no profile loaded yet, success is held back until the tracker reports a
				// profile change. The tracker is stored in the SDK so the callback can reach it
				// and stop tracking after the first change.
				if (Profile.getCurrentProfile() == null) {
					ProfileTracker mProfileTracker = new ProfileTracker() {
						@Override
						protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
							HandonSDK.getFacebook().getProfileTracker().stopTracking();

							loginCallback.onSuccess(token);
						}
					};
					HandonSDK.getFacebook().setProfileTracker(mProfileTracker);
					// no need to call startTracking() on mProfileTracker
					// because it is called by its constructor, internally.
				} else {
					loginCallback.onSuccess(token);
					HandonLog.d(LOG_TAG, "Facebook token received");
				}
            }

            @Override
            public void onCancel() {
				HandonLog.d(LOG_TAG, "Facebook login cancel");
				// An empty token marks that no valid login exists after a cancel.
				HandonSDK.getFacebook().setmAccessToken("");
				loginCallback.onFail("cancel");
            }

            @Override
            public void onError(FacebookException exception) {
				HandonLog.e(LOG_TAG, "Facebook login error - desc:"+ exception.toString());
				HandonSDK.getFacebook().setmAccessToken("");
				loginCallback.onFail(HandonSDK.getFacebook().getErrorInfoFromFacebookException(exception));
            }
        });
        
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("gaming_profile", "gaming_user_picture", "email"));
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		HandonLog.d(LOG_TAG, "onActivityResult" 
				+ " resultCode:" + resultCode
				+ ", data:" + data
				);
		
    	HandonSDK.getFacebook().onActivityResult(requestCode, resultCode, data);
    	super.onActivityResult(requestCode, resultCode, data);
    	// The activity only hosts the login flow, so it closes once the result has been passed on.
    	finish();
	}
}
