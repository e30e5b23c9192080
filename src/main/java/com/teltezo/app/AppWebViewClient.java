/*
 * Decides where each WebView navigation and main-frame load goes, and keeps the hosting activity's
 * page state in step with the WebView. Link taps are checked against social, contact, APK and
 * store rules and either sent to outside apps or left to the WebView. Root-page requests are
 * answered from a stored or bundled HTML copy when the activity asks for a local page, marks the
 * site offline, or has no network. When a page finishes, this class resets the activity's loading
 * flags, hides the share bar and installs the theme and khatm hooks. On the local offline page it
 * instead copies saved preferences into localStorage once. Main-frame errors pick the next page
 * from the activity's flags and fallback mode.
 */
package com.teltezo.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

    /**
     * Keeps no state of its own: every decision reads or writes fields on the owning activity, so
     * the order in which the WebView fires these callbacks (intercept, finish, error) drives the
     * activity's loading flags.
     */
    public final class AppWebViewClient extends WebViewClient {

        // Wraps window.applyTheme so every theme change is reported to the native bridge.
        static final String THEME_HOOK_JS =
                "(function(){try{if(typeof window.applyTheme==='function'&&!window.__shgfThemeHookInstalled){window.__shgfThemeHookInstalled=true;var _at=window.applyTheme;window.applyTheme=function(id){try{_at(id);}catch(e){}try{if(window.TeltezoBridge&&TeltezoBridge.setTheme)TeltezoBridge.setTheme(id);}catch(e){}};}try{var t=localStorage.getItem('shgf_theme');if(t&&window.TeltezoBridge&&TeltezoBridge.setTheme)TeltezoBridge.setTheme(t);}catch(e){}}catch(e){}})()";

        // Wraps the page's khatm save/render functions so the current page is reported to the native bridge.
        static final String KHATM_HOOK_JS =
                "(function(){try{var _rep=function(){try{var p=localStorage.getItem('shgf_khatm_page');if(p&&window.TeltezoBridge&&TeltezoBridge.setKhatmPage)TeltezoBridge.setKhatmPage(p);}catch(e){}};if(typeof window.khatmSave==='function'&&!window.__shgfKhatmSaveHookInstalled){window.__shgfKhatmSaveHookInstalled=true;var _ks=window.khatmSave;window.khatmSave=function(){try{_ks();}catch(e){}_rep();};}if(typeof window.renderKhatmPage==='function'&&!window.__shgfKhatmRenderHookInstalled){window.__shgfKhatmRenderHookInstalled=true;var _rk=window.renderKhatmPage;window.renderKhatmPage=function(p){try{_rk(p);}catch(e){}_rep();};}_rep();}catch(e){}})()";

        /**
         * Shared with the activity. shouldInterceptRequest reads its flags on the WebView's
         * background thread, while the other callbacks run on the UI thread.
         */
        final MainActivity owner;

        public AppWebViewClient(MainActivity activity) {
            owner = activity;
        }

        /** The deferred ETag refresh: MainActivityTask kind 5 on its own thread. */
        public static void runPageFinishedTask(AppWebViewClient client) {
            new Thread(new MainActivityTask(client.owner, 5)).start();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Older callback that passes a String. A null URL becomes a null Uri, which
            // handleExternalLink answers with false, so the WebView loads it.
            return handleExternalLink(view, url == null ? null : Uri.parse(url));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer callback. Both overloads share one rule set, so a link is routed the same way
            // on every API level.
            return handleExternalLink(view, request.getUrl());
        }

        /**
         * Hands known social/contact links, APK downloads and market links to
         * outside apps; every other link stays inside the WebView.
         */
        private boolean handleExternalLink(WebView view, Uri uri) {
            // Returning false means the WebView loads the URL itself. Every branch below that
            // returns true has already sent the link somewhere else.
            if (uri == null) return false;
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // The host is matched without regard to case, but the path must match exactly. A
            // trailing slash or different letter case in the path therefore makes this false.
            boolean facebookPage =
                    host != null
                            && (host.equalsIgnoreCase("facebook.com")
                                    || host.equalsIgnoreCase("www.facebook.com"))
                            && "/example.page".equals(uri.getPath());
            // Because && binds tighter than ||, any fb: scheme link qualifies on its own, whatever
            // its host or path. Both outcomes return true, so the tapped URL itself is never
            // loaded.
            if (facebookPage || scheme != null && scheme.equalsIgnoreCase("fb")) {
                if (owner.openExternalUrl(
                        "fb://profile/000000000000000")) {
                    return true;
                }
                // Used only when no app accepts the fb: profile link: the page's embeddable
                // timeline is loaded inside the WebView instead.
                view.loadUrl(
                        "https://www.facebook.com/plugins/page.php"
                                + "?href=https%3A%2F%2Fwww.facebook.com%2F"
                                + "example.page"
                                + "&tabs=timeline&width=500&height=700"
                                + "&small_header=false&adapt_container_width=true"
                                + "&hide_cover=false&show_facepile=true");
                return true;
            }
            if (scheme != null) {
                boolean whatsapp = scheme.equalsIgnoreCase("whatsapp");
                // Only https links are checked here, so plain http WhatsApp links fall through to
                // the WebView. Because && binds tighter than ||, wa.me matches on any path, but
                // api.whatsapp.com matches only paths starting with /send. For example, /about on
                // that host is not treated as a WhatsApp link.
                if (!whatsapp && scheme.equalsIgnoreCase("https")) {
                    String waHost = uri.getHost();
                    whatsapp =
                            waHost != null
                                    && (waHost.equalsIgnoreCase("wa.me")
                                            || waHost.equalsIgnoreCase("api.whatsapp.com")
                                                    && uri.getPath() != null
                                                    && uri.getPath().startsWith("/send"));
                }
                if (whatsapp) {
                    // Three steps run in order: the app's own URL scheme, then an explicit-package
                    // intent, then the web chat page inside the WebView. Whatever number the
                    // tapped link carried, the same fixed contact is always opened.
                    if (owner.openExternalUrl("whatsapp://send?phone=200000000000")) {
                        return true;
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://wa.me/200000000000"));
                        // Limiting the intent to this package makes startActivity throw
                        // ActivityNotFoundException when the app is missing, rather than opening a
                        // browser chooser. The catch below relies on that.
                        intent.setPackage("com.whatsapp");
                        owner.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        view.loadUrl(
                                "https://wa.me/200000000000");
                        return true;
                    }
                }
            }
            // A direct .apk link is handed to the activity instead of the WebView.
            if (scheme != null
                    && (scheme.equalsIgnoreCase("http")
                            || scheme.equalsIgnoreCase("https"))) {
                String path = uri.getPath();
                // Only the path is checked, so a query string does not get in the way. Lowercasing
                // with Locale.ROOT makes the check independent of the device language. Example:
                // /files/App.APK?v=2 has path /files/App.APK, which matches. If openExternalUrl
                // fails, false is returned and the WebView tries the download itself.
                if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".apk")) {
                    return owner.openExternalUrl(uri.toString());
                }
            }
            // market: links go to the store app.
            if (scheme != null && scheme.equalsIgnoreCase("market")) {
                // The result of openExternalUrl is ignored and true is always returned, so the
                // WebView never tries to load a market: URL, even when no store app can take it.
                owner.openExternalUrl(uri.toString());
                return true;
            }
            return false;
        }

        /**
         * WebView calls this off the UI thread. Returning null means the request goes to the
         * network as usual.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
            // Serves the stored copy of the site's main page for main-frame
            // loads of the site root when it should not come from the network.
            try {
                // Subresources and iframes always use the network. Only top-level document loads
                // can be replaced.
                if (request == null || !request.isForMainFrame()) {
                    return null;
                }
                Uri uri = request.getUrl();
                // Only the exact site root over https qualifies. Any other path on the same host,
                // or the same path over http, loads normally.
                if (uri == null
                        || !"https".equalsIgnoreCase(uri.getScheme())
                        || !"webapp.example"
                                .equalsIgnoreCase(uri.getHost())
                        || !"/".equals(uri.getPath())) {
                    return null;
                }
                // Online and no local copy asked for: let the live site load.
                if (!owner.preferLocalPage
                        && !owner.siteOffline
                        && OfflineCache.isNetworkAvailable(owner)) {
                    return null;
                }
                InputStream in;
                try {
                    // A copy saved in the app's files directory is used before the copy bundled in
                    // the assets, so the newest synced page is shown when there is one.
                    if (OfflineCache.hasCachedPage(owner)) {
                        File cached =
                                new File(owner.getFilesDir(), "offline-page.html");
                        in = new FileInputStream(cached);
                    } else {
                        in = owner.getAssets().open("offline-page.html");
                    }
                } catch (Throwable noCache) {
                    // Nothing cached and no asset: let the normal flow run.
                    android.util.Log.w(
                            "Teltezo", "offline intercept: no cached page", noCache);
                    return null;
                }
                // The stream is handed to the WebView as a 200 text/html UTF-8 response with no
                // extra headers. To the page it looks like a normal root load of the site URL.
                return new WebResourceResponse(
                        "text/html",
                        "UTF-8",
                        java.net.HttpURLConnection.HTTP_OK,
                        "OK",
                        null,
                        in);
            } catch (Throwable t) {
                return null;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            owner.pageLoaded = true;
            // preferLocalPage is a one-shot request. It is cleared on the first finish, so the
            // next root load goes back to the network if the device is online.
            owner.preferLocalPage = false;
            // siteOffline is cleared only when there is a connection. While offline it stays set,
            // so later root loads keep being served from the local copy.
            if (OfflineCache.isNetworkAvailable(owner)) {
                owner.siteOffline = false;
            }
            // The deferred task is scheduled at most once: the flag is cleared before posting, and
            // only a page from the site host can trigger it. It starts on a new thread 8000 ms
            // later, so it stays off the UI thread and runs after the page has settled.
            if (owner.deferredTaskPending
                    && url != null
                    && url.startsWith("https://webapp.example")) {
                owner.deferredTaskPending = false;
                owner.handler.postDelayed(new TaskRunnable(1, this), 8000L);
            }
            owner.clearLaunchState();
            // Both flags are captured and then cleared, so this finish can still tell whether it
            // came from a cached-copy or fallback load. The next finish or error then sees them as
            // unset.
            final boolean wasLoadingCachedCopy = owner.loadingCachedCopy;
            owner.loadingCachedCopy = false;
            final boolean wasLoadingFallbackPage = owner.loadingFallbackPage;
            owner.loadingFallbackPage = false;
            // Hiding the loading view and showing the WebView on every finish is what ends the
            // launch spinner, whatever page loaded.
            owner.loadingView.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            // Hides the site's share-page top bar in every loaded page.
            final String hideShareBarJs =
                "(function () {\n"
                    + "  // Hide the Muse share-page top bar (\"Ttbyq Shgf\" / \"تسجيل\" /\n"
                    + "  // \"المحتوى من إنشاء المستخدم\") inside the installed app's WebView.\n"
                    + "  // The app's own header says \"شغف\" (never \"Ttbyq Shgf\"), so matching\n"
                    + "  // on these exact strings can never hide app content. As a second\n"
                    + "  // guard, only elements sitting at the very top of the page are hidden.\n"
                    + "  var MARKERS = [\"Ttbyq Shgf\", \"تسجيل\", \"المحتوى من إنشاء المستخدم\"];\n"
                    + "  var TOP_LIMIT = 160; // px: the share bar sits at the very top\n"
                    + "\n"
                    + "  function containsMarker(text) {\n"
                    + "    if (!text) return false;\n"
                    + "    for (var i = 0; i < MARKERS.length; i++) {\n"
                    + "      if (text.indexOf(MARKERS[i]) !== -1) return true;\n"
                    + "    }\n"
                    + "    return false;\n"
                    + "  }\n"
                    + "\n"
                    + "  function barAncestor(el) {\n"
                    + "    var n = el;\n"
                    + "    while (n && n !== document.body && n !== document.documentElement) {\n"
                    + "      var tag = (n.tagName || \"\").toLowerCase();\n"
                    + "      var cs = null;\n"
                    + "      try { cs = window.getComputedStyle(n); } catch (e) {}\n"
                    + "      var r = n.getBoundingClientRect();\n"
                    + "      var pos = cs ? cs.position : \"\";\n"
                    + "      if ((tag === \"header\" || pos === \"fixed\" || pos === \"sticky\") && r.top <= TOP_LIMIT) {\n"
                    + "        return n;\n"
                    + "      }\n"
                    + "      n = n.parentElement;\n"
                    + "    }\n"
                    + "    return null;\n"
                    + "  }\n"
                    + "\n"
                    + "  function hideShareBar() {\n"
                    + "    if (!document.body) return;\n"
                    + "    var els = document.querySelectorAll(\"body *\");\n"
                    + "    for (var i = 0; i < els.length; i++) {\n"
                    + "      var el = els[i];\n"
                    + "      // only elements whose OWN direct text contains a marker\n"
                    + "      var direct = \"\";\n"
                    + "      for (var c = 0; c < el.childNodes.length; c++) {\n"
                    + "        if (el.childNodes[c].nodeType === 3) direct += el.childNodes[c].nodeValue;\n"
                    + "      }\n"
                    + "      if (!containsMarker(direct)) continue;\n"
                    + "      var bar = barAncestor(el);\n"
                    + "      var target = bar;\n"
                    + "      if (!target) {\n"
                    + "        var r = el.getBoundingClientRect();\n"
                    + "        if (r.top <= TOP_LIMIT) target = el;\n"
                    + "      }\n"
                    + "      if (target) {\n"
                    + "        target.style.setProperty(\"display\", \"none\", \"important\");\n"
                    + "        target.setAttribute(\"data-teltezo-hidden\", \"1\");\n"
                    + "      }\n"
                    + "    }\n"
                    + "  }\n"
                    + "\n"
                    + "  function injectStyle() {\n"
                    + "    if (document.getElementById(\"teltezo-hide-sharebar\")) return;\n"
                    + "    var st = document.createElement(\"style\");\n"
                    + "    st.id = \"teltezo-hide-sharebar\";\n"
                    + "    st.textContent = \"[data-teltezo-hidden='1']{display:none !important;}\";\n"
                    + "    (document.head || document.documentElement).appendChild(st);\n"
                    + "  }\n"
                    + "\n"
                    + "  function run() { injectStyle(); hideShareBar(); }\n"
                    + "\n"
                    + "  run();\n"
                    + "  setTimeout(run, 500);\n"
                    + "  setTimeout(run, 1500);\n"
                    + "  setTimeout(run, 3000);\n"
                    + "  try {\n"
                    + "    var obs = new MutationObserver(function () { hideShareBar(); });\n"
                    + "    obs.observe(document.documentElement, { childList: true, subtree: true });\n"
                    + "    setTimeout(function () { obs.disconnect(); }, 10000);\n"
                    + "  } catch (e) {}\n"
                    + "})();\n";
            // The result is not needed, so no callback is passed.
            view.evaluateJavascript(hideShareBarJs, null);
            // The local offline page (file://) just loaded after a fallback:
            // copy the saved settings into its localStorage once.
            final boolean servingBuiltinOffline =
                    (wasLoadingFallbackPage || wasLoadingCachedCopy)
                            && url != null
                            && url.startsWith("file://");
            // The attempted flag is set before any work, so a failure part-way through is not
            // retried on later finishes of the offline page.
            if (servingBuiltinOffline && !owner.storageSeedAttempted) {
                owner.storageSeedAttempted = true;
                // Saved Adhan location and settings.
                String adhanSetup = null;
                try {
                    SharedPreferences sp =
                            owner.getSharedPreferences(
                                    "teltezo_adhan", Context.MODE_PRIVATE);
                    // Either key starts the block, but nothing is produced unless both latitude
                    // and longitude parse as numbers. Example: latitude "30.1" with no longitude
                    // leaves lng as NaN, and adhanSetup stays null.
                    if (sp.contains("city") || sp.contains("latitude")) {
                        String country = sp.getString("country", null);
                        String city = sp.getString("city", null);
                        double lat = Double.NaN;
                        double lng = Double.NaN;
                        String latS = sp.getString("latitude", null);
                        if (latS != null) {
                            try {
                                lat = Double.parseDouble(latS);
                            } catch (NumberFormatException ignore) {
                            }
                        }
                        String lngS = sp.getString("longitude", null);
                        if (lngS != null) {
                            try {
                                lng = Double.parseDouble(lngS);
                            } catch (NumberFormatException ignore) {
                            }
                        }
                        if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                            String label;
                            // The label joins city and country with an Arabic comma when both
                            // exist. Otherwise it falls back to whichever one is present, or to an
                            // empty label.
                            if (city != null && country != null) {
                                label = city + "، " + country;
                            } else if (city != null) {
                                label = city;
                            } else {
                                label = country != null ? country : "";
                            }
                            JSONObject loc = new JSONObject();
                            loc.put("lat", lat);
                            loc.put("lng", lng);
                            loc.put("label", label);
                            String tz = sp.getString("timezone", null);
                            if (tz != null) {
                                loc.put("tz", tz);
                            }
                            // Calculation method the user picked.
                            loc.put("method", sp.getInt("method", 3));
                            JSONObject bundle = new JSONObject();
                            bundle.put("loc", loc);
                            bundle.put(
                                    "muezzin",
                                    MainActivity.muezzinFromUrl(
                                            sp.getString("adhanUrl", null)));
                            // Adhan defaults to on when never set.
                            bundle.put("adhanOn", sp.getBoolean("adhanEnabled", true));
                            // fajrSilent is true only when the Fajr switch was explicitly saved as
                            // off. A missing key counts as not silent.
                            boolean fajrSilent =
                                    sp.contains("fajrAdhanEnabled")
                                            && !sp.getBoolean(
                                                    "fajrAdhanEnabled", true);
                            bundle.put("fajrSilent", fajrSilent);
                            bundle.put(
                                    "fajr",
                                    MainActivity.muezzinFromUrl(
                                            sp.getString("fajrAdhanUrl", null)));
                            adhanSetup = bundle.toString();
                        }
                    }
                } catch (Throwable t) {
                    android.util.Log.w("Teltezo", "asset adhan inject failed", t);
                }
                // Per-prayer alert matrix.
                String prayerAlertsJson = null;
                try {
                    SharedPreferences adhanPrefs =
                            owner.getSharedPreferences(
                                    "teltezo_adhan", Context.MODE_PRIVATE);
                    boolean hasAlerts = false;
                    // One stored alert key for any prayer and kind is enough to emit the whole
                    // matrix. Every unset cell is then filled from the defaults below.
                    for (String p : AdhanScheduler.PRAYER_NAMES) {
                        for (String k : new String[] {"before", "adhan", "after", "iqama"}) {
                            if (adhanPrefs.contains("alert_" + p + "_" + k)) {
                                hasAlerts = true;
                            }
                        }
                    }
                    if (hasAlerts) {
                        boolean remindOn = adhanPrefs.getBoolean("remindEnabled", true);
                        boolean fajrSilent =
                                adhanPrefs.contains("fajrAdhanEnabled")
                                        && !adhanPrefs.getBoolean("fajrAdhanEnabled", true);
                        JSONObject alerts = new JSONObject();
                        for (String p : AdhanScheduler.PRAYER_NAMES) {
                            JSONObject row = new JSONObject();
                            // The before-prayer reminder defaults to the global reminder switch,
                            // and Sunrise never defaults to on. Example: Sunrise with no stored
                            // key gives false, and any other prayer gives whatever remindEnabled
                            // holds (true if unset).
                            row.put(
                                    "before",
                                    adhanPrefs.getBoolean(
                                            "alert_" + p + "_before",
                                            !"Sunrise".equals(p) && remindOn));
                            // Adhan defaults to on for every prayer except Fajr when Fajr's adhan
                            // was explicitly turned off.
                            row.put(
                                    "adhan",
                                    adhanPrefs.getBoolean(
                                            "alert_" + p + "_adhan",
                                            !("Fajr".equals(p) && fajrSilent)));
                            // The after-prayer and iqama alerts default to off.
                            row.put(
                                    "after",
                                    adhanPrefs.getBoolean("alert_" + p + "_after", false));
                            row.put(
                                    "iqama",
                                    adhanPrefs.getBoolean("alert_" + p + "_iqama", false));
                            alerts.put(p, row);
                        }
                        prayerAlertsJson = alerts.toString();
                    }
                } catch (Throwable ignore) {
                }
                // Reminder switch and its 5/10/15-minute window.
                String remindWindowJson = null;
                try {
                    SharedPreferences adhanPrefs =
                            owner.getSharedPreferences(
                                    "teltezo_adhan", Context.MODE_PRIVATE);
                    // Only 5 and 15 are kept as they are. Any other stored value, such as 20 or 0,
                    // becomes 10, the same as the default.
                    if (adhanPrefs.contains("remindEnabled")
                            || adhanPrefs.contains("alertBeforeMin")) {
                        JSONObject remind = new JSONObject();
                        remind.put(
                                "on",
                                adhanPrefs.getBoolean("remindEnabled", true));
                        int remindMinutes = adhanPrefs.getInt("alertBeforeMin", 10);
                        if (remindMinutes != 5 && remindMinutes != 15) {
                            remindMinutes = 10;
                        }
                        remind.put("min", remindMinutes);
                        remindWindowJson = remind.toString();
                    }
                } catch (Throwable ignore) {
                }
                // Dhikr-reminder settings (on/off, interval, voice).
                SharedPreferences dhikrPrefs =
                        owner.getSharedPreferences(
                                "teltezo_dhikr", Context.MODE_PRIVATE);
                // The dhikr values are always read, but they are injected only if at least one of
                // the three keys was ever saved. This keeps the page's own defaults for first-time
                // users.
                boolean dhikrSaved =
                        dhikrPrefs.contains("enabled")
                                || dhikrPrefs.contains("intervalMinutes")
                                || dhikrPrefs.contains("voiceId");
                boolean dhikrOn = dhikrPrefs.getBoolean("enabled", false);
                int dhikrMinutes = dhikrPrefs.getInt("intervalMinutes", 60);
                // The stored voice id, or the default when none is stored, always passes through
                // normalizeReciter before it reaches the page.
                String dhikrVoice = AdhanUtils.normalizeReciter(dhikrPrefs.getString("voiceId", "naqshbandi"));
                // Saved theme; a missing or "night-green" theme is migrated
                // to "black" once, and unknown ids fall back to "black".
                SharedPreferences themePrefs =
                        owner.getSharedPreferences(
                                "teltezo_theme", Context.MODE_PRIVATE);
                // The migration runs once and is marked by its flag. apply() updates the in-memory
                // preferences at once, so the read just below already sees "black" even though the
                // disk write happens later.
                if (!themePrefs.getBoolean("theme_migrated_v41", false)) {
                    String previous = themePrefs.getString("themeId", null);
                    SharedPreferences.Editor editor = themePrefs.edit();
                    if (previous == null || "night-green".equals(previous)) {
                        editor.putString("themeId", "black");
                    }
                    editor.putBoolean("theme_migrated_v41", true);
                    editor.apply();
                }
                String theme = themePrefs.getString("themeId", null);
                // The stored id must match an entry of MainActivity.THEME_IDS exactly. Anything
                // else is sent to the page as "black" but left unchanged in the preferences.
                boolean valid = false;
                if (theme != null) {
                    for (String id : MainActivity.THEME_IDS) {
                        if (id.equals(theme)) {
                            valid = true;
                            break;
                        }
                    }
                }
                if (!valid) {
                    theme = "black";
                }
                // On the run that migrates, a missing theme has just been written, so this is true
                // there.
                boolean themeSaved = owner.getSharedPreferences(
                        "teltezo_theme", Context.MODE_PRIVATE).contains("themeId");
                // Saved khatm page, only when it is a valid page 1..604.
                String khatmInjectPage = null;
                {
                    // Whitespace is trimmed before parsing. Example: " 12 " gives "12", while "0",
                    // "605" or "abc" leave the page unset.
                    String raw = owner.getSharedPreferences(
                            "teltezo_khatm", Context.MODE_PRIVATE).getString("page", null);
                    if (raw != null) {
                        try {
                            int pageNum = Integer.parseInt(raw.trim());
                            if (pageNum >= 1 && pageNum <= 604) {
                                khatmInjectPage = String.valueOf(pageNum);
                            }
                        } catch (NumberFormatException ignore) {
                        }
                    }
                }
                boolean khatmSaved = khatmInjectPage != null;
                // Injection runs only if at least one setting was found. Otherwise the else branch
                // below simply marks storage as not seeded.
                if (adhanSetup != null
                        || prayerAlertsJson != null
                        || remindWindowJson != null
                        || dhikrSaved
                        || themeSaved
                        || khatmSaved) {
                    // Every value is embedded as a JS string literal through toJsString. The whole
                    // script runs inside one try, so PageStateRestoreCallback receives "true" only when
                    // every setItem succeeded and "false" otherwise. It also gets the same values
                    // for its own follow-up.
                    StringBuilder inject = new StringBuilder("(function(){try{");
                    if (adhanSetup != null) {
                        inject.append(
                                "localStorage.setItem('shgf_adhan_setup',"
                                        + MainActivity.toJsString(adhanSetup)
                                        + ");");
                    }
                    if (prayerAlertsJson != null) {
                        inject.append(
                                "localStorage.setItem('shgf_prayer_alerts',"
                                        + MainActivity.toJsString(prayerAlertsJson)
                                        + ");");
                    }
                    if (remindWindowJson != null) {
                        inject.append(
                                "localStorage.setItem('shgf_remind',"
                                        + MainActivity.toJsString(remindWindowJson)
                                        + ");");
                    }
                    // If building the dhikr JSON fails, only that entry is left out. The other
                    // setItem calls are still in the script.
                    if (dhikrSaved) {
                        try {
                            JSONObject dhikr = new JSONObject();
                            dhikr.put("enabled", dhikrOn);
                            dhikr.put("intervalMinutes", dhikrMinutes);
                            dhikr.put("voiceId", dhikrVoice);
                            inject.append("localStorage.setItem('shgf_dhikr_reminder',"
                                    + MainActivity.toJsString(dhikr.toString())
                                    + ");");
                        } catch (Throwable ignore) {
                        }
                    }
                    if (themeSaved) {
                        inject.append(
                                "localStorage.setItem('shgf_theme',"
                                        + MainActivity.toJsString(theme)
                                        + ");");
                    }
                    if (khatmSaved) {
                        inject.append(
                                "localStorage.setItem('shgf_khatm_page',"
                                        + MainActivity.toJsString(khatmInjectPage)
                                        + ");");
                    }
                    inject.append("return true;}catch(e){return false;}})()");
                    WebView page = owner.webView;
                    // Seeding goes to the activity's current WebView, not the callback's view
                    // parameter. With no WebView, storage is marked not seeded and nothing runs.
                    if (page == null) {
                        owner.storageSeeded = false;
                    } else {
                        page.evaluateJavascript(
                            inject.toString(),
                            new PageStateRestoreCallback(
                                    owner,
                                    prayerAlertsJson,
                                    remindWindowJson,
                                    adhanSetup,
                                    dhikrSaved,
                                    dhikrOn,
                                    dhikrMinutes,
                                    dhikrVoice,
                                    themeSaved,
                                    theme,
                                    khatmSaved));
                    }
                } else {
                    // With nothing to seed, the theme and khatm hooks are installed straight away.
                    // The seeding branch above does not install them here.
                    owner.storageSeeded = false;
                    if (owner.webView != null) {
                        owner.webView.evaluateJavascript(THEME_HOOK_JS, null);
                    }
                    if (owner.webView != null) {
                        owner.webView.evaluateJavascript(KHATM_HOOK_JS, null);
                    }
                }
            }
            // Every ordinary page gets both hooks on each finish. The install flags inside the
            // scripts stop a document from being wrapped twice.
            if (!servingBuiltinOffline) {
                if (owner.webView != null) {
                    owner.webView.evaluateJavascript(THEME_HOOK_JS, null);
                }
                if (owner.webView != null) {
                    owner.webView.evaluateJavascript(KHATM_HOOK_JS, null);
                }
            }
            if (url != null) {
                try {
                    // Only pages from the site host trigger a sync, and only when online. The sync
                    // always targets MainActivity.appUrl, not the URL that just finished.
                    if (url.startsWith("https://webapp.example")
                            && OfflineCache.isNetworkAvailable(owner)) {
                        OfflineCache.downloadInBackground(owner, MainActivity.appUrl, false, null);
                    }
                } catch (Throwable ignored) {
                    // Never let this housekeeping disturb the loaded page.
                }
            }
        }

        @Override
        public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors for subresources and iframes are ignored. Only a failed top-level load
            // changes pages.
            if (request.isForMainFrame()) {
                owner.clearLaunchState();
                // Marking the site offline makes shouldInterceptRequest serve the local copy for
                // the next root load.
                if (request.getUrl() != null
                        && request
                                .getUrl()
                                .toString()
                                .startsWith("https://webapp.example")) {
                    owner.siteOffline = true;
                }
                // The order matters. A failed cached-copy load moves on to the bundled offline
                // page, and a failed fallback-page load resets storage seeding and opens the
                // fallback page again. Only when neither was in progress does fallbackMode choose:
                // 0 shows the error view, 1 the bundled offline page, 2 the fallback page. Each
                // flag is cleared before the next page opens, so that page's own outcome is judged
                // afresh.
                if (owner.loadingCachedCopy) {
                    owner.loadingCachedCopy = false;
                    owner.openAssetOfflinePage();
                } else if (owner.loadingFallbackPage) {
                    owner.loadingFallbackPage = false;
                    owner.storageSeeded = false;
                    owner.openAssetOfflinePage();
                } else if (owner.fallbackMode == 0) {
                    owner.showErrorView();
                } else if (owner.fallbackMode == 1) {
                    owner.openAssetOfflinePage();
                } else if (owner.fallbackMode == 2) {
                    owner.openAssetOfflinePage();
                } else {
                    // Fallback for an unexpected mode.
                    owner.showErrorView();
                }
            }
        }

    }
