package com.teltezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric: MainActivity goes through its real lifecycle, once
 * with a network and once without, and what the screen shows is printed. The launcher plays the
 * WebView engine's part too: it asks the app's client for the page and finishes the load. Run it
 * with: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        show("with a network", true);
        show("without a network", false);
    }

    static void show(String label, boolean online) throws Exception {
        TestSupport.setOnline(online);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.webView;
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceResponse local = client.shouldInterceptRequest(webView, TestSupport.request(url, true));
        client.onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + label);
        System.out.println("   WebView loaded " + url + (local == null ? " from the network" : " from the app's offline copy"));
        System.out.println("   visible: " + (visible(webView) ? "WebView " : "") + (visible(activity.loadingView) ? "loading view " : "")
                + (visible(activity.errorView) ? "error view" : ""));
        controller.pause().stop().destroy();
    }

    static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
