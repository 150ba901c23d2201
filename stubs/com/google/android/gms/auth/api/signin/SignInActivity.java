// Plain stand-in for Google Sign-In's sign-in screen: answers at once from the device's first Google
// account in AccountManager, or cancels (12501) when there is none.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public class SignInActivity extends Activity {
    static final String REQUEST_ID_TOKEN = "serverClientId";
    static final String REQUEST_EMAIL = "requestEmail";
    static final String ID = "id";
    static final String NAME = "displayName";
    static final String EMAIL = "email";
    static final String ID_TOKEN = "idToken";
    static final String STATUS = "status";
    static final String MESSAGE = "message";
    static final int SIGN_IN_CANCELLED = 12501;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the first account without a chooser, where Google Sign-In lets the user pick.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        Intent result = new Intent();
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED, result.putExtra(STATUS, SIGN_IN_CANCELLED)
                    .putExtra(MESSAGE, "No Google account on this device."));
        } else {
            String name = accounts[0].name;
            // The id is derived from the account name, not the account's real Google id.
            String id = Long.toUnsignedString(
                    UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits());
            String email = getIntent().getBooleanExtra(REQUEST_EMAIL, false) ? name : null;
            String clientId = getIntent().getStringExtra(REQUEST_ID_TOKEN);
            result.putExtra(ID, id).putExtra(NAME, name.split("@")[0]).putExtra(EMAIL, email);
            if (clientId != null) {
                result.putExtra(ID_TOKEN, idToken(clientId, id, email));
            }
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /** An unsigned JWT ("alg": "none") for the web client id: iss, aud, sub, email, iat, exp. */
    static String idToken(String clientId, String id, String email) {
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com")
                    .put("aud", clientId).put("sub", id).put("email", email)
                    .put("iat", now).put("exp", now + 3600);
            // Unsigned, unlike Google's tokens, which are RS256-signed; a server that verifies
            // signatures rejects it.
            return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
