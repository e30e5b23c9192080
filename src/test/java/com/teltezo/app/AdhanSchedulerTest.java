/*
 * Tests the rules beneath the setup and the scheduling pass. These cover the order in which
 * AdhanScheduler.resolveTimings picks a timings source, how the calculation method is validated,
 * migrated and chosen by country, and how the request URL is built. They also cover rolling passed
 * prayers to tomorrow, locale-independent dates, the Fajr audio URL, disabled switches, reminder
 * and Friday naming, parsing of pushed setups and network resync throttling. Pure helpers are
 * called directly. Everything else stores a setup or pushes JSON through page, runs the pass, and
 * reads back alarms and preferences via AdhanFixtures.
 */
package com.teltezo.app;

import static com.teltezo.app.AdhanFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Pair;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** The rules the setup and the scheduling pass rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdhanSchedulerTest extends AdhanFixtures.ServedTest {

    /**
     * Runs setAdhanSetup the way the page calls it and waits for every thread it starts.
     */
    private static void page(String json) throws InterruptedException {
        joined(() -> new WebBridge(ctx()).setAdhanSetup(json));
    }

    @Test
    public void timingsResolveThroughFourTiersInOrderElseNone() throws Exception {
        // A live map with any entry wins as "aladhan", even with a cache present.
        HashMap<String, String> live = new HashMap<>(Map.of("Fajr", "04:00"));
        String cache = timingsJson("04:10", "05:40");
        String today = AdhanScheduler.todayDateString(prefs());
        // Drops the zero after each dash and adds surrounding spaces, so the cache-today match
        // must trim and tolerate unpadded dates.
        String unpadded = " " + today.replace("-0", "-") + " ";
        assertEquals("aladhan", AdhanScheduler.resolveTimings(live, cache, "2000-01-01", today, 24.7, 46.7, 4, TZ).second);
        // An empty live map counts as no live data and falls through to the cache dated today.
        Pair<HashMap<String, String>, String> cached = AdhanScheduler.resolveTimings(new HashMap<>(), cache, unpadded, today, 24.7, 46.7, 4, TZ);
        assertEquals("cache-today", cached.second);
        assertEquals("04:10", cached.first.get("Fajr"));
        // A stale cache date with valid coordinates falls through to the offline astronomical
        // calculation, which yields six times.
        Pair<HashMap<String, String>, String> astro = AdhanScheduler.resolveTimings(null, cache, "2000-01-01", today, 24.7, 46.7, 4, TZ);
        assertEquals("offline-astro", astro.second);
        assertEquals(6, astro.first.size());
        // A cache holding no timings is not used even when dated today.
        assertEquals("offline-astro", AdhanScheduler.resolveTimings(null, "{}", today, today, 24.7, 46.7, 4, TZ).second);
        // A NaN coordinate rules out the astronomical tier, so only the stale cache remains.
        assertEquals("cache-stale", AdhanScheduler.resolveTimings(null, cache, "2000-01-01", today, Double.NaN, 46.7, 4, TZ).second);
        // With no live data, no cache and no coordinates the result is "none" with a null map.
        Pair<HashMap<String, String>, String> none = AdhanScheduler.resolveTimings(null, null, null, today, Double.NaN, Double.NaN, 4, TZ);
        assertEquals("none", none.second);
        assertNull(none.first);

        // Every request now gets a 404 and the city setup has no coordinates or cache, so the pass
        // sets nothing but the resync alarm.
        servers.add(serveTimings(requests, null, null));
        storeCitySetup();
        schedule();
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertNotNull(prayerAlarm("resync"));
    }

    @Test
    public void methodIsValidatedAndMigrated() throws Exception {
        servers.add(serveTimings(requests, null, null));
        // Method 0 is not accepted: the getter returns 4 and writes 4 back to the preferences.
        storeCitySetup("method", 0);
        assertEquals(4, AdhanScheduler.getCalculationMethod(prefs()));
        assertEquals(4, prefs().getInt("method", 0));
        // For Jordan, stored method 5 is sent as 23 in the URL.
        storeCitySetup("method", 5, "country", "Jordan");
        assertTrue(AdhanScheduler.buildTimingsUrl(prefs()).contains("&method=23&"));
        // With an empty country, the stored 5 is kept as is.
        storeCitySetup("method", 5, "city", "Cairo", "country", "");
        assertEquals(5, AdhanScheduler.getCalculationMethod(prefs()));
        // With no method stored for this setup, 4 is returned and also persisted.
        storeCitySetup();
        assertEquals(4, AdhanScheduler.getCalculationMethod(prefs()));
        assertEquals(4, prefs().getInt("method", 0));

        // For Egypt, an unknown name and the unknown number "99" both give 5, while the named
        // method gives 4.
        page("{\"country\":\"Egypt\",\"city\":\"Giza\",\"method\":\"not-a-method\"}");
        assertEquals(5, prefs().getInt("method", 0));
        page("{\"country\":\"Egypt\",\"city\":\"Giza\",\"method\":\"Umm al-Qura University\"}");
        assertEquals(4, prefs().getInt("method", 0));
        page("{\"country\":\"Egypt\",\"city\":\"Giza\",\"method\":\"99\"}");
        assertEquals(5, prefs().getInt("method", 0));
    }

    @Test
    public void urlUsesBothCoordinatesElseTheCity() throws Exception {
        // Only latitude is stored, so the city endpoint is used with UTF-8 percent-encoding, and
        // no timezonestring is added since no timezone is stored.
        SharedPreferences.Editor e = prefs().edit().clear().putString("city", "مكة المكرمة")
                .putString("country", "السعودية").putString("latitude", "21.42").putInt("method", 4);
        e.commit();
        assertEquals("https://api.aladhan.org/v1/timingsByCity?city=%D9%85%D9%83%D8%A9+%D8%A7%D9%84%D9%85%D9%83%D8%B1%D9%85%D8%A9"
                + "&country=%D8%A7%D9%84%D8%B3%D8%B9%D9%88%D8%AF%D9%8A%D8%A9&method=4", AdhanScheduler.buildTimingsUrl(prefs()));
        e.putString("longitude", "39.83").putString("timezone", TZ).commit();
        assertEquals("https://api.aladhan.org/v1/timings?latitude=21.42&longitude=39.83&method=4&timezonestring=Asia%2FRiyadh",
                AdhanScheduler.buildTimingsUrl(prefs()));
    }

    @Test
    public void passedPrayersAndAlertsRollToTodaysTimeTomorrowWhenTomorrowIsUnknown() throws Exception {
        // Tomorrow's request gets a 404, so the passed Fajr "00:00" and its "after" alert with
        // offset 0 both move to 00:00 tomorrow, the same value nextDayPrayerMillis returns.
        servers.add(serveApi(requests, false));
        storeCitySetup("alert_Fajr_after", true, "alertAfterMin", 0);
        schedule();
        assertEquals(tomorrowAt(0, 0), prayerAlarm("Fajr").triggerAtTime);
        assertEquals(tomorrowAt(0, 0), alarmsFor(PrayerAlertReceiver.class).get(0).triggerAtTime);
        assertEquals(tomorrowAt(0, 0), AdhanScheduler.nextDayPrayerMillis(System.currentTimeMillis(), "00:00", TZ));
    }

    @Test
    public void tomorrowIsAskedForInAsciiDigitsOnAnArabicPhone() throws Exception {
        servers.add(serveApi(requests, true));
        storeCitySetup();
        Locale device = Locale.getDefault();
        // Under this locale, default-locale formatting can print non-ASCII digits. The dated
        // request must still match \d, and the device locale is restored in finally.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            schedule();
        } finally {
            Locale.setDefault(device);
        }
        assertTrue(requests.toString(), requests.get(requests.size() - 1).matches("/v1/timingsByCity/\\d\\d-\\d\\d-\\d{4}\\?city=Riyadh.*"));
        assertEquals(tomorrowAt(0, 5), prayerAlarm("Fajr").triggerAtTime);
    }

    @Test
    public void fajrTakesItsOwnUrlUnlessEmpty() throws Exception {
        servers.add(serveApi(requests, true));
        String fajrUrl = "https://" + AUDIO + "/Fajr%20Adhan.mp3";
        // fajrAdhanUrl applies to Fajr only, Isha keeps adhanUrl, and an empty fajrAdhanUrl falls
        // back to adhanUrl.
        storeCitySetup("fajrAdhanUrl", fajrUrl);
        schedule();
        assertEquals(fajrUrl, saved(prayerAlarm("Fajr")).getStringExtra("audioUrl"));
        assertEquals(MADINAH, saved(prayerAlarm("Isha")).getStringExtra("audioUrl"));
        storeCitySetup("fajrAdhanUrl", "");
        schedule();
        assertEquals(MADINAH, saved(prayerAlarm("Fajr")).getStringExtra("audioUrl"));
    }

    @Test
    public void disabledAdhanAndAlertsAreCancelled() throws Exception {
        servers.add(serveApi(requests, true));
        // The three %s fill adhanEnabled, Isha's adhan switch and Isha's "after" switch, in that
        // order.
        String setup = "{\"city\":\"Riyadh\",\"country\":\"Saudi Arabia\",\"timezone\":\"" + TZ + "\",\"adhanUrl\":\"" + MADINAH
                + "\",\"adhanEnabled\":%s,\"prayerAlerts\":{\"Isha\":{\"adhan\":%s,\"after\":%s}}}";
        page(String.format(setup, true, true, true));
        assertEquals(6, alarmsFor(AdhanAlarmReceiver.class).size());
        assertEquals(1, alarmsFor(PrayerAlertReceiver.class).size());

        // Turning off only Isha's adhan removes that alarm and keeps the others.
        page(String.format(setup, true, false, true));
        assertNull(prayerAlarm("Isha"));
        assertNotNull(prayerAlarm("Asr"));
        // With adhanEnabled false, one AdhanAlarmReceiver alarm remains. Isha's "after" alert
        // survives because it does not depend on the adhan switch.
        page(String.format(setup, false, true, true));
        assertEquals(1, alarmsFor(AdhanAlarmReceiver.class).size());
        assertEquals(1, alarmsFor(PrayerAlertReceiver.class).size());
        page(String.format(setup, false, true, false));
        assertEquals(0, alarmsFor(PrayerAlertReceiver.class).size());
    }

    /**
     * Returns the Friday word when dayMs falls on a Friday in TZ, else the ordinary Dhuhr word.
     */
    private static String dhuhrWord(long dayMs) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(TZ));
        c.setTimeInMillis(dayMs);
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY ? "الجمعة" : "الظهر";
    }

    /**
     * Finds the first side alert whose title starts with titleStart; get throws
     * NoSuchElementException when none matches.
     */
    private static long alertAt(String titleStart) {
        return alarmsFor(PrayerAlertReceiver.class).stream()
                .filter(a -> saved(a).getStringExtra("title").startsWith(titleStart)).findFirst().get().triggerAtTime;
    }

    @Test
    public void beforeNeedsTheReminderSwitchSunriseHasNoIqamaAndFridayRenamesDhuhr() throws Exception {
        servers.add(serveApi(requests, true));
        storeCitySetup("remindEnabled", false, "alertBeforeMin", 60, "alert_Sunrise_before", true,
                "alert_Sunrise_iqama", true, "alert_Sunrise_after", true, "alert_Dhuhr_before", true, "alert_Dhuhr_after", true);
        schedule();
        List<String> titles = alertTitles();
        // With reminders off, both "before" alerts are dropped and Sunrise's iqama alert is never
        // set. That leaves Sunrise's "after" alert and Dhuhr's "after" alert.
        assertEquals(2, titles.size());
        assertTrue(titles.contains("أشرقت الشمس"));
        long after = alertAt("أذكار");
        // The "after" alert fires 10 minutes past Dhuhr, so subtracting 10 minutes names the
        // prayer's own day.
        assertTrue(titles.contains("أذكار بعد صلاة " + dhuhrWord(after - 10 * 60_000)));
        long dhuhr = prayerAlarm("Dhuhr").triggerAtTime;
        assertEquals("أذان " + dhuhrWord(dhuhr), saved(prayerAlarm("Dhuhr")).getStringExtra("prayerNameAr"));

        prefs().edit().putBoolean("remindEnabled", true).commit();
        schedule();
        // With reminders on, the Dhuhr and Sunrise "before" alerts are added, making 4. The Dhuhr
        // one fires 60 minutes early, so 60 minutes are added to name its day.
        assertEquals(4, alertTitles().size());
        long before = alertAt("اقترب وقت صلاة");
        assertTrue(alertTitles().contains("اقترب وقت صلاة " + dhuhrWord(before + 60 * 60_000)));
        assertTrue(alertTitles().contains("اقترب وقت الشروق"));
    }

    @Test
    public void setupParsesAlertMatrixClampsMinutesAndCachesPushedTimes() throws Exception {
        servers.add(serveTimings(requests, null, null));
        // Switches accept "true", 1 and "1" as on and false or "0" as off. alertBeforeMin 200 is
        // clamped to 120, -5 to 0, and "abc" is not stored. The pushed times are cached with their
        // date zero-padded.
        page("{\"city\":\"Riyadh\",\"country\":\"Saudi Arabia\",\"remindEnabled\":\"false\","
                + "\"alertBeforeMin\":\"200\",\"alertAfterMin\":-5,\"alertIqamaMin\":\"abc\","
                + "\"prayerAlerts\":{\"Fajr\":{\"before\":\"true\",\"after\":1,\"iqama\":false,\"adhan\":\"0\"},"
                + "\"Maghrib\":{\"iqama\":\"1\"}},\"times\":{\"date\":\"2026-3-5\",\"Fajr\":\"04:10\",\"Isha\":\"19:40\"}}");
        SharedPreferences p = prefs();
        assertTrue(p.getBoolean("alert_Fajr_before", false));
        assertTrue(p.getBoolean("alert_Fajr_after", false));
        assertFalse(p.getBoolean("alert_Fajr_iqama", true));
        assertFalse(p.getBoolean("alert_Fajr_adhan", true));
        assertTrue(p.getBoolean("alert_Maghrib_iqama", false));
        // Prayers absent from the matrix get no key at all, rather than a stored false.
        assertFalse(p.contains("alert_Isha_after"));
        assertFalse(p.getBoolean("remindEnabled", true));
        assertEquals(120, p.getInt("alertBeforeMin", -1));
        assertEquals(0, p.getInt("alertAfterMin", -1));
        assertFalse(p.contains("alertIqamaMin"));
        assertEquals("2026-03-05", p.getString("cached_timings_date", null));
        // The cached JSON keeps only the pushed prayer times; the date goes into
        // cached_timings_date instead.
        assertEquals(Map.of("Fajr", "04:10", "Isha", "19:40"), PrayerUtils.parseTimings(p.getString("cached_timings_json", null)));

        // Times pushed without a date are stamped with today's date string.
        page("{\"city\":\"Riyadh\",\"times\":{\"Dhuhr\":\"12:00\"}}");
        assertEquals(AdhanScheduler.todayDateString(prefs()), prefs().getString("cached_timings_date", null));
    }

    @Test
    public void networkResyncRunsAtMostOncePerTenMinutes() throws Exception {
        servers.add(serveApi(requests, true));
        long nineAgo = System.currentTimeMillis() - 9 * 60_000;
        storeCitySetup("last_net_resync_ms", nineAgo);
        NetworkResyncCallback callback = new NetworkResyncCallback(ctx(), 0);
        // The last resync was nine minutes ago, under the ten-minute gap, so no request is made
        // and the stamp is left unchanged.
        joined(() -> callback.onAvailable(null));
        assertEquals(0, requests.size());
        assertEquals(nineAgo, prefs().getLong("last_net_resync_ms", 0));

        prefs().edit().putLong("last_net_resync_ms", System.currentTimeMillis() - 11 * 60_000).commit();
        // At eleven minutes the resync runs, makes the two requests for today and tomorrow, and
        // renews the stamp to the current time.
        joined(() -> callback.onAvailable(null));
        assertEquals(2, requests.size());
        assertTrue(System.currentTimeMillis() - prefs().getLong("last_net_resync_ms", 0) < 60_000);
    }
}
