// Plain stand-in of the Facebook SDK's GraphRequest: answers on the main looper, with an error
// when no access token is given, else with success.
package com.facebook;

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
        GraphResponse response = new GraphResponse(accessToken != null ? null
                : new FacebookRequestError(104, "An access token is required to request this resource."));
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }
}
