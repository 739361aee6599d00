/*
 * Builds a centered column in code: the message from the launching intent, padded below, then a
 * button that opens a store page. The package for that page is chosen only when the button is
 * tapped, from the intent and the shared app settings.
 */
package tube.free.downloader.appsetting;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tube.free.downloader.AppHelper;
import tube.free.downloader.R;

/**
 * Shows the update text (extra UPDATE_TEXT) and a button to the store page: this app's page when
 * the extra SAME_PACKAGE is true, else the page of the settings' update package.
 */
public class UpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.appsetting_update_title);
        // 16 dp in pixels, rounded; at density 2.0 this is 32 px, used around the column and under
        // the text.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("UPDATE_TEXT"));
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, 0, 0, padding);
        layout.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button button = new Button(this);
        button.setText(R.string.appsetting_update_button);
        // The tap reads the intent again rather than a value kept from creation.
        button.setOnClickListener(view -> openStore());
        layout.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    private void openStore() {
        // Without the SAME_PACKAGE extra the default false picks the package named in the shipped
        // settings file.
        String packageName = getIntent().getBooleanExtra("SAME_PACKAGE", false)
                ? getPackageName() : AppData.getInstance().getUpdatePackage();
        AppHelper.openInPlayStore(this, packageName);
    }
}
