/*
 * Static helpers that start the app's screens and outside apps through intents, pick and create
 * the download folder, queue downloads with the system DownloadManager, post a short-lived
 * notification, choose an app wall, and turn titles into file names. A download goes
 * getDownloadDirectory, then getDownloadFile, then enqueueDownload, which stores the queued id in
 * the shared static downloadId. Once registerDownloadReceiver has run, downloadReceiver checks
 * each completion broadcast against that id. The folder path and a wall counter live in RootApp's
 * preferences, so both survive restarts.
 */
package tube.free.downloader;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.mintegral.msdk.out.MtgWallHandler;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tube.free.downloader.activity.DetailActivity;
import tube.free.downloader.activity.DownloadActivity;
import tube.free.downloader.activity.FacebookWebActivity;
import tube.free.downloader.activity.PlayVideoActivity;
import tube.free.downloader.activity.SearchActivity;
import tube.free.downloader.appsetting.AppData;
import tube.free.downloader.appsetting.Policy;
import tube.free.downloader.appsetting.UpdateActivity;
import tube.free.downloader.search.model.SearchResult;

public class AppHelper {
    /**
     * downloadReceiver compares incoming download ids with this field, which enqueueDownload sets
     * to the id of the latest download it queued.
     */
    public static long downloadId;

