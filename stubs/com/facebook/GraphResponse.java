// Plain stand-in of the Facebook SDK's GraphResponse.
package com.facebook;

/**
 * Unlike the SDK, omits response code and body.
 */
public class GraphResponse {
    private final FacebookRequestError error;

    public GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: " + (error == null ? "success"
                : "error " + error.getErrorCode() + ": " + error.getErrorMessage()) + "}";
    }
}
