// Plain stand-in of the Facebook SDK's FacebookRequestError.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    private final boolean fromServer;

    public FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        fromServer = true;
    }

    /** A client-side error, such as no network: it has no response body. */
    public FacebookRequestError(String errorMessage) {
        errorCode = -1;
        this.errorMessage = errorMessage;
        fromServer = false;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** The response body the error came in: {"error":{"code":..,"message":..}}, or null. */
    public JSONObject getRequestResultBody() {
        if (!fromServer) {
            return null;
        }
        try {
            return new JSONObject().put("error",
                    new JSONObject().put("code", errorCode).put("message", errorMessage));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
