package tube.free.downloader.appsetting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import tube.free.downloader.R;
import tube.free.downloader.RootApp;
import tube.free.downloader.search.web.PageFetcher;

/**
 * The app's switches, read from res/raw/app_settings.json on first use. A numbered switch
 * (show_ad, show, yeahmobi_type, mintegral_type) that the file does not name reads as false.
 */
public class AppData {
    private static AppData instance;

    private JSONObject settings = new JSONObject();

    public static synchronized AppData getInstance() {
        if (instance == null) {
            instance = new AppData();
            instance.load(readSettingsFile());
        }
        return instance;
    }

    /**
     * The text of the shipped settings file.
     */
    static String readSettingsFile() {
        try (InputStream in = RootApp.getInstance().getResources().openRawResource(R.raw.app_settings)) {
            return PageFetcher.readText(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the app settings", e);
        }
    }

    /**
     * Replaces every value with those of the given settings JSON (same form as app_settings.json).
     */
    public synchronized void load(String json) {
        try {
            settings = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Malformed app settings", e);
        }
    }

    /** Ad slot switches: 1 native ads, 2 banner ads, 3 the gift menu item. */
    public boolean getShowAd(int n) {
        return getSwitch("show_ad", n);
    }

    /** Screen switches: 3 self-promotion in the app wall, 4 the safe dialog on search. */
    public boolean getShow(int n) {
        return getSwitch("show", n);
    }

    public boolean getYeahmobiType(int n) {
        return getSwitch("yeahmobi_type", n);
    }

    public boolean getMintegralType(int n) {
        return getSwitch("mintegral_type", n);
    }

    /**
     * Package names promoted by the app wall; empty when the file names none.
     */
    public synchronized String[] getSelfPromotion() {
        JSONArray list = settings.optJSONArray("self_promotion");
        if (list == null) {
            return new String[0];
        }
        String[] packages = new String[list.length()];
        for (int i = 0; i < packages.length; i++) {
            packages[i] = list.optString(i);
        }
        return packages;
    }

    /**
     * Package of the app that UpdateActivity sends the user to when it is not this one.
     */
    public synchronized String getUpdatePackage() {
        return settings.optString("update_package", "");
    }

    synchronized boolean isInReview() {
        return settings.optBoolean("in_review", false);
    }

    synchronized boolean isAdsRemoved() {
        return settings.optBoolean("ads_removed", false);
    }

    synchronized boolean isRateEnabled() {
        return settings.optBoolean("show_rate", false);
    }

    private synchronized boolean getSwitch(String group, int n) {
        JSONObject switches = settings.optJSONObject(group);
        return switches != null && switches.optBoolean(String.valueOf(n), false);
    }
}
