/*
 * Receives the toggle and stop buttons of the playback notification (3001) and drives the page's
 * media player through the active WebView, as MediaControlCallback does for the media session.
 */
package com.teltezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

public class MediaActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if ("com.teltezo.app.MEDIA_TOGGLE".equals(action)) {
            final WebView webView = MainActivity.activeWebView;
            if (webView != null) {
                webView.post(new WebViewScriptRunner(webView, 0));
            }
        } else if ("com.teltezo.app.MEDIA_STOP".equals(action)) {
            MainActivity.stopPageMedia();
            AdhanUtils.clearPlayback(context);
        }
    }
}
