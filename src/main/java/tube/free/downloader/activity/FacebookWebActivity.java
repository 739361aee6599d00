package tube.free.downloader.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the Facebook mobile site in a web view; links open inside the view.
 */
public class FacebookWebActivity extends AppCompatActivity {
    private static final String FACEBOOK_URL = "https://m.facebook.com";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(FACEBOOK_URL);
    }
}
