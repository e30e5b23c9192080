/*
 * Tests how MainActivity and its WebView client decide what the WebView loads and how pages are
 * prepared. Small helpers call the client methods with requests from TestSupport.request; fail and
 * routed first load about:blank so that lastUrl shows what the handler loaded afterwards. The
 * tests cover the error view and retry, the load router across loadMode values, connectivity and
 * the launch timeout, when the client serves the site root itself, each branch of onReceivedError,
 * the localStorage seed written into the offline page, and which links leave the WebView. Flags
 * such as preferLocalPage, loadingCachedCopy and siteOffline are set directly on the activity to
 * pick each case.
 */
package com.teltezo.app;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.teltezo.app.ShellKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellKit.class)
public class WebShellLoadingTest {
    /**
     * SITE is the app's own start URL; ASSET is the bundled offline page that the error paths fall
     * back to.
     */
    static final String SITE = MainActivity.appUrl;
    static final String ASSET = "file:///android_asset/offline-page.html";
    /** The WebView reports a failed load; returns what is loaded next ("about:blank": nothing). */
    static String fail(MainActivity a, String url, boolean mainFrame) {
        // The blank load is a baseline, so a URL left from an earlier load cannot be mistaken for
        // the handler's choice.
        a.webView.loadUrl("about:blank");
        client(a).onReceivedError(a.webView, TestSupport.request(url, mainFrame), null);
        return lastUrl(a);
    }

    static boolean served(MainActivity a, String url, boolean mainFrame) {
        // A non-null response means the client answered the request itself instead of letting the
        // network fetch it.
        return client(a).shouldInterceptRequest(a.webView, TestSupport.request(url, mainFrame)) != null;
    }

    static boolean overrides(MainActivity a, String url) {
        // True means the client took the link over and the WebView does not load it.
        return client(a).shouldOverrideUrlLoading(a.webView, TestSupport.request(url, true));
    }

    static String routed(MainActivity a) {
        a.webView.loadUrl("about:blank");
        // Runs MainActivityTask(a, 2) after the same blank baseline and reports what it loaded.
        new MainActivityTask(a, 2).run();
        return lastUrl(a);
    }

    @Test
    public void pageScriptsBeforeTheWebViewIsSetUpAreDropped() {
        // The activity is built but never created, so its WebView is not set up; the test passes
        // if none of the four kinds of MainActivityUiTask throws.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        for (int kind = 1; kind <= 4; kind++) new MainActivityUiTask(a, "1", kind).run();
    }

    @Test
    public void failedLoadShowsTheErrorViewAndRetryLoadsAgain() {
        MainActivity a = launch(true);
        fail(a, SITE, true);
        assertEquals(VISIBLE, a.errorView.getVisibility());
        assertEquals(GONE, a.webView.getVisibility());

        a.webView.loadUrl("about:blank");
        // Retry must load SITE again, hide the error view and show the loading view.
        a.findViewById(R.id.retry_button).performClick();
        assertEquals(SITE, lastUrl(a));
        assertEquals(GONE, a.errorView.getVisibility());
        assertEquals(VISIBLE, a.loadingView.getVisibility());
    }

    @Test
    public void offlinePageIsSeededThenRestoredThenHooked() {
        MainActivity a = launch(false);
        a.jsBridge.setTheme("green");
        a.jsBridge.setKhatmPage("12");
        // Offline, a failed main-frame load of SITE loads ASSET.
        assertEquals(ASSET, fail(a, SITE, true));

        client(a).onPageFinished(a.webView, ASSET);
        // The theme and khatm page set through the bridge are written into localStorage by the
        // script evaluated when ASSET finishes.
        String seed = shadowOf(a.webView).getLastEvaluatedJavascript();
        assertTrue(seed.contains("localStorage.setItem('shgf_theme',\"green\")"));
        assertTrue(seed.contains("localStorage.setItem('shgf_khatm_page',\"12\")"));
        // The hooks are not run yet; they wait on the seed script's callback.
        assertFalse(ran(AppWebViewClient.THEME_HOOK_JS));
        // An answer of "true" leads to applyTheme and renderKhatmPage; answering null instead
        // leads to both hook scripts.
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(ran("applyTheme(\"green\")", "renderKhatmPage(getKhatmPage())"));
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(ran(AppWebViewClient.THEME_HOOK_JS));
        assertTrue(ran(AppWebViewClient.KHATM_HOOK_JS));
    }

