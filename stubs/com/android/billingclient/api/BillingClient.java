// Plain stand-in for Play Billing 3 (only what HandonBillingMod calls).
// The store: products come from a JSON catalogue file (system property billing.catalogue, default
// stubs/billing-products.json); every purchase flow ends unpaid unless a test called payNextPurchaseForTest().
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static boolean payNext = false;
    /** Purchase tokens issued and not yet consumed. */
    private static final Set<String> owned = new HashSet<>();
    private static final Random random = new Random();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the next purchase flow is paid (once); otherwise every flow ends USER_CANCELED. */
    public static void payNextPurchaseForTest() {
        payNext = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with any listener, even null, whether or not enablePendingPurchases was called,
         * while Play Billing's build throws in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    /**
     * Always reports OK on the main looper and never calls onBillingServiceDisconnected, whereas
     * the real client must first bind to the Play Store service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        String path = System.getProperty("billing.catalogue", "stubs/billing-products.json");
        BillingResult res = result(BillingResponseCode.OK, "");
        List<SkuDetails> list = new ArrayList<>();
        try {
            JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (String sku : params.skus) {
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject product = catalogue.getJSONObject(i);
                    if (sku.equals(product.optString("productId")) && product.optString("type").equals(params.type)) {
                        list.add(new SkuDetails(product.toString()));
                    }
                }
            }
        } catch (Exception e) {
            res = result(BillingResponseCode.ERROR, "product catalogue " + path + ": " + e);
            list = null;
        }
        BillingResult answer = res;
        List<SkuDetails> found = list;
        post(() -> responseListener.onSkuDetailsResponse(answer, found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean pay = payNext;
        payNext = false;
        // Without payNext the flow returns OK yet answers USER_CANCELED through the listener; no
        // purchase screen is shown as Play Billing would.
        if (!pay) {
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null));
            return result(BillingResponseCode.OK, "");
        }
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
            json.put("packageName", activity.getPackageName());
            json.put("productId", params.skuDetails.getSku());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            json.put("quantity", 1);
            json.put("acknowledged", false);
            // No store key here, so the purchase carries no signature.
            Purchase purchase = new Purchase(json.toString(), "");
            owned.add(token);
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        } catch (Exception e) {
            return result(BillingResponseCode.ERROR, e.toString());
        }
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult res = owned.remove(params.purchaseToken) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        post(() -> responseListener.onConsumeResponse(res, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Only checks ownership; the issued purchase still reports isAcknowledged false
        // afterwards.
        BillingResult res = owned.contains(params.purchaseToken) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        post(() -> responseListener.onAcknowledgePurchaseResponse(res));
    }
}
