// Plain stand-in for Play Billing 3 (only what HandonBillingMod calls).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
