/*
 * Tests how OfflineCache saves the site page to offline-page.html through a temporary file,
 * resumes an interrupted download and refuses bad responses. A local HTTP server plays the site
 * and logs each request's method, Range and If-Range, so tests can assert exactly which requests
 * were made. The teltezo_offline preferences hold the stored copy's URL and ETag, and the partial
 * file's URL and ETag.
 */
package com.teltezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    static final String URL = MainActivity.appUrl;
    final Context context = TestSupport.context();
    final SharedPreferences prefs = context.getSharedPreferences("teltezo_offline", Context.MODE_PRIVATE);
    final File copy = new File(context.getFilesDir(), "offline-page.html");
    final File tmp = new File(context.getFilesDir(), "offline-page.tmp");
    final List<String> log = new CopyOnWriteArrayList<>();
    HttpServer server;

    /** A page that passes the size and closing-tag checks. */
    static byte[] page(String marker) {
        // 1,000,000 spaces plus a marker and a closing tag put the page just over the size check
        // and close it.
        return (" ".repeat(1_000_000) + "<p>" + marker + "</p></html>").getBytes(StandardCharsets.UTF_8);
    }

    @Before
    public void reset() {
        // The running flag is static, so it is cleared here to stop one test's state carrying over
        // into the next.
        OfflineCache.running.set(false);
    }

    @After
    public void stopSite() {
        if (server != null) TestSupport.stop(server, "webapp.example");
    }

    /** Serves the site as its web server does: ETag, HEAD, Range with If-Range; logs "METHOD range if-range". */
    void serve(String etag, String type, byte[] body) throws Exception {
        // Any previous server is stopped first so that the new body and ETag take its place.
        if (server != null) TestSupport.stop(server, "webapp.example");
        server = TestSupport.serve("webapp.example", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            String ifRange = ex.getRequestHeaders().getFirst("If-Range");
            log.add(ex.getRequestMethod() + " " + range + " " + ifRange);
            ex.getResponseHeaders().add("Content-Type", type);
            ex.getResponseHeaders().add("ETag", etag);
            // Resumes only for a Range whose If-Range is absent or matches the current ETag; a
            // mismatched ETag gets the whole body with status 200.
            boolean resume = range != null && (ifRange == null || ifRange.equals(etag));
            // Keeps only the digits of the header, so "bytes=400000-" resumes from byte 400000.
            int from = resume ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            // A start at or past the end of the body is answered with 416 and no body.
            int status = from == 0 ? 200 : from >= body.length ? 416 : 206;
            byte[] out = status == 416 ? new byte[0] : Arrays.copyOfRange(body, from, body.length);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            // A length of -1 sends no body, which HEAD requests and empty answers need.
            ex.sendResponseHeaders(status, head || out.length == 0 ? -1 : out.length);
            if (!head) ex.getResponseBody().write(out);
            ex.close();
        });
    }

    /**
     * Leaves a partial download as an interrupted run would: the bytes in the temporary file plus
     * their URL and ETag in the preferences.
     */
    void partial(byte[] bytes, String url, String etag) throws Exception {
        Files.write(tmp.toPath(), bytes);
        prefs.edit().putString("tmp_url", url).putString("tmp_etag", etag).commit();
    }

    void assertStored(byte[] expected, String etag) throws Exception {
        assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
        assertFalse(tmp.exists());
        assertEquals(URL, prefs.getString("cached_url", null));
        assertEquals(etag, prefs.getString("cached_etag", null));
        assertNull(prefs.getString("tmp_url", null));
        assertTrue(OfflineCache.hasCachedPage(context));
    }

    @Test
    public void sitePageIsStoredAndRefreshedEightSecondsLaterOnANewETag() throws Exception {
        serve("\"v1\"", "text/html", page("first"));
        MainActivity a = ShellKit.launch(true);
        ShellKit.client(a).onPageFinished(a.webView, URL);
        ShellKit.await(() -> URL.equals(prefs.getString("cached_url", null)) && !OfflineCache.running.get());
        byte[] second = page("second");
        serve("\"v2\"", "text/html", second);
        // Eight seconds of looper time trigger the refresh; the log shows it checks with HEAD
        // before a new GET fetches the changed page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        ShellKit.await(() -> "\"v2\"".equals(prefs.getString("cached_etag", null)));
        assertStored(second, "\"v2\"");
        assertEquals(List.of("GET null null", "HEAD null null", "GET null null"), log);
    }

    @Test
    public void anInterruptedDownloadResumesWhereItStopped() throws Exception {
        byte[] page = page("whole");
        serve("\"v1\"", "text/html; charset=utf-8", page);
        partial(Arrays.copyOf(page, 400_000), URL, "\"v1\"");
        OfflineCache.downloadInBackground(context, URL, true, new LivePageChangedLogger());
        ShellKit.await(copy::exists);
        // A single request asks for the rest from byte 400000 with If-Range "v1", and the joined
        // file equals the whole page.
        assertEquals(List.of("GET bytes=400000- \"v1\""), log);
        assertStored(page, "\"v1\"");
    }

    @Test
    public void changedPageOrRangePastTheEndRestartsAndAFreshCopyIsKept() throws Exception {
        byte[] page = page("new");
        serve("\"v2\"", "text/html", page);
        // The partial file carries ETag v1 but the site now has v2, so If-Range fails, the full
        // page arrives with 200 and replaces the partial bytes.
        partial(new byte[400_000], URL, "\"v1\"");
        OfflineCache.downloadPage(context, URL, true);
        assertStored(page, "\"v2\"");

        // A partial file longer than the page draws a 416, after which the download starts over
        // with a plain GET.
        partial(new byte[1_200_000], URL, "\"v2\"");
        OfflineCache.downloadPage(context, URL, true);
        assertEquals("GET null null", log.get(log.size() - 1));
        assertEquals("GET bytes=1200000- \"v2\"", log.get(log.size() - 2));
        assertStored(page, "\"v2\"");

        // Without force, a fresh copy triggers no request; backdating the copy by 25 hours makes
        // the next call fetch it again.
        OfflineCache.downloadPage(context, URL, false);
        assertEquals(3, log.size());
        copy.setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000);
        OfflineCache.downloadPage(context, URL, false);
        assertEquals(4, log.size());
    }

    @Test
    public void brokenPagesOrAFailedRenameNeverReplaceTheStoredCopy() throws Exception {
        byte[] good = page("good");
        serve("\"v1\"", "text/html", good);
        // A directory at the copy's path makes the final rename fail, so the temporary file is
        // removed and no cached URL is recorded.
        File blocker = new File(copy, "blocker");
        assertTrue(blocker.mkdirs());
        OfflineCache.downloadPage(context, URL, true);
        assertFalse(tmp.exists());
        assertNull(prefs.getString("cached_url", null));
        // Once the blocker is gone, the good page is stored with ETag v1 as the baseline for the
        // cases below.
        assertTrue(blocker.delete() && copy.delete());
        OfflineCache.downloadPage(context, URL, true);

        byte[] small = "<html>error</html>".getBytes(StandardCharsets.UTF_8);
        // Dropping the last 7 bytes removes the closing html tag.
        byte[] unclosed = Arrays.copyOf(good, good.length - 7);
        for (byte[] bad : new byte[][] {small, unclosed}) {
            serve("\"bad\"", "text/html", bad);
            OfflineCache.downloadPage(context, URL, true);
            assertStored(good, "\"v1\"");
        }

        // A page with a non-HTML content type is refused as well, so the ETag stays at v1.
        serve("\"json\"", "application/json", good);
        OfflineCache.downloadPage(context, URL, true);
        assertEquals("\"v1\"", prefs.getString("cached_etag", null));

        partial(new byte[400_000], URL, "\"v1\"");
        // The site now answers 500, which must leave the partial file, its URL and the stored copy
        // untouched.
        server.removeContext("/");
        server.createContext("/", TestSupport.body(500, "text/html", new byte[0]));
        OfflineCache.downloadPage(context, URL, true);
        assertEquals(400_000, tmp.length());
        assertEquals(URL, prefs.getString("tmp_url", null));
        assertArrayEquals(good, Files.readAllBytes(copy.toPath()));
    }
}
