/*
 * Plain stand-in for the Facebook Audience Network SDK class com.facebook.ads.InterstitialAd;
 * only the members this project calls. Its plain ad is a full-screen dialog saying "Ad" that a
 * tap closes.
 */
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * A full-screen ad: loadAd reports onAdLoaded on the main looper, show() displays it once.
 */
public class InterstitialAd extends PlainAd<InterstitialAdListener> {
    private final Context context;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
    }

    /**
     * Shows the loaded ad; false when nothing is loaded. An ad shows only once.
     */
    public boolean show() {
        if (!takeLoaded()) {
            return false;
        }
        TextView label = label(context);
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(label);
        label.setOnClickListener(view -> dialog.dismiss());
        dialog.setOnDismissListener(d -> {
            if (listener != null) {
                listener.onInterstitialDismissed(this);
            }
        });
        dialog.show();
        return true;
    }
}
