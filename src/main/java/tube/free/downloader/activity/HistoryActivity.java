/*
 * Lists stored stream history entries in reverse database order, with a menu that can clear them
 * and an optional gift icon. onCreate sets up the action bar, then loads the entries from
 * HistoryDatabase into one list that HistoryAdapter shares. Clearing therefore empties the
 * database, then that list, then refreshes the adapter. AppData flags choose between a native ad
 * in adContainer and an AdManager ad, and onDestroy releases both.
 */
package tube.free.downloader.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;

import tube.free.downloader.AppHelper;
import tube.free.downloader.R;
import tube.free.downloader.appsetting.AdManager;
import tube.free.downloader.appsetting.AppController;
import tube.free.downloader.appsetting.AppData;
import tube.free.downloader.appsetting.AppTracker;
import tube.free.downloader.appsetting.NativeAdManager;
import tube.free.downloader.adapter.HistoryAdapter;
import tube.free.downloader.database.HistoryDatabase;
import tube.free.downloader.model.StreamEntry;

public class HistoryActivity extends AppCompatActivity {
    private HistoryAdapter adapter;
    /**
     * This same list object is handed to the adapter, so in-place changes appear once
     * notifyDataSetChanged runs.
     */
    private ArrayList<StreamEntry> historyItems;
    private HistoryDatabase historyStore;
    private ListView listView;

    /**
     * Stays null unless setupAds takes the AdManager branch, which is why onDestroy checks it.
     */
    AdManager adController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        setupActionBar();
        // Must run before the clear menu item can be used, since clearHistory relies on
        // historyStore, historyItems and adapter that this sets.
        setupList();

        setupAds();
    }

    private void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        setupGiftMenu(menu);
        return true;
    }

    /**
     * The gift item is shown only when the inReview flag is off and getShowAd(3) is true, and is
     * hidden in every other case. When shown, it starts hidden and becomes visible two seconds
     * later, with a Glide-loaded ImageView sized by AppController as its action view.
     */
    private void setupGiftMenu(Menu menu) {
        if (!AppController.getInstance().inReview) {
           if (AppData.getInstance().getShowAd(3)){
               MenuItem giftItem = menu.findItem(R.id.giftDownload);
               giftItem.setVisible(false);

               ImageView imageView = new ImageView(this);
               // 2 * 1000 ms is two seconds; the Handler is created on the main thread, so the
               // reveal runs there.
               new Handler().postDelayed(() -> revealGiftItem(giftItem, imageView), 2 * 1000);

               imageView.setLayoutParams(new RelativeLayout.LayoutParams(AppController.getInstance().getGiftIconWidth(this), AppController.getInstance().getGiftIconHeight(this)));
               giftItem.setActionView(imageView);

               Glide.with(this).load(R.drawable.gift1).into(imageView);
               // A menu item with a custom action view does not reach onOptionsItemSelected when
               // tapped, so the click listener goes on the view itself.
               giftItem.getActionView().setOnClickListener(this::openGiftPage);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the Up arrow and the clear item fall through to the super call, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_clear) {
            clearHistory();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.getInstance().onActivityResume(this);

    }

    /**
     * The database is emptied first, then the shared list, and notifyDataSetChanged last so the
     * ListView redraws with nothing in it.
     */
    private void clearHistory() {
        historyStore.clearHistory();
        historyItems.clear();
        adapter.notifyDataSetChanged();
    }

    private void setupList() {
        listView = findViewById(R.id.lv_history);
        historyStore = HistoryDatabase.getInstance(this);
        historyItems = historyStore.getHistory();
        // Reverses in place, so entries a, b, c from the store show as c, b, a.
        Collections.reverse(historyItems);
        adapter = new HistoryAdapter(this, historyItems);
        listView.setAdapter(adapter);
    }


    /**
     * A native ad is used when getShowAd(1) is true, otherwise an AdManager ad when getShowAd(2)
     * is true, and neither when both are false. Tracking runs in all three cases.
     */
    private void setupAds(){
        if (AppData.getInstance().getShowAd(1)) {
            setupNativeAd(findViewById(R.id.adContainer));
        }else if (AppData.getInstance().getShowAd(2)) {
            setupInterstitialAd();
        }
        AppTracker.getInstance().track(this, true);
    }

    private void setupInterstitialAd() {
        adController = new AdManager(this, findViewById(R.id.adContainer));

        adController.setAdListener((type, ad) -> {
            showAdInContainer(type, ad);
        });
        adController.loadAd(100);
    }

    private void showAdInContainer(int type, Object ad) {
        adController.showAd(type, ad, findViewById(R.id.adContainer));
    }

    private void setupNativeAd(RelativeLayout frameLayout) {
        // Even when getShowAd(1) is set, the native ad is skipped if inReview or adsRemoved is
        // true.
        if (!AppController.getInstance().inReview && !AppController.getInstance().adsRemoved) {
            NativeAdManager.getInstance().attach(this);
            // The listener's index is passed to placeAd together with the container captured here.
            NativeAdManager.getInstance().setAdListener(index -> showNativeAd(frameLayout, index));
            NativeAdManager.getInstance().loadAd(true);
        }
    }

    private void showNativeAd(RelativeLayout frameLayout, int nativeIndex) {
        NativeAdManager.getInstance().placeAd(this, frameLayout, nativeIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release is called even when setupNativeAd never attached this activity.
        NativeAdManager.getInstance().release();
        if (adController!=null){
            adController.release();
        }
    }
}
