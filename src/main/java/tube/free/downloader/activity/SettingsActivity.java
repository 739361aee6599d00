package tube.free.downloader.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import tube.free.downloader.R;

/**
 * Settings that other screens read: history saving (int settings_save_history in the
 * "video_downloader_settings" file, read by MainActivity) and the file-name charset and
 * replacement character (default preferences, read by AppHelper.sanitizeFileName). Each value is
 * written as soon as it changes.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String SETTINGS_FILE = "video_downloader_settings";
    private static final String KEY_SAVE_HISTORY = "settings_save_history";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setupSaveHistory();
        setupCharset();
        setupReplacementChar();
    }

    /**
     * History saving is on (1) until the switch first writes the value.
     */
    private void setupSaveHistory() {
        SharedPreferences settings = getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
        Switch saveHistorySwitch = findViewById(R.id.settings_save_history_switch);
        saveHistorySwitch.setChecked(settings.getInt(KEY_SAVE_HISTORY, 1) == 1);
        saveHistorySwitch.setOnCheckedChangeListener((button, isChecked) ->
                settings.edit().putInt(KEY_SAVE_HISTORY, isChecked ? 1 : 0).apply());
    }

    /**
     * An unset or empty value means the default charset, as in AppHelper.sanitizeFileName. A
     * stored value that is neither choice leaves both unchecked.
     */
    private void setupCharset() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String key = getString(R.string.settings_file_charset_key);
        String lettersValue = getString(R.string.charset_letters_and_digits_value);
        String specialValue = getString(R.string.charset_most_special_value);
        String charset = preferences.getString(key, null);
        if (charset == null || charset.isEmpty()) {
            charset = getString(R.string.default_file_charset_value);
        }
        RadioGroup charsetGroup = findViewById(R.id.settings_charset_group);
        if (charset.equals(lettersValue)) {
            charsetGroup.check(R.id.settings_charset_letters);
        } else if (charset.equals(specialValue)) {
            charsetGroup.check(R.id.settings_charset_special);
        }
        charsetGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.settings_charset_letters) {
                preferences.edit().putString(key, lettersValue).apply();
            } else if (checkedId == R.id.settings_charset_special) {
                preferences.edit().putString(key, specialValue).apply();
            }
        });
    }

    /**
     * The replacement is "_" until the field is edited; an emptied field stores "", which makes
     * sanitizeFileName drop the replaced characters.
     */
    private void setupReplacementChar() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String key = getString(R.string.settings_file_replacement_character_key);
        EditText replacementInput = findViewById(R.id.settings_replacement_char);
        replacementInput.setText(preferences.getString(key, "_"));
        replacementInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                preferences.edit().putString(key, s.toString()).apply();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
