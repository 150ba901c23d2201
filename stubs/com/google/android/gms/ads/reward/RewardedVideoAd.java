// Plain stand-in for AdMob's rewarded video ad: a well-formed unit id loads, anything else fails,
// and show plays the ad through its events. Answers come on the main looper.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import java.util.regex.Pattern;

public class RewardedVideoAd {
    private static final Pattern UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener;
    private boolean mLoaded;

    public RewardedVideoAd(Context context) {}

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        // Only the unit id's form decides success; the request is never sent.
        final boolean ok = adUnitId != null && UNIT_ID.matcher(adUnitId).matches();
        mMain.post(() -> {
            mLoaded = ok;
            if (mListener == null) return;
            if (ok) mListener.onRewardedVideoAdLoaded();
            else mListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        // Opens, rewards one unit and closes in one post; a real ad may close without rewarding.
        mMain.post(() -> {
            if (mListener == null) return;
            mListener.onRewardedVideoAdOpened();
            mListener.onRewardedVideoStarted();
            mListener.onRewarded(new RewardItem() {
                public String getType() { return "reward"; }
                public int getAmount() { return 1; }
            });
            mListener.onRewardedVideoAdClosed();
        });
    }

    public void resume(Context context) {}

    public void pause(Context context) {}

    public void destroy(Context context) {
        mListener = null;
        mLoaded = false;
    }
}
