/*
 * Plain stand-in for the Mintegral SDK class com.mintegral.msdk.out.NativeListener; only the
 * members this project implements.
 */
package com.mintegral.msdk.out;

import java.util.List;

/**
 * Holder of the native ad callback interface.
 */
public class NativeListener {

    /**
     * Load result and interaction events of Mintegral native ads.
     */
    public interface NativeAdListener {
        void onAdLoaded(List<Campaign> campaigns, int template);

        void onAdLoadError(String message);

        void onAdFramesLoaded(List<Frame> frames);

        void onAdClick(Campaign campaign);

        void onLoggingImpression(int adSourceType);
    }
}
