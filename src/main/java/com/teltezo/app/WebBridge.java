/*
 * Exposes native features to a WebView page as JavaScript-callable methods: settings writes into
 * SharedPreferences, permission and state queries, and requests for activity actions. Calls arrive
 * on a WebView background thread, so work on the activity or the page is posted to a main-looper
 * handler as small task objects, and downloads and geocoding get their own threads. When no
 * activity is attached, methods that need one do nothing, while settings writers still run unless
 * the activity has flagged an error. Adhan settings pass from setAdhanSetup into the teltezo_adhan
 * preferences, then on to AlarmTask and AdhanScheduler.
 */
package com.teltezo.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import app.location.AppLocationUtils;

public final class WebBridge {

    public final Context context;
    /**
     * Tasks that touch the activity or evaluate script are posted here rather than run on the
     * calling thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set from outside after construction; each method copies it into a local once, so the null
     * check and the use see the same object.
     */
    public MainActivity activity;
    /**
     * Volatile so the value written on the bridge thread is visible to other threads; while it is
     * true, further startUpdate calls are dropped.
     */
    public volatile boolean updating = false;

    public WebBridge(Context context) {
        // Holds the application context, so the bridge keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    public final void reportUpdateError(String msg) {
        if (msg == null) msg = "";
        // Backslashes are escaped before single quotes so the text fits inside the single-quoted
        // script literal, e.g. it's becomes it\'s; line breaks become spaces because a raw one
        // would end the literal.
        String escaped = msg.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", " ").replace("\r", " ");
        // The page callback is optional; the typeof check and the empty catch stop a missing or
        // failing handler from raising an error in the page.
        String js = "(function(){try{if(typeof window.__shgfUpdateError==='function'){window.__shgfUpdateError('" + escaped + "');}}catch(e){}})()";
        // The same task type is used with mode 1 and a script string here, posted to the main
        // thread, while startUpdate uses mode 0 with a URL on a new thread.
        handler.post(new UpdateDownloadTask(this, js, 1));
    }

    @JavascriptInterface
    public void startUpdate(String apkUrl) {
        if (apkUrl == null || apkUrl.trim().isEmpty()) {
            reportUpdateError("رابط التحديث غير صالح");
            return;
        }
        String url = apkUrl.trim();

        // Packages come only over https from the app's own APK hosts.
        String host = android.net.Uri.parse(url).getHost();
        // Needs both the https scheme and an exact host match, so a subdomain of an allowed host
        // is rejected.
        if (!url.startsWith("https://")
                || !("apk-primary.example".equals(host) || "apk-mirror.example".equals(host))) {
            reportUpdateError("رابط التحديث غير صالح");
            return;
        }
        // Checked after validation, so a bad URL is still reported while a download is flagged as
        // running.
        if (updating) return;
        updating = true;
        new Thread(new UpdateDownloadTask(this, url, 0)).start();
    }

