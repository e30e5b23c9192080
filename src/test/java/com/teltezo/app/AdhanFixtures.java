/*
 * Shared plumbing for the adhan tests. It stores setups in the "teltezo_adhan" preferences, serves
 * timings and audio from local HttpServers through TestSupport.serve, and reads back Robolectric's
 * shadow alarms, started services and notifications. joined wraps any action that starts app
 * threads so that assertions run only after those threads and the main looper have gone quiet.
 * Subclasses of ServedTest add their servers to its list, and stopAll stops them after each test
 * and clears the teltezo.route system properties for both hosts.
 */
package com.teltezo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/** Adhan test plumbing: stored setups, a local timings API, the app's own threads joined. */
final class AdhanFixtures {

    /**
     * Every clock and alarm computation here uses this zone, which is also the timezone stored in
     * every setup.
     */
    static final String TZ = "Asia/Riyadh";
    static final String API = "api.aladhan.org";
    static final String AUDIO = "audio.example";
    static final String MADINAH = "https://" + AUDIO + "/Adzan-Madinah.mp3";

    static Context ctx() {
        return TestSupport.context();
    }

    /** A test that serves hosts locally: records the API's requests, stops its servers after. */
    public abstract static class ServedTest {
        /**
         * The servers' handler threads append to requests while the test thread reads it, hence
         * the copy-on-write list.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        final List<HttpServer> servers = new ArrayList<>();

        @After
        public void stopServers() {
            stopAll(servers);
        }
    }

    static SharedPreferences prefs() {
        return ctx().getSharedPreferences("teltezo_adhan", Context.MODE_PRIVATE);
    }

    /** Clock time minutes from now in TZ, "HH:mm". */
    static String clock(int minutes) {
        // Adds the minutes in TZ and prints only the hour and minute, so a day rollover wraps:
        // 23:50 plus 30 gives "00:20".
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(TZ));
        c.add(Calendar.MINUTE, minutes);
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** Tomorrow at hh:mm in TZ. */
    static long tomorrowAt(int hour, int minute) {
        // Seconds and milliseconds are zeroed so the result equals exactly an alarm built from an
        // "HH:mm" string, which lets tests compare with assertEquals instead of a tolerance.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(TZ));
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Dhuhr, Asr, Maghrib and Isha fall 30, 120, 180 and 240 minutes from now. Maghrib also
     * carries a " (+03)" suffix, so the tests cover a time with a trailing zone label.
     */
    static String timingsJson(String fajr, String sunrise) {
        return "{\"code\":200,\"data\":{\"timings\":{\"Fajr\":\"" + fajr + "\",\"Sunrise\":\"" + sunrise
                + "\",\"Dhuhr\":\"" + clock(30) + "\",\"Asr\":\"" + clock(120) + "\",\"Maghrib\":\""
                + clock(180) + " (+03)\",\"Isha\":\"" + clock(240) + "\"}}}";
    }

    /** Today: Fajr and Sunrise passed, the rest 30..240 min ahead; tomorrow the same, Fajr 00:05. */
    static HttpServer serveApi(List<String> requests, boolean tomorrow) throws Exception {
        // Today's Fajr 00:00 and Sunrise 00:01 are normally already past. When tomorrow is false,
        // the dated path is served with null and therefore answers 404.
        return serveTimings(requests, timingsJson("00:00", "00:01"), tomorrow ? timingsJson("00:05", "00:06") : null);
    }

    /** Serves today's and tomorrow's (a dated path) timings, 404 for any other path; records every request. */
    static HttpServer serveTimings(List<String> requests, String today, String tomorrow) throws Exception {
        return TestSupport.serve(API, exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String path = exchange.getRequestURI().getPath();
            // The first pattern matches both the coordinate and the city endpoint; a dated
            // dd-dd-dddd suffix selects tomorrow's body.
            String body = path.matches("/v1/timings(ByCity)?") ? today
                    : path.matches("/v1/timings(ByCity)?/\\d\\d-\\d\\d-\\d{4}") ? tomorrow : null;
            // A null body turns into a 404 with {"code":404}, so serveTimings(requests, null,
            // null) makes every timings request fail.
            TestSupport.body(body == null ? 404 : 200, "application/json",
                    (body == null ? "{\"code\":404}" : body).getBytes(StandardCharsets.UTF_8)).handle(exchange);
        });
    }

    static HttpServer serveAudio() throws Exception {
        // Serves 4096 zero bytes as audio, enough for the size check in AdhanJobsTest that expects
        // more than 1024 bytes.
        return TestSupport.serve(AUDIO, TestSupport.body(200, "audio/mpeg", new byte[4096]));
    }

