/*
 * A short-lived activity that starts a Google sign-in intent and returns its result through the
 * static loginCallback. The static requestCode chooses between the regular sign-in client and the
 * Play Services client. Both static fields must be set before the activity starts. myFinish
 * delivers the result once, clears the callback and closes the activity.
 */
package com.dortalin.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dortalin.HandonLog;
import com.dortalin.HandonSDK;

public class GoogleLoginActivity extends Activity {
	public static final String LOG_TAG = "HandonOn_GoogleLoginResult";

	// finish()후 남아있는 static field 해제.
	void myFinish(int requestCode, int resultCode, Intent data) {
		// When the callback is null, for example after an earlier delivery, the result is dropped
		// quietly.
		if(loginCallback != null)
		{
			loginCallback.onLoginComplete(requestCode, resultCode, data);
		}
		loginCallback = null;
		finish();
	}
	
	public static HandonGoogle.loginComplete loginCallback;

	String caption;

	/**
	 * Static, so a value set for one launch stays in place for later launches unless the caller
	 * resets it.
	 */
	public static int requestCode = HandonSDK.RC_GOOGLE_SIGN_IN;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent myintent = getIntent();
		if(myintent == null)
		{
			// A missing launch intent is reported with the placeholder codes 1 and 1 and a null
			// intent.
			this.myFinish(1, 1, myintent);
			return;
		}
		try {
			// Any other request code starts nothing, and the activity stays open.
			if(requestCode == HandonSDK.RC_GOOGLE_SIGN_IN)
			{
				Intent signInIntent = HandonSDK.getGoogle()
						.getmGoogleSignInClient().getSignInIntent();
				startActivityForResult(signInIntent, requestCode);
			}
			else if(requestCode == HandonSDK.RC_GOOGLE_PLAYSERVICES_SIGN_IN)
			{
				Intent signInIntent = HandonSDK.getGoogle()
						.getPlayServicesTemporarySignInClient().getSignInIntent();
				startActivityForResult(signInIntent, requestCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			HandonLog.d(LOG_TAG, "error: " + e.getLocalizedMessage());
			// Sign-in could not start: report it as a failed sign-in and close.
			myFinish(requestCode, RESULT_CANCELED, null);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		HandonLog.d(LOG_TAG, "onActivityResult: " + requestCode + ", " + resultCode + ", " + data);

		// The request code passed to the callback comes from this result, so the caller can tell
		// which client produced it.
		myFinish(requestCode, resultCode, data);
	}
}
