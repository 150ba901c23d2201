// Plain stand-in of the Facebook SDK's FacebookSdk; its fields show what was set.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static String applicationId;
    public static boolean initialized;
    static Context applicationContext;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static void sdkInitialize(Context context) {
        initialized = true;
        applicationContext = context;
    }
}
