package com.dortalin;

/**
 * A module's answer to one call. An interface, since Unity hands callbacks in through
 * AndroidJavaProxy, which implements interfaces only.
 */
public interface SDKCallback {
    void onSuccess(String info);

    void onFail(String info);
}
