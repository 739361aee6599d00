/*
 * Plain stand-in for the Mintegral SDK class com.mintegral.msdk.out.MtgWallHandler (the offer
 * wall); only the members this project calls. Its wall is one plain dialog titled with the unit id.
 */
package com.mintegral.msdk.out;

import android.app.Activity;
import android.app.AlertDialog;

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
     * Shows the wall dialog; nothing shows on a finishing activity.
     */
    public void startWall() {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(String.valueOf(properties.get(PROPERTY_UNIT_ID)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
