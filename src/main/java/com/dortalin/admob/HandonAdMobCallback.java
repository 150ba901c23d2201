package com.dortalin.admob;

/** Rewarded video events, each with a message for Unity. */
public interface HandonAdMobCallback {
    void onReceive(String msg);
    void onFail(String msg);
    void onOpen(String msg);
    void onStart(String msg);
    void onFinish(String msg);
    void onCancel(String msg);
    void onError(String msg);
}
