/*
 * Probes for an update separately from the page load. startCheck launches MainActivityTask kind 0 on a
 * new thread at most once per process. fetchLatestVersion supplies the remote version string, and
 * compareVersions orders it against the local one. fetchLatestVersion returns null for every kind
 * of failure.
 */
package com.teltezo.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Lightweight update check that fetches the latest published version on a
 * background thread, independent of the WebView page load.
 */
public final class FastUpdateCheck {

    private FastUpdateCheck() {}

    /**
     * Set by the first accepted startCheck and never reset within this class, so every later call
     * returns immediately.
     */
    public static final AtomicBoolean checkStarted = new AtomicBoolean(false);
    /**
     * Checked before the once-only flag; while it is true, startCheck returns without consuming
     * checkStarted.
     */
    public static final AtomicBoolean checkRunning = new AtomicBoolean(false);

    /** Starts the check at most once per process. */
    public static void startCheck(MainActivity activity) {
        if (activity == null) return;
        if (checkRunning.get()) return;
        // compareAndSet keeps the once-per-process rule even when two threads call at the same
        // moment.
        if (!checkStarted.compareAndSet(false, true)) return;
        new Thread(
            new MainActivityTask(activity, 0)
        ).start();
    }

    /**
     * Reads only the leading digits of a part: "12rc" gives 12, while "rc1" or "" gives 0. A digit
     * run too large for int also yields 0 through the catch.
     */
    public static int parseVersionPart(String raw) {
        try {
            int i = 0;
            while (i < raw.length() && Character.isDigit(raw.charAt(i))) i++;
            if (i == 0) return 0;
            return Integer.parseInt(raw.substring(0, i));
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Compares dotted versions part by part; positive if remote is newer. */
    public static int compareVersions(String remote, String local) {
        // Parts are split on literal dots and missing parts count as 0, so "1.2" equals "1.2.0",
        // and "1.10" beats "1.9" because 10 - 9 = 1.
        String[] rParts = remote.trim().split("\\.");
        String[] lParts = local.trim().split("\\.");
        int size = Math.max(rParts.length, lParts.length);
        for (int i = 0; i < size; i++) {
            int r = 0, l = 0;
            if (i < rParts.length) r = parseVersionPart(rParts[i]);
            if (i < lParts.length) l = parseVersionPart(lParts[i]);
            // The sign is the answer, and the magnitude is the first differing part's difference
            // rather than 1; remote 3.0 against local 1.5 gives 2.
            if (r != l) return r - l;
        }
        return 0;
    }

    public static String fetchLatestVersion() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://updates.example/version.json");
            conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(true);
            // Five-second connect and read limits bound how long the background thread can block.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            // Bypass local and intermediate caches so a new version is seen right away.
            conn.setUseCaches(false);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.connect();

            // Any status other than 200 yields null, and the body is never read.
            if (conn.getResponseCode() != 200) return null;

            StringBuilder sb = new StringBuilder();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) sb.append(line);
            }

            JSONObject json = new JSONObject(sb.toString());
            // With a null fallback, a missing "latest" key comes back as null instead of an empty
            // string.
            String latest = json.optString("latest", null);
            if (latest == null) return null;
            latest = latest.trim();
            // Only accept "major.minor".
            if (!latest.matches("\\d+\\.\\d+")) return null;

            return latest;
        } catch (Throwable t) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
