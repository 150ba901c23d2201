package com.dortalin;

import android.util.Log;

/**
 * The SDK's log. d, v and i write only while HandonSDK.is_debug is set; e always writes.
 */
public class HandonLog {

    public static void d(String tag, String msg) {
        if (HandonSDK.is_debug) Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (HandonSDK.is_debug) Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (HandonSDK.is_debug) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
