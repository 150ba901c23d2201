package com.dortalin.billing;

/** Progress reports of HandonBillingMod: the store connection, then the product check. */
public interface HandonBillingCallback {
    interface OpenStore {
        int CONNECTION_OK = 0;
        int CONNECTION_FAIL = 1;
        int CONNECTION_CANCEL = 2;
    }

    interface CheckProduct {
        int PRODUCT_GET = 0;
        int PRODUCT_NULL = 1;
        int PRODUCT_EMPTY = 2;
        int CONNECTION_FAIL = 3;
    }

    void onStoreConnection(HandonBillingMod mod, int responseCode);

    void onCheckProduct(HandonBillingMod mod, int responseCode);
}
