/*
 * Exercises the downloads screen under Robolectric. Each test creates files in the app's download
 * directory, reaches DownloadActivity through MainActivity's drawer, and checks the list rows, the
 * row buttons and the rename and delete dialog against the files on disk. The @Before method must
 * grant storage permission first, because without it the drawer item asks for permission instead
 * of starting the screen. Rows are read by asking the list's adapter for a fresh view. Dialogs are
 * found through ShadowDialog as the latest one shown, so the helpers must run in the order the
 * screen opens them.
 */
package tube.free.downloader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import tube.free.downloader.AppHelper;
import tube.free.downloader.R;
import tube.free.downloader.StubSites;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Robolectric's application for this test, used both to find the download directory and to key
     * the media metadata.
     */
    final Context context = RuntimeEnvironment.getApplication();
    File dir;
    /**
     * Kept so a test can drive the screen's lifecycle again, as the empty-folder test does with
     * pause and resume.
     */
    ActivityController<DownloadActivity> controller;
    DownloadActivity downloads;

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Resolved per test from the app's own helper, so the files created here land where the
        // screen looks.
        dir = new File(AppHelper.getDownloadDirectory(context));
    }

    /** A downloaded file of a catalogue video with its duration in seconds. */
    File video(String name, int seconds, long modified) throws Exception {
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        // The modification time decides the row order, a larger value being newer.
        file.setLastModified(modified);
        // The shadow retriever has no real decoder, so the value is registered for this file's
        // data source in milliseconds: 270 seconds is stored as 270000 and later shown as 04:30.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.fromFile(file)), 9, String.valueOf(seconds * 1000));
        return file;
    }

    void open() {
        // Going through the drawer item makes MainActivity start DownloadActivity with the intent
        // the app itself builds, which the next line captures and runs through setup().
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.downloads));
        controller = Robolectric.buildActivity(DownloadActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        downloads = controller.get();
        // The list loads in the background, so this waits until either the adapter is set or a
        // toast, such as the empty-folder message, has appeared.
        StubSites.await(() -> ShadowToast.getTextOfLatestToast() != null || downloads.adapter != null);
    }

    View row(int position, int id) {
        ListView list = downloads.listView;
        // Robolectric does no layout, so instead of reading on-screen children the row is built
        // anew from the adapter with no view to recycle; it reflects the adapter's current data
        // and carries its click listeners.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    String text(int position, int id) {
        return ((TextView) row(position, id)).getText().toString();
    }

    /** Taps the row's options button and the option (0 rename, 1 delete). */
    void option(int position, int which) {
        row(position, R.id.iv_studio_settings).performClick();
        // The options dialog's content is a list, and an item click on it triggers the chosen
        // action just as a tap would.
        ListView options = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        options.performItemClick(null, which, which);
    }

    void rename(String name) {
        option(0, 0);
        // The latest dialog is now the rename prompt, and its name field is the first child of its
        // layout.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the rename posts, such as the toast and the list refresh, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filesAreListedNewestFirstPlayedAndShared() throws Exception {
        File lesson = video("Guitar Lesson for Beginners.mp4", 270, 1_700_000_000_000L);
        video("Blues Guitar Solo Backing Track.mp4", 4508, 1_700_000_500_000L);
        // A text file is not a video and must be left out, so three rows are expected.
        new File(dir, "notes.txt").createNewFile();
        // A download still under way: a few KB of zeros whose duration cannot be read.
        File partial = new File(dir, "Ocean Waves at Dawn.mp4");
        Files.write(partial.toPath(), new byte[4096]);
        partial.setLastModified(1_600_000_000_000L);
        open();
        // Rows go newest first by modification time: the backing track (1_700_000_500_000) at 0,
        // the lesson (1_700_000_000_000) at 1, the partial file (1_600_000_000_000) at 2; names
        // drop the .mp4 extension, and an unreadable duration shows as empty text.
        assertEquals(3, downloads.listView.getCount());
        assertEquals("Ocean Waves at Dawn", text(2, R.id.tv_studio_name));
        assertEquals("", text(2, R.id.tv_studio_duration));
        assertEquals("Blues Guitar Solo Backing Track", text(0, R.id.tv_studio_name));
        // 4508 seconds is 1 h 15 min 8 s, so an hour-long video gets an hours field, while 270
        // seconds gives only minutes and seconds, 04:30.
        assertEquals("01:15:08", text(0, R.id.tv_studio_duration));
        assertEquals("Guitar Lesson for Beginners", text(1, R.id.tv_studio_name));
        assertEquals("04:30", text(1, R.id.tv_studio_duration));
        // The date column uses the default time zone, so the expected text is formatted the same
        // way rather than written out.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(1_700_000_000_000L)), text(1, R.id.tv_studio_date));

        // A tap on the info area plays the file in PlayVideoActivity, passing its absolute path as
        // the stream extra.
        row(1, R.id.ll_studio_info).performClick();
        Intent play = shadowOf(downloads).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(lesson.getPath(), play.getStringExtra("stream_url"));

        row(1, R.id.iv_studio_share).performClick();
        // Sharing starts a chooser; the share intent itself sits inside it as EXTRA_INTENT, and
        // its stream is a provider content URI with spaces percent-encoded, not a file URI.
        Intent share = shadowOf(downloads).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://abd.tube.free.downloader.provider/downloads/All%20Video/Guitar%20Lesson%20for%20Beginners.mp4",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void renameAndDeleteThroughTheOptionsDialog() throws Exception {
        // Ocean Waves is newer, so it is row 0, the row every rename and delete below acts on.
        File waves = video("Ocean Waves at Dawn.mp4", 600, 1_700_000_000_000L);
        File tune = video("How to Tune a Guitar.mp4", 195, 1_600_000_000_000L);
        open();
        // A blank name is refused with a warning toast and leaves the file untouched.
        rename("  ");
        assertEquals(context.getString(R.string.war_new_name), ShadowToast.getTextOfLatestToast());
        assertTrue(waves.exists());
        // A name already taken by another file fails; only the start of the toast is compared, as
        // the message goes on after that text.
        rename("How to Tune a Guitar");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.cannot_rename)));
        assertTrue(waves.exists() && tune.exists());

        // A valid rename keeps the .mp4 extension, moves the file on disk and updates the row.
        rename("Dawn");
        File renamed = new File(dir, "Dawn.mp4");
        assertTrue(renamed.exists() && !waves.exists());
        assertEquals("Dawn", text(0, R.id.tv_studio_name));

        // Option 1 deletes the file with no further prompt, and the list drops to the remaining
        // video.
        option(0, 1);
        assertFalse(renamed.exists());
        assertEquals(1, downloads.listView.getCount());
    }

    @Test
    public void anEmptyFolderShowsTheToastAndTheEmptyView() throws Exception {
        File waves = video("Ocean Waves at Dawn.mp4", 600, 1_700_000_000_000L);
        open();
        assertEquals(1, downloads.listView.getCount());
        // the file deleted outside the app, the screen comes back
        assertTrue(waves.delete());
        // Pause and resume reload the list, which now finds no video.
        controller.pause().resume();
        StubSites.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You do not have any video!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.empty_view).getVisibility());
        assertEquals(0, downloads.listView.getCount());

        // leaving while the list still loads closes its progress dialog
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        controller.pause().resume();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Tearing the screen down must dismiss the still-showing dialog, since the held task never
        // finishes to do so.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
    }
}
