/*
 * Runs one fixed script in the WebView, picking the script by kind. Each script first checks that
 * the page hook exists and swallows any exception, so a page without the hook is simply left
 * alone. The result callback is null, so nothing comes back to Java.
 */
package com.teltezo.app;

import android.webkit.WebView;

/**
 * Runs one of three fixed page scripts on the WebView, chosen by kind.
 */
public final class WebViewScriptRunner implements Runnable {
    /**
     * Selects the script: 0 toggles, 1 stops, and any other value, including negatives, lowers the
     * audio volume.
     */
    public final int kind;
    public final WebView webView;

    public WebViewScriptRunner(WebView webView, int kind) {
        this.kind = kind;
        this.webView = webView;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Toggle the page's media player, if the page defines one.
                webView.evaluateJavascript(
                        "(function(){try{if(typeof window.__mediaToggle==='function'){window.__mediaToggle();}}catch(e){}})()",
                        null);
                break;
            case 1:
                // Stop the page's media player, if the page defines one.
                webView.evaluateJavascript(
                        "(function(){try{if(typeof window.__mediaStop==='function'){window.__mediaStop();}}catch(e){}})()",
                        null);
                break;
            default:
                // Lower the page's global audio by 0.2, not below 0.05, and never raise it.
                webView.evaluateJavascript("""
                        (function () {
                          try {
                            var a = document.getElementById('globalAudio');
                            if (a) { a.volume = Math.min(a.volume, Math.max(0.05, a.volume - 0.2)); }
                          } catch (e) {}
                          return true;
                        })();
                        """, null);
                break;
        }
    }
}
