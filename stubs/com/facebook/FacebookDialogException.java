// Plain stand-in of the Facebook SDK's FacebookDialogException.
package com.facebook;

public class FacebookDialogException extends FacebookException {
    private final int errorCode;

    /**
     * failingUrl is dropped; the SDK keeps it for getFailingUrl.
     */
    public FacebookDialogException(String message, int errorCode, String failingUrl) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
