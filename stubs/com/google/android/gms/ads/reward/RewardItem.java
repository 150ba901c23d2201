// Plain stand-in for AdMob's reward item.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();
    int getAmount();
}
