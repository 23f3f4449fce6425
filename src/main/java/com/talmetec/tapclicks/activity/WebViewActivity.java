/*
 * Shows the text passed in the EXTRA_URL intent extra inside a WebView with JavaScript enabled,
 * and finishes when the intent has no extras.
 */
package com.talmetec.tapclicks.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.talmetec.tapclicks.R;

public class WebViewActivity extends AppCompatActivity {

    public static final String EXTRA_URL = "extra_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_webview);

        String extrasURL = null;
        if (getIntent().getExtras() != null) {
            extrasURL = getIntent().getExtras().getString(EXTRA_URL);
        } else {
            finish();
        }

        WebView webview = (WebView) findViewById(R.id.webview);
        webview.setVerticalScrollBarEnabled(true);
        webview.setHorizontalScrollBarEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);

        // loadData renders the extra's text as HTML markup rather than fetching it as an address;
        // without extras the value is still null here, so nothing loads.
        if (extrasURL != null) {
            webview.loadData(extrasURL, "text/html", null);
        }
    }
}