    /**
     * Builds a Play Store web link from packageName and shows the system chooser; with no NEW_TASK
     * flag, callers should pass an Activity context.
     */
    public static void shareApp(Context context,String subject, String packageName){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "Follw this link and download this app\n";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody + "https://play.google.com/store/apps/details?id=" + packageName);
        context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }
    /**
     * Like shareApp, but sends the caller's body as-is and takes the chooser title from a string
     * resource.
     */
    public static void shareText(Context context,String subject, String body) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_dialog_title)));
    }

    public static void openSearch(Context context,String query_text) {
        Intent sendIntent = new Intent(context, SearchActivity.class);
        sendIntent.putExtra("query_text", query_text);
        context.startActivity(sendIntent);
    }
    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from an application or service context, not only from
     * an Activity.
     */
    public static void openPolicy(Context context) {
        Intent myIntent = new Intent(context, Policy.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }

    /**
     * The url is parsed with no checks; if no installed app handles it, startActivity throws
     * ActivityNotFoundException to the caller.
     */
    public static void openUrlInNewTask(Context context, String url){
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * The three values travel as extras under the keys video_title, video_url and stream_url.
     */
    public static void playVideo( Context context,String title, String videoUrl, String streamUrl) {
        context.startActivity(new Intent(context, PlayVideoActivity.class)
                .putExtra("video_title", title).putExtra("video_url", videoUrl).putExtra("stream_url", streamUrl));
    }
    public static void openFacebook(Context context) {
        context.startActivity(new Intent(context, FacebookWebActivity.class));
    }
    public static void openDownloads(Context context) {
        context.startActivity(new Intent(context, DownloadActivity.class));
    }
    /**
     * The search result is passed whole as the key_details extra.
     */
    public static void openDetails(Context context,SearchResult result) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("key_details", result);
        context.startActivity(intent);
    }

    /**
     * SAME_PACKAGE carries isStore, and LAYOUT_UPDATE is always true for intents built here.
     */
    public static void openUpdate(Context context, String updateText, Boolean isStore) {
        Intent intent = new Intent(context, UpdateActivity.class );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("UPDATE_TEXT",updateText);
        intent.putExtra("SAME_PACKAGE",isStore);
        intent.putExtra("LAYOUT_UPDATE",true);
        context.startActivity(intent);
    }

    public static Uri marketUri(String storeId) {
        return Uri.parse("market://details").
                buildUpon().
                appendQueryParameter("id", storeId).
                build();
    }

    /**
     * Same query as marketUri but on the https Play Store page, used when nothing handles the
     * market scheme.
     */
    public static Uri playStoreUri(String storeId) {
        return Uri.parse("https://play.google.com/store/apps/details").
                buildUpon().
                appendQueryParameter("id", storeId).
                build();
    }

    /**
     * Tries the market: scheme first and falls back to the web link only when no activity accepts
     * it.
     */
    public static void openInPlayStore(Context context, String storeId) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, marketUri(storeId)));
        } catch (ActivityNotFoundException exc) {
            // If the fallback also finds no handler, this second ActivityNotFoundException reaches
            // the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, playStoreUri(storeId)));
        }
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void showToast(Context context, String toastText){
        Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the saved folder path, or on first use saves a default under external storage,
     * creating the folder if absent in either case.
     */
    public static String getDownloadDirectory(Context context) {

        String dir;

        // Once the key exists its value is always used, even an empty string.
        if (RootApp.getInstance().getPreferences().contains("directoryDefaults")) {

            dir = RootApp.getInstance().getPreferences().getString("directoryDefaults", "");
            // File.mkdir makes only the last path level, so a saved path whose parent is gone is
            // not created.
            if (!(new File(dir)).exists())
                new File(dir).mkdir();

        } else {
            // With a storage root of /storage/emulated/0 the result is /storage/emulated/0/All
            // Video.
            dir = Environment.getExternalStorageDirectory() + File.separator + "All Video";
            if (!(new File(dir)).exists())
                new File(dir).mkdir();
            // Saving here means later calls take the first branch and reuse the same path.
            RootApp.getInstance().getPreferences().edit().putString("directoryDefaults", dir).apply();
        }
        return dir;
    }

    /**
     * File.listFiles returns null when the path is not a readable directory, so callers must
     * handle null as well as an empty array.
     */
    public static File[] listDownloadedFiles(Context context) {
        File directory = new File(getDownloadDirectory(context));
        return directory.listFiles();
    }

    /**
     * Joins fileName onto the download folder; the name is not sanitized here, so callers should
     * pass it through sanitizeFileName first.
     */
    public static File getDownloadFile(Context context, final String fileName) {

        String file = getDownloadDirectory(context) + File.separator + fileName;
        return new File(file);
    }

    /**
     * Queues url for download into the download folder and returns its DownloadManager id, or 0
     * when the service is unavailable.
     */
    public static Long enqueueDownload(Context context, String url, String title, String fileName, Boolean showNotification) {
        // This local shadows the static field; 0 is what is returned if the manager is null.
        long downloadId = 0;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        // With showNotification true the system shows progress and a completion notice, and the
        // app's own short notification is posted at once.
        if (showNotification) {

            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            showDownloadNotification(context, title, "Downloading starts");
        } else {

            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        }
        // The destination comes from getDownloadFile, so the file lands in the configured folder
        // under fileName.
        request.setDestinationUri(Uri.fromFile(getDownloadFile(context, fileName)));
        request.allowScanningByMediaScanner();

        // get download service and enqueue file
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager != null) {
            downloadId = manager.enqueue(request);
            // Only the most recent id is kept, so downloadReceiver reacts only to the last queued
            // download.
            AppHelper.downloadId = downloadId;
        }

        return downloadId;
    }
    /**
     * Creates an empty file in the app cache folder; File.createNewFile leaves an existing file
     * alone, and an IOException is only printed.
     */
    public static void createCacheFile(String fileName){
        Context context = RootApp.getInstance().getApplicationContext();
        File file = new File(context.getCacheDir().getAbsolutePath()+"/"+fileName);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the developer-options setting as an int, usually 1 when on; below Jelly Bean neither
     * branch runs and 0 is returned.
     */
    public static int isDevelopmentEnabled() {
        Context context = RootApp.getInstance().getApplicationContext();
        int result = 0;

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            result = Settings.Secure.getInt(
                    context.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED , 0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            result = Settings.Secure.getInt(
                    context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED , 0);
        }

        return result;
    }

    /**
     * Returns the installer's package name, or an empty string when there is none, it is empty, or
     * the lookup throws.
     */
    public static String getInstallerPackage() {
        Context context = RootApp.getInstance().getApplicationContext();
        String result = "";
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (installer != null && installer.length() > 0) {
                result = installer;
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Posts a notification under fixed id 101, so each call replaces the last, then removes it 2.5
     * seconds later.
     */
    public static void showDownloadNotification(Context context, String title, String text) {
        String CHANNEL_ID = "my_channel_id";
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifyMgr != null) {
            // The channel id is shared by every call and must match the channel made below for
            // Android O and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_download_white)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setChannelId(CHANNEL_ID)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
            // From Android O the channel sets importance and sound; creating a channel whose id
            // already exists does not duplicate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "channel-name", NotificationManager.IMPORTANCE_HIGH);
                notifyMgr.createNotificationChannel(channel);
            } else {
                // Before O there are no channels, so the default sound is requested on the
                // notification itself.
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one, such as the main thread.
            notifyMgr.notify(101, builder.build());
            // Dismiss the notification shortly after it is shown
            new Handler().postDelayed(() -> cancelNotification(notifyMgr), 2500);

        }


    }

    /**
     * Cancels by the same id 101 that showDownloadNotification posts under.
     */
    private static void cancelNotification(NotificationManager notifyMgr) {
        notifyMgr.cancel(101);
    }

    /**
     * Increments a stored counter and uses its remainder by 3 to pick which wall source is tried
     * first, falling back through the others and ending at 0.
     */
    public static void showAppWall(Activity activity) {

        // Stored in RootApp preferences, so the rotation carries on across app restarts.
        long wallCount = RootApp.getInstance().getPreferences().getLong("appwall_count", 0);
        wallCount = wallCount+1;
        RootApp.getInstance().getPreferences().edit().putLong("appwall_count", wallCount).apply();
        int type = 0;
        // Example: a stored count of 4 becomes 5, and 5 % 3 = 2, so the getShow(3) check comes
        // first and a true result picks type 4.
        switch ((int) wallCount % 3) {
            case 0:
                if (AppData.getInstance().getYeahmobiType(3)) {
                    type = 1;
                } else if (AppData.getInstance().getMintegralType(3)) {
                    type = 2;
                } else if (AppData.getInstance().getShow(1)) {
                    type = 3;
                } else if (AppData.getInstance().getShow(3)) {
                    type = 4;
                } else {
                    type = 0;
                }
                break;
            case 1:
                if (AppData.getInstance().getMintegralType(3)) {
                    type = 2;
                } else if (AppData.getInstance().getYeahmobiType(3)) {
                    type = 1;
                } else if (AppData.getInstance().getShow(1)) {
                    type = 3;
                } else if (AppData.getInstance().getShow(3)) {
                    type = 4;
                } else {
                    type = 0;
                }
                break;
            case 2:
                if (AppData.getInstance().getShow(3)) {
                    type = 4;
                } else if (AppData.getInstance().getYeahmobiType(3)) {
                    type = 1;
                } else if (AppData.getInstance().getMintegralType(3)) {
                    type = 2;
                } else if (AppData.getInstance().getShow(1)) {
                    type = 3;
                } else {
                    type = 0;
                }
                break;
        }

        AppHelper.showWall(activity, type);
    }

    /**
     * Maps the type from showAppWall to an action: type 2 opens a Mintegral wall and type 4 opens
     * a random promoted app.
     */
    public static void showWall(Activity activity, int wall) {
        switch (wall) {
            case 0:
                break;
            case 1:
                break;
            case 2: {
                final MtgWallHandler mMtgWallHandler;
                // The unit id string is passed to MtgWallHandler to build the wall's properties.
                Map<String, Object> wallProperties = MtgWallHandler.getWallProperties("YOUR_MINTEGRAL_WALL_UNIT_ID");
                mMtgWallHandler = new MtgWallHandler(wallProperties, activity);
                mMtgWallHandler.startWall();
                break;
            }
            case 3:
                break;
            case 4:
                Random generator = new Random();
                // nextInt throws IllegalArgumentException when the promotion array is empty, so
                // this needs at least one entry.
                int r = generator.nextInt(AppData.getInstance().getSelfPromotion().length);
                openInPlayStore(activity, AppData.getInstance().getSelfPromotion()[r]);
                break;
        }
    }

    /**
     * Replaces every run of characters that matches the chosen charset regex with the configured
     * replacement string, "_" by default.
     */
    public static String sanitizeFileName(Context context, String fileName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String charsetValueLetterAndDigits = context.getString(R.string.charset_letters_and_digits_value);
        String charsetValueMostSpecial = context.getString(R.string.charset_most_special_value);
        String charsetDefaultValue = context.getString(R.string.default_file_charset_value);
        String fileReplacementChar = sharedPreferences.getString(context.getString(R.string.settings_file_replacement_character_key), "_");
        // null here means no choice is saved yet, and it is then treated the same as an empty
        // value.
        String charsetValue = sharedPreferences.getString(context.getString(R.string.settings_file_charset_key), null);

        String charsetPattern;
        if (charsetValue == null || charsetValue.isEmpty()) {
            charsetValue = charsetDefaultValue;
        }

        // Example: with the letters-and-digits choice, "My Video: 1" has the runs " " and ": "
        // replaced, giving "My_Video_1".
        if (charsetValue.equals(charsetValueLetterAndDigits)) {
            /* Only latin alphabet and digits, spaces are replaced */
            charsetPattern = "[^\\w\\d]+";
        } else if (charsetValue.equals(charsetValueMostSpecial)) {
            /* Some of the most problematical chars for ascii file systems are replaced */
            charsetPattern = "[\\n\\r|?*<\":\\\\>/']+";
        } else {
            /* Otherwise the stored charset value itself is used as the pattern */
            charsetPattern = charsetValue;
        }

        // The Pattern is compiled here only to validate it; replacePattern works from its source
        // string.
        return replacePattern(fileName, Pattern.compile(charsetPattern), fileReplacementChar);
    }

    private static String replacePattern(String fileName, Pattern pattern, String fileReplacementChar) {
        // quoteReplacement keeps a "$" or "\" in the replacement from being read as a group
        // reference or escape.
        return fileName.replaceAll(pattern.pattern(), Matcher.quoteReplacement(fileReplacementChar));
    }

    /**
     * Called once, when the application starts.
     */
    public static void registerDownloadReceiver(Context context) {
        // Exported so the system DownloadManager, a separate process, can deliver
        // ACTION_DOWNLOAD_COMPLETE to this receiver.
        ContextCompat.registerReceiver(context, downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Runs on each completion broadcast; a missing id extra becomes -1, which never equals an id
     * that enqueueDownload stored.
     */
    private static BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the refid from the download manager
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            // check if the broadcast message is for our Enqueued download
            if (referenceId == downloadId) {
                // This fires for whatever download was queued last, not just a thumbnail, because
                // only the id is compared.
                showToast(context, "Thumbnail downloaded successfully");
            }
        }
    };

}
