// Stand-in for the Facebook Android SDK 3.x (sign-in service; the app used a modified copy): its requests go to the server at the system property facebook.baseURL.
package com.facebook;

/**
 * The Graph API's error: its code (190: the access token is not valid) and message.
 */
public class FacebookRequestError {

    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "{errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
    }
}