    @Test
    public void loadRouterAndLaunchTimeout() {
        MainActivity a = launch(true);
        // Modes 0 to 3 load SITE, SITE, nothing, SITE; only mode 1 sets preferLocalPage, and the
        // error view is still visible after the loop.
        String[] expected = {SITE, SITE, "about:blank", SITE};
        for (int mode = 0; mode < 4; mode++) {
            a.loadMode = mode;
            a.preferLocalPage = a.loadingCachedCopy = false;
            assertEquals("mode " + mode, expected[mode], routed(a));
            assertEquals(mode == 1, a.preferLocalPage);
        }
        assertEquals(VISIBLE, a.errorView.getVisibility());
        // Offline, routing loads nothing and shows the error view again.
        TestSupport.setOnline(false);
        a.errorView.setVisibility(GONE);
        assertEquals("about:blank", routed(a));
        assertEquals(VISIBLE, a.errorView.getVisibility());

        a.loadingCachedCopy = true;
        // While a cached copy is loading, routing loads SITE even offline; while a fallback page
        // is loading, it loads nothing and shows the error view.
        assertEquals(SITE, routed(a));
        a.errorView.setVisibility(GONE);
        a.loadingCachedCopy = false;
        a.loadingFallbackPage = true;
        assertEquals("about:blank", routed(a));
        assertEquals(VISIBLE, a.errorView.getVisibility());

        a.startAppLoad();
        a.preferLocalPage = false;
        // Twenty seconds on the main looper pass the launch timeout, which sets loadTimedOut and
        // turns preferLocalPage back on, so the offline routing again loads nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(a.loadTimedOut);
        assertTrue(a.preferLocalPage);
        assertEquals("about:blank", routed(a));
    }

    @Test
    public void siteRootIsServedLocallyOnlyWhenAskedAndPagesGetTheHooks() {
        MainActivity a = launch(true);
        // By default SITE goes to the network; preferLocalPage makes the client serve it.
        assertFalse(served(a, SITE, true));
        a.preferLocalPage = true;
        assertTrue(served(a, SITE, true));
        // Only the exact site root is served: another scheme, another path or another host is not.
        for (String url : new String[] {"http://webapp.example/", "https://webapp.example/quran", "https://x.example/"}) {
            assertFalse(url, served(a, url, true));
        }
        // Sub-frame requests for SITE are never served locally.
        assertFalse(served(a, SITE, false));
        a.preferLocalPage = false;
        a.siteOffline = true;
        // siteOffline also makes the client serve SITE; a finished load of SITE clears it and runs
        // both hooks.
        assertTrue(served(a, SITE, true));
        client(a).onPageFinished(a.webView, SITE);
        assertFalse(a.siteOffline);
        assertTrue(ran(AppWebViewClient.THEME_HOOK_JS));
        assertTrue(ran(AppWebViewClient.KHATM_HOOK_JS));
        TestSupport.setOnline(false);
        // Being offline also makes the client serve SITE, with neither flag set.
        assertTrue(served(a, SITE, true));
    }

    @Test
    public void eachReceivedErrorBranch() {
        MainActivity a = launch(true);
        // A sub-frame error changes nothing: the error view stays hidden and siteOffline stays
        // false.
        fail(a, SITE, false);
        assertEquals(GONE, a.errorView.getVisibility());
        assertFalse(a.siteOffline);

        a.loadingCachedCopy = true;
        // A failed cached copy loads ASSET and sets siteOffline.
        assertEquals(ASSET, fail(a, SITE, true));
        assertTrue(a.siteOffline);
        a.storageSeeded = true;
        // A failure of ASSET itself loads it again and clears storageSeeded.
        assertEquals(ASSET, fail(a, ASSET, true));
        assertFalse(a.storageSeeded);
        for (int mode = 1; mode <= 2; mode++) {
            a.loadingFallbackPage = false;
            a.fallbackMode = mode;
            // For another host, fallbackMode 1 or 2 loads ASSET; fallbackMode 7 loads nothing and
            // shows the error view.
            assertEquals(ASSET, fail(a, "https://x.example/", true));
        }
        a.loadingFallbackPage = false;
        a.fallbackMode = 7;
        assertEquals("about:blank", fail(a, "https://x.example/", true));
        assertEquals(VISIBLE, a.errorView.getVisibility());
    }

