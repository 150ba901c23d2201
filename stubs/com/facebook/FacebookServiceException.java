// Plain stand-in of the Facebook SDK's FacebookServiceException.
package com.facebook;

public class FacebookServiceException extends FacebookException {
    private final FacebookRequestError error;

    public FacebookServiceException(FacebookRequestError error, String message) {
        super(message);
        this.error = error;
    }

    public FacebookRequestError getRequestError() {
        return error;
    }
}