    @JavascriptInterface
    public boolean isLocationEnabled() {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return false;
            // True if either GPS or network location is on; any exception counts as off.
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Throwable unused) {
            return false;
        }
    }

    @JavascriptInterface
    public void openLocationSettings() {
        MainActivity a = activity;
        if (a == null) return;
        handler.post(new MainActivityTask(a, 16));
    }

    @JavascriptInterface
    public boolean shouldShowNotificationRationale() {
        android.app.Activity a = activity;
        // With no activity this answers true; below Android 13 the notification permission is not
        // requested at runtime, so no rationale applies.
        if (a == null) return true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        return a.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
    }

    @JavascriptInterface
    public void speakWord(String text) {
        MainActivity a = activity;
        if (a == null) return;
        handler.post(new MainActivityUiTask(a, text, 5));
    }

    @JavascriptInterface
    public void stopSpeak() {
        MainActivity a = activity;
        if (a == null) return;
        handler.post(new MainActivityTask(a, 12));
    }

    @JavascriptInterface
    public void setPrayerNotifEnabled(boolean enabled) {
        MainActivity a = activity;
        // An error flagged in the activity blocks the write; with no activity attached the write
        // still happens.
        if (a != null && a.errorReported) return;
        Context ctx = context;
        if (ctx == null) return;
        ctx.getSharedPreferences("teltezo_prayer_notif", Context.MODE_PRIVATE)
           .edit().putBoolean("enabled", enabled).apply();
        android.util.Log.i("TeltezoPrayerNotif", "Next-prayer notification " + (enabled ? "enabled" : "disabled"));
        // Enabling shows the notification now and schedules its guard; disabling cancels the
        // alarms before removing the notification.
        if (enabled) {
            PrayerNotifHelper.showOrUpdate(ctx);
            PrayerNotifHelper.scheduleGuard(ctx);
        } else {
            PrayerNotifHelper.cancelAlarms(ctx);
            PrayerNotifHelper.dismissNotification(ctx);
        }
    }

    @JavascriptInterface
    public void onPlaybackState(String sura, boolean playing) {
        // Playback callbacks only forward their values to tasks on the main thread.
        handler.post(new PlaybackStateTask(this, sura, playing));
    }

    @JavascriptInterface
    public void onPlaybackProgress(long position, long duration) {
        handler.post(new PlaybackProgressTask(this, position, duration));
    }

    @JavascriptInterface
    public void onPlaybackStopped() {
        handler.post(new TaskRunnable(2, this));
    }

    @JavascriptInterface
    public void setDhikrReminder(String json) {
        MainActivity a = activity;
        if (a != null && a.errorReported) return;
        if (json != null) {
            Context ctx = context;
            if (ctx != null) {
                try {
                    SharedPreferences dhikrPrefs = ctx.getSharedPreferences("teltezo_dhikr", Context.MODE_PRIVATE);
                    // Each parsed value may be null when absent, and only present values are
                    // written, so a partial update keeps the other stored fields.
                    Boolean enabled  = AdhanUtils.parseEnabledFlag(json);
                    Integer minutes  = AdhanUtils.parseIntervalMinutes(json);
                    String  reciter  = AdhanUtils.parseVoiceId(json);

                    SharedPreferences.Editor editor = dhikrPrefs.edit();
                    if (enabled != null) editor.putBoolean("enabled", enabled);
                    // A zero or negative interval is dropped, leaving the earlier value or the
                    // 60-minute default read below.
                    if (minutes != null && minutes > 0) editor.putInt("intervalMinutes", minutes);
                    if (reciter != null) editor.putString("voiceId", AdhanUtils.normalizeReciter(reciter));
                    editor.apply();

                    // Reads the merged state back, because apply updates the in-memory preferences
                    // at once; the schedule then also reflects fields that this call left out.
                    boolean isEnabled = dhikrPrefs.getBoolean("enabled", false);
                    int intervalMinutes = dhikrPrefs.getInt("intervalMinutes", 60);
                    String voiceId = AdhanUtils.normalizeReciter(dhikrPrefs.getString("voiceId", "naqshbandi"));

                    if (isEnabled) {
                        AdhanUtils.scheduleDhikrAlarm(ctx, intervalMinutes);
                        android.util.Log.i("TeltezoDhikr", "Dhikr reminder ON, every " + intervalMinutes + " min, voice=" + voiceId);
                    } else {
                        // Cancelling depends on request code 2000 and the receiver class matching
                        // the scheduled alarm; extras play no part in PendingIntent matching.
                        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                        if (am != null) {
                            Intent intent = new Intent(ctx, DhikrReminderReceiver.class);
                            intent.putExtra("dhikr", true);
                            am.cancel(PendingIntent.getBroadcast(ctx, 2000, intent,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                        }
                        android.util.Log.i("TeltezoDhikr", "Dhikr reminder OFF");
                    }
                } catch (Exception e) {
                    android.util.Log.e("TeltezoDhikr", "saveAndSchedule failed", e);
                }
            }
        }
        
        try {
            // Runs whatever the save outcome, even for null json, and posts the activity task only
            // when the JSON turns the reminder on; parse errors are swallowed.
            if (AdhanUtils.parseEnabledFlag(json) == Boolean.TRUE) {
                MainActivity ma = activity;
                if (ma != null) handler.post(new MainActivityTask(ma, 14));
            }
        } catch (Throwable unused) {}
    }

    @JavascriptInterface
    public void setWebAdhanPlaying(boolean playing) {
        // Sets a static shared flag only; no preference is written.
        AdhanUtils.webAdhanPlaying = playing;
    }

    @JavascriptInterface
    public void setKhatmPage(String pageStr) {
        MainActivity a = activity;
        if (a != null && a.errorReported) return;
        if (pageStr == null) return;
        String page = pageStr.trim();
        try {
            // Only pages 1 to 604 are stored, and in parsed form: " 007" is saved as "7", while
            // "0", "605" or "7a" are dropped.
            int pageNum = Integer.parseInt(page);
            // The Quran has 604 pages
            if (pageNum < 1 || pageNum > 604) return;
        } catch (NumberFormatException e) {
            return;
        }
        context.getSharedPreferences("teltezo_khatm", Context.MODE_PRIVATE)
           .edit().putString("page", String.valueOf(Integer.parseInt(page))).apply();
    }

    @JavascriptInterface
    public void setTheme(String themeId) {
        MainActivity a = activity;
        if (a != null && a.errorReported) return;
        if (themeId == null) return;
        String id = themeId.trim();
        String[] themeIds = MainActivity.THEME_IDS;
        // Only ids listed in MainActivity.THEME_IDS are stored; an unknown id is ignored with no
        // error.
        for (int i = 0; i < themeIds.length; i++) {
            if (themeIds[i].equals(id)) {
                context.getSharedPreferences("teltezo_theme", Context.MODE_PRIVATE)
                   .edit().putString("themeId", id).apply();
                return;
            }
        }
    }

    @JavascriptInterface
    public void setAdhanSetup(String json) {
        MainActivity a = activity;
        if (a != null && a.errorReported) return;
        Context ctx = context;
        if (json != null) {
            // Alarms are only rescheduled when the settings were saved
            boolean saved = false;
            try {
                SharedPreferences prefs = ctx.getSharedPreferences("teltezo_adhan", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                String country  = PrayerUtils.getJsonValue(json, "country");
                String city = PrayerUtils.getJsonValue(json, "city");
                String timezone = PrayerUtils.getJsonValue(json, "timezone");
                String audioUrl = PrayerUtils.getJsonValue(json, "adhanUrl");
                String fajrAudioUrl = PrayerUtils.getJsonValue(json, "fajrAdhanUrl");
                String method = PrayerUtils.getJsonValue(json, "method");
                String enabledStr = PrayerUtils.getJsonValue(json, "adhanEnabled");
                // Only an explicit "false", in any case, disables; a missing field gives null and
                // leaves the adhan on. The Fajr flag works the same way.
                boolean enabled = !("false".equalsIgnoreCase(enabledStr));
                String fajrEnabledStr = PrayerUtils.getJsonValue(json, "fajrAdhanEnabled");
                boolean fajrEnabled = !("false".equalsIgnoreCase(fajrEnabledStr));

                Double lat = AdhanScheduler.extractJsonNumber(json, "latitude");
                Double lng = AdhanScheduler.extractJsonNumber(json, "longitude");

                // Text fields absent from the JSON keep their stored values, but the method, both
                // flags and the coordinates are rewritten or removed on every save.
                if (country != null)  editor.putString("country",  country);
                if (city != null) editor.putString("city", city);
                if (timezone != null) editor.putString("timezone", timezone);
                if (audioUrl != null) editor.putString("adhanUrl", audioUrl);
                if (fajrAudioUrl != null) editor.putString("fajrAdhanUrl", fajrAudioUrl);
                // The method id is derived from the raw method text together with country and
                // city, so it is recomputed on each save.
                int methodId = PrayerUtils.getCalculationMethod(method, country, city);
                editor.putInt("method", methodId);
                editor.putBoolean("adhanEnabled", enabled);
                editor.putBoolean("fajrAdhanEnabled", fajrEnabled);

                // Each alert is read first as a JSON string and otherwise as a bare token, so
                // "true" and true both work; true in any case or 1 means on, anything else off,
                // stored as alert_<prayer>_<key>.
                String alertsJson = PrayerUtils.getJsonObject(json, "prayerAlerts");
                if (alertsJson != null) {
                    String[] prayerNames = AdhanScheduler.PRAYER_NAMES;
                    for (int p = 0; p < prayerNames.length; p++) {
                        String prayer = prayerNames[p];
                        String prayerAlertJson = PrayerUtils.getJsonObject(alertsJson, prayer);
                        if (prayerAlertJson != null) {
                            for (String key : new String[]{"before", "adhan", "after", "iqama"}) {
                                String val = PrayerUtils.getJsonString(prayerAlertJson, key);
                                if (val == null) val = AdhanScheduler.extractJsonToken(prayerAlertJson, key);
                                if (val != null) {
                                    boolean boolVal = "true".equalsIgnoreCase(val) || "1".equals(val);
                                    editor.putBoolean("alert_" + prayer + "_" + key, boolVal);
                                }
                            }
                        }
                    }
                }

                String remindEnabled = PrayerUtils.getJsonString(json, "remindEnabled");
                if (remindEnabled == null) remindEnabled = AdhanScheduler.extractJsonToken(json, "remindEnabled");
                if (remindEnabled != null) editor.putBoolean("remindEnabled", "true".equalsIgnoreCase(remindEnabled) || "1".equals(remindEnabled));
                String alertBeforeMin = PrayerUtils.getJsonString(json, "alertBeforeMin");
                if (alertBeforeMin == null) alertBeforeMin = AdhanScheduler.extractJsonToken(json, "alertBeforeMin");
                String alertAfterMin = PrayerUtils.getJsonString(json, "alertAfterMin");
                if (alertAfterMin == null) alertAfterMin = AdhanScheduler.extractJsonToken(json, "alertAfterMin");
                String alertIqamaMin = PrayerUtils.getJsonString(json, "alertIqamaMin");
                if (alertIqamaMin == null) alertIqamaMin = AdhanScheduler.extractJsonToken(json, "alertIqamaMin");
                if (alertBeforeMin != null) {
                    // Minutes are clamped to 0..120: 150 stores 120, -5 stores 0, and a non-number
                    // leaves the stored value unchanged.
                    try { editor.putInt("alertBeforeMin", Math.max(0, Math.min(120, Integer.parseInt(alertBeforeMin)))); } catch (Exception ignored) {}
                }
                if (alertAfterMin != null) {
                    try { editor.putInt("alertAfterMin", Math.max(0, Math.min(120, Integer.parseInt(alertAfterMin)))); } catch (Exception ignored) {}
                }
                if (alertIqamaMin != null) {
                    try { editor.putInt("alertIqamaMin", Math.max(0, Math.min(120, Integer.parseInt(alertIqamaMin)))); } catch (Exception ignored) {}
                }
                // Missing coordinates remove the stored ones instead of keeping old values.
                if (lat != null) editor.putString("latitude", String.valueOf(lat));
                else editor.remove("latitude");
                if (lng != null) editor.putString("longitude", String.valueOf(lng));
                else editor.remove("longitude");

                String timesJson = PrayerUtils.getJsonObject(json, "times");
                if (timesJson != null) {
                    // Rebuilds only the six known time keys into a nested data/timings object,
                    // e.g. {"data":{"timings":{"Fajr":"04:10"}}}; if none is found, firstTime
                    // stays true and nothing is cached.
                    StringBuilder tb = new StringBuilder("{\"data\":{\"timings\":{");
                    boolean firstTime = true;
                    String[] timeKeys = {"Fajr","Sunrise","Dhuhr","Asr","Maghrib","Isha"};
                    for (String k : timeKeys) {
                        String v = PrayerUtils.getJsonString(timesJson, k);
                        if (v != null) {
                            if (!firstTime) tb.append(',');
                            tb.append('"').append(k).append("\":\"").append(v).append('"');
                            firstTime = false;
                        }
                    }
                    tb.append("}}}");
                    if (!firstTime) {
                        String timesDate = PrayerUtils.getJsonString(timesJson, "date");
                        editor.putString("cached_timings_json", tb.toString());
                        // Falls back to today's date from AdhanScheduler when the pushed date is
                        // missing or normalizeDate returns null.
                        editor.putString("cached_timings_date", PrayerUtils.normalizeDate(timesDate) != null ? PrayerUtils.normalizeDate(timesDate) : AdhanScheduler.todayDateString(prefs));
                        android.util.Log.i("TeltezoAdhan", "Cached web-pushed times for " + timesDate);
                    }
                }

                // All edits are applied together; saved becomes true only if no step above threw.
                editor.apply();

                android.util.Log.i("TeltezoAdhan", "Adhan setup saved: " + city + ", " + country +
                    " tz=" + timezone + " method=" + methodId + " (raw=" + method + ")" + " fajrEnabled=" + fajrEnabled);
                saved = true;
            } catch (Exception e) {
                android.util.Log.e("TeltezoAdhan", "saveAndSchedule failed", e);
            }

            if (saved) {
                SharedPreferences prefs = ctx.getSharedPreferences("teltezo_adhan", Context.MODE_PRIVATE);
                boolean enabled = prefs.getBoolean("adhanEnabled", true);
                if (!enabled) {
                    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                    if (am != null) {
                        // With the adhan off, the AdhanAlarmReceiver broadcasts with request codes
                        // 0 through 4 are cancelled, while AdhanScheduler still runs below.
                        for (int i = 0; i < 5; i++) {
                            Intent intent = new Intent(ctx, AdhanAlarmReceiver.class);
                            am.cancel(PendingIntent.getBroadcast(ctx, i, intent,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                        }
                    }
                    android.util.Log.i("TeltezoAdhan", "Adhan disabled — adhan alarms cancelled, alerts still scheduled");
                } else {
                    String normalAudioUri = prefs.getString("adhanUrl", null);
                    String fajrAudioUri = prefs.getString("fajrAdhanUrl", null);
                    Context appCtx = ctx.getApplicationContext();
                    // Download and pruning of the audio run on a new thread, through AlarmTask's
                    // download mode.
                    new Thread(new AlarmTask(appCtx, normalAudioUri, fajrAudioUri)).start();
                }

                // Rescheduling runs whether the adhan is on or off.
                AdhanScheduler.runInBackground(ctx);
            }
        }
        try {
            MainActivity ma = activity;
            // Posted on every call the error flag does not block, including a null json or a
            // failed save.
            if (ma != null) handler.post(new MainActivityTask(ma, 15));
        } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public void requestLocationPermission() {
        MainActivity a = activity;
        if (a == null) return;
        handler.post(new MainActivityTask(a, 18));
    }

    @JavascriptInterface
    public boolean isLocationPermissionGranted() {
        Context ctx = context;
        if (ctx == null) return false;
        try {
            // Either fine or coarse location counts as granted.
            if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) return true;
            if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) return true;
        } catch (Throwable unused) {}
        return false;
    }

    @JavascriptInterface
    public void openAppSettings() {
        MainActivity a = activity;
        if (a == null) return;
        handler.post(new MainActivityTask(a, 17));
    }

    @JavascriptInterface
    public boolean isNotificationPermissionGranted() {
        // Before Android 13 notifications need no runtime grant, so this is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        Context ctx = context;
        return ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public boolean isBatteryExempt() {
        return AppLocationUtils.isIgnoringBatteryOptimizations(context);
    }

    @JavascriptInterface
    public void requestBatteryExemption() {
        MainActivity a = activity;
        if (a == null) return;
        handler.post(new MainActivityTask(a, 19));
    }

    @JavascriptInterface
    public double getMagneticDeclination(double lat, double lng) {
        try {
            // Declination in degrees at altitude zero for the current time; any failure returns 0.
            android.hardware.GeomagneticField gf = new android.hardware.GeomagneticField(
                (float) lat, (float) lng, 0,
                System.currentTimeMillis()
            );
            return gf.getDeclination();
        } catch (Throwable unused) {}
        return 0.0;
    }

    @JavascriptInterface
    public void ensureLocationEnabled() {
        MainActivity a = activity;
        if (a == null) return;
        handler.post(new MainActivityTask(a, 20));
    }

    @JavascriptInterface
    public void requestNotificationPermission() {
        MainActivity a = activity;
        if (a == null) return;
        handler.post(new MainActivityTask(a, 11));
    }

    @JavascriptInterface
    public void reverseGeocode(double lat, double lng) {
        // Geocoding runs on its own thread; the result goes back through the task, not as a return
        // value.
        new Thread(new GeocodeTask(this, lat, lng)).start();
    }

    @JavascriptInterface
    public void stopNativeAdhan() {
        context.stopService(new Intent(context, AdhanService.class));
    }

    @JavascriptInterface
    public String getAppPackage() {
        // Returns an empty string instead of throwing into the page.
        try { return context.getPackageName(); } catch (Throwable t) { return ""; }
    }

    @JavascriptInterface
    public String getInstallSource() {
        Context ctx = context;
        try {
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            String source = null;
            // Android R and later read the installer from InstallSourceInfo; older versions use
            // the per-package installer call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = pm.getInstallSourceInfo(pkg);
                source = info != null ? info.getInstallingPackageName() : null;
            } else {
                source = pm.getInstallerPackageName(pkg);
            }
            // Three known installer packages map to short labels; any other installer, no
            // installer or an error gives sideload.
            if ("com.huawei.appmarket".equals(source)) return "huawei";
            if ("com.android.vending".equals(source)) return "play";
            if ("com.uptodown.android".equals(source)) return "uptodown";
            return "sideload";
        } catch (Throwable t) {
            return "sideload";
        }
    }

    @JavascriptInterface
    public void startHifzListening() {
        MainActivity a = activity;
        if (a == null) return;
        handler.post(new MainActivityTask(a, 13));
    }

    @JavascriptInterface
    public void stopHifzListening() {
        MainActivity a = activity;
        if (a == null) return;
        handler.post(new MainActivityTask(a, 10));
    }

    @JavascriptInterface
    public void testDhikrReminder() {
        Context ctx = context;
        if (ctx != null) {
            SharedPreferences dhikrPrefs = ctx.getSharedPreferences("teltezo_dhikr", Context.MODE_PRIVATE);
            int currentCount = dhikrPrefs.getInt("count", 0);
            // Shows a reminder numbered one past the stored count, then restores the regular
            // reminder schedule.
            DhikrReminderReceiver.showDhikr(ctx, currentCount + 1);
        }
        AdhanUtils.restoreDhikrReminder(ctx);
    }

    @JavascriptInterface
    public void restartApp() {
        Context ctx = context;
        try {
            PackageManager pm = ctx.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(ctx.getPackageName());
            if (intent == null) return;
            // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
            // replaces the current task; the activity task is posted only after the launch call
            // returns.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(intent);
            MainActivity a = activity;
            if (a != null) handler.post(new MainActivityTask(a, 21));
        } catch (Throwable t) {}
    }

    @JavascriptInterface
    public boolean isPrayerNotifEnabled() {
        return PrayerNotifHelper.isEnabled(context);
    }
}
