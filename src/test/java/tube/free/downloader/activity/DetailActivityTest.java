/*
 * Robolectric tests that drive DetailActivity against the StubSites server. open(id) reads the
 * first "guitar" result page, finds the entry with that v= id and starts the details screen
 * through AppHelper.openDetails, while openUrl starts it from a bare link. awaitShown polls the
 * main looper until the content layout is visible. dialog grants storage access, taps the download
 * menu item and returns the tagged fragment. The tests check the shown details, playback, sharing,
 * age limits, link checks, and the DownloadManager requests the dialog queues.
 */
package tube.free.downloader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import tube.free.downloader.AppHelper;
import tube.free.downloader.R;
import tube.free.downloader.StubSites;
import tube.free.downloader.permission.DownloadDialogFragment;
import tube.free.downloader.search.model.SearchResult;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    /**
     * Toast text the tests expect whenever an age limit blocks the details or the download.
     */
    private static final String RESTRICTED = "Sorry, this video is restricted by Youtube";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system DownloadManager. Queued requests are read back from it by id, and its
     * count shows whether the dialog queued anything.
     */
    private final ShadowDownloadManager manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    /**
     * Holds the controller of the latest open() call, so a test can recreate that activity; a
     * second open() call replaces it.
     */
    private ActivityController<DetailActivity> controller;

    /** The search result for id, opened as the search screen's tap opens it. */
    private DetailActivity open(String id) throws Exception {
        // The search address is https, so the server and its routing must be in place before
        // fetchResults runs; start() reuses one server per JVM.
        StubSites.start();
        for (SearchResult result : new SearchResult().fetchResults("guitar", 1)) {
            if (id.equals(result.getId())) {
                Activity search = Robolectric.buildActivity(Activity.class).setup().get();
                AppHelper.openDetails(search, result);
                // Building from the intent openDetails actually started means the activity gets
                // the SearchResult extra exactly as the search screen sends it.
                controller = Robolectric.buildActivity(DetailActivity.class, shadowOf(search).getNextStartedActivity()).setup();
                return controller.get();
            }
        }
        // Fails with the id as message when page 1 has no such result.
        throw new AssertionError(id);
    }

    /**
     * Skips search entirely: the activity gets only the key_url extra and must resolve the link
     * itself.
     */
    private DetailActivity openUrl(String url) {
        return Robolectric.buildActivity(DetailActivity.class,
                new Intent(context, DetailActivity.class).putExtra("key_url", url)).setup().get();
    }

    /**
     * Loading reports back on the main looper, so await keeps idling it until the content shows,
     * failing after ten seconds.
     */
    private static void awaitShown(DetailActivity activity) {
        StubSites.await(() -> activity.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Storage access is granted first so that the menu tap opens the dialog instead of the
     * permission request checked in the first test. The result is null when no fragment was added,
     * as for a refused age.
     */
    private DownloadDialogFragment dialog(DetailActivity activity) {
        shadowOf((android.app.Application) context).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.menu_item_download);
        // Idling lets the fragment transaction commit before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DownloadDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("downloadDialog");
    }

    private DownloadManager.Request request(String id) {
        return manager.getRequest(Long.parseLong(id));
    }

    @Test
    public void searchResultShowsDetailsPlaysDefaultFormatAndShares() throws Exception {
        DetailActivity activity = open("gtrLesson01");
        awaitShown(activity);
        assertEquals("Guitar Lesson for Beginners", text(activity.getWindow().getDecorView(), R.id.txtTitle));
        assertEquals("Your first chords and a simple strumming pattern, played slowly.",
                text(activity.getWindow().getDecorView(), R.id.txtDesc));

        activity.findViewById(R.id.thumbnailView).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        // The default format is the first 720p stream, as getDefaultVideoIndex picks it.
        String url = "https://media.videosite.test/gtrLesson01/720p.mp4";
        assertEquals(url, play.getStringExtra("stream_url"));
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        assertEquals("Guitar Lesson for Beginners", player.getTitle().toString());
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(video).getVideoURIString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.youtube.com/watch?v=gtrLesson01", send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.menu_item_download);
        // Without the storage grant, the menu tap only toasts and requests permission with code
        // 770.
        assertEquals(activity.getString(R.string.need_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(770, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void ageOver10OnlyToastsAndDownloadRefusesFrom16() throws Exception {
        // Both videos carry an age limit. Each of them should raise one toast and keep its content
        // hidden.
        DetailActivity adult = open("gtrRiffs003"), teen = open("gtrChord005");
        StubSites.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(RESTRICTED, ShadowToast.getTextOfLatestToast());
        for (DetailActivity activity : new DetailActivity[] {adult, teen}) {
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.content_layout).getVisibility());
        }
        // The older limit refuses the dialog with a third toast; the younger one still gets a
        // dialog.
        assertNull(dialog(adult));
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(RESTRICTED, ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog(teen));
    }

    @Test
    public void wrongLinksToastAndFinishRightLinkShowsDetails() throws Exception {
        StubSites.start();
        // Both links are rejected: each activity finishes at once and shows the same toast.
        for (String url : new String[] {"https://vimeo.com/301000001", "https://youtu.be/gtr"}) {
            assertTrue(openUrl(url).isFinishing());
            assertEquals("Link is not correct, it's not supported yet", ShadowToast.getTextOfLatestToast());
        }
        DetailActivity activity = openUrl("https://youtu.be/gtrTune0004");
        awaitShown(activity);
        assertEquals("How to Tune a Guitar", text(activity.getWindow().getDecorView(), R.id.txtTitle));
        assertEquals("Standard tuning by ear and with a tuner, string by string.",
                text(activity.getWindow().getDecorView(), R.id.txtDesc));
    }

    @Test
    public void dialogQueuesVideoOnlyWithItsAudioPairUnlessTheFileExists() throws Exception {
        DetailActivity activity = open("gtrSolo0002");
        awaitShown(activity);
        View dialogView = dialog(activity).getView();
        String name = "Blues Guitar Solo Backing Track";
        assertEquals(name, text(dialogView, R.id.file_name));
        assertTrue(((RadioButton) dialogView.findViewById(R.id.video_button)).isChecked());
        // The row's size appears only after StreamList.load has fetched both sizes on a background
        // thread. describe adds the audio pair's size to the video's, so the test polls until the
        // full label shows.
        Spinner spinner = dialogView.findViewById(R.id.quality_spinner);
        // 720p video-only (3584 bytes) plus its 128k M4A (1536 bytes)
        StubSites.await(() -> "MP4 720p 5.1 kB".equals(
                ((TextView) spinner.getAdapter().getView(spinner.getSelectedItemPosition(), null, spinner)).getText().toString()));

        // A file already named title-720p.mp4 makes the yes button refuse with msg_exists, and
        // nothing is queued.
        File video = AppHelper.getDownloadFile(activity, name + "-720p.mp4");
        assertTrue(video.createNewFile());
        dialogView.findViewById(R.id.yes).performClick();
        assertEquals(activity.getString(R.string.msg_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(0, manager.getRequestCount());

        assertTrue(video.delete());
        dialogView.findViewById(R.id.yes).performClick();
        // Two requests are queued: the video-only file and its audio pair.
        assertEquals(2, manager.getRequestCount());
        // The cache holds one file named "videoId-audioId". The regex finds it, and split gives
        // the two request ids in that order.
        String[] cache = context.getCacheDir().list((dir, fileName) -> fileName.matches("\\d+-\\d+"));
        assertEquals(1, cache.length);
        String[] ids = cache[0].split("-");
        assertEquals("https://media.videosite.test/gtrSolo0002/720p.mp4", shadowOf(request(ids[0])).getUri().toString());
        assertEquals(video.getPath(), shadowOf(request(ids[0])).getDestination().getPath());
        assertEquals("https://media.videosite.test/gtrSolo0002/128k.m4a", shadowOf(request(ids[1])).getUri().toString());
        assertEquals(AppHelper.getDownloadFile(activity, name + ".m4a").getPath(), shadowOf(request(ids[1])).getDestination().getPath());
        // The paired audio download is queued with a hidden notification.
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, shadowOf(request(ids[1])).getNotificationVisibility());
    }

    @Test
    public void audioChoiceQueuesNameDotSuffix() throws Exception {
        DetailActivity activity = open("gtrTune0004");
        awaitShown(activity);
        dialog(activity);
        // the dialog as the system recreates it, for example after a rotation
        activity = controller.recreate().get();
        View dialogView = ((DownloadDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("downloadDialog")).getView();
        assertEquals("How to Tune a Guitar", text(dialogView, R.id.file_name));
        dialogView.findViewById(R.id.audio_button).performClick();
        dialogView.findViewById(R.id.yes).performClick();
        assertEquals(1, manager.getRequestCount());
        // AppHelper.downloadId holds the id of the last queued request.
        DownloadManager.Request request = manager.getRequest(AppHelper.downloadId);
        // The audio choice is the 160k stream, which getDefaultAudioIndex picks as the highest
        // bitrate. It is saved as the title plus that format's "webm" suffix.
        assertEquals("https://media.videosite.test/gtrTune0004/160k.webm", shadowOf(request).getUri().toString());
        assertEquals(AppHelper.getDownloadFile(activity, "How to Tune a Guitar.webm").getPath(), shadowOf(request).getDestination().getPath());
    }
}
