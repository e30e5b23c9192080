/*
 * Runs after a script evaluated in the WebView. Kind 1 follows the page-state restore script on the
 * seeded offline page and installs the theme and khatm hooks there.
 */
package com.teltezo.app;

import android.webkit.ValueCallback;

public final class JsResultCallback implements ValueCallback {
    public final MainActivity activity;
    public final int kind;

    public JsResultCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onReceiveValue(Object value) {
        if (kind == 1 && activity.webView != null) {
            activity.webView.evaluateJavascript(AppWebViewClient.THEME_HOOK_JS, null);
            activity.webView.evaluateJavascript(AppWebViewClient.KHATM_HOOK_JS, null);
        }
    }
}
