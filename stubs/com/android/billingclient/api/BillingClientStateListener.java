// Plain stand-in for Play Billing 3 (only what HandonBillingMod calls).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
