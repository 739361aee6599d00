/*
 * Drives SearchActivity under Robolectric against the local sites that StubSites starts and stops,
 * and checks the result grid against rows read from stubs/catalogue.tsv. catalogue filters that
 * file by word match to predict what a search returns, controller builds the activity with an
 * optional "query_text" extra, and assertRow compares a shown SearchResult with a catalogue row,
 * including its formatted duration. The tests cover paging with an ad slot and a loading row, a
 * tap on a result, the search bar, failed fetches and the dialog that blocks the first four
 * searches. Each test starts the sites itself, since earlier tests stop and restart them.
 */
package tube.free.downloader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubsite.Routing;
import stubsite.SiteServer;
import tube.free.downloader.R;
import tube.free.downloader.StubSites;
import tube.free.downloader.appsetting.AppData;
import tube.free.downloader.search.VideoAdapter;
import tube.free.downloader.search.model.SearchResult;

/** SearchActivity against the stand-in sites; expected rows come from stubs/catalogue.tsv. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** Catalogue rows whose title holds every word, in catalogue order (the server's order). */
    private static List<String[]> catalogue(String query) throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/catalogue.tsv"))) {
            // Lines starting with # and blank lines are skipped, so they never count as results.
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] columns = line.split("\t");
            boolean all = true;
            // Only the title column is lowercased, so query words must already be lowercase; a
            // title "Ocean Waves at Night" becomes "ocean waves at night" and matches both words
            // of "ocean waves".
            for (String word : query.split(" ")) all &= columns[1].toLowerCase(Locale.ROOT).contains(word);
            if (all) rows.add(columns);
        }
        return rows;
    }

    private static SearchActivity open(String query) {
        // setup() has already created, started and resumed the activity, so its search is under
        // way when this returns.
        return controller(query).get();
    }

    private static ActivityController<SearchActivity> controller(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        // With a null query no extra is added, which lets a test open the screen with an empty
        // search bar.
        if (query != null) intent.putExtra("query_text", query);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup();
    }

    private static VideoAdapter adapter(SearchActivity activity) {
        return (VideoAdapter) ((RecyclerView) activity.findViewById(R.id.list_recycler_view)).getAdapter();
    }

    /** Rows without a trailing loading row: the grid at its end asks for the next page. */
    private static int rowsShown(VideoAdapter adapter) {
        int count = adapter.getItemCount();
        // Example: 11 items whose last has view type 1 give 10 rows; an empty adapter gives 0.
        return count > 0 && adapter.getItemViewType(count - 1) == 1 ? count - 1 : count;
    }

    private static void assertRow(SearchResult shown, String[] row) {
        int seconds = Integer.parseInt(row[3]);
        // Example: 3725 seconds gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, so
        // "01:02:05"; 125 seconds gives "02:05".
        String clock = seconds >= 3600
                ? String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
        assertEquals(row[0], shown.getId());
        assertEquals(row[1], shown.getTitle());
        assertEquals(row[2], shown.getDescription());
        assertEquals(clock, shown.getDuration());
    }

    /** The title a laid-out grid cell shows, or null when the cell is not a bound result. */
    private static String titleAt(RecyclerView list, int position) {
        // The holder is null when the position is not laid out on screen.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        TextView title = holder == null ? null : holder.itemView.findViewById(R.id.video_title);
        return title == null ? null : title.getText().toString();
    }

    /** A screen one result row high, so the grid needs a scroll to reach its end. */
    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void queryFillsPageOneWithAdRowAndScrollLoadsPageTwo() throws Exception {
        StubSites.start();
        List<String[]> rows = catalogue("guitar");
        // Ensures the query has more matches than one page holds, so a second page exists to load.
        assertTrue(rows.size() > SiteServer.PAGE_SIZE);
        SearchActivity activity = open("guitar");
        RecyclerView list = activity.findViewById(R.id.list_recycler_view);
        VideoAdapter adapter = adapter(activity);
        StubSites.await(() -> adapter.getItemCount() > 0);

        // page 1: the first PAGE_SIZE matches, a null ad slot moved in at index 4
        assertEquals(SiteServer.PAGE_SIZE + 1, rowsShown(adapter));
        for (int i = 0; i < SiteServer.PAGE_SIZE; i++) {
            // Catalogue rows 0 to 3 sit at positions 0 to 3; from row 4 on each is one further
            // down because of the ad slot, so row 4 is at position 5.
            assertRow(adapter.getVideo(i < 4 ? i : i + 1), rows.get(i));
        }
        assertNull(adapter.getVideo(4));
        assertEquals(adapter.TYPE_AD, adapter.getItemViewType(4));
        // Position 1 is within the first screen, so its cell is bound without scrolling.
        assertEquals(rows.get(1)[1], titleAt(list, 1));
        TextView time = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.video_duration);
        assertEquals(adapter.getVideo(1).getDuration(), time.getText().toString());

        // page 2 fails while the sites are down: its loading row goes, the next scroll asks again
        StubSites.stop();
        // A distance far beyond the content reaches the end of the grid whatever the screen
        // height.
        list.scrollBy(0, 100000);
        // Waits for both the toast and the removal of the loading row, which brings the count back
        // to a full page plus the ad slot.
        StubSites.await(() -> ShadowToast.getTextOfLatestToast() != null && adapter.getItemCount() == SiteServer.PAGE_SIZE + 1);
        assertEquals(activity.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast());
        StubSites.start();
        // Returning to the top makes the next scroll a fresh move to the end, which triggers the
        // page request again.
        list.scrollBy(0, -100000);

        // scrolling to the end adds the loading row and asks for page 2
        list.scrollBy(0, 100000);
        // The loading row is appended during the scroll itself, before any response arrives.
        assertEquals(SiteServer.PAGE_SIZE + 2, adapter.getItemCount());
        assertNull(adapter.getVideo(SiteServer.PAGE_SIZE + 1));
        assertEquals(1, adapter.getItemViewType(SiteServer.PAGE_SIZE + 1));
        // The loading row's position holds a result once page 2 has replaced it.
        StubSites.await(() -> adapter.getVideo(SiteServer.PAGE_SIZE + 1) != null);

        // page 2: the loading row is replaced by the remaining matches, shown in the grid
        assertEquals(rows.size() + 1, rowsShown(adapter));
        // The offset of one accounts for the ad slot at position 4.
        for (int i = SiteServer.PAGE_SIZE; i < rows.size(); i++) assertRow(adapter.getVideo(i + 1), rows.get(i));
        // the grid, still scrolled to its end, shows them in place of the loading row at the next frame
        shadowOf(Looper.getMainLooper()).idle();
        // The last catalogue row, index rows.size() - 1, sits at position rows.size() after the ad
        // slot shift.
        assertEquals(rows.get(rows.size() - 1)[1], titleAt(list, rows.size()));
        assertEquals(rows.get(SiteServer.PAGE_SIZE)[1], titleAt(list, SiteServer.PAGE_SIZE + 1));
    }

    @Test
    public void tapOnResultOpensDetailsWithThatResult() throws Exception {
        StubSites.start();
        // Catalogue row 4 shows at adapter position 5, one past the ad slot.
        String[] fifth = catalogue("guitar").get(4);
        ActivityController<SearchActivity> controller = controller("guitar");
        SearchActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.list_recycler_view);
        // More than five items guarantees position 5 exists before it is scrolled to.
        StubSites.await(() -> adapter(activity).getItemCount() > 5);
        list.scrollToPosition(5);
        StubSites.await(() -> list.findViewHolderForAdapterPosition(5) != null);
        list.findViewHolderForAdapterPosition(5).itemView.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        // The result travels to DetailActivity as the serializable extra "key_details".
        assertRow((SearchResult) started.getSerializableExtra("key_details"), fifth);
        // closed before the ad row's delayed fill
        controller.pause().stop().destroy();
        // Running a second of queued main-looper work after destroy lets any delayed posts run
        // against the closed screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void searchBarEmptyGivesMessageAndTypedQuerySearches() throws Exception {
        StubSites.start();
        SearchActivity activity = open(null);
        EditText bar = activity.findViewById(R.id.search_bar);
        // The search action is fired directly on the field, as the keyboard's search key would.
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Please enter your search keyword", ShadowToast.getTextOfLatestToast());
        assertEquals(0, adapter(activity).getItemCount());

        // a new search while the next page of the last one still loads shows the new results alone
        bar.setText("guitar");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StubSites.await(() -> adapter(activity).getItemCount() > 0);
        ((RecyclerView) activity.findViewById(R.id.list_recycler_view)).scrollBy(0, 100000);
        // A null item at the end is the loading row, so a page-2 request is still pending when the
        // new search starts.
        assertNull(adapter(activity).getVideo(adapter(activity).getItemCount() - 1));
        List<String[]> rows = catalogue("ocean waves");
        bar.setText("ocean waves");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StubSites.await(() -> adapter(activity).getItemCount() > 0);
        // fewer than five results: no ad slot
        assertEquals(rows.size(), rowsShown(adapter(activity)));
        assertRow(adapter(activity).getVideo(0), rows.get(0));
    }

    @Test
    public void failedFetchGivesInternetOrServerError() throws Exception {
        // With the sites down the connection fails, which the activity reports as an internet
        // error.
        StubSites.stop();
        // Port 0 takes any free loopback port; the server is only started after the first part has
        // run.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try {
            SearchActivity activity = open("guitar");
            StubSites.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast());
            assertEquals(0, adapter(activity).getItemCount());

            // Every path answers 503 with no body, since a length of -1 sends none.
            broken.createContext("/", exchange -> {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            });
            broken.start();
            // Hands the server's port to Routing.install, so the second search reaches the 503
            // handler.
            Routing.install(broken.getAddress().getPort());
            // Clearing toasts makes the await below wait for the second activity's toast rather
            // than seeing the first one.
            ShadowToast.reset();
            SearchActivity second = open("guitar");
            StubSites.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(second.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        } finally {
            broken.stop(0);
            // Stops the server at once and brings the sites back for later tests, even when an
            // assertion failed.
            StubSites.start();
        }
    }

    @Test
    public void safeDialogBlocksTheFirstFourSearches() throws Exception {
        StubSites.start();
        String settings = new String(Files.readAllBytes(Paths.get("src/main/res/raw/app_settings.json")), "UTF-8");
        // Turns switch "4" on by text replacement; if the file lacked that exact text nothing
        // would change, which the next assertion catches.
        AppData.getInstance().load(settings.replace("\"4\": false", "\"4\": true"));
        try {
            assertTrue(AppData.getInstance().getShow(4));
            for (int i = 1; i <= 4; i++) {
                SearchActivity activity = open("guitar");
                // One new dialog per search, so the shown count climbs from 1 to 4.
                assertEquals(i, ShadowDialog.getShownDialogs().size());
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                StubSites.await(() -> true);
                // While the dialog is up no results are shown.
                assertEquals(0, adapter(activity).getItemCount());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // The positive button finishes the activity before the next round opens a new one.
                StubSites.await(activity::isFinishing);
            }
            SearchActivity fifth = open("guitar");
            // The count stays at 4: the fifth search shows no dialog and its results arrive.
            assertEquals(4, ShadowDialog.getShownDialogs().size());
            StubSites.await(() -> adapter(fifth).getItemCount() > 0);
        } finally {
            // Restores the unmodified settings text even when an assertion failed.
            AppData.getInstance().load(settings);
        }
    }
}
