package com.dortalin.admob;

/** AdMob module: holds the rewarded video ad and hands it the activity's lifecycle. Needs no context. */
public class HandonAdMob {
    private final HandonRewardedVideoAd mRewardedVideoAd = new HandonRewardedVideoAd();

    public HandonRewardedVideoAd getHandonRewardedVideoAd() {
        return mRewardedVideoAd;
    }

    public void onResume() {
        mRewardedVideoAd.resume();
    }

    public void onPause() {
        mRewardedVideoAd.pause();
    }

    public void onDestroy() {
        mRewardedVideoAd.destroy();
    }
}
