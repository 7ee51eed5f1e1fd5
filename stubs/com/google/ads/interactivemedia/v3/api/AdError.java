// Stand-in for the IMA SDK, which no registry serves: a small working replacement, not the SDK.
package com.google.ads.interactivemedia.v3.api;

/** An error with a VAST error code and a message. */
public class AdError {
    private final int errorCode;
    private final String message;

    AdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * Returns an int in this stub; IMA's getErrorCode returns an AdErrorCode enum.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
