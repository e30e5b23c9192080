/*
 * Carries out MainActivity jobs chosen by an integer kind. These cover an update check,
 * location-off and permission flows, the choice of the next page load, an offline-cache freshness
 * check, hifz speech controls, opening system settings, and JavaScript callbacks into the page
 * through the activity's WebView. Some kinds post further work to the UI thread as a
 * MainActivityUiTask or another MainActivityTask. Several read or reset state fields that
 * MainActivity shares with its other callbacks.
 */
package com.teltezo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;

import java.util.concurrent.atomic.AtomicBoolean;

import app.location.AppLocationUtils;

/** Small MainActivity jobs, selected by kind. */
public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // checkStarted is cleared in the finally on every exit path, including the early
                // breaks, so a later call can start a new check.
                final AtomicBoolean checkStarted = FastUpdateCheck.checkStarted;
                try {
                    // Each early break ends the check silently: when there is no network, no
                    // server version, or no readable installed version name.
                    if (!OfflineCache.isNetworkAvailable(activity)) break;
                    String serverVersion = FastUpdateCheck.fetchLatestVersion();
                    if (serverVersion == null) break;
                    String clientVersion = null;
                    if (activity != null) {
                        try {
                            PackageInfo pi = activity.getPackageManager()
                                    .getPackageInfo(activity.getPackageName(), 0);
                            if (pi != null) clientVersion = pi.versionName;
                        } catch (Throwable ignored) {}
                    }
                    if (clientVersion == null) break;
                    // The dialog is posted only when compareVersions(server, client) returns a
                    // positive value; zero or negative, as with equal versions, ends here.
                    if (FastUpdateCheck.compareVersions(serverVersion, clientVersion) <= 0) break;
                    // checkRunning goes from false to true only once, so at most one update dialog
                    // is posted while it stays set; nothing here resets it.
                    if (!FastUpdateCheck.checkRunning.compareAndSet(false, true)) break;
                    activity.runOnUiThread(new MainActivityUiTask(activity, serverVersion, 0));
                } catch (Throwable t) {
                    Log.w("TeltezoFastUpdate", "fast update check failed", t);
                } finally {
                    checkStarted.set(false);
                }
                break;
            }
            case 1: {
                // Skips when the activity is closing or a dialog is already showing, so repeated
                // calls don't stack popups.
                if (activity.isFinishing() || activity.isDestroyed()) break;
                if (activity.dialog != null && activity.dialog.isShowing()) break;
                try {
                    // Kind 9 tells the page that the popup is showing; it is queued on the UI
                    // thread before the dialog is built.
                    activity.runOnUiThread(new MainActivityTask(activity, 9));
                    activity.dialog = new AlertDialog.Builder(activity)
                            .setTitle("الموقع مغلق")
                            .setMessage("شغّل الموقع عشان نحدد اتجاه القبلة:\n"
                                    + "اسحب شريط الإشعارات من فوق ودوس على أيقونة الموقع، وبعدها دوس «حاول مرة أخرى».")
                            .setPositiveButton("حاول مرة أخرى", new DialogActionListener(activity, 2))
                            .setNegativeButton("إلغاء",
                                    new DialogClickListener(1))
                            .setOnDismissListener(new DialogDismissListener(activity))
                            .create();
                    activity.dialog.show();
                } catch (Throwable t) {
                    Log.e("Teltezo", "location-off popup failed", t);
                    // On failure the field is cleared so the next call is not blocked by the
                    // showing check, and the page is told through kind 6 that the popup was
                    // dismissed.
                    activity.dialog = null;
                    activity.runOnUiThread(new MainActivityTask(activity, 6));
                }
                break;
            }
            case 2: {
                // Chooses the next load step. A pending flag is cleared and leads to the offline
                // page. A handled error resets both error flags and shows the error view.
                // Otherwise loadMode decides: 0 tries the online page, 1 loads offline, 2 shows
                // the error view, and any other mode loads online when the network is up and shows
                // the error view when it is not; mode 3 without network, for example, gives the
                // error view.
                if (activity.loadTimedOut) break;
                if (activity.loadingCachedCopy) {
                    activity.loadingCachedCopy = false;
                } else if (activity.loadingFallbackPage) {
                    activity.loadingFallbackPage = false;
                    activity.errorReported = false;
                    activity.showErrorView();
                    break;
                } else if (activity.loadMode == 0) {
                    activity.loadOnlinePage();
                    break;
                } else if (activity.loadMode == 1) {
                    // falls through to the offline load below
                } else if (!(activity.loadMode == 2 || !OfflineCache.isNetworkAvailable(activity))) {
                    activity.loadOnlinePage();
                    break;
                } else {
                    activity.showErrorView();
                    break;
                }
                activity.loadOfflinePage();
                break;
            }
            case 3: {
                // Kinds 3, 4 and 6 to 9 call an optional page function by name. Each script checks
                // that the function exists and catches its errors, so a page without the hook is
                // unaffected; a missing WebView skips the call.
                if (activity.webView == null) break;
                activity.webView.evaluateJavascript(
                        "(function(){try{if(typeof window.shgfOnCameraPermPermanentlyDenied==='function'){window.shgfOnCameraPermPermanentlyDenied();}}catch(e){}})()",
                        null);
                break;
            }
            case 4: {
                if (activity.webView == null) break;
                activity.webView.evaluateJavascript(
                        "(function(){try{if(typeof window.shgfOnGeoPermPermanentlyDenied==='function'){window.shgfOnGeoPermPermanentlyDenied();}}catch(e){}})()",
                        null);
                break;
            }
            case 5: {
                if (!OfflineCache.isNetworkAvailable(activity)) break;
                // Refreshes the offline copy only when the live ETag differs from the stored
                // cached_etag. A missing stored tag compares unequal and triggers a download, a
                // null live tag stops here, and any exception is swallowed, leaving the cache as
                // it was.
                try {
                    String liveEtag = OfflineCache.fetchEtag(MainActivity.appUrl);
                    if (liveEtag == null) break;
                    String cachedEtag = null;
                    try {
                        cachedEtag = activity.getSharedPreferences("teltezo_offline", Context.MODE_PRIVATE)
                                .getString("cached_etag", null);
                    } catch (Throwable ignored) {}
                    if (!liveEtag.equals(cachedEtag)) {
                        OfflineCache.downloadInBackground(activity, MainActivity.appUrl, true,
                                new LivePageChangedLogger());
                    }
                } catch (Throwable ignored) {}
                break;
            }
            case 6: {
                if (activity.webView == null) break;
                activity.webView.evaluateJavascript(
                        "(function(){try{if(typeof window.shgfOnLocationPopupDismissed==='function'){window.shgfOnLocationPopupDismissed();}}catch(e){}})()",
                        null);
                break;
            }
            case 7: {
                if (activity.webView == null) break;
                activity.webView.evaluateJavascript(
                        "(function(){try{if(typeof window.shgfOnLocationRetry==='function'){window.shgfOnLocationRetry();}}catch(e){}})()",
                        null);
                break;
            }
            case 8: {
                if (activity.webView == null) break;
                activity.webView.evaluateJavascript(
                        "(function(){try{if(typeof window.shgfOnLocationDialogShowing==='function'){window.shgfOnLocationDialogShowing();}}catch(e){}})()",
                        null);
                break;
            }
            case 9: {
                if (activity.webView == null) break;
                activity.webView.evaluateJavascript(
                        "(function(){try{if(typeof window.shgfOnLocationPopupShowing==='function'){window.shgfOnLocationPopupShowing();}}catch(e){}})()",
                        null);
                break;
            }
            case 10:
                activity.stopHifzListening();
                break;
            case 11: {
                // From API 33, posting notifications needs a runtime grant. If it is missing, it
                // is requested with code 1008 and the page is not told yet. If it is granted, or
                // on older APIs, the page hook is called with true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1008);
                        break;
                    }
                }
                try {
                    if (activity.webView != null) activity.webView.evaluateJavascript("window.shgfOnNotifPermission&&window.shgfOnNotifPermission(true)", null);
                } catch (Throwable ignored) {}
                break;
            }
            case 12: {
                HifzTtsHelper helper = activity.hifzTts;
                if (helper != null) {
                    // Holds the helper's monitor, as the speak path in MainActivityUiTask does, so
                    // clearing the queued word and stopping the engine can't interleave with a
                    // word being queued or an engine being created.
                    synchronized (helper) {
                        helper.pendingWord = null;
                        TextToSpeech engine = helper.tts;
                        if (engine != null) {
                            try { engine.stop(); } catch (Exception ignored) {}
                        }
                    }
                }
                break;
            }
            case 13:
                activity.requestHifzListening();
                break;
            case 14: {
                try {
                    // Kinds 14 and 15 do the same thing: post a BatteryOptPrompt to the UI
                    // thread.
                    activity.runOnUiThread(new BatteryOptPrompt(activity));
                } catch (Throwable t) {
                    Log.e("Teltezo", "battery prompt failed", t);
                }
                break;
            }
            case 15: {
                try {
                    activity.runOnUiThread(new BatteryOptPrompt(activity));
                } catch (Throwable t) {
                    Log.e("Teltezo", "battery prompt failed", t);
                }
                break;
            }
            case 16: {
                try {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Throwable t) {
                    Log.e("Teltezo", "open location settings failed", t);
                }
                break;
            }
            case 17: {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Throwable t) {
                    Log.e("Teltezo", "open app settings failed", t);
                }
                break;
            }
            case 18: {
                // Either fine or coarse location counts as granted. Otherwise both are requested
                // with code 1009, and the page hook is left to the permission result.
                boolean granted = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    try {
                        if (activity.webView != null) activity.webView.evaluateJavascript("window.shgfOnLocationPermission&&window.shgfOnLocationPermission(true)", null);
                    } catch (Throwable ignored) {}
                } else {
                    activity.requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 1009);
                }
                break;
            }
            case 19:
                AppLocationUtils.requestIgnoreBatteryOptimizations(activity);
                break;
            case 20: {
                // When location is already on, the activity is told directly. Otherwise the
                // labeled block sets reason and breaks out on each failure. Play Services being
                // unavailable, or its check throwing, gives play-services-unavailable; the
                // settings request throwing gives settings-check-failed.
                if (activity.jsBridge.isLocationEnabled()) {
                    activity.notifyLocationEnabled();
                    break;
                }
                String reason;
                check: {
                    try {
                        int gms = GoogleApiAvailability.getInstance()
                                .isGooglePlayServicesAvailable(activity);
                        if (gms != ConnectionResult.SUCCESS) {
                            reason = "play-services-unavailable";
                            break check;
                        }
                    } catch (Throwable t) {
                        Log.w("Teltezo", "play services check failed", t);
                        reason = "play-services-unavailable";
                        break check;
                    }
                    try {
                        // Describes a high-accuracy request with a 10000 ms interval and a 5000 ms
                        // minimum interval, which the settings check tests the device against.
                        LocationRequest req = new LocationRequest.Builder(
                                Priority.PRIORITY_HIGH_ACCURACY, 10000L)
                                .setMinUpdateIntervalMillis(5000L)
                                .build();
                        LocationSettingsRequest settingsReq = new LocationSettingsRequest.Builder()
                                .addLocationRequest(req)
                                .setAlwaysShow(true)
                                .build();
                        SettingsClient client = LocationServices.getSettingsClient(activity);
                        client.checkLocationSettings(settingsReq)
                                .addOnSuccessListener(new LocationSettingsCallback(activity))
                                .addOnFailureListener(new LocationSettingsCallback(activity));
                        // Once the check is submitted, its outcome, success or failure, goes to
                        // LocationSettingsCallback, so the method returns without showing a reason
                        // message.
                        return;
                    } catch (Throwable t) {
                        Log.e("Teltezo", "ensureLocationEnabled failed", t);
                        reason = "settings-check-failed";
                    }
                }
                activity.showDialogMessage(reason);
                break;
            }
            default:
                // Any kind not listed above, including negatives, ends this activity and those
                // below it in its task through finishAffinity.
                activity.finishAffinity();
                break;
        }
    }
}
