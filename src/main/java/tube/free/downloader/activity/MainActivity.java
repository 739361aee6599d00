/*
 * Runs the app's main screen, which switches between a grid of site shortcuts and an in-app
 * WebView browser, with a search box in the toolbar, a download button and a navigation drawer.
 * Typed text, shortcuts and history picks all pass through loadUrl, which probes the address on a
 * background task before the WebView loads it or a search built from it. The WebViewClient
 * callbacks copy the page title into the input and record history. For certain hosts they also
 * start a format lookup whose results land in the shared formats list. The download button reads
 * that list to offer play or download dialogs, while resume, back presses and the menu drive ad,
 * rating and consent logic held by app-wide singletons.
 */
package tube.free.downloader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import tube.free.downloader.AppHelper;
import tube.free.downloader.FormatsListener;
import tube.free.downloader.FormatsTask;
import tube.free.downloader.R;
import tube.free.downloader.RootApp;
import tube.free.downloader.appsetting.AdManager;
import tube.free.downloader.appsetting.AppController;
import tube.free.downloader.appsetting.AppData;
import tube.free.downloader.appsetting.AppTracker;
import tube.free.downloader.appsetting.NativeAdManager;
import tube.free.downloader.adapter.SuggestionAdapter;
import tube.free.downloader.database.HistoryDatabase;
import tube.free.downloader.util.FormatUtils;
import tube.free.downloader.util.SuggestionItem;
import tube.free.downloader.util.UrlUtils;
import tube.free.downloader.extractor.ExtractionCallback;
import tube.free.downloader.extractor.ExtractionResult;
import tube.free.downloader.extractor.VideoExtractor;
import tube.free.downloader.model.KeyValue;
import tube.free.downloader.model.StreamEntry;
import tube.free.downloader.permission.PermissionHelper;

