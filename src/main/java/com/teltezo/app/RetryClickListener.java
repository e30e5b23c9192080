/*
 * Retry handler for the error screen. It swaps the error view for the WebView before calling
 * MainActivity.startAppLoad, so the WebView is already visible while the reload runs.
 */
package com.teltezo.app;

import android.view.View;

/**
 * Retry click on the error view: hides the error view, shows the WebView
 * and starts loading the app again.
 */
public final class RetryClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.errorView.setVisibility(View.GONE);
        activity.webView.setVisibility(View.VISIBLE);
        activity.startAppLoad();
    }
}
