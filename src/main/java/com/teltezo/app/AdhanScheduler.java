/*
 * Schedules exact Android alarms for the day's prayers and their side alerts from timings stored
 * in the "teltezo_adhan" preferences. scheduleAlarms fetches today's timings from the Aladhan API,
 * then hands the result to resolveTimings, which falls back to cached JSON, on-device calculation,
 * and finally stale cache. It resolves tomorrow's timings the same way so prayers that have
 * already passed today can be rolled forward. It sets one AlarmClock per prayer plus
 * before/after/iqama alerts, then always ends by queuing a 00:10 resync alarm. Every entry point
 * funnels into scheduleAlarmsSafely, so concurrent triggers run one pass at a time.
 */
package com.teltezo.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import app.location.AppLocationUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Native adhan scheduler.
 *
 * Resolution pipeline for prayer times (per schedule pass):
 *   1. Aladhan online API  — fetch live timings.
 *   2. JSON cache          — timings cached in `cached_timings_json/_date`
 *                            when they match today's date.
 *   3. Offline astronomical engine — on-device calculation from the
 *                            stored coordinates and calculation method.
 *   4. Stale JSON cache    — last resort.
 *
 * Public entry points:
 *   - scheduleAlarmsSafely(Context)     → synchronized scheduling pass
 *   - runInBackground(Context)          → runs a pass on a new thread
 *   - registerNetworkCallback(Context)  → resync when internet returns
 *   - scheduleDailyResync(Context)      → resync alarm tomorrow at 00:10
 */
public abstract class AdhanScheduler {

    /**
     * Log tag shared by every message this scheduler writes.
     */
    private static final String TAG = "TeltezoAdhan";

    /** Guards against overlapping scheduling passes. */
    public static final Object SCHEDULE_LOCK = new Object();

    /**
     * Order matters: the alert loop indexes the parallel Arabic name array and derives request
     * codes from each position here.
     */
    public static final String[] PRAYER_NAMES = {
        "Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"
    };

    // ─────────────── Public entry points ───────────────

    /**
     * Synchronized wrapper around {@link #scheduleAlarms(Context)}.
     * Prevents overlapping passes when several triggers fire concurrently.
     */
    public static void scheduleAlarmsSafely(Context context) {
        // The lock is a static object, so passes from the network callback, the background thread
        // and other callers in the same process run one after another instead of interleaving
        // their alarm writes.
        synchronized (SCHEDULE_LOCK) {
            scheduleAlarms(context);
        }
    }

    /** Spawn a one-off background thread to run a scheduling pass. */
    public static void runInBackground(final Context ctx) {
        // The application context is captured so the worker thread never keeps an Activity alive.
        final Context appCtx = ctx.getApplicationContext();
        // Each call starts a fresh unpooled thread; overlapping threads simply queue on
        // SCHEDULE_LOCK.
        new Thread(() -> scheduleAlarmsSafely(appCtx)).start();
    }

