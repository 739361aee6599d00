/*
 * Plain stand-in for the Facebook Audience Network SDK class com.facebook.ads.AdError; only the
 * members this project calls.
 */
package com.facebook.ads;

/**
 * Why an ad failed to load.
 */
public class AdError {
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
