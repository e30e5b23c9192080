/*
 * Receives media session transport commands and forwards them to the active WebView by posting
 * runners to its queue, since scripts must run on the WebView's thread. Stop also clears playback
 * through AdhanUtils. Nothing is sent to the page when no WebView is active.
 */
package com.teltezo.app;

import android.content.Context;
import android.media.session.MediaSession;
import android.webkit.WebView;

public final class MediaControlCallback extends MediaSession.Callback {

    @Override
    public void onPause() {
        // Pause acts only while AdhanUtils.isPlaying is true and play only while it is false, so a
        // repeated command posts no second runner.
        if (AdhanUtils.isPlaying) {
            final WebView webView = MainActivity.activeWebView;
            if (webView != null) {
                webView.post(new WebViewScriptRunner(webView, 0));
            }
        }
    }

    @Override
    public void onPlay() {
        if (!AdhanUtils.isPlaying) {
            final WebView webView = MainActivity.activeWebView;
            if (webView != null) {
                webView.post(new WebViewScriptRunner(webView, 0));
            }
        }
    }

    @Override
    public void onSeekTo(final long seekTo) {
        // Forward the seek position to the page's __mediaSeek handler.
        final WebView webView = MainActivity.activeWebView;
        if (webView != null) {
            // seekTo is inlined as a decimal literal, e.g. 5000 gives window.__mediaSeek(5000).
            // The typeof check and catch keep a missing handler from raising a script error.
            String script = "(function(){try{if(typeof window.__mediaSeek==='function'){" +
                    "window.__mediaSeek(" + seekTo + ");}}catch(e){}})()";
            webView.post(new DhikrPlaybackStopper(webView, script, 1));
        }
    }

    @Override
    public void onStop() {
        MainActivity.stopPageMedia();
        Context context = AdhanUtils.appContext;
        if (context != null) {
            AdhanUtils.clearPlayback(context);
        }
    }
}
