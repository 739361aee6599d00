/*
 * Runs a video search on text from the launching intent or the search bar, and shows paged results
 * in a two-column grid that loads more pages as the user nears the end. search resets to page 1
 * and calls fetchResults. Results reach onResultsLoaded, which registers this activity as the
 * adapter's LoadMoreListener. onLoadMore then adds a loading row and fetches the next page. The
 * loading flag and currentFetch make only one request count at a time, and a preference counter
 * can show an error dialog instead of searching. An AdManager ad is always set up, and a native ad
 * is placed into the grid at position 4.
 */
package tube.free.downloader.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;

import tube.free.downloader.AppHelper;
import tube.free.downloader.R;
import tube.free.downloader.RootApp;
import tube.free.downloader.appsetting.AppController;
import tube.free.downloader.appsetting.AppData;
import tube.free.downloader.appsetting.AdManager;
import tube.free.downloader.appsetting.NativeAdManager;
import tube.free.downloader.appsetting.NativeAdViewHolder;
import tube.free.downloader.search.VideoAdapter;
import tube.free.downloader.search.VideoFetchTask;
import tube.free.downloader.search.model.SearchResult;

public class SearchActivity extends AppCompatActivity implements VideoAdapter.LoadMoreListener {
    EditText searchBar;
    RecyclerView resultList;
    ProgressBar progressBar;
    VideoAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * True from fetchResults until that fetch reports results or an error, and checked by the
     * scroll listener before asking for more.
     */
    boolean loading;
    /**
     * One-based page of the current query; raised in onLoadMore and lowered again if that later
     * page fails.
     */
    int page;
    String queryText;
    VideoFetchTask currentFetch;

    AdManager adController;


    /**
     * More items are requested once the last visible position is within this many of the item
     * count.
     */
    private int loadThreshold = 4;
    private int lastVisible;
    private int itemCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        // Without the extra, queryText is empty, so setupViews starts no search.
        if(getIntent() != null && getIntent().hasExtra("query_text")){
            queryText = getIntent().getStringExtra("query_text");
        }else{
            queryText = "";
        }

