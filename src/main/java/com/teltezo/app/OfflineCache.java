/*
 * Keeps one copy of a web page on disk for offline use and reports whether that copy is usable.
 * downloadInBackground starts a thread whose task calls downloadPage. The download streams into
 * offline-page.tmp, resumes a partial file with HTTP Range and If-Range, checks its size and
 * closing tag, then renames it to offline-page.html. Progress lives in the teltezo_offline
 * preferences: tmp_url and tmp_etag describe the partial file, cached_url and cached_etag the
 * finished one. hasCachedPage reuses the same checks on the stored page.
 */
package com.teltezo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OfflineCache {

    /**
     * Shared guard set by OfflineCacheTask so that only one download touches the temp file and the
     * preferences at a time.
     */
    public static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Opens a GET for the page. With offset > 0 it asks for bytes from the offset onward, e.g.
     * offset 400000 sends Range bytes=400000-. With an ETag it adds If-Range, so the server
     * returns the full page with 200 if its version changed. Connecting times out after 30 s and
     * each read after 120 s.
     */
    public static HttpURLConnection openConnection(long offset, String url, String etag) throws IOException {
        URL pageUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(120000);
        connection.setRequestMethod("GET");
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
            if (etag != null) {
                connection.setRequestProperty("If-Range", etag);
            }
        }
        connection.connect();
        return connection;
    }

    /**
     * A null context or URL is ignored. The application context is passed so the thread does not
     * hold on to an activity.
     */
    public static void downloadInBackground(final Context context, final String url, final boolean force, final LivePageChangedLogger onDone) {
        if (context == null || url == null) return;
        final Context ctx = context.getApplicationContext();
        new Thread(new OfflineCacheTask(ctx, url, force, onDone)).start();
    }

    /**
     * Never throws: every failure is logged by the outer catch. The finished file is replaced only
     * by a successful rename, so a failure leaves the last good page in place.
     */
    public static void downloadPage(Context context, String url, boolean force) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("teltezo_offline", Context.MODE_PRIVATE);
            File pageFile = new File(context.getFilesDir(), "offline-page.html");
            HttpURLConnection connection = null;

            // Skip if we already have the current URL cached
            String cachedUrl = prefs.getString("cached_url", null);
            if (!force && url.equals(cachedUrl) && pageFile.exists()) {
                // Also check the file isn't stale (older than 24 hours)
                long now = System.currentTimeMillis();
                // Without force, the same URL with a page younger than 86,400,000 ms (24 h)
                // returns early; a page 25 hours old is fetched again.
                if (now - pageFile.lastModified() < 24L * 60L * 60L * 1000L) {
                    return; // still fresh
                }
            }

            // If we have a partial page, try to resume it rather than start from scratch.
            File tmpFile = new File(context.getFilesDir(), "offline-page.tmp");
            long offset = 0;
            String etag = null;
            if (tmpFile.exists() && tmpFile.length() > 0) {
                String tmpUrl = prefs.getString("tmp_url", null);
                // Only resume if it's the same page URL we were asked to cache.
                if (url.equals(tmpUrl)) {
                    offset = tmpFile.length();
                    etag = prefs.getString("tmp_etag", null);
                }
            }

            try {
                // Resume with a Range request when part of the page is already on disk.
                // With If-Range the server sends the whole page again (200) if it changed.
                connection = openConnection(offset, url, etag);

                int responseCode = connection.getResponseCode();
                // 416 means the stored offset lies past the server's end. The partial state is
                // dropped and one plain request is tried instead.
                if (responseCode == 416) {
                    // Invalid or unsatisfiable range; start fresh.
                    tmpFile.delete();
                    prefs.edit()
                        .remove("tmp_url")
                        .remove("tmp_etag")
                        .apply();
                    connection.disconnect();
                    connection = openConnection(0, url, null);
                    responseCode = connection.getResponseCode();
                    offset = 0;
                }
                // Anything other than a full (200) or partial (206) body stops here and keeps any
                // partial file for a later resume.
                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    Log.w("TeltezoOffline", "offline cache: HTTP " + responseCode + " for " + url);
                    connection.disconnect();
                    return;
                }

                // Content-type filter: only cache HTML pages
                String contentType = connection.getContentType();
                if (contentType == null || !contentType.toLowerCase().contains("text/html")) {
                    Log.w("TeltezoOffline", "offline cache: unexpected content-type " + contentType);
                    connection.disconnect();
                    return;
                }

                // Decide whether we're genuinely resuming (206 + we had a partial) vs
                // restarting (200). If the origin returned 200 but we had a partial,
                // delete it and start over.
                boolean resume = (responseCode == HttpURLConnection.HTTP_PARTIAL && offset > 0);
                if (!resume && offset > 0) {
                    tmpFile.delete();
                }

                // Save ETag for the resumed (or new) temp file right now, so a later
                // interrupt can pick it up with the correct If-Range header.
                String newEtag = connection.getHeaderField("ETag");
                // tmp_url is written before streaming, so an interrupted download is matched by
                // URL on the next run and resumed with this ETag.
                SharedPreferences.Editor editor = prefs.edit()
                    .putString("tmp_url", url);
                if (newEtag != null) {
                    editor.putString("tmp_etag", newEtag);
                } else {
                    editor.remove("tmp_etag");
                }
                editor.apply();

                // The output opens in append mode only when resuming; otherwise it truncates the
                // file. Bytes are copied in 64 KiB chunks until read returns -1.
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     OutputStream output = new FileOutputStream(tmpFile, resume)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        output.write(buffer, 0, read);
                    }
                }

                // A page of 1,000,000 bytes or less is treated as broken
                // (error page, empty response) and discarded.
                if (tmpFile.length() <= 1000000L) {
                    Log.w("TeltezoOffline", "offline cache: downloaded page too small (" + tmpFile.length() + " B)");
                    tmpFile.delete();
                    prefs.edit()
                        .remove("tmp_url")
                        .remove("tmp_etag")
                        .apply();
                    connection.disconnect();
                    return;
                }
                // Reject truncated pages that lack a closing </html> tag.
                if (!isCompleteHtml(tmpFile)) {
                    Log.w("TeltezoOffline", "offline cache: downloaded page has no closing </html> \u2014 discarding");
                    tmpFile.delete();
                    prefs.edit()
                        .remove("tmp_url")
                        .remove("tmp_etag")
                        .apply();
                    connection.disconnect();
                    return;
                }

                // Rename (overwrite) the old cached file.
                if (!tmpFile.renameTo(pageFile)) {
                    Log.w("TeltezoOffline", "offline cache: rename failed");
                    tmpFile.delete();
                    prefs.edit()
                        .remove("tmp_url")
                        .remove("tmp_etag")
                        .apply();
                    connection.disconnect();
                    return;
                }

                // Update the stored URL and final ETag.
                editor = prefs.edit()
                    .putString("cached_url", url);
                if (newEtag != null) {
                    editor.putString("cached_etag", newEtag);
                }
                // The tmp keys are cleared because the temp file has now become the cached page.
                editor.remove("tmp_url").remove("tmp_etag");
                editor.apply();

                Log.i("TeltezoOffline", "offline page cached (" + pageFile.length() + " B) for " + url);
            } catch (Throwable t) {
                if (connection != null) {
                    connection.disconnect();
                }
                // On any failure the connection is closed and the error rethrown, and the outer
                // catch logs it. The partial temp file and tmp keys stay behind for a later
                // resume.
                throw t;
            }
            connection.disconnect();
        } catch (Throwable e) {
            Log.w("TeltezoOffline", "offline cache download failed", e);
        }
    }

    /** Fetch just the ETag header from the origin with a HEAD request. */
    public static String fetchEtag(String url) {
        // A null URL, a non-200 reply or any exception all yield null. Timeouts are 10 s each, and
        // the connection is always closed in finally.
        if (url == null) return null;
        HttpURLConnection connection = null;
        try {
            URL pageUrl = new URL(url);
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("HEAD");
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return connection.getHeaderField("ETag");
            }
            return null;
        } catch (Throwable t) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static boolean hasCachedPage(Context context) {
        try {
            if (context == null) return false;
            File pageFile = new File(context.getFilesDir(), "offline-page.html");
            if (!pageFile.exists() || !pageFile.isFile()) return false;
            // Uses the same rules as a fresh download: more than 1,000,000 bytes and a closing tag
            // near the end. Any error counts as no usable page.
            long minSize = 1000000L;
            if (pageFile.length() <= minSize) return false;
            return isCompleteHtml(pageFile);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isCompleteHtml(File file) {
        byte[] tail;
        try {
            // Only the last 64 KiB is checked, so the whole page is never scanned.
            if (!file.exists()) return false;
            long length = file.length();
            if (length <= 0) return false;
            // Reads at most the last 65,536 bytes. A 3,000,000-byte page is read from offset
            // 2,934,464, and a 1,000-byte file from 0. The match is case-sensitive, so an
            // uppercase closing tag alone fails.
            int tailSize = (int) Math.min(65536, length);
            tail = new byte[tailSize];
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(length - tailSize);
                raf.readFully(tail);
            }
            return new String(tail, StandardCharsets.UTF_8).contains("</html>");
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            if (context == null) return false;
            ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return false;
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null) return false;
            // Both INTERNET and VALIDATED are required, so a network that has not passed the
            // system connectivity check, such as one behind a sign-in portal, reports false.
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable t) {
            return false;
        }
    }
}
