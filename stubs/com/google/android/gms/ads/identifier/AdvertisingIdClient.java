// Plain stand-in for the device's advertising id (the real client asks Google Play services on a device).
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();
    private static volatile boolean sLimitAdTracking;

    /** The device's "opt out of ads personalization" setting, for the example and tests. */
    public static void setLimitAdTrackingEnabled(boolean enabled) {
        sLimitAdTracking = enabled;
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return new Info(ID, sLimitAdTracking);
    }

    public static final class Info {
        private final String mId;
        private final boolean mLimitAdTracking;

        public Info(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTracking = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTracking;
        }
    }
}
