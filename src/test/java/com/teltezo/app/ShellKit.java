package com.teltezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.*;

import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Launches the shell, records every script the app runs in its WebView, and answers permission dialogs. */
@Implements(WebView.class)
public class ShellKit extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    static MainActivity launch(boolean online) {
        FastUpdateCheck.checkStarted.set(false);
        FastUpdateCheck.checkRunning.set(false);
        OfflineCache.running.set(false);
        scripts.clear();
        TestSupport.setOnline(online);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static WebViewClient client(MainActivity a) {
        return shadowOf(a.webView).getWebViewClient();
    }

    static String lastUrl(MainActivity a) {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work under test has done what it should. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The user answers the last permission dialog: all allowed, or all refused. */
    static void answer(MainActivity a, boolean allow, String... permissions) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(permissions, asked.requestedPermissions);
        int[] results = new int[permissions.length];
        if (allow) shadowOf(a.getApplication()).grantPermissions(permissions);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        answer(a, asked.requestCode, permissions, results);
    }

    /** The system hands the answer back the way it does on a device, which ends the dialog first. */
    static void answer(MainActivity a, int code, String[] permissions, int... results) {
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, data);
        idle();
    }

    /** How many scripts that ran contain every fragment. */
    static long count(String... fragments) {
        return scripts.stream().filter(s -> Arrays.stream(fragments).allMatch(s::contains)).count();
    }

    static boolean ran(String... fragments) {
        return count(fragments) > 0;
    }
}
