/*
 * Robolectric tests for the prayer countdown notification. They write location and cached timings
 * into the "teltezo_adhan" preferences, switch the countdown on through WebBridge, and check the
 * notification title, big view and picture. They also check the rollover alarm set at the next
 * prayer's minute, a guard alarm about 15 minutes ahead, the foreground PrayerNotifService, and
 * the teardown once the switch is off. All times are offsets from now in a zone where it is
 * currently noon hour, so the HH:mm strings stay on today's date.
 */
package com.teltezo.app;

import static com.teltezo.app.PrayerNotifHelper.ACTION_GUARD;
import static com.teltezo.app.PrayerNotifHelper.ACTION_ROLLOVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PrayerNotifTest {

    /**
     * One hour in milliseconds.
     */
    private static final long H = 3_600_000L;
    /**
     * Prayer names in the order times() pairs them with its arguments.
     */
    private static final String[] KEYS = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};

    private final Application app = (Application) TestSupport.context();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /** A zone where it is now between 12:00 and 13:00, so times a few hours either side stay on today's date. */
    private final String tz = String.format(Locale.ROOT, "GMT%+03d:00", 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour());
    private final ZoneId zone = ZoneId.of(tz);
    /**
     * Taken once per test so every derived time shares the same base.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void forgetDisplayedPrayer() {
        // PrayerNotifHelper keeps these in statics, so each test clears them to -1 and null.
        PrayerNotifHelper.sDisplayedPrayerTime = -1L;
        PrayerNotifHelper.cachedCountdownBitmap = null;
        PrayerNotifHelper.cachedBitmapPrayerTime = -1L;
    }

    /** Today's timings for KEYS in order, as the page pushes them into the cache. */
    private String times(long... ms) {
        // Builds a JSON fragment of "Name":"HH:mm" pairs in the test zone, e.g.
        // "Fajr":"06:10","Dhuhr":"11:40". Passing fewer values than KEYS yields fewer entries.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ms.length; i++) {
            sb.append(i == 0 ? "" : ",").append('"').append(KEYS[i]).append("\":\"")
                    .append(DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(ms[i]).atZone(zone))).append('"');
        }
        return sb.toString();
    }

    /**
     * Uses commit so the values are written before the helper reads them. The cache date is today
     * in the test zone.
     */
    private void store(String timings) {
        app.getSharedPreferences("teltezo_adhan", Context.MODE_PRIVATE).edit()
                .putString("latitude", "21.4225").putString("longitude", "39.8262")
                .putString("timezone", tz).putInt("method", 4)
                .putString("cached_timings_json", "{\"data\":{\"timings\":{" + timings + "}}}")
                .putString("cached_timings_date", LocalDate.now(zone).toString()).commit();
    }

    /**
     * Drops seconds and millis, e.g. 125_000 becomes 120_000, because HH:mm timings carry only
     * minutes.
     */
    private static long minute(long ms) {
        return ms - ms % 60_000L;
    }

    /**
     * Finds the scheduled alarm whose intent has the given action. Returns null when none is
     * armed.
     */
    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    private void fire(String action) {
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        Notification n = shadowOf(nm).getNotification(PrayerNotifHelper.NOTIF_ID);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * Builds the service from the intent the app last asked to start.
     */
    private PrayerNotifService startService() {
        Intent start = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(PrayerNotifService.class, start).create().startCommand(0, 1).get();
    }

    @Test
    public void pageTurnsTheCountdownOnItFollowsThePrayersAndGoesWhenTurnedOff() {
        long asr = now + 2 * H;
        long maghrib = now + 5 * H;
        store(times(now - 6 * H, now - H, asr, maghrib, now + 7 * H));
        WebBridge page = new WebBridge(app);
        page.setPrayerNotifEnabled(true);

        Notification n = shadowOf(nm).getNotification(PrayerNotifHelper.NOTIF_ID);
        // Asr is 2h away, and truncating it to the minute plus elapsed time leaves a countdown of
        // 01:59:xx, hence "01:5".
        assertTrue(title(), title().contains(" العصر — متبقي 01:5"));
        assertNotNull(n.bigContentView);
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(minute(asr), alarm(ACTION_ROLLOVER).triggerAtTime);
        // The guard alarm is about 15 minutes out, allowing 5s for elapsed time.
        assertEquals(now + 15 * 60_000L, alarm(ACTION_GUARD).triggerAtTime, 5_000L);

        PrayerNotifService service = startService();
        assertEquals(PrayerNotifHelper.NOTIF_ID, shadowOf(service).getLastForegroundNotificationId());
        nm.cancel(PrayerNotifHelper.NOTIF_ID);
        // Cancelling behind the service's back is undone by its tick within a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull("the tick re-posts it", title());

        // Asr has come: the rollover moves the notification and its next alarm on to Maghrib.
        store(times(now - 6 * H, now - H, now - 60_000L, maghrib, now + 7 * H));
        fire(ACTION_ROLLOVER);
        // After the rollover, Maghrib 5h away shows 04:5x, and the next rollover moves to
        // Maghrib's minute.
        assertTrue(title(), title().contains(" المغرب — متبقي 04:5"));
        assertEquals(minute(maghrib), alarm(ACTION_ROLLOVER).triggerAtTime);

        // Switching off removes the notification, every alarm and the service.
        page.setPrayerNotifEnabled(false);
        assertNull(title());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertEquals(PrayerNotifService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void afterIshaTheNextPrayerIsTomorrowsFajrAndFridayDhuhrIsNamedJumuah() {
        long fajr = now - 6 * H;
        // Every prayer today has passed, so the next prayer is Fajr at the same minute tomorrow.
        store(times(fajr, now - 4 * H, now - 3 * H, now - 2 * H, now - H));
        NextPrayer next = PrayerNotifHelper.resolveNextPrayer(app);
        assertEquals("الصلاة القادمة: الفجر", next.title);
        assertEquals(minute(fajr) + 24 * H, next.time);
        PrayerNotifHelper.showOrUpdate(app);
        assertEquals(next.time, alarm(ACTION_ROLLOVER).triggerAtTime);

        // Hours past 23 roll onto the following days: Dhuhr at 14:00 on the coming Friday, then on the Saturday.
        int toFriday = (DayOfWeek.FRIDAY.getValue() - LocalDate.now(zone).getDayOfWeek().getValue() + 7) % 7;
        // For example, if today is Wednesday, toFriday is 2 and Dhuhr is "62:00", i.e. Friday
        // 14:00. Adding 24 more hours gives Saturday, which keeps the plain name.
        store(times(fajr) + ",\"Dhuhr\":\"" + (24 * toFriday + 14) + ":00\"");
        assertEquals("الجمعة", PrayerNotifHelper.resolveNextPrayer(app).name);
        store(times(fajr) + ",\"Dhuhr\":\"" + (24 * toFriday + 38) + ":00\"");
        assertEquals("الظهر", PrayerNotifHelper.resolveNextPrayer(app).name);
    }

    @Test
    public void countdownAndTwelveHourArabicDigitFormats() {
        // Leftover milliseconds are dropped: 999 ms does not round up.
        assertEquals("05:32:46", PrayerNotifHelper.formatCountdown((5 * 3600 + 32 * 60 + 46) * 1000L + 999));
        assertEquals("00:00:00", PrayerNotifHelper.formatCountdown(0));
        // With false, the hour is converted to 12-hour form with Arabic-Indic digits. With true,
        // Western digits are kept even for Arabic-Indic input. An hour past 23 is returned as
        // given.
        assertEquals("٥:٠٥ م", PrayerNotifHelper.formatPrayerTime("17:05", false));
        assertEquals("١٢:٣٠ ص", PrayerNotifHelper.formatPrayerTime("00:30", false));
        assertEquals("12:00 م", PrayerNotifHelper.formatPrayerTime("١٢:٠٠", true));
        assertEquals("25:00", PrayerNotifHelper.formatPrayerTime("25:00", false));
        // 7_500_000 ms is 2h 05m 00s.
        assertEquals("الصلاة القادمة 5:05 م العصر — متبقي 02:05:00",
                PrayerNotifHelper.buildStyledTitle(7_500_000L, "العصر", "17:05").toString());
    }

    @Test
    public void swipeRepostsWhileEnabledAndAlarmsTearEverythingDownOnceDisabled() throws Exception {
        store(times(now - 6 * H, now - H, now + 2 * H, now + 5 * H, now + 7 * H));
        new WebBridge(app).setPrayerNotifEnabled(true);
        Notification n = shadowOf(nm).getNotification(PrayerNotifHelper.NOTIF_ID);
        nm.cancel(PrayerNotifHelper.NOTIF_ID);
        // Firing the delete intent after a swipe re-posts the notification while the switch is on,
        // and a fired guard alarm arms itself again.
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(title());
        fire(ACTION_GUARD);
        assertNotNull("re-armed", alarm(ACTION_GUARD));

        // The switch is off while the alarms are still armed: the next one to fire tears everything down.
        app.getSharedPreferences("teltezo_prayer_notif", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
        // With the stored switch off, the next guard alarm removes the notification and the
        // rollover alarm, and stops the service.
        fire(ACTION_GUARD);
        assertNull(title());
        assertNull(alarm(ACTION_ROLLOVER));
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Once disabled, a swipe does not bring the notification back, and a service start that
        // still arrives stops itself.
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(title());
        assertTrue(shadowOf(startService()).isStoppedBySelf());
    }
}
