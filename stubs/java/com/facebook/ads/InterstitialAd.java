/*
 * Plain stand-in for the Facebook Audience Network SDK class com.facebook.ads.InterstitialAd;
 * only the members this project calls. Its plain ad is a full-screen dialog saying "Ad" that a
 * tap closes.
 */
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A full-screen ad: loadAd reports onAdLoaded on the main looper, show() displays it once.
 */
public class InterstitialAd implements Ad {
    private final Context context;
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(this::onLoaded);
    }

    private void onLoaded() {
        if (destroyed) {
            return;
        }
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Shows the loaded ad; false when nothing is loaded. An ad shows only once.
     */
    public boolean show() {
        if (!loaded || destroyed) {
            return false;
        }
        loaded = false;
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.rgb(255, 193, 7));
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

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