    /**
     * Register a default-network callback that re-runs the scheduling
     * pass when the device regains internet, so Aladhan data is refreshed.
     */
    public static void registerNetworkCallback(final Context ctx) {
        // registerDefaultNetworkCallback exists only from API 24, so older devices get no
        // network-return resync.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        try {
            ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    Log.i(TAG, "NetworkCallback: internet restored → resync timings");
                    // onAvailable can fire whenever a default network appears, and each time it
                    // starts a full pass; the lock keeps these serialized.
                    runInBackground(ctx);
                }
            };
            // Any failure here is logged and swallowed, so a missing permission or service does
            // not stop the caller.
            cm.registerDefaultNetworkCallback(cb);
            Log.i(TAG, "NetworkCallback registered for internet-return resync");
        } catch (Exception e) {
            Log.w(TAG, "registerNetworkCallback failed", e);
        }
    }

    // ─────────────── Core scheduling pass ───────────────

    /**
     * Single end-to-end scheduling pass:
     *   • resolve today + tomorrow timings via the tiered pipeline
     *   • set AlarmClock for each prayer and its before/after/iqama alerts
     *   • schedule the next daily resync alarm
     */
    public static void scheduleAlarms(Context context) {
        // Same preferences file that scheduleDailyResync and todayDateString read, so all of them
        // see one timezone and one location.
        SharedPreferences prefs = context.getSharedPreferences(
            "teltezo_adhan", Context.MODE_PRIVATE);

        // A pass needs either a city or a latitude; with neither, no URL or calculation is
        // possible, and no resync is queued either.
        if (!prefs.contains("city") && !prefs.contains("latitude")) {
            Log.i(TAG, "No adhan setup stored yet — nothing to schedule");
            return;
        }

        // ── 1) Try fresh network fetch ──
        HashMap<String, String> timings = null;
        HttpURLConnection conn = null;
        try {
            String apiUrl = buildTimingsUrl(prefs);
            Log.i(TAG, "Fetching timings: " + apiUrl);
            conn = (HttpURLConnection) new URL(apiUrl).openConnection();
            // 15-second limits keep a stalled network from holding SCHEDULE_LOCK indefinitely; the
            // tomorrow fetch uses 10 seconds.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
                timings = PrayerUtils.parseTimings(sb.toString());
                // The raw body is cached only when it parsed into at least one timing, stamped
                // with today's date in the stored timezone so tier 2 can later match it.
                if (!timings.isEmpty()) {
                    // Cache the raw Aladhan payload + the day it represents
                    prefs.edit()
                        .putString("cached_timings_json", sb.toString())
                        .putString("cached_timings_date", todayDateString(prefs))
                        .apply();
                }
            } else {
                Log.w(TAG, "Aladhan HTTP " + conn.getResponseCode());
            }
        } catch (Exception e) {
            Log.w(TAG, "fetchTimings failed", e);
            // Resetting to null guarantees that a partially parsed result never reaches
            // resolveTimings as a live result.
            timings = null;
        } finally {
            if (conn != null) conn.disconnect();
        }

        // ── 2) Cached timings from earlier fetches ──
        String cachedJson = prefs.getString("cached_timings_json", null);
        String cachedDate = prefs.getString("cached_timings_date", null);
        // Computed after the fetch so it uses the same date rule that stamped the cache above.
        String todayDate  = todayDateString(prefs);

        // ── 3) Resolve final timings via the tiered pipeline ──
        double lat = Double.NaN;
        String latStr = prefs.getString("latitude", null);
        if (latStr != null) {
            // NaN marks a missing or unparsable coordinate; resolveTimings then skips its
            // offline-calculation tier.
            try { lat = Double.parseDouble(latStr); } catch (NumberFormatException e) { lat = Double.NaN; }
        }
        double lng = Double.NaN;
        String lngStr = prefs.getString("longitude", null);
        if (lngStr != null) {
            try { lng = Double.parseDouble(lngStr); } catch (NumberFormatException e) { lng = Double.NaN; }
        }
        int method = getCalculationMethod(prefs);
        String tz  = prefs.getString("timezone", "");

        // The result carries the chosen timings map and a label naming the tier that produced it,
        // such as "aladhan" or "cache-stale".
        Pair<HashMap<String, String>, String> res = resolveTimings(
            timings, cachedJson, cachedDate, todayDate, lat, lng, method, tz);
        Map<String, String> finalTimings = res.first;

        // With nothing usable, only the resync alarm is queued, so the next midnight or app-open
        // pass gets another chance.
        if (finalTimings == null || finalTimings.isEmpty()) {
            Log.w(TAG, "No timings available — will retry at next app open / resync");
            scheduleDailyResync(context);
            return;
        }
        Log.i(TAG, "Timings source: " + res.second);

        // ── 3.5) Refresh the cached adhan audio files ──
        try {
            String audioUrl     = prefs.getString("adhanUrl", null);
            String fajrAudioUrl = prefs.getString("fajrAdhanUrl", null);
            // Audio caching runs before alarms are set but any exception is contained, so a
            // download failure never prevents scheduling.
            AppLocationUtils.downloadAdhan(context, audioUrl);
            AppLocationUtils.downloadAdhan(context, fajrAudioUrl);
            AppLocationUtils.pruneStaleAdhans(context, audioUrl, fajrAudioUrl);
        } catch (Exception e) {
            Log.w(TAG, "adhan audio cache refresh failed", e);
        }

        // ── 4) Resolve tomorrow's timings for already-passed prayers ──
        //   a. per-date cache (`tomorrow_timings_*`)
        //   b. fresh Aladhan fetch for tomorrow
        //   c. offline astronomical engine from stored coordinates
        // Null is safe: each call site falls back to today's time for that
        // prayer, shifted to the next day.
        HashMap<String, String> tomorrowTimings = null;
        // The labelled block lets each successful tier break straight to step 5 with
        // tomorrowTimings filled, skipping the remaining fallbacks.
        resolveTomorrow:
        try {
            String timezone = prefs.getString("timezone", "");
            Calendar tmr = Calendar.getInstance(
                (timezone != null && !timezone.isEmpty())
                    ? TimeZone.getTimeZone(timezone)
                    : TimeZone.getDefault());
            tmr.add(Calendar.DAY_OF_YEAR, 1);
            // tmrIso (year-month-day) is the key stored in tomorrow_timings_date; tmrDmy
            // (day-month-year) is the date form placed in the API path.
            String tmrIso = String.format("%04d-%02d-%02d",
                tmr.get(Calendar.YEAR), tmr.get(Calendar.MONTH) + 1, tmr.get(Calendar.DAY_OF_MONTH));

            // ── a) fresh per-date cache hit ──
            if (tmrIso.equals(prefs.getString("tomorrow_timings_date", null))) {
                // A cache hit only counts if it still parses to something; an empty parse drops
                // through to the network.
                tomorrowTimings = PrayerUtils.parseTimings(prefs.getString("tomorrow_timings_json", ""));
                if (!tomorrowTimings.isEmpty()) break resolveTomorrow;
            }

            // ── b) live Aladhan fetch for tomorrow ──
            // Locale.ROOT keeps ASCII digits in the URL whatever the device locale.
            String tmrDmy = String.format(Locale.ROOT, "%02d-%02d-%04d",
                tmr.get(Calendar.DAY_OF_MONTH), tmr.get(Calendar.MONTH) + 1, tmr.get(Calendar.YEAR));
            HttpURLConnection tmrConn = null;
            try {
                // For the coordinate URL, the date becomes a path segment before the query, as in
                // /timings/07-03-YYYY?latitude=….
                String apiUrl = buildTimingsUrl(prefs)
                    .replace("/timings?", "/timings/" + tmrDmy + "?")
                    .replace("/timingsByCity", "/timingsByCity/" + tmrDmy);
                tmrConn = (HttpURLConnection) new URL(apiUrl).openConnection();
                tmrConn.setConnectTimeout(10000);
                tmrConn.setReadTimeout(10000);
                // Any non-200 answer or an empty parse falls through to the offline calculation
                // below rather than failing the pass.
                if (tmrConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(tmrConn.getInputStream(), "UTF-8"))) {
                        String line;
                        while ((line = br.readLine()) != null) sb.append(line);
                    }
                    tomorrowTimings = PrayerUtils.parseTimings(sb.toString());
                    if (!tomorrowTimings.isEmpty()) {
                        // cache it so a flaky network later still has it
                        prefs.edit()
                            .putString("tomorrow_timings_json", sb.toString())
                            .putString("tomorrow_timings_date", tmrIso)
                            .apply();
                        break resolveTomorrow;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "tomorrow fetch failed", e);
            } finally {
                if (tmrConn != null) tmrConn.disconnect();
            }

            // ── c) offline astronomical fallback from stored coordinates ──
            double tmrLat = Double.NaN;
            String tmrLatStr = prefs.getString("latitude", null);
            if (tmrLatStr != null) {
                try { tmrLat = Double.parseDouble(tmrLatStr); } catch (NumberFormatException e) { tmrLat = Double.NaN; }
            }
            double tmrLng = Double.NaN;
            String tmrLngStr = prefs.getString("longitude", null);
            if (tmrLngStr != null) {
                try { tmrLng = Double.parseDouble(tmrLngStr); } catch (NumberFormatException e) { tmrLng = Double.NaN; }
            }
            // The offline engine runs only with both coordinates; city-only setups end with null
            // here.
            if (!Double.isNaN(tmrLat) && !Double.isNaN(tmrLng)) {
                tomorrowTimings = PrayerUtils.calculatePrayerTimes(
                    tmrLat, tmrLng, getCalculationMethod(prefs),
                    tmr.get(Calendar.YEAR), tmr.get(Calendar.MONTH) + 1,
                    tmr.get(Calendar.DAY_OF_MONTH), timezone);
                if (!tomorrowTimings.isEmpty()) break resolveTomorrow;
            }
            // Reached only when every tier failed; null tells each call site below to reuse
            // today's clock time one day later.
            tomorrowTimings = null;
        } catch (Exception e) {
            Log.w(TAG, "tomorrowTimings failed", e);
            tomorrowTimings = null;
        }

        // ── 5) Set AlarmClock for each enabled prayer ──
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            scheduleDailyResync(context);
            return;
        }

        String alarmTz      = prefs.getString("timezone", "");
        String adhanUrl     = prefs.getString("adhanUrl", "");
        String fajrAdhanUrl = prefs.getString("fajrAdhanUrl", adhanUrl);
        // One captured instant is used for every past-or-future comparison so all alarms in the
        // pass agree on "now".
        long nowMs = System.currentTimeMillis();

        int setCount = 0;
        // The master switch defaults to on; a prayer fires only when both it and the per-prayer
        // toggle are true.
        boolean masterOn = prefs.getBoolean("adhanEnabled", true);
        // Read but not applied; each prayer follows its own alert_<key>_adhan toggle
        boolean fajrOn   = prefs.contains("fajrAdhanEnabled")
                           ? prefs.getBoolean("fajrAdhanEnabled", true) : true;

        // The index i is both the broadcast request code and the prayerIndex extra, so prayer
        // alarms occupy codes 0–4.
        for (int i = 0; i < 5; i++) {
            String key = PrayerUtils.prayerKeys[i];
            String time = finalTimings.get(key);
            boolean prayerOn = prefs.getBoolean("alert_" + key + "_adhan", true);
            boolean enabled = masterOn && prayerOn;
            // The cancel intent uses the same receiver class and request code as the alarm set
            // below; PendingIntent matching ignores extras, so this removes a previously scheduled
            // adhan for that slot.
            if (time == null || !enabled) {
                Intent cancel = new Intent(context, AdhanAlarmReceiver.class);
                am.cancel(PendingIntent.getBroadcast(context, i, cancel,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                continue;
            }
            long triggerMs = PrayerUtils.parseTimeToMillis(nowMs, time, alarmTz);
            // If passed, use tomorrow's generated time (with same fallback behaviour)
            String tomorrowTime = null;
            // Example: at 20:00 a Fajr time of "04:30" resolves to an instant already passed, so
            // tomorrow's Fajr (or "04:30" again if unknown) is placed on the next day.
            if (triggerMs <= nowMs) {
                tomorrowTime = tomorrowTimings != null ? tomorrowTimings.get(key) : null;
                if (tomorrowTime == null) tomorrowTime = time; // fall back to today's fixed time
                triggerMs = nextDayPrayerMillis(nowMs, tomorrowTime, alarmTz);
            }
            // Guards against a time that is still not in the future after rolling; such a prayer
            // is left untouched this pass.
            if (triggerMs <= nowMs) continue;

            // fajrAdhanUrl defaults to adhanUrl when never stored, and an empty value also falls
            // back, so Fajr always gets some audio URL.
            String audioForThisPrayer = ("Fajr".equals(key) && fajrAdhanUrl != null
                    && !fajrAdhanUrl.isEmpty()) ? fajrAdhanUrl : adhanUrl;

            Intent adhanIntent = new Intent(context, AdhanAlarmReceiver.class);
            adhanIntent.putExtra("prayer",    key);
            // The Friday check uses triggerMs, so a Dhuhr rolled to tomorrow is labelled by the
            // day it will actually fire.
            adhanIntent.putExtra("prayerNameAr", "Dhuhr".equals(key) && PrayerUtils.isFriday(triggerMs, alarmTz)
                ? "أذان الجمعة" : PrayerUtils.adhanTexts.get(key));
            adhanIntent.putExtra("audioUrl",  audioForThisPrayer);
            adhanIntent.putExtra("prayerIndex", i);
            PendingIntent adhanPi = PendingIntent.getBroadcast(context, i, adhanIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Intent showActivity = new Intent(context, MainActivity.class);
            // Request codes 1000+i keep the tap-to-open intents separate from the broadcast codes
            // 0–4.
            PendingIntent showPi = PendingIntent.getActivity(
                context, 1000 + i, showActivity,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // setAlarmClock fires exactly even in idle mode; because adhanPi reuses request code i
            // with UPDATE_CURRENT, a rerun replaces the earlier alarm instead of adding one.
            am.setAlarmClock(
                new AlarmManager.AlarmClockInfo(triggerMs, showPi),
                adhanPi);
            setCount++;
            Log.i(TAG, "AlarmClock set: " + key + " " + time + " @ " + triggerMs);
        }
        Log.i(TAG, "Scheduled " + setCount + " prayer alarms via setAlarmClock");

        // ── 5b) Reschedule separate notification alerts (before/iqama/adkar) ──
        {
            AlarmManager alertAm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alertAm != null) {
            // Minute offsets default to 10 before, 10 after and 15 for iqama when the user never
            // set them.
            int alertBeforeMin = prefs.getInt("alertBeforeMin", 10);
            int alertAfterMin  = prefs.getInt("alertAfterMin", 10);
            int alertIqamaMin  = prefs.getInt("alertIqamaMin", 15);
            // Arabic display names in the same order as PRAYER_NAMES, indexed by prayerIdx.
            String[] arabicNames = { "الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء" };

            boolean remindOn   = prefs.getBoolean("remindEnabled", true);

            for (int prayerIdx = 0; prayerIdx < PRAYER_NAMES.length; prayerIdx++) {
                String key = PRAYER_NAMES[prayerIdx];
                String time = finalTimings.get(key);
                // 0 marks a missing time; both scheduling guards below test for it, so such alerts
                // are always cancelled.
                long prayerMs = (time != null) ? PrayerUtils.parseTimeToMillis(nowMs, time, alarmTz) : 0L;

                // Each row is id, signed offset in milliseconds as text, title, body; with
                // alertBeforeMin 10 the "before" offset is "-600000" and with alertIqamaMin 15 the
                // iqama offset is "900000".
                String[][] alertDefs = {
                    {
                        "before",
                        String.valueOf(-alertBeforeMin * 60000L),
                        "Sunrise".equals(key) ? "اقترب وقت الشروق"
                            : "اقترب وقت صلاة "+arabicNames[prayerIdx],
                        "Sunrise".equals(key) ? "الشروق بعد "+alertBeforeMin+" دقائق"
                            : "الأذان بعد "+alertBeforeMin+" دقائق — استعد للصلاة"
                    },
                    {
                        "after",
                        String.valueOf(alertAfterMin * 60000L),
                        "Sunrise".equals(key) ? "أشرقت الشمس"
                            : "أذكار بعد صلاة "+arabicNames[prayerIdx],
                        "Sunrise".equals(key) ? "حان وقت صلاة الضحى"
                            : "سبحان الله والحمد لله والله أكبر — لا تنسَ أذكار بعد الصلاة"
                    },
                    {
                        "iqama",
                        String.valueOf(alertIqamaMin * 60000L),
                        "إقامة صلاة "+arabicNames[prayerIdx],
                        "حان وقت إقامة الصلاة"
                    }
                };

                for (int alertIdx = 0; alertIdx < alertDefs.length; alertIdx++) {
                    int rcBase = 300;
                    // Codes run 301–353: for Asr (prayerIdx 3) iqama (alertIdx 2) the code is
                    // 300+30+2+1=333, clear of the prayer codes, 99 and the 1000s.
                    int rc = rcBase + (prayerIdx * 10) + alertIdx + 1;
                    Intent alertIntent = new Intent(context, PrayerAlertReceiver.class);
                    PendingIntent cancelPi = PendingIntent.getBroadcast(context, rc, alertIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                    // Side alerts default to off, unlike the adhan toggle, so each must be enabled
                    // explicitly.
                    boolean enabled = prefs.getBoolean("alert_" + key + "_" + alertDefs[alertIdx][0], false);
                    // 'before' also requires the reminder master switch
                    if ("before".equals(alertDefs[alertIdx][0])) {
                        enabled = enabled && remindOn;
                    }
                    // Sunrise has no Iqama
                    if ("Sunrise".equals(key) && "iqama".equals(alertDefs[alertIdx][0])) enabled = false;

                    // Example: Isha at 19:30 with a 10-minute "before" alert gives scheduledMs for
                    // 19:20.
                    long scheduledMs = Long.parseLong(alertDefs[alertIdx][1]) + prayerMs;
                    // Roll alerts whose time has already passed to tomorrow's prayer time
                    long baseMs = prayerMs;
                    // If that 19:20 has passed, the alert is recomputed from tomorrow's Isha (or
                    // today's clock time again), giving roughly 19:20 the next day.
                    if (enabled && prayerMs != 0L && scheduledMs <= nowMs) {
                        String tomorrowTime = tomorrowTimings != null ? tomorrowTimings.get(key) : null;
                        if (tomorrowTime == null) tomorrowTime = time;
                        baseMs      = nextDayPrayerMillis(nowMs, tomorrowTime, alarmTz);
                        scheduledMs = Long.parseLong(alertDefs[alertIdx][1]) + baseMs;
                        // Resetting baseMs keeps the Friday check on today; the next condition
                        // fails and the alert is cancelled.
                        if (scheduledMs <= nowMs) baseMs = prayerMs; // still past: alert gets cancelled below
                    }
                    if (enabled && prayerMs != 0L && scheduledMs > nowMs) {
                        String title = alertDefs[alertIdx][2];
                        // baseMs is the day the alert belongs to, so a rolled-forward Dhuhr alert
                        // switches to the Friday title only if tomorrow is Friday.
                        if ("Dhuhr".equals(key) && PrayerUtils.isFriday(baseMs, alarmTz)) {
                            title = title.replace("الظهر", "الجمعة");
                        }
                        alertIntent.putExtra("title",   title);
                        alertIntent.putExtra("body",    alertDefs[alertIdx][3]);
                        // Notification ids are rc+4000, 4301–4353, so each alert posts its own
                        // notification.
                        alertIntent.putExtra("notifId", rc + 4000);
                        PendingIntent alertPi = PendingIntent.getBroadcast(context, rc, alertIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        // Show intents use rc+2000, keeping them apart from both the broadcast
                        // codes and the adhan show codes.
                        alertAm.setAlarmClock(
                            new AlarmManager.AlarmClockInfo(scheduledMs, PendingIntent.getActivity(
                                context, rc + 2000, new Intent(context, MainActivity.class),
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)),
                            alertPi);
                        Log.i(TAG, "Alert set: " + key + " " + alertDefs[alertIdx][0] + " @ " + scheduledMs);
                    } else {
                        // cancelPi was built with the same receiver and code as alertPi, so this
                        // removes any earlier alert for a disabled or unresolvable slot.
                        alertAm.cancel(cancelPi);
                    }
                }
            }
            }
        }

        // ── 6) Schedule next daily resync ──
        scheduleDailyResync(context);
    }

    // ─────────────── Tiered resolution ───────────────

    public static Pair<HashMap<String, String>, String> resolveTimings(
            HashMap<String, String> liveFetched,
            String cachedJson,
            String cachedDate,
            String todayDate,
            double lat, double lng,
            int method,
            String timezoneId) {

        // Tier 1 — live API result
        if (liveFetched != null && !liveFetched.isEmpty()) {
            // Tier 1: any non-empty live result wins without looking at the cache.
            return new Pair<>(liveFetched, "aladhan");
        }

        // Tier 2 — cached timings whose date matches today
        String normToday = PrayerUtils.normalizeDate(todayDate);
        String normCache = PrayerUtils.normalizeDate(cachedDate);
        // Tier 2 requires today's date to be normalizable and equal to the cache stamp; a null
        // cachedDate can never match a non-null today.
        if (cachedJson != null && normToday != null && normToday.equals(normCache)) {
            HashMap<String, String> cached = PrayerUtils.parseTimings(cachedJson);
            if (!cached.isEmpty()) return new Pair<>(cached, "cache-today");
        }

        // Tier 3 — on-device astronomical calculation
        if (!Double.isNaN(lat) && !Double.isNaN(lng) && normToday != null) {
            // The date parts are passed in year, month, day order to the calculator.
            int[] ymd = PrayerUtils.parseDateParts(normToday);
            if (ymd != null) {
                HashMap<String, String> calc = PrayerUtils.calculatePrayerTimes(
                    lat, lng, method, ymd[0], ymd[1], ymd[2], timezoneId);
                if (!calc.isEmpty()) return new Pair<>(calc, "offline-astro");
            }
        }

        // Tier 4 — stale cache as last-resort
        if (cachedJson != null) {
            // Tier 4 accepts cached JSON of any date, so times may be a day or more old but are
            // still better than none.
            HashMap<String, String> stale = PrayerUtils.parseTimings(cachedJson);
            if (!stale.isEmpty()) return new Pair<>(stale, "cache-stale");
        }

        // A null map with the label "none" is what makes scheduleAlarms give up and queue only the
        // resync.
        return new Pair<>(null, "none");
    }

    // ─────────────── URL builder ───────────────

    public static String buildTimingsUrl(SharedPreferences prefs) throws UnsupportedEncodingException {
        // Calling getCalculationMethod here may also write a corrected method back to preferences.
        String method  = String.valueOf(getCalculationMethod(prefs));
        String tz      = prefs.getString("timezone", "");
        String lat     = prefs.getString("latitude",  null);
        String lng     = prefs.getString("longitude", null);
        StringBuilder url = new StringBuilder("https://api.aladhan.org/v1/timings");
        // Coordinates take priority; the city/country form is used only when either coordinate is
        // missing, with empty strings for absent values.
        if (lat != null && lng != null) {
            url.append("?latitude=")
               .append(URLEncoder.encode(lat, "UTF-8"))
               .append("&longitude=")
               .append(URLEncoder.encode(lng, "UTF-8"));
        } else {
            url.append("ByCity?city=").append(URLEncoder.encode(prefs.getString("city", ""), "UTF-8"))
               .append("&country=").append(URLEncoder.encode(prefs.getString("country", ""), "UTF-8"));
        }
        url.append("&method=").append(method);
        if (tz != null && !tz.isEmpty()) {
            // Example: latitude "30.0", longitude "31.2", method 4 and timezone "Africa/Cairo"
            // yield the query
            // ?latitude=30.0&longitude=31.2&method=4&timezonestring=Africa%2FCairo.
            url.append("&timezonestring=").append(URLEncoder.encode(tz, "UTF-8"));
        }
        return url.toString();
    }

    /**
     * Returns a stored method when it is valid, otherwise derives one from country and city and
     * persists it, so later calls skip the derivation.
     */
    public static int getCalculationMethod(SharedPreferences prefs) {
        String country = prefs.getString("country", null);
        String city    = prefs.getString("city",    null);
        if (prefs.contains("method")) {
            int stored = prefs.getInt("method", 3);
            // A stored value is kept only within 1–23, and the value 5 only when
            // PrayerUtils.isEgyptLocation accepts the stored country and city.
            if (stored >= 1 && stored <= 23 && !(stored == 5 && !PrayerUtils.isEgyptLocation(country, city))) {
                return stored;
            }
            int correct = PrayerUtils.getCalculationMethod(null, country, city);
            // The migrated value is written back so the rejected value is not re-evaluated and
            // logged on every pass.
            prefs.edit().putInt("method", correct).apply();
            Log.i(TAG, "Method migrated: stored=" + stored + " -> " + correct + " for " + city + ", " + country);
            return correct;
        }
        // First run with no stored method: derive and save it.
        int method = PrayerUtils.getCalculationMethod(null, country, city);
        prefs.edit().putInt("method", method).apply();
        return method;
    }

    // ─────────────── JSON helpers ───────────────

    /** Numeric value for {@code key} in a JSON string, or null if absent or not a number. */
    public static Double extractJsonNumber(String json, String key) {
        if (json == null) return null;
        String quotedKey = "\"" + key + "\"";
        // Matches the first occurrence of the quoted key anywhere in the text, nested objects
        // included, not only at the top level.
        int keyPos = json.indexOf(quotedKey);
        if (keyPos < 0) return null;
        int pos = json.indexOf(':', quotedKey.length() + keyPos);
        if (pos < 0) return null;
        // The do-while first steps past the colon, then skips any whitespace before the value.
        do {
            pos++;
        } while (pos < json.length() && Character.isWhitespace(json.charAt(pos)));
        // A leading quote means a string value, which yields null rather than a number.
        if (pos < json.length() && json.charAt(pos) != '"') {
            int end = pos;
            while (end < json.length() && "0123456789.-+eE".indexOf(json.charAt(end)) >= 0) end++;
            if (end == pos) return null;
            try {
                // The character set also accepts malformed runs such as "1-2", which parseDouble
                // rejects and this method reports as null.
                return Double.parseDouble(json.substring(pos, end));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Unquoted alphanumeric token (letters, digits, '.', '-') for {@code key}, or null. */
    public static String extractJsonToken(String json, String key) {
        if (json == null) return null;
        String quotedKey = "\"" + key + "\"";
        int keyPos = json.indexOf(quotedKey);
        if (keyPos < 0) return null;
        int pos = json.indexOf(':', quotedKey.length() + keyPos);
        if (pos < 0) return null;
        do {
            pos++;
        } while (pos < json.length() && Character.isWhitespace(json.charAt(pos)));
        int end = pos;
        // Example: "true" gives "true", -3.5 gives "-3.5", while a quoted string stops at the
        // quote and returns null.
        while (end < json.length()
                && "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-".indexOf(json.charAt(end)) >= 0) {
            end++;
        }
        return end > pos ? json.substring(pos, end) : null;
    }

    // ─────────────── Daily resync ───────────────

    /**
     * Schedule a silent resync alarm for tomorrow at 00:10 local time,
     * using {@code setAndAllowWhileIdle}.
     */
    public static void scheduleDailyResync(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        SharedPreferences prefs = context.getSharedPreferences("teltezo_adhan", Context.MODE_PRIVATE);
        String tz = prefs.getString("timezone", "");
        // The stored timezone is used when non-empty, otherwise the device default, matching the
        // rule in todayDateString.
        Calendar mid = Calendar.getInstance(
            (tz != null && !tz.isEmpty()) ? TimeZone.getTimeZone(tz) : TimeZone.getDefault());
        // Adding a day before fixing the time always targets the next calendar day, even when
        // called just after midnight.
        mid.add(Calendar.DAY_OF_YEAR, 1);
        mid.set(Calendar.HOUR_OF_DAY, 0);
        mid.set(Calendar.MINUTE, 10);
        mid.set(Calendar.SECOND, 0);
        mid.set(Calendar.MILLISECOND, 0);
        Intent resync = new Intent(context, AdhanAlarmReceiver.class);
        // The resync extra is what distinguishes this broadcast from the prayer alarms aimed at
        // the same receiver.
        resync.putExtra("resync", true);
        // Request code 99 lies outside the prayer and alert ranges, and UPDATE_CURRENT makes each
        // call replace the previous resync.
        PendingIntent pi = PendingIntent.getBroadcast(context, 99, resync,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // setAndAllowWhileIdle may run late in idle mode but still fires; the resync is not shown
        // in the system alarm UI.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, mid.getTimeInMillis(), pi);
        Log.i(TAG, "Daily resync scheduled @ " + mid.getTimeInMillis());
    }

    // ─────────────── Date helpers ───────────────

    public static String todayDateString(SharedPreferences prefs) {
        String tz = prefs.getString("timezone", null);
        Calendar c = Calendar.getInstance(
            (tz != null && !tz.isEmpty()) ? TimeZone.getTimeZone(tz) : TimeZone.getDefault());
        // Calendar.MONTH is zero-based, hence +1: January gives "01", producing the same format as
        // tmrIso and the cache date stamp.
        return String.format("%04d-%02d-%02d",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Return epoch millis for {@code timeHHmm} on the day AFTER {@code nowMs}
     * in the given timezone. Used to roll already-passed prayer alarms
     * forward to tomorrow.
     */
    public static long nextDayPrayerMillis(long nowMs, String timeHHmm, String tz) {
        // Converts the clock time against nowMs first, then moves that instant forward one
        // calendar day.
        long todayMs = PrayerUtils.parseTimeToMillis(nowMs, timeHHmm, tz);
        Calendar c = Calendar.getInstance(
            (tz != null && !tz.isEmpty()) ? TimeZone.getTimeZone(tz) : TimeZone.getDefault());
        c.setTimeInMillis(todayMs);
        // Adding DAY_OF_YEAR keeps the wall-clock time across a daylight-saving change and rolls
        // over month and year ends, unlike adding a fixed 24 hours.
        c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }

}
