// Plain stand-in of the Facebook SDK's AppEventsLogger: counts app activations.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static int activations;

    public static void activateApp(Application application) {
        activations++;
    }
}