/**
 * Serves as its own drawer item listener and as the FormatsListener of each FormatsTask, so lookup
 * results return through onFormatsReady. The input, grid and WebView are looked up once during
 * onCreate and then reused by every callback below.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, FormatsListener {
    /**
     * Static, so one value is shared by every instance. It is true while the shortcut grid is the
     * home view: showHome sets it and showWebView clears it. The progress callback reads it before
     * revealing the WebView, and onBackPressed reads it to choose between web history and the exit
     * handling.
     */
    public static boolean homeVisible = true;
    public Context context;
    public EditText urlInput;
    public FrameLayout frameLayout;
    public ProgressBar progressBar;
    public WebView homeWebView;
    public GridView suggestionGrid;
    public String searchText;
    private HistoryDatabase historyDatabase;
    private SuggestionAdapter suggestionAdapter;
    private AdManager adManager;
    private final int searchVideoPosition = 4;
    String tag = "MainActivity";
    private final String vimeoSearchUrl = "https://vimeo.com/search?q=";
    /**
     * Address to reload on the next onResume. onPause fills it only when the current page is a
     * youtube.com one and empties it otherwise; tryOpenSearch also empties it.
     */
    private String pendingUrl = "";
    /**
     * Refreshed from the settings preferences on every onPostResume; when false, onPageFinish
     * skips its history insert.
     */
    private boolean saveHistory = true;
    /**
     * Download choices for the page now shown, each KeyValue holding a media address as key and a
     * quality label as value. onFormatsReady and extractVideo fill it, onPageLoading and
     * extractVideo empty it, and the download button reads it when pressed.
     */
    public ArrayList<KeyValue> formats = new ArrayList<>();
    /**
     * Title most recently reported by a WebView callback, possibly already trimmed; the download
     * dialogs build their titles from it.
     */
    private String pageTitle = "";
    /**
     * Address last reported by the WebView, or set just before a load. Its host decides the Vimeo
     * title trim, the youtube.com pause handling and what saveLastPage stores.
     */
    public String currentUrl = "";
    /**
     * Keeps a repeated history update for the same vimeo.com address from starting a second
     * extraction; onPageLoading resets it, so a fresh load of that address is extracted again.
     */
    public String lastVimeoUrl = "";
    public ArrayList<SuggestionItem> suggestions = new ArrayList<>();
    /**
     * The same guard for the hosts that fetchFormats looks up.
     */
    public String lastMediaUrl = "";

    /**
     * setupToolbar must run before showHome because it finds urlInput, and setupWebView must run
     * before showHome because it finds the grid and WebView that showHome changes; moving showHome
     * earlier would reach null fields.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main_avd);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupToolbar();
        this.historyDatabase = HistoryDatabase.getInstance(this);
        setupWebView();
        showHome();
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout1);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
        // Without a network only a toast appears; the screen is still built and AppController
        // still starts.
        if (AppController.getInstance().isNetworkAvailable()) {
            loadStartupPreferences();
        } else {
            Toast.makeText(this, getResources().getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
        }
        AppController.getInstance().start(this);
    }

    /**
     * Runs on every onResume. With consent already granted the ad path runs at once; otherwise a
     * listener is registered and each of its two callbacks runs the ad path with its own
     * preference key.
     */
    private void checkBackend() {
        if (AppController.getInstance().consentGranted) {
            onBackendReady("Backend_Loaded");
        } else {
            AppController.getInstance().setBackendListener(new AppController.BackendListener() {
                @Override
                public void onLeaveEurope() {
                    MainActivity.this.onBackendReady("Backend_Loaded");
                }

                @Override
                public void onBackendLoaded() {
                    MainActivity.this.onBackendReady("consentGranted");
                }
            });
        }
    }

    /**
     * The key is only tested for presence in the app preferences; when it is absent no banner or
     * native ad is loaded on this call.
     */
    private void onBackendReady(String key) {
        if (RootApp.getInstance().getPreferences().contains(key)) {
            showAd();
            NativeAdManager.getInstance().load();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.Privacy:
                AppHelper.openUrlInNewTask(this, getString(R.string.privacy_policy_link));
                break;
            case R.id.downloads:
                // 771 is the request code; when permission arrives later,
                // onRequestPermissionsResult with code 771 opens the downloads instead.
                if (PermissionHelper.hasStoragePermission(this, 771)) {
                    AppHelper.openDownloads(this);
                    break;
                }
                break;
            case R.id.history:
                // Request code 2 is matched in onActivityResult, which loads the address picked on
                // the history screen.
                startActivityForResult(new Intent(this, HistoryActivity.class), 2);
                break;
            case R.id.home:
                // Clears the input and hides the WebView before showHome resets the rest of the
                // home state.
                this.urlInput.setText("");
                if (this.homeWebView.getVisibility() == View.VISIBLE) {
                    this.homeWebView.setVisibility(View.GONE);
                }
                showHome();
                break;
            case R.id.quit:
                AppController.getInstance().showRatingDialog();
                break;
            case R.id.rateapp:
                AppHelper.openInPlayStore(this, getPackageName());
                break;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.share:
                AppHelper.shareApp(this, getString(R.string.app_name), getPackageName());
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout1)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If any permission is denied, the request is dropped silently.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return;
            }
        }
        // 770 answers the request made by onDownloadClick, 771 the one made by the drawer's
        // downloads item.
        switch (requestCode) {
            case 771:
                AppHelper.openDownloads(this);
                return;
            case 770:
                AppHelper.showToast(this, "You can download Video now");
                return;
            default:
                return;
        }
    }

    /**
     * Returns true when the helper search was opened, which callers treat as handled. It opens
     * only when AppController says the rate prompt should show and the app is not in review;
     * otherwise it returns false and the caller loads a page itself. The query may be null, as
     * when the Search Video shortcut calls it.
     */
    private boolean tryOpenSearch(String query) {
        if (!AppController.getInstance().shouldShowRate() || AppController.getInstance().inReview) {
            return false;
        }
        AppHelper.openSearch(this, query);
        this.pendingUrl = "";
        return true;
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        this.urlInput = findViewById(R.id.et_input);
        // The input starts unfocusable so no keyboard appears on launch; a touch makes it
        // focusable, and hideKeyboard makes it unfocusable again after a search.
        this.urlInput.setFocusableInTouchMode(false);
        this.urlInput.setFocusable(false);
        this.urlInput.setOnTouchListener((view, motionEvent) -> onUrlInputTouch(view, motionEvent));
        this.urlInput.setOnEditorActionListener((textView, actionId, keyEvent) -> onSearchAction(textView, actionId, keyEvent));
    }

    private boolean onUrlInputTouch(View view, MotionEvent motionEvent) {
        this.urlInput.setFocusableInTouchMode(true);
        this.urlInput.setFocusable(true);
        // Returning false leaves the touch to the default handling, which then focuses the field
        // and can raise the keyboard.
        return false;
    }

    private boolean onSearchAction(TextView textView, int actionId, KeyEvent keyEvent) {
        hideKeyboard(this, this.urlInput);
        // Runs on the Enter key or the IME "done" action. The method always returns false, so
        // the default editor handling still happens.
        if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            if (this.urlInput.getText() != null && this.urlInput.getText().length() > 0) {
                this.searchText = this.urlInput.getText().toString();
                // The helper search is tried first; only when it declines is the text checked for
                // a facebook.com address, and any other text becomes a vimeo.com search query.
                if (tryOpenSearch(this.searchText)) {
                    return false;
                }
                if (this.searchText.toLowerCase().contains("facebook.com")) {
                    AppHelper.openFacebook(this);
                    return false;
                }
                this.currentUrl = this.urlInput.getText().toString();
                // The typed text is appended to the query as it is. currentUrl holds that raw text
                // until a WebView callback replaces it with the real page address.
                loadUrl("https://vimeo.com/search?q=" + this.searchText);
                showWebView();
            } else {
                AppHelper.showToast(this, getString(R.string.error_empty));
                return false;
            }
        }
        return false;
    }

    private void loadStartupPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("video_downloader_settings", MODE_PRIVATE);
        sharedPreferences.getString("settings_home_page_url", "about:blank");
        sharedPreferences.getInt("settings_start_up_page", 0);
    }

    /**
     * Restores the shortcut grid: stops any load, hides the WebView and download button and clears
     * the WebView history, so canGoBack stays false until a new page opens. The back handling and
     * the title logic in the page callbacks both depend on that.
     */
    private void showHome() {
        homeVisible = true;
        this.homeWebView.stopLoading();
        this.urlInput.setText("");
        this.homeWebView.setVisibility(View.GONE);
        findViewById(R.id.fabDownload).setVisibility(View.GONE);
        this.suggestionGrid.setVisibility(View.VISIBLE);
        this.homeWebView.clearHistory();
    }

    /**
     * Only hides the grid and shows the download button; the WebView itself becomes visible from
     * the progress callback once a page reaches 100.
     */
    private void showWebView() {
        homeVisible = false;
        this.suggestionGrid.setVisibility(View.GONE);
        findViewById(R.id.fabDownload).setVisibility(View.VISIBLE);
    }

    private void setupWebView() {
        // The button offers whatever formats holds at the moment it is pressed, so it can be empty
        // while a lookup is still running.
        findViewById(R.id.fabDownload).setOnClickListener(view -> onDownloadClick(view));
        this.suggestionGrid = findViewById(R.id.gv_suggestion);
        setupSuggestions();
        this.homeWebView = findViewById(R.id.wv_home);
        this.homeWebView.getSettings().setJavaScriptEnabled(true);
        this.frameLayout = findViewById(R.id.frameLayout);
        this.progressBar = findViewById(R.id.progressBar);
        WebSettings settings = this.homeWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        // Storage and cache settings are set by reflection, as not every API level has them
        try {
            Log.d(this.tag, "Enabling HTML5-Features");
            WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE}).invoke(settings, new Object[]{Boolean.TRUE});
            WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{Boolean.TYPE}).invoke(settings, new Object[]{Boolean.TRUE});
            // Both paths are built from the package name under the app's data directory.
            WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class}).invoke(settings, new Object[]{"/data/data/" + getPackageName() + "/databases/"});
            WebSettings.class.getMethod("setAppCacheMaxSize", new Class[]{Long.TYPE}).invoke(settings, new Object[]{8388608});
            WebSettings.class.getMethod("setAppCachePath", new Class[]{String.class}).invoke(settings, new Object[]{"/data/data/" + getPackageName() + "/cache/"});
            WebSettings.class.getMethod("setAppCacheEnabled", new Class[]{Boolean.TYPE}).invoke(settings, new Object[]{Boolean.TRUE});
            Log.d(this.tag, "Enabled HTML5-Features");
        } catch (NoSuchMethodException e) {
            // A failure is only logged; the calls after the failing one in the block are skipped,
            // and setup goes on with the clients below.
            Log.e(this.tag, "Reflection fail", e);
        } catch (InvocationTargetException e2) {
            Log.e(this.tag, "Reflection fail", e2);
        } catch (IllegalAccessException e3) {
            Log.e(this.tag, "Reflection fail", e3);
        }
        this.homeWebView.setWebChromeClient(new WebChromeClient() {
            // Shows the loading overlay while progress is below 100 and hides it at 100. At 100
            // the WebView is revealed only if it is hidden and home is not showing, so a load that
            // finishes after the user went home does not cover the grid.
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                super.onProgressChanged(webView, progress);
                MainActivity.this.progressBar.setVisibility(View.VISIBLE);
                MainActivity.this.progressBar.setProgress(progress);
                if (progress == 100) {
                    if (MainActivity.this.homeWebView.getVisibility() == View.GONE && !MainActivity.homeVisible) {
                        MainActivity.this.homeWebView.setVisibility(View.VISIBLE);
                    }
                    if (MainActivity.this.frameLayout.getVisibility() == View.VISIBLE) {
                        MainActivity.this.frameLayout.setVisibility(View.GONE);
                    }
                } else if (MainActivity.this.frameLayout.getVisibility() == View.GONE) {
                    MainActivity.this.frameLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        this.homeWebView.setWebViewClient(new WebViewClient() {
            // Only shows the loading overlay; the base result is returned, so the WebView still
            // follows the link itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                MainActivity.this.frameLayout.setVisibility(View.VISIBLE);
                return super.shouldOverrideUrlLoading(webView, url);
            }

            // A youtube.com page triggers the warning, which loads another page in its place. Any
            // other page start goes to onPageLoading, which resets the formats and lookup guards.
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                if (url.toLowerCase().contains("youtube.com")) {
                    MainActivity.this.showYoutubeWarning();
                } else if (webView.getTitle().contains("status")) {
                    // Use the part of the title after "status" and two separator characters
                    int indexOf = webView.getTitle().indexOf("status");
                    if (indexOf != -1) {
                        // Keeps the title text that follows "status" and two separator characters.
                        // For example, "abc status: Hello" has "status" at index 4, so the
                        // substring starts at 4 + 6 + 2 = 12 and yields "Hello". A title that ends
                        // sooner gives "".
                        MainActivity.this.onPageLoading(url, webView.getTitle().substring(Math.min(("status".length() + indexOf) + 2, webView.getTitle().length())));
                    }
                } else {
                    MainActivity.this.onPageLoading(url, webView.getTitle());
                }
            }

            // Uses the same trim as onPageStarted: the index of "status" plus its six letters plus
            // two separator characters, with Math.min capping the start at the title length so a
            // short title gives an empty string.
            @Override
            public void onPageCommitVisible(WebView webView, String url) {
                super.onPageCommitVisible(webView, url);
                if (!webView.getTitle().contains("status")) {
                    MainActivity.this.onPageCommit(url, webView.getTitle());
                    return;
                }
                int indexOf = webView.getTitle().indexOf("status") + "status".length();
                if (indexOf != -1) {
                    MainActivity.this.onPageCommit(url, webView.getTitle().substring(Math.min(indexOf + 2, webView.getTitle().length())));
                }
            }

            // Reports the full title first; for twitter.com status pages a second call replaces it
            // with the trimmed title, so the trimmed one is what the input and pageTitle keep.
            @Override
            public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
                super.doUpdateVisitedHistory(webView, url, isReload);
                MainActivity.this.onPageCommit(url, webView.getTitle());
                if (url.contains("twitter.com") && webView.getTitle().contains("status")) {
                    int indexOf = webView.getTitle().indexOf("status");
                    if (indexOf != -1) {
                        MainActivity.this.onPageCommit(url, webView.getTitle().substring(Math.min(indexOf + "status".length() + 2, webView.getTitle().length())));
                    }
                }
                // Each distinct address on these hosts is looked up once; lastMediaUrl stops
                // repeated history updates for the same address from starting more lookups.
                if ((url.contains("dailymotion.com") || url.contains("soundcloud.com") || url.contains("imgur.com") || url.contains("9gag.com")) && !MainActivity.this.lastMediaUrl.equals(url)) {
                    MainActivity.this.lastMediaUrl = url;
                    MainActivity.this.fetchFormats(url);
                }
                // vimeo.com addresses go to VideoExtractor instead of the remote lookup, guarded
                // the same way by lastVimeoUrl.
                if (url.contains("vimeo.com") && !MainActivity.this.lastVimeoUrl.equals(url)) {
                    MainActivity.this.lastVimeoUrl = url;
                    MainActivity.this.extractVideo(url);
                }
            }

            // onPageFinish runs once with the full title and, for a title containing "status",
            // again with the trimmed title; with history on, each run inserts an entry.
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                MainActivity.this.onPageFinish(url, webView.getTitle());
                if (webView.getTitle().contains("status")) {
                    int indexOf = webView.getTitle().indexOf("status");
                    if (indexOf != -1) {
                        MainActivity.this.onPageFinish(url, webView.getTitle().substring(Math.min(indexOf + "status".length() + 2, webView.getTitle().length())));
                    }
                }
            }
        });
    }

    /**
     * Nothing opens when formats is empty; 770 is the request code answered in
     * onRequestPermissionsResult with a toast.
     */
    private void onDownloadClick(View view) {
        if (PermissionHelper.hasStoragePermission(this, 770)) {
            showDownloadChoices(this.formats);
        }
    }

    /**
     * populateSuggestions must fill the list before the adapter is built on it, and the click
     * handler indexes the same list.
     */
    private void setupSuggestions() {
        populateSuggestions();
        this.suggestionAdapter = new SuggestionAdapter(this.suggestions, this);
        this.suggestionGrid.setAdapter(this.suggestionAdapter);
        this.suggestionGrid.setOnItemClickListener((adapterView, view, position, id) -> onSuggestionClick(adapterView, view, position, id));
    }

    private void onSuggestionClick(AdapterView adapterView, View view, int position, long id) {
        // Index 0 opens the Facebook helper. Index searchVideoPosition (4) is the "Search Video"
        // entry, so the order in populateSuggestions must keep that entry at index 4.
        if (position == 0) {
            AppHelper.openFacebook(this);
        } else if (position != this.searchVideoPosition || !tryOpenSearch(null)) {
            // Any other index, or index 4 when tryOpenSearch declines, loads the entry's address;
            // for the Search Video entry that address is empty.
            this.currentUrl = this.suggestions.get(position).getUrl();
            loadUrl(this.currentUrl);
        }
    }

    private void populateSuggestions() {
        // Clearing first keeps the list at five entries if this runs again.
        this.suggestions.clear();
        this.suggestions.add(new SuggestionItem("Facebook", "https://facebook.com"));
        this.suggestions.add(new SuggestionItem("Instagram", "https://instagram.com"));
        this.suggestions.add(new SuggestionItem("Vimeo", "https://vimeo.com/search"));
        this.suggestions.add(new SuggestionItem("Dailymotion", "https://dailymotion.com"));
        this.suggestions.add(new SuggestionItem("Search Video", ""));
    }

    /**
     * Needs a network, or only a toast appears. It hides the grid, then either shows the warning
     * for youtube.com addresses or shows the web area and starts UrlCheckTask, whose onPostExecute
     * performs the actual WebView load.
     */
    public void loadUrl(String url) {
        if (AppController.getInstance().isNetworkAvailable()) {
            if (this.suggestionGrid.getVisibility() == View.VISIBLE) {
                this.suggestionGrid.setVisibility(View.GONE);
            }
            if (url.toLowerCase().contains("youtube.com")) {
                showYoutubeWarning();
                return;
            } else {
                showWebView();
                new UrlCheckTask().execute(url);
                return;
            }
        }
        Toast.makeText(this, getResources().getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
    }

    /**
     * The OK button only closes the dialog. google.com is loaded through loadUrl, so it is probed
     * first, and the YT_WARNING count in preferences rises by one per warning, for example 0 to 1
     * on the first.
     */
    void showYoutubeWarning() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.warning)).setMessage(getString(R.string.war_youtube)).setPositiveButton(R.string.ok, (dialogInterface, which) -> ignoreDialog(dialogInterface, which)).show();
        loadUrl("https://google.com");
        int warningCount = RootApp.getInstance().getPreferences().getInt("YT_WARNING", 0) + 1;
        RootApp.getInstance().getPreferences().edit().putInt("YT_WARNING", warningCount).apply();
    }

    /**
     * Once the WebView has history to go back to, the input shows the page title, with a trailing
     * "on Vimeo" removed on vimeo.com addresses; on the first page it shows the last typed search
     * text instead.
     */
    public void onPageLoading(String url, String title) {
        // Every new page start drops the formats found for the previous page, so the download
        // button only offers choices for the page now shown. The page, even the same address
        // loaded again, is then looked up anew.
        this.formats.clear();
        this.lastMediaUrl = "";
        this.lastVimeoUrl = "";
        this.pageTitle = title;
        this.currentUrl = url;
        if (this.homeWebView.canGoBack()) {
            title = this.pageTitle;
            if (this.currentUrl.contains("vimeo.com") && title.contains("on Vimeo")) {
                title = title.replace("on Vimeo", "");
            }
            this.urlInput.setText(title);
            return;
        }
        this.urlInput.setText(this.searchText);
    }

    /**
     * Same title handling as onPageLoading, but formats and the lookup guards are kept, since this
     * runs on commit and on history updates for a page already loading.
     */
    public void onPageCommit(String url, String title) {
        this.pageTitle = title;
        this.currentUrl = url;
        if (this.homeWebView.canGoBack()) {
            title = this.pageTitle;
            if (this.currentUrl.contains("vimeo.com") && title.contains("on Vimeo")) {
                title = title.replace("on Vimeo", "");
            }
            this.urlInput.setText(title);
            return;
        }
        this.urlInput.setText(this.searchText);
    }

    /**
     * Updates the input as onPageLoading does, then records history when the setting allows it.
     */
    public void onPageFinish(String url, String title) {
        this.pageTitle = title;
        this.currentUrl = url;
        if (this.homeWebView.canGoBack()) {
            if (this.currentUrl.contains("vimeo.com") && title.contains("on Vimeo")) {
                title = title.replace("on Vimeo", "");
            }
            this.urlInput.setText(title);
        } else {
            this.urlInput.setText(this.searchText);
        }
        if (this.saveHistory) {
            String historyTitle = title;
            if (this.currentUrl.contains("vimeo.com") && historyTitle.contains("on Vimeo")) {
                historyTitle = historyTitle.replace("on Vimeo", "");
            }
            // The entry stores the trimmed title and current address; the third value passed here
            // is always 0.
            this.historyDatabase.insertItem(new StreamEntry(historyTitle, this.currentUrl, 0));
        }
    }

    @Override
    public void onError(String message) {
    }

    /**
     * The page address is URL-encoded into the lookup query. Results arrive in onFormatsReady.
     */
    public void fetchFormats(String url) {
        String lookupUrl = "https://topvideodownloader.com/?url=" + Uri.encode(url);
        Log.d("link", lookupUrl);
        // A new task is made per call, with this activity as its listener so results arrive in
        // onFormatsReady.
        FormatsTask formatsTask = new FormatsTask();
        formatsTask.setListener(this);
        formatsTask.execute(new String[]{lookupUrl});
    }

    /**
     * Merges rather than replaces, so results from several lookups for one page add up; an entry
     * for which FormatUtils.containsFormat finds a match in formats is skipped.
     */
    @Override
    public void onFormatsReady(ArrayList<KeyValue> formatList) {
        for (int i = 0; i < formatList.size(); i++) {
            if (!FormatUtils.containsFormat(this.formats, formatList.get(i))) {
                this.formats.add(formatList.get(i));
            }
        }
    }

    /**
     * Empties formats first, so choices already gathered for the page are dropped. The callback
     * then adds up to four entries in the order 1080p, 720p, 540p, 360p, skipping qualities the
     * result lacks; a result with only 720p and 360p gives two entries, so the download button
     * shows the pick list.
     */
    public void extractVideo(String url) {
        this.formats.clear();
        VideoExtractor.getInstance().extract(url, null, new ExtractionCallback() {
            @Override
            public void onExtractionResult(ExtractionResult extractionResult) {
                String url1080 = extractionResult.getFormats().get("1080p");
                String url720 = extractionResult.getFormats().get("720p");
                String url540 = extractionResult.getFormats().get("540p");
                String url360 = extractionResult.getFormats().get("360p");
                if (url1080 != null) {
                    KeyValue keyValue = new KeyValue(url1080, "1080p");
                    if (!FormatUtils.containsFormat(MainActivity.this.formats, keyValue)) {
                        MainActivity.this.formats.add(keyValue);
                    }
                }
                if (url720 != null) {
                    KeyValue keyValue = new KeyValue(url720, "720p");
                    if (!FormatUtils.containsFormat(MainActivity.this.formats, keyValue)) {
                        MainActivity.this.formats.add(keyValue);
                    }
                }
                if (url540 != null) {
                    KeyValue keyValue = new KeyValue(url540, "540p");
                    if (!FormatUtils.containsFormat(MainActivity.this.formats, keyValue)) {
                        MainActivity.this.formats.add(keyValue);
                    }
                }
                if (url360 != null) {
                    KeyValue keyValue = new KeyValue(url360, "360p");
                    if (!FormatUtils.containsFormat(MainActivity.this.formats, keyValue)) {
                        MainActivity.this.formats.add(keyValue);
                    }
                }
            }

            @Override
            public void onExtractionError(Throwable throwable) {
            }
        });
    }

    /**
     * An empty list shows nothing; one entry goes straight to the download dialog; two or more
     * show the pick list first.
     */
    public void showDownloadChoices(ArrayList<KeyValue> formatList) {
        if (formatList.size() > 0) {
            if (formatList.size() == 1) {
                showDownloadDialog(formatList.get(0));
            } else {
                showPickDialog(formatList);
            }
        }
    }

    /**
     * The title is pageTitle with " on Vimeo" removed on vimeo.com pages, then " - " and the
     * quality label, so "Clip on Vimeo" with 720p gives "Clip - 720p". That same title names the
     * download; the positive button downloads and the negative one opens the address in a player.
     */
    public void showDownloadDialog(KeyValue format) {
        String url = format.getKey();
        StringBuilder stringBuilder = new StringBuilder();
        if (this.currentUrl.contains("vimeo.com")) {
            stringBuilder.append(this.pageTitle.replace(" on Vimeo", ""));
        } else {
            stringBuilder.append(this.pageTitle);
        }
        String title = stringBuilder.append(" - ").append(format.getValue()).toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.ask_download));
        builder.setMessage(title);
        builder.setPositiveButton(getResources().getString(R.string.download), (dialogInterface, which) -> downloadFile(url, title, dialogInterface, which));
        builder.setNegativeButton(getResources().getString(R.string.open), (dialogInterface, which) -> openVideo(url, dialogInterface, which));
        builder.create().show();
    }

    /**
     * The file extension comes from the media address, not from the page address.
     */
    private void downloadFile(String url, String title, DialogInterface dialogInterface, int which) {
        startDownload(url, title, getExtension(url));
        dialogInterface.dismiss();
    }

    private void openVideo(String url, DialogInterface dialogInterface, int which) {
        playVideo(url);
        dialogInterface.dismiss();
    }

    /**
     * Each row is the page title, " -" and the label. On vimeo.com pages the " on Vimeo" suffix is
     * removed from pageTitle itself, so later dialogs see the shortened title too.
     */
    private void showPickDialog(ArrayList<KeyValue> formatList) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < formatList.size(); i++) {
            if (this.currentUrl.contains("vimeo.com")) {
                this.pageTitle = this.pageTitle.replace(" on Vimeo", "");
            }
            titles.add(this.pageTitle + " -" + formatList.get(i).getValue());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.pick_video));
        builder.setView(listView);
        builder.setNegativeButton(getResources().getString(R.string.cancel), (dialogInterface, which) -> dismissDialog(dialogInterface, which));
        AlertDialog dialog = builder.create();
        listView.setOnItemClickListener((adapterView, view, position, id) -> onPickItem(formatList, dialog, adapterView, view, position, id));
        dialog.show();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Picking a row opens the download dialog for that format and closes the list if it is still
     * showing.
     */
    private void onPickItem(ArrayList<KeyValue> formatList, AlertDialog dialog, AdapterView adapterView, View view, int position, long id) {
        showDownloadDialog(formatList.get(position));
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Hands the media address to any app that views video; startActivity throws
     * ActivityNotFoundException when no app can handle it.
     */
    public void playVideo(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        startActivity(intent);
    }

    /**
     * The name is the sanitized title followed by the extension, which may be empty. If the file
     * that AppHelper.getDownloadFile returns for that name already exists, only a toast is shown
     * and nothing is queued.
     */
    public void startDownload(String url, String title, String extension) {
        if (this.currentUrl.contains("vimeo.com")) {
            title = title.replace(" on Vimeo", "");
        }
        String fileName = AppHelper.sanitizeFileName(this, title) + extension;
        if (AppHelper.getDownloadFile(this.context, fileName).exists()) {
            Toast.makeText(this, getString(R.string.msg_exists), Toast.LENGTH_LONG).show();
        } else {
            AppHelper.enqueueDownload(this, url, title, fileName, true);
        }
    }

    /**
     * An open drawer takes the press: it is closed, and the home, web history or exit handling
     * below waits for the next press.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout1);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // On home, back goes to the ad and rating handling; in the browser it steps back through
        // WebView history, and at the first page it returns to home.
        if (homeVisible) {
            handleBack();
        } else if (this.homeWebView.canGoBack()) {
            this.homeWebView.goBack();
        } else {
            showHome();
        }
    }

    /**
     * With ads removed, back does the default handling. Otherwise presses alternate via a
     * persisted counter: even presses try an interstitial and fall back to the rating dialog when
     * none is shown, and odd presses show the rating dialog and request an interstitial.
     */
    private void handleBack() {
        if (AppController.getInstance().adsRemoved) {
            super.onBackPressed();
        } else if (isEvenBackPress()) {
            if (!AppTracker.getInstance().showInterstitial(this)) {
                AppController.getInstance().showRatingDialog();
            }
        } else {
            AppController.getInstance().showRatingDialog();
            AppTracker.getInstance().requestInterstitial(this, false);
        }
    }

    /**
     * The counter is stored in the app preferences, so it carries across launches and rises on
     * every call: a stored 0 becomes 1 and returns false, and the next call stores 2 and returns
     * true. Because of this side effect it must be called once per press.
     */
    public boolean isEvenBackPress() {
        long backCount = RootApp.getInstance().getPreferences().getLong("back_count", 0) + 1;
        RootApp.getInstance().getPreferences().edit().putLong("back_count", backCount).apply();
        return backCount % 2 == 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gift_menu, menu);
        setupGiftMenu(menu);
        return true;
    }

    /**
     * The gift item shows only when the app is not in review and AppData.getShowAd(3) is true. It
     * starts hidden and is revealed 2000 ms later; taps on its image view open the app wall.
     */
    private void setupGiftMenu(Menu menu) {
        if (!AppController.getInstance().inReview && AppData.getInstance().getShowAd(3)) {
            MenuItem giftItem = menu.findItem(R.id.giftDownload);
            giftItem.setVisible(false);
            ImageView imageView = new ImageView(this);
            // The no-argument Handler binds to the current thread's looper, which here is the main
            // thread, so the reveal runs on the UI thread.
            new Handler().postDelayed(() -> revealGiftItem(giftItem, imageView), 2000);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(AppController.getInstance().getGiftIconWidth(this), AppController.getInstance().getGiftIconHeight(this)));
            giftItem.setActionView(imageView);
            Glide.with(this).load(R.drawable.gift1).into(imageView);
            giftItem.getActionView().setOnClickListener(view -> openGiftPage(view));
        } else {
            menu.findItem(R.id.giftDownload).setVisible(false);
        }
    }

    private static void revealGiftItem(MenuItem menuItem, ImageView imageView) {
        menuItem.setVisible(true);
        imageView.setPadding(0, 0, 10, 0);
    }

    private void openGiftPage(View view) {
        AppHelper.showAppWall(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Hides the soft keyboard for the view's window and makes the view unfocusable again, undoing
     * onUrlInputTouch.
     */
    public void hideKeyboard(Activity activity, View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        view.setFocusableInTouchMode(false);
        view.setFocusable(false);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        loadHistorySetting();
    }

    private void loadHistorySetting() {
        // A missing setting defaults to 1, so history is saved unless the stored value is
        // something else.
        this.saveHistory = getSharedPreferences("video_downloader_settings", MODE_PRIVATE).getInt("settings_save_history", 1) == 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the address kept by onPause, then notifies AppController, runs the consent and
        // ad check and empties the input on every return to the screen.
        if (!(this.pendingUrl.equals("") || this.pendingUrl == null)) {
            this.homeWebView.loadUrl(this.pendingUrl);
        }
        AppController.getInstance().onActivityResume(this);
        checkBackend();
        if (!this.urlInput.getText().toString().isEmpty()) {
            this.urlInput.setText("");
        }
    }

    @Override
    public void onPause() {
        // saveLastPage runs on every pause. For youtube.com pages the WebView's address is kept in
        // pendingUrl and the WebView loads m.youtube.com instead; onResume loads the kept address
        // again.
        super.onPause();
        saveLastPage();
        if (this.currentUrl.contains("youtube.com")) {
            this.pendingUrl = this.homeWebView.getUrl();
            this.homeWebView.loadUrl("https://m.youtube.com");
            return;
        }
        this.pendingUrl = "";
    }

    /**
     * Clearing the editor removes every other key in that preference file, leaving only the last
     * page address, and commit writes it synchronously on the calling thread.
     */
    private void saveLastPage() {
        SharedPreferences.Editor edit = getSharedPreferences("video_downloader_main", MODE_PRIVATE).edit();
        edit.clear();
        edit.putString("settings_last_page_url", this.currentUrl);
        edit.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 2 is the history screen. The chosen address arrives in the "resultUrlHistory"
        // extra.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            String historyUrl = intent.getStringExtra("resultUrlHistory");
            if (historyUrl != null) {
                this.currentUrl = historyUrl;
                loadUrl(this.currentUrl);
            }
        }
    }

    public static String getExtension(String url) {
        if (url.isEmpty() || !url.startsWith("http")) {
            return "";
        }
        if (url.contains("?")) {
            try {
                String path = url.split("\\?")[0];
                String fileName = path.substring(path.lastIndexOf("/") + 1);
                return fileName.substring(fileName.lastIndexOf("."));
            } catch (Exception e) {
                return "";
            }
        }
        try {
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            return fileName.substring(fileName.lastIndexOf("."));
        } catch (Exception e2) {
            return "";
        }
    }

    /**
     * One AdManager per activity: the first call creates it, binds its listener and loads; later
     * calls load again only when it reports not loaded.
     */
    private void showAd() {
        if (this.adManager != null) {
            if (!this.adManager.loaded) {
                this.adManager.loadAd(100);
            }
            return;
        }
        this.adManager = new AdManager(this, findViewById(R.id.adContainer));
        this.adManager.setAdListener((event, data) -> onAdEvent(event, data));
        this.adManager.loadAd(100);
    }

    /**
     * Events from the manager are passed back together with the container so it renders the ad
     * there.
     */
    private void onAdEvent(int event, Object data) {
        this.adManager.showAd(event, data, findViewById(R.id.adContainer));
    }

    /**
     * Releases the ad manager only if one was created by showAd.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.adManager != null) {
            this.adManager.release();
        }
    }

    private static void ignoreDialog(DialogInterface dialogInterface, int which) {
    }

    /**
     * Probes the address off the main thread, then loads either it or a search for it in the
     * WebView; doInBackground and onPostExecute only forward to checkUrl and handleResult.
     */
    private class UrlCheckTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Holds the address after conversion and any https retry, and is what gets loaded on
         * success; originalUrl keeps the input for the search fallback.
         */
        private String url = "";
        private String originalUrl = "";

        public Boolean checkUrl(String... urls) {
            this.url = urls[0];
            this.originalUrl = urls[0];
            try {
                // Each probe uses a 1000 ms connect timeout and needs a 200 response; any other
                // code counts as a miss. An IOException, such as a timeout or unknown host, is
                // caught and gives false.
                if (((ConnectivityManager) MainActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().isConnectedOrConnecting()) {
                    // The converted form is what both probes use and what handleResult loads when
                    // a probe succeeds.
                    this.url = UrlUtils.toHttpUrl(this.url);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(this.url).openConnection();
                    httpURLConnection.setConnectTimeout(1000);
                    httpURLConnection.connect();
                    int responseCode = httpURLConnection.getResponseCode();
                    httpURLConnection.disconnect();
                    if (responseCode == 200) {
                        return true;
                    }

                    // If the first probe does not return 200, a second probe is made with the
                    // scheme "http" replaced by "https".
                    this.url = this.url.replaceFirst("^http:", "https:");

                    httpURLConnection = (HttpURLConnection) new URL(this.url).openConnection();
                    httpURLConnection.setConnectTimeout(1000);
                    httpURLConnection.connect();
                    responseCode = httpURLConnection.getResponseCode();
                    httpURLConnection.disconnect();
                    if (responseCode == 200) {
                        return true;
                    }
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached when no network is connected or connecting, or after a caught IOException;
            // no page probe succeeded.
            return false;
        }

        /**
         * On true the WebView loads the probed address, which may be the https form; on false it
         * loads UrlUtils.toSearchUrl built from the original text.
         */
        public void handleResult(Boolean reachable) {
            super.onPostExecute(reachable);
            if (reachable) {
                MainActivity.this.homeWebView.loadUrl(this.url);
            } else {
                MainActivity.this.homeWebView.loadUrl(UrlUtils.toSearchUrl(this.originalUrl));
            }
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            return checkUrl(urls);
        }

        @Override
        protected void onPostExecute(Boolean reachable) {
            handleResult(reachable);
        }
    }
}
