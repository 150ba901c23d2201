// Plain stand-in for Play Billing 3 (only what HandonBillingMod calls).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** One catalogue product: {productId, type, price, title}. */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
