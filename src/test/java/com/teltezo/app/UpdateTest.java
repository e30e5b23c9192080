/*
 * Tests the update flow against local servers that TestSupport.serve routes in place of the update
 * host and the APK hosts. The version answer decides whether a dialog appears, and that dialog's
 * positive button downloads the APK and hands it to an install intent. Other tests check version
 * comparison and answer parsing, which store the update button opens for each install source, and
 * how the page is told about bad APK links. Each test keeps its servers in a map and stops them
 * afterwards, because the routes are JVM-wide system properties.
 */
package com.teltezo.app;

import static com.teltezo.app.ShellKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellKit.class)
public class UpdateTest {
    /**
     * Host to its running server; serve keeps at most one entry per host, so stopHosts clears
     * every route the test added.
     */
    final Map<String, HttpServer> servers = new HashMap<>();

    @After
    public void stopHosts() {
        servers.forEach((host, server) -> TestSupport.stop(server, host));
    }

    void serve(String host, int status, String type, byte[] body) throws Exception {
        // The old server is stopped and its route cleared before the new one registers, so a later
        // serveLatest answer replaces the earlier one.
        if (servers.containsKey(host)) TestSupport.stop(servers.get(host), host);
        servers.put(host, TestSupport.serve(host, TestSupport.body(status, type, body)));
    }

    void serveLatest(String json) throws Exception {
        serve("updates.example", 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void newerVersionIsOfferedAndItsButtonInstallsTheApk() throws Exception {
        byte[] apk = new byte[300_000];
        // Bytes cycle 0..255 (i cast to byte), so the exact comparison at the end catches
        // truncated or reordered data.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        serveLatest("{\"latest\":\"4.15\"}");
        serve("apk-primary.example", 200, "application/vnd.android.package-archive", apk);
        MainActivity a = launch(true);
        // Waiting for checkStarted to drop and then idling means any dialog from the 4.15 answer
        // would already be showing when assertNull runs.
        await(() -> !FastUpdateCheck.checkStarted.get());
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        serveLatest("{\"latest\":\"4.16\"}");
        // Calling the callback directly runs the check again, now against 4.16; the dialog awaited
        // next shows that it ran.
        a.updateCallback.onAvailable(null);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("4.16"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ran("__shgfUpdateDownloaded"));
        // More than two progress calls, ending at 100, show that progress was reported during the
        // download and not only at its end.
        assertTrue(count("__shgfUpdateProgress(") > 2);
        assertTrue(ran("__shgfUpdateProgress(100)"));
        Intent install = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Read as the installer does; Robolectric cannot close the descriptor under Java 17.
        assertArrayEquals(apk, a.getContentResolver().openInputStream(install.getData()).readAllBytes());
        // Once the install intent is out, the bridge no longer counts an update as running.
        assertFalse(a.jsBridge.updating);
    }

    @Test
    public void onlyANewerMajorMinorVersionCounts() throws Exception {
        assertTrue(FastUpdateCheck.compareVersions("4.16", "4.15") > 0);
        // Major parts are compared first; minor parts are compared as numbers, so 9 < 15 puts 4.9
        // below 4.15.
        assertTrue(FastUpdateCheck.compareVersions("5.0", "4.15") > 0);
        assertTrue(FastUpdateCheck.compareVersions("4.9", "4.15") < 0);
        // Only major and minor count: a third part and a trailing suffix such as rc do not change
        // the result.
        assertEquals(0, FastUpdateCheck.compareVersions("4.15", "4.15.0"));
        assertEquals(0, FastUpdateCheck.compareVersions("4.15rc", "4.15"));

        // Each pair is a response body and the value fetchLatestVersion must return: surrounding
        // spaces are trimmed, while a three-part version, a v prefix and non-JSON all give null.
        String[][] answers = {{"{\"latest\":\" 4.16 \"}", "4.16"}, {"{\"latest\":\"4.16.1\"}", null},
                {"{\"latest\":\"v5\"}", null}, {"not json", null}};
        for (String[] answer : answers) {
            serveLatest(answer[0]);
            assertEquals(answer[0], answer[1], FastUpdateCheck.fetchLatestVersion());
        }
        // A 404 gives null even though its body holds a valid newer version.
        serve("updates.example", 404, "application/json", "{\"latest\":\"9.0\"}".getBytes(StandardCharsets.UTF_8));
        assertNull(FastUpdateCheck.fetchLatestVersion());
    }

    @Test
    public void theButtonGoesToTheStoreTheAppCameFrom() throws Exception {
        MainActivity a = launch(true);
        String market = "market://details?id=com.teltezo.app";
        // Play and Huawei both lead to the market details URI; Uptodown leads to its web search
        // page.
        String[][] sources = {{"com.android.vending", "play", market}, {"com.huawei.appmarket", "huawei", market},
                {"com.uptodown.android", "uptodown", "https://www.uptodown.com/android/search/teltezo-alislam"}};
        PackageManager pm = a.getPackageManager();
        for (String[] source : sources) {
            shadowOf(pm).setInstallSourceInfo("com.teltezo.app", source[0], source[0]);
            assertEquals(source[1], a.jsBridge.getInstallSource());
            new DialogActionListener(a, 3).onClick(null, DialogInterface.BUTTON_POSITIVE);
            assertEquals(source[2], shadowOf(a).getNextStartedActivity().getDataString());
        }
        // No installer and an initiating package of com.android.shell read as sideload, and the
        // same button then downloads from apk-primary.example instead of opening a store.
        shadowOf(pm).setInstallSourceInfo("com.teltezo.app", null, "com.android.shell");
        assertEquals("sideload", a.jsBridge.getInstallSource());
        serve("apk-primary.example", 404, "text/html", new byte[0]);
        new DialogActionListener(a, 3).onClick(null, DialogInterface.BUTTON_POSITIVE);
        // The 404 from that host reaches the page with its HTTP status in the error text.
        await(() -> ran("__shgfUpdateError('تعذّر تنزيل التحديث: HTTP 404')"));
    }

    @Test
    public void aBadApkUrlIsReportedToThePage() {
        MainActivity a = launch(true);
        // Rejected: ftp, plain http on the expected host, https on another host, blank and null.
        for (String bad : new String[] {"ftp://apk-primary.example/app.apk", "http://apk-primary.example/app.apk",
                "https://elsewhere.example/app.apk", "  ", null}) {
            // Clearing scripts makes ran see only the error raised by this URL.
            scripts.clear();
            a.jsBridge.startUpdate(bad);
            idle();
            assertTrue(ran("__shgfUpdateError('رابط التحديث غير صالح')"));
        }
        // None of the rejected URLs leaves the bridge marked as updating.
        assertFalse(a.jsBridge.updating);
    }
}
