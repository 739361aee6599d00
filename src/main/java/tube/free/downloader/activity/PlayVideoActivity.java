/*
 * Builds its whole screen in code from the launching intent's extras and starts playback at once,
 * with no layout resource and no state kept across recreation.
 */
package tube.free.downloader.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the "stream_url" extra in a VideoView with playback controls, titled with the
 * "video_title" extra.
 */
public class PlayVideoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String streamUrl = getIntent().getStringExtra("stream_url");
        String title = getIntent().getStringExtra("video_title");
        // Without the extra the activity keeps its default title.
        if (title != null) {
            setTitle(title);
        }
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        MediaController mediaController = new MediaController(this);
        // Anchoring to the video view places the control bar over the playing video.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(streamUrl));
        videoView.start();
    }
}