    @Test
    public void whatTheOfflinePageIsSeededWith() {
        MainActivity a = launch(false);
        a.getSharedPreferences("teltezo_adhan", Context.MODE_PRIVATE).edit()
                .putString("city", "Cairo").putString("country", "Egypt")
                .putString("latitude", "30.04").putString("longitude", "31.24")
                .putBoolean("fajrAdhanEnabled", false).putBoolean("alert_Asr_after", true)
                .putInt("alertBeforeMin", 20).apply();
        a.getSharedPreferences("teltezo_dhikr", Context.MODE_PRIVATE).edit().putInt("intervalMinutes", 30).apply();
        a.getSharedPreferences("teltezo_theme", Context.MODE_PRIVATE).edit().putString("themeId", "neon").apply();
        a.getSharedPreferences("teltezo_khatm", Context.MODE_PRIVATE).edit().putString("page", "605").apply();
        // Two finished loads of ASSET give exactly one seed script.
        for (int load = 0; load < 2; load++) {
            a.loadingCachedCopy = true;
            client(a).onPageFinished(a.webView, ASSET);
        }
        assertEquals(1, count("localStorage.setItem"));
        // The escaped quotes are undone so the JSON fragments below can be matched as written.
        String seed = scripts.stream().filter(s -> s.contains("localStorage.setItem")).findFirst().get()
                .replace("\\\"", "\"");
        // Traces: city and country are joined into one place name; fajrAdhanEnabled false appears
        // as fajrSilent true; alert_Asr_after true sets Asr after; the stored alertBeforeMin of 20
        // still seeds min 10; the stored theme neon seeds black.
        for (String part : new String[] {"Cairo، Egypt", "\"fajrSilent\":true", "\"Sunrise\":{\"before\":false",
                "\"Asr\":{\"before\":true,\"adhan\":true,\"after\":true", "\"on\":true,\"min\":10}",
                "\"intervalMinutes\":30", "shgf_theme',\"black\""}) {
            assertTrue(part, seed.contains(part));
        }
        // The saved khatm page 605 is not part of this seed.
        assertFalse(seed.contains("shgf_khatm_page"));
    }

    @Test
    public void linksToAppsLeaveTheWebViewAndOthersStay() {
        MainActivity a = launch(true);
        String fb = "fb://profile/000000000000000", wa = "whatsapp://send?phone=200000000000";
        // A Facebook page link becomes the fb profile URI and WhatsApp send links become the
        // whatsapp URI, whatever their number; APK links (any case, with a query) and market links
        // are handed on unchanged.
        String[][] handedOn = {{"https://www.facebook.com/example.page", fb}, {"fb://page/1", fb},
                {"https://wa.me/201234", wa}, {"https://api.whatsapp.com/send?phone=1", wa},
                {"https://dl.example/files/App.APK?v=2", "https://dl.example/files/App.APK?v=2"},
                {"market://details?id=x", "market://details?id=x"}};
        for (String[] link : handedOn) {
            assertTrue(link[0], overrides(a, link[0]));
            assertEquals(link[1], shadowOf(a).getNextStartedActivity().getDataString());
        }
        // These stay in the WebView: a trailing slash, a WhatsApp path other than send, plain-http
        // wa.me and a name that only contains .apk.
        for (String kept : new String[] {"https://webapp.example/quran", "https://www.facebook.com/example.page/",
                "https://api.whatsapp.com/about", "http://wa.me/1", "https://dl.example/app.apk.html"}) {
            assertFalse(kept, overrides(a, kept));
        }
        assertNull(shadowOf(a).getNextStartedActivity());

        // With checkActivities on, an intent that no activity handles fails to start, so the
        // fallbacks show.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(overrides(a, "https://www.facebook.com/example.page"));
        // Facebook then loads its plugin page in the WebView, and wa.me loads the https wa.me page
        // for the number the app sends to.
        assertTrue(lastUrl(a).startsWith("https://www.facebook.com/plugins/page.php?href="));
        assertTrue(overrides(a, "https://wa.me/201234"));
        assertEquals("https://wa.me/200000000000", lastUrl(a));
        assertTrue(overrides(a, "market://details?id=x"));
        // A market link is still taken over, but an APK link is no longer taken over.
        assertFalse(overrides(a, "https://dl.example/app.apk"));
    }
}