        setSupportActionBar(findViewById(R.id.toolbar));
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

        }

        // The adapter must exist before createLayoutManager runs, because the span lookup comes
        // from it.
        adapter = new VideoAdapter(SearchActivity.this);
        searchBar = findViewById(R.id.search_bar);
        progressBar = findViewById(R.id.progress_bar);

        resultList = findViewById(R.id.list_recycler_view);
        resultList.setLayoutManager(createLayoutManager());
        resultList.setItemAnimator(new DefaultItemAnimator());
        resultList.setAdapter(adapter);

        loading = false;
        setupViews();

        setupAds();
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        // Two columns; the adapter's lookup decides how many of the 2 spans each position takes.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(adapter.getSpanSizeLookup(2));
        return layoutManager;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gift_menu, menu);
        setupGiftMenu(menu);
        return true;
    }

    private void setupGiftMenu(Menu menu) {
        if (!AppController.getInstance().inReview) {
            if (AppData.getInstance().getShowAd(3)){
                MenuItem giftItem = menu.findItem(R.id.giftDownload);
                giftItem.setVisible(false);

                ImageView imageView = new ImageView(this);
                new Handler().postDelayed(() -> revealGiftItem(giftItem, imageView), 2 * 1000);

                imageView.setLayoutParams(new RelativeLayout.LayoutParams(AppController.getInstance().getGiftIconWidth(this), AppController.getInstance().getGiftIconHeight(this)));
                giftItem.setActionView(imageView);

                Glide.with(this).load(R.drawable.gift1).into(imageView);
                giftItem.getActionView().setOnClickListener((v)->openGiftPage(v));
            }else{
                menu.findItem(R.id.giftDownload).setVisible(false);
            }
        } else {
            menu.findItem(R.id.giftDownload).setVisible(false);
        }
    }

    private static void revealGiftItem(MenuItem giftItem, ImageView imageView) {
        giftItem.setVisible(true);
        imageView.setPadding(0, 0, 10, 0);
    }

    private void openGiftPage(View view) {
        AppHelper.showAppWall(this);
    }

    private void setupViews() {
        searchBar.setText(queryText);
        searchBar.clearFocus();
        hideKeyboard(searchBar);
        searchBar.setOnEditorActionListener(this::onEditorAction);

        adapter.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

        // The cast holds because GridLayoutManager extends LinearLayoutManager, and
        // findLastVisibleItemPosition is needed below.
        layoutManager = (LinearLayoutManager) resultList.getLayoutManager();
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                itemCount = adapter.getItemCount();

                if (itemCount > (itemCount - loadThreshold)) {

                    lastVisible = layoutManager.findLastVisibleItemPosition();
                    // With 20 items and last visible position 16, 20 <= 16 + 4, so loadMore is
                    // called unless a fetch is already running.
                    if (!loading && itemCount <= (lastVisible + loadThreshold)) {
                        adapter.loadMore();
                    }

                }

            }
        });

        // Runs after each batch of data is added, so the native ad is tried once rows exist.
        adapter.setDataAddedListener(() -> maybeShowNativeAd());

        // A query passed in the intent is searched at once.
        if (queryText!=null && !queryText.isEmpty()){
            search(queryText);
        }

    }

    /**
     * Empty text only shows a toast. Both paths return false, which leaves the event unconsumed
     * for the editor's default handling.
     */
    private boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
        if(searchBar.getText()!=null && searchBar.getText().length() > 0) {
            queryText = searchBar.getText().toString();
            search(searchBar.getText().toString());
            return false;
        } else {
            AppHelper.showToast(this, "Please enter your search keyword");
        }
        return false;
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppHelper.openDetails(this, adapter.getVideo(position));
    }

    private void maybeShowNativeAd(){
        if (AppData.getInstance().getShowAd(1)){
            showNativeAd();
        }
    }

    /**
     * Leaves adapter null; onResultsLoaded and onError check for null before using it.
     */
    private void releaseResources() {
        NativeAdManager.getInstance().release();
        adapter.clearLoadMoreListener();
        adapter.clearDataAddedListener();
        hideKeyboard(searchBar);
        searchBar.setOnEditorActionListener(null);
        searchBar.clearFocus();
        adapter.clearVideos();
        adapter = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        searchBar.clearFocus();
        hideKeyboard(searchBar);
        AppController.getInstance().onActivityResume(this);
    }

    /**
     * A null view is ignored; the keyboard is hidden using the view's window token.
     */
    protected void hideKeyboard(final View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        view.clearFocus();
    }

    /**
     * When getShow(4) is true and the stored count is 3 or less, a dialog is shown instead of the
     * search and the count goes up by one. Counts 0 through 3 allow it four times, after which
     * searches run normally. Pressing OK finishes the activity.
     */
    private boolean checkSafeDialog(){
        int safeCount = RootApp.getInstance().getPreferences().getInt("SAFE_COUNT", 0);
        if ((AppData.getInstance().getShow(4) && safeCount <= 3)) {
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage(getString(R.string.error_safe))
                    .setPositiveButton(R.string.ok, (dialog, id) -> onSafeDialogOk(dialog, id))
                    .show();
            RootApp.getInstance().getPreferences().edit().putInt("SAFE_COUNT",safeCount+1).apply();
            return true;
        }        return false;
    }

    private void onSafeDialogOk(DialogInterface dialog, int id) {
        finish();
    }

    /**
     * Returns before changing anything if the dialog was shown.
     */
    private void search(String query) {
        if (checkSafeDialog()) return;

        page = 1;
        adapter.clearVideos();
        // Removing the load-more listener keeps scrolling from fetching later pages of the old
        // query before page 1 of the new one arrives.
        adapter.clearLoadMoreListener();
        hideKeyboard(searchBar);
        searchBar.clearFocus();
        queryText = query;

        progressBar.setVisibility(View.VISIBLE);

        fetchResults(queryText, page);
    }

    // Fetches search results for the given page
    private void fetchResults(String query,int page) {
        // loading stays true until onResultsLoaded or onError runs; the scroll listener does not
        // request more while it is set.
        loading = true;

        VideoFetchTask fetchTask = new VideoFetchTask();
        // Only the newest fetch is heard, so a late page of an earlier query is dropped.
        currentFetch = fetchTask;
        fetchTask.setListener(new VideoFetchTask.FetchListener() {
            @Override
            public void onEntriesLoaded(List<SearchResult> results, int page) {
                if (fetchTask == currentFetch) onResultsLoaded(results, page);
            }
            @Override
            public void onError(Exception error) {
                if (fetchTask != currentFetch) return;
                Log.e("json", "onException " + error.getMessage());

                String message = getString(R.string.server_error);
                // The default is a server error message. A network message is used instead when
                // the text contains that phrase or the exception is UnknownHostException or
                // ConnectException.
                if (error.getMessage() != null && error.getMessage().contains("unknown host or no network"))
                    message = getString(R.string.error_internet);
                else if (error instanceof UnknownHostException || error instanceof ConnectException)
                    message = getString(R.string.error_internet);

                AppHelper.showToast(SearchActivity.this, message);
                progressBar.setVisibility(View.GONE);
                // A later page that failed gives back its loading row and its page number, so
                // the next scroll asks for it again.
                if (page > 1 && adapter != null) {
                    adapter.removeLoadingItem();
                    SearchActivity.this.page--;
                }
                loading = false;
            }
        });
        fetchTask.fetchEntries(query, page);
    }

    private void onResultsLoaded(List<SearchResult> results, int page) {
        if (adapter != null) {
            // Page 1 fills the adapter; later pages first remove the loading row added in
            // onLoadMore, then append.
            if (page == 1) {
                adapter.addVideos(results);
            } else {
                adapter.removeLoadingItem();
                adapter.appendVideos(results);
            }

            // Registered again after every successful page, since search clears it at the start of
            // each query.
            adapter.setLoadMoreListener(SearchActivity.this);
        }
        // The loading flag is cleared here, after the items are in the adapter, or on an error.
        progressBar.setVisibility(View.INVISIBLE);
        loading = false;
    }

    @Override
    public void onLoadMore() {
        // The loading row is added before the fetch, and the page goes up by one, e.g. page 2
        // becomes 3 and page 3 is requested.
        adapter.addLoadingItem();
        page++;
        fetchResults(queryText, page);
    }


    private void setupAds(){
        // Unlike the history screen, the AdManager ad here is set up without checking AppData
        // flags, so adController is never null in onDestroy.
        adController = new AdManager(this, findViewById(R.id.adContainer));

        adController.setAdListener((type, ad) -> {
            showAdInContainer(type, ad);
        });
        adController.loadAd(100);
    }

    private void showAdInContainer(int type, Object ad) {
        adController.showAd(type, ad, findViewById(R.id.adContainer));
    }

    private void showNativeAd() {
        if (!AppController.getInstance().inReview && !AppController.getInstance().adsRemoved) {
            NativeAdManager.getInstance().attach(this);

            NativeAdManager.getInstance().setAdListener(index -> showNativeAdAt(index));
            NativeAdManager.getInstance().loadAd(true);
        }
    }

    private void showNativeAdAt(int nativeIndex) {
        // With fewer than 4 items no ad is placed. With exactly 4, position 4 has no holder, so
        // findViewHolderForAdapterPosition returns null and the check below fails.
        if (adapter.getItemCount() < 4)
            return;

        // Returns a holder only if position 4 is currently laid out; otherwise the ad is not
        // placed on this call.
        RecyclerView.ViewHolder viewHolder = resultList.findViewHolderForAdapterPosition(4);

        if (viewHolder instanceof NativeAdViewHolder) {
            NativeAdManager.getInstance().placeAdInHolder(this, (NativeAdViewHolder)viewHolder, nativeIndex);
            // nativeLoaded is set before refreshAd so the AdManager ad in adContainer can react to
            // the placed native ad.
            adController.nativeLoaded = true;
            adController.refreshAd(findViewById(R.id.adContainer));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
        NativeAdManager.getInstance().release();
        if (adController!=null){
            adController.release();
        }
    }
}
