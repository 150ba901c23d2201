// Plain stand-in of the Facebook SDK's login and dialog screens: answers at once from the device's
// Facebook account, or cancels when there is none.
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Random;
import java.util.UUID;

public class FacebookStandInActivity extends Activity {
    public static final String ACCOUNT_TYPE = "com.facebook.auth.login";

    /** kind: "login" (answers a token), "request" (a request id) or "share" (a post id). */
    public static void start(Activity from, int requestCode, String kind, String... permissions) {
        Intent intent = new Intent(from, FacebookStandInActivity.class)
                .putExtra("kind", kind).putExtra("permissions", permissions);
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED);
        } else {
            String name = accounts[0].name;
            String id = Long.toString(name.hashCode() & 0xffffffffL);
            String kind = getIntent().getStringExtra("kind");
            long n = new Random().nextLong() & Long.MAX_VALUE;
            String answer = "login".equals(kind) ? UUID.randomUUID().toString()
                    : "share".equals(kind) ? id + "_" + n : Long.toString(n);
            setResult(RESULT_OK, new Intent().putExtras(getIntent())
                    .putExtra("id", id).putExtra("name", name).putExtra("answer", answer));
        }
        finish();
    }
}
