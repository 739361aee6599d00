package tube.free.downloader.activity;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tube.free.downloader.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheFiveSuggestions() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        GridView grid = activity.findViewById(R.id.gv_suggestion);
        assertEquals(5, grid.getAdapter().getCount());
        String[] titles = {"Facebook", "Instagram", "Vimeo", "Dailymotion", "Search Video"};
        for (int i = 0; i < titles.length; i++) {
            TextView title = grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_name_web_suggestions);
            assertEquals(titles[i], title.getText().toString());
        }
    }
}
