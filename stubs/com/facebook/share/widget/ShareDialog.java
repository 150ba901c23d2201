// Plain stand-in of the Facebook SDK's ShareDialog (link content only).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookStandInActivity;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final int REQUEST_CODE = 64207;
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(REQUEST_CODE, callback, data -> new Sharer.Result(data.getStringExtra("answer")));
    }

    /**
     * The content is ignored; nothing of it reaches the dialog.
     */
    public void show(ShareLinkContent content) {
        FacebookStandInActivity.start(activity, REQUEST_CODE, "share");
    }
}
