/*
 * Shows a `WebView` inside an alert dialog, built from fragment arguments set by the `newInstance`
 * factories. With the audio flag set, the string is loaded as an address. Otherwise it is rendered
 * as HTML markup, with the app's assets folder as its base. JavaScript is enabled in both cases,
 * and the Close button just dismisses.
 */
package com.talmetec.tapclicks.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.talmetec.tapclicks.R;

public class WebViewDialog extends DialogFragment {

    /**
     * Argument keys written by `newInstance` and read back in `onCreateDialog`.
     */
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_AUDIO = "extra_audio";

    /**
     * Leaves the audio key out, so `onCreateDialog` treats the string as HTML content.
     */
    public static WebViewDialog newInstance(String url) {
        WebViewDialog dialog = new WebViewDialog();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, url);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static WebViewDialog newInstance(String url, boolean audio) {
        WebViewDialog dialog = new WebViewDialog();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, url);
        bundle.putBoolean(EXTRA_AUDIO, audio);
        dialog.setArguments(bundle);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_webview, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Alert_TapClicks);
        builder.setView(view);

        String url = getArguments().getString(EXTRA_URL);
        boolean isAudio;

        // An absent key means false, so the HTML path is taken.
        if (getArguments().containsKey(EXTRA_AUDIO)) {
            isAudio = getArguments().getBoolean(EXTRA_AUDIO);
        } else {
            isAudio = false;
        }

        WebView webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);

        if (isAudio) {
            // Audio mode treats the string as an address to fetch.
            webView.loadUrl(url);
        } else if (url != null) {
            webView.loadDataWithBaseURL("file:///android_asset/", url, "text/html", "UTF-8", null);
        }

        // A null listener leaves the default behaviour, which dismisses the dialog.
        builder.setPositiveButton("Close", null);

        return builder.create();
    }
}
