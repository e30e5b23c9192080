/*
 * Checks what MainActivity loads at launch, with and without a network. served asks the WebView
 * client to intercept a request for the site URL and returns the body it would serve locally, or
 * null when the request goes to the network.
 */
package com.teltezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {

    static String served(MainActivity activity) throws Exception {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        WebResourceResponse response = client.shouldInterceptRequest(activity.webView,
                TestSupport.request(MainActivity.appUrl, true));
        return response == null ? null : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void onlineLaunchLoadsTheSiteFromTheNetwork() throws Exception {
        TestSupport.setOnline(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.appUrl, shadowOf(activity.webView).getLastLoadedUrl());
        // Online, the activity uses load mode 3, serves nothing locally and keeps the loading view
        // showing with the error view hidden.
        assertEquals(3, activity.loadMode);
        assertNull(served(activity));
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        assertEquals(View.GONE, activity.errorView.getVisibility());
    }

    @Test
    public void offlineLaunchServesTheStoredOrBundledCopyUnderTheSiteOrigin() throws Exception {
        TestSupport.setOnline(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.appUrl, shadowOf(activity.webView).getLastLoadedUrl());
        // Offline, the site URL is still the one loaded, so the local copy is served under the
        // site origin; at first that copy is the bundled page.
        assertTrue(activity.preferLocalPage);
        assertTrue(served(activity).contains("شغف الاسلام"));

        // A stored copy (over 1,000,000 bytes, complete) wins over the bundled one.
        byte[] page = new byte[1_000_100];
        // Fills 1,000,100 bytes with spaces and ends them with a closing html tag, then stores
        // them as the offline copy, so served must now return that file.
        Arrays.fill(page, (byte) ' ');
        byte[] end = "stored</html>".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(end, 0, page, page.length - end.length, end.length);
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "offline-page.html"))) {
            out.write(page);
        }
        assertTrue(served(activity).endsWith("stored</html>"));
        // Serving the local copy does not mark the load as timed out.
        assertFalse(activity.loadTimedOut);
    }
}
