/*
 * Holds one AdMob rewarded video ad and forwards its listener events to the callback set by
 * setResultCallBack. The ad is created on the first load from HandonSDK's main activity and is
 * reused after that. A load needs a non-empty unit id and show needs a loaded ad; otherwise
 * onError gets HandonSDK.getErrorInfo text. show stores the reward string that onRewarded later
 * passes to onFinish. resume, pause and destroy hand the ad the activity kept at creation.
 */
package com.dortalin.admob;

import android.app.Activity;

import com.dortalin.HandonLog;
import com.dortalin.HandonSDK;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Wraps AdMob's rewarded video ad, made from the main activity when first needed, and turns its
 * events into HandonAdMobCallback calls.
 */
public class HandonRewardedVideoAd {
    private static final String LOG_TAG = "HandonRewardedVideoAd";

    private Activity mActivity;
    private RewardedVideoAd mAd;
    private HandonAdMobCallback mCallback;
    /**
     * Empty until show stores one; onRewarded passes it to onFinish.
     */
    private String mReward = "";

    /**
     * Each event is dropped while no callback is set.
     */
    private final RewardedVideoAdListener mListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            if (mCallback != null) mCallback.onReceive("Ad loaded.");
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            if (mCallback != null) mCallback.onFail(HandonSDK.getErrorInfo(HandonSDK.ERROR_ADMOB_FAILLOAD, String.valueOf(errorCode), "Ad failed to load."));
        }

        @Override
        public void onRewardedVideoAdOpened() {
            if (mCallback != null) mCallback.onOpen("Ad opened.");
        }

        @Override
        public void onRewardedVideoStarted() {
            if (mCallback != null) mCallback.onStart("Video started.");
        }

        @Override
        public void onRewarded(RewardItem item) {
            HandonLog.d(LOG_TAG, "rewarded " + item.getType() + " x" + item.getAmount());
            // onFinish gets the string given to show, not the item's type or amount, which are
            // only logged.
            if (mCallback != null) mCallback.onFinish(mReward);
        }

        @Override
        public void onRewardedVideoAdClosed() {
            if (mCallback != null) mCallback.onCancel("Ad closed.");
        }
    };

    public void setResultCallBack(HandonAdMobCallback callback) {
        mCallback = callback;
    }

    public void loadRewardedVideoAd(String unitId) {
        if (unitId == null || unitId.isEmpty()) {
            error(HandonSDK.ERROR_ADMOB_INVALIDADUNITID, "Ad unit id is empty.");
            return;
        }
        // Only the first load builds the ad and registers the listener; later loads reuse both.
        if (mAd == null) {
            mActivity = HandonSDK.instance().getMainActivity();
            mAd = MobileAds.getRewardedVideoAdInstance(mActivity);
            mAd.setRewardedVideoAdListener(mListener);
        }
        mAd.loadAd(unitId, new AdRequest.Builder().build());
    }

    public void show(String reward) {
        if (mAd == null || !mAd.isLoaded()) {
            error(HandonSDK.ERROR_ADMOB_NOTLOADEDAD, "No ad is loaded.");
            return;
        }
        // A null reward is kept as "", so onFinish never receives null.
        mReward = reward != null ? reward : "";
        mAd.show();
    }

    private void error(String code, String msg) {
        if (mCallback != null) mCallback.onError(HandonSDK.getErrorInfo(code, msg));
    }

    void resume() {
        if (mAd != null) mAd.resume(mActivity);
    }

    void pause() {
        if (mAd != null) mAd.pause(mActivity);
    }

    void destroy() {
        if (mAd != null) mAd.destroy(mActivity);
        // Cleared after destroy, so the next load builds a new ad from the main activity as it is
        // then.
        mAd = null;
    }
}
