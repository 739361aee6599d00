/*
 * Plain stand-in for the Facebook Audience Network SDK interface
 * com.facebook.ads.InterstitialAdListener; only the members this project implements.
 */
package com.facebook.ads;

/**
 * Load result of an interstitial, and the moment the user closes it.
 */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDismissed(Ad ad);
}
