/*
 * Plain stand-in for the Mintegral SDK class com.mintegral.msdk.out.MtgWallHandler (the offer
 * wall); only the members this project calls. Its wall is a plain dialog listing a few offers;
 * tapping one opens that app's store page.
 */
package com.mintegral.msdk.out;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the offer wall of one wall unit on an activity.
 */
public class MtgWallHandler {
    private static final String PROPERTY_UNIT_ID = "unit_id";

    private final Map<String, Object> properties;
    private final Activity activity;

    public MtgWallHandler(Map<String, Object> properties, Activity activity) {
        this.properties = properties;
        this.activity = activity;
    }

    /**
     * The properties a wall needs, here just its unit id.
     */
    public static Map<String, Object> getWallProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(PROPERTY_UNIT_ID, unitId);
        return properties;
    }

    /**
     * Shows the offers in a list dialog; nothing shows on a finishing activity.
     */
    public void startWall() {
        if (activity.isFinishing()) {
            return;
        }
        final Campaign[] offers = {
                new Campaign("Offer: Photo Editor", "com.example.offer.photoeditor"),
                new Campaign("Offer: Music Player", "com.example.offer.musicplayer")
        };
        String[] names = new String[offers.length];
        for (int i = 0; i < offers.length; i++) {
            names[i] = offers[i].getAppName();
        }
        new AlertDialog.Builder(activity)
                .setTitle("Offers (" + properties.get(PROPERTY_UNIT_ID) + ")")
                .setItems(names, (dialog, which) -> openOffer(offers[which]))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void openOffer(Campaign campaign) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + campaign.getPackageName());
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // No browser or store on this device: the offer cannot be opened.
        }
    }
}