    static void stopAll(List<HttpServer> servers) {
        for (HttpServer s : servers) s.stop(0);
        System.clearProperty("teltezo.route." + API);
        System.clearProperty("teltezo.route." + AUDIO);
    }

    /** City-only setup, adhan URL MADINAH, extra key/value pairs after. */
    static void storeCitySetup(Object... extra) {
        // clear() makes each setup start from empty preferences. Extras come as key then value,
        // and because they are put after the base keys they can override city or country. A value
        // that is not an Integer, Boolean or Long is cast to String, so any other type throws
        // ClassCastException.
        SharedPreferences.Editor e = prefs().edit().clear()
                .putString("city", "Riyadh").putString("country", "Saudi Arabia")
                .putString("timezone", TZ).putString("adhanUrl", MADINAH);
        for (int i = 0; i < extra.length; i += 2) {
            String k = (String) extra[i];
            Object v = extra[i + 1];
            if (v instanceof Integer) e.putInt(k, (Integer) v);
            else if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
            else if (v instanceof Long) e.putLong(k, (Long) v);
            else e.putString(k, (String) v);
        }
        // commit writes synchronously, so the setup is in place before any scheduling starts.
        assertTrue(e.commit());
    }

    static void schedule() throws InterruptedException {
        joined(() -> AdhanScheduler.scheduleAlarmsSafely(ctx()));
    }

    /** Runs action, then joins every thread the app started meanwhile (and threads those started). */
    static void joined(Runnable action) throws InterruptedException {
        // The snapshot taken before the action lets the loop tell the app's new threads apart from
        // those already running.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        // The loop ends only after three rounds in a row find no new thread. Each round idles the
        // main looper, since posted work can start further threads. Only threads with the default
        // "Thread-N" name are joined, each for at most 60 seconds, and then added to before so
        // they are not joined again.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Thread> fresh = new ArrayList<>();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && t.getName().matches("Thread-\\d+")) fresh.add(t);
            }
            for (Thread t : fresh) {
                t.join(60_000);
                before.add(t);
            }
            quiet = fresh.isEmpty() ? quiet + 1 : 0;
            Thread.sleep(10);
        }
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE));
    }

    static Intent saved(ScheduledAlarm a) {
        return shadowOf(a.operation).getSavedIntent();
    }

    static List<ScheduledAlarm> alarmsFor(Class<?> receiver) {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Matches on the class name of the saved intent's component, so only alarms aimed at
            // that receiver are kept.
            if (receiver.getName().equals(saved(a).getComponent().getClassName())) out.add(a);
        }
        return out;
    }

    /** The prayer alarm for prayer, or the resync alarm for "resync"; null when none is set. */
    static ScheduledAlarm prayerAlarm(String prayer) {
        for (ScheduledAlarm a : alarmsFor(AdhanAlarmReceiver.class)) {
            Intent i = saved(a);
            // && binds tighter than ||, so this reads as: the prayer extra matches, or the caller
            // asked for "resync" and the intent carries a resync extra. The first match is
            // returned.
            if (prayer.equals(i.getStringExtra("prayer")) || prayer.equals("resync") && i.hasExtra("resync")) return a;
        }
        return null;
    }

    /** Titles of the scheduled side alerts. */
    static List<String> alertTitles() {
        List<String> out = new ArrayList<>();
        for (ScheduledAlarm a : alarmsFor(PrayerAlertReceiver.class)) out.add(saved(a).getStringExtra("title"));
        return out;
    }

    static Intent nextStartedService() {
        // Returns and removes the oldest recorded service start, or null when none is left, so
        // successive calls walk through the starts in order.
        return shadowOf((Application) ctx()).getNextStartedService();
    }

    static Notification notification(int id) {
        return shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static Intent adhanIntent(String prayer, String url) {
        // Carries the same extras a fired prayer alarm gives the service, with prayerNameAr looked
        // up in PrayerUtils.adhanTexts.
        return new Intent(ctx(), AdhanService.class).putExtra("prayer", prayer)
                .putExtra("prayerNameAr", PrayerUtils.adhanTexts.get(prayer)).putExtra("audioUrl", url);
    }

    /** Starts AdhanService with intent as the system does and runs the posted player callbacks. */
    static ServiceController<AdhanService> startAdhan(Intent intent) {
        // The service is created and sent start id 1 with flags 0. The main looper is then idled
        // so that player callbacks posted during the start run before the caller asserts.
        ServiceController<AdhanService> c = Robolectric.buildService(AdhanService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }
}
