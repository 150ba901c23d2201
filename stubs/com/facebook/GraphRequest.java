// Plain stand-in of the Facebook SDK's GraphRequest: answers on the main looper, with a client-side
// error when the device has no network, with an error when no access token is given, else with
// success.
package com.facebook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    private final AccessToken accessToken;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public void executeAsync() {
        NetworkInfo network = ((ConnectivityManager) FacebookSdk.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        GraphResponse response = new GraphResponse(network == null || !network.isConnected()
                ? new FacebookRequestError("No network connection.") : accessToken != null ? null
                : new FacebookRequestError(104, "An access token is required to request this resource."));
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }
}
