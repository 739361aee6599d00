package tube.free.downloader;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application object; gives static access to itself and to the app's default preferences.
 */
public class RootApp extends Application {
    private static RootApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppHelper.registerDownloadReceiver(this);
    }

    public static RootApp getInstance() {
        return instance;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
}
