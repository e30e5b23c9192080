/*
 * End-to-end tests of the adhan jobs, each entered the way the page or the system starts it:
 * setAdhanSetup, the scheduling pass, fired prayer, resync and side-alert alarms, the boot
 * broadcast, the network callback, and AdhanService started from an alarm's intent. Each test
 * serves timings, and audio where needed, through ServedTest and stores or pushes a setup. It then
 * runs the entry point inside joined and inspects shadow alarms, started services, notifications
 * and the media player. Several tests fire an alarm that an earlier step scheduled, so the later
 * assertions depend on that schedule.
 */
package com.teltezo.app;

import static com.teltezo.app.AdhanFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

/** Each adhan job run from its own start, as the page and the system start it. */
@RunWith(RobolectricTestRunner.class)
public class AdhanJobsTest extends AdhanFixtures.ServedTest {

    private static File cachedMadinah() {
        return app.location.AppLocationUtils.getAdhanFile(ctx(), MADINAH);
    }

    /**
     * The tolerance is two minutes because the served times are truncated to the minute. For
     * example, at 13:45:50 clock(30) yields "14:15", which is 50 seconds before now plus 30
     * minutes.
     */
    private static void assertAbout(long expected, ScheduledAlarm alarm) {
        assertTrue(alarm.triggerAtTime + " vs " + expected, Math.abs(alarm.triggerAtTime - expected) <= 120_000);
    }

    @Test
    public void pageSavesCoordinateSetupAndItsPrayersAreScheduled() throws Exception {
        servers.add(serveApi(requests, true));
        servers.add(serveAudio());
        String json = "{\"country\":\"السعودية\",\"city\":\"الرياض\",\"timezone\":\"" + TZ + "\","
                + "\"latitude\":24.7136,\"longitude\":46.6753,\"method\":\"4\",\"adhanUrl\":\"" + MADINAH + "\","
                + "\"adhanEnabled\":true,\"remindEnabled\":true,\"alertBeforeMin\":\"10\","
                + "\"prayerAlerts\":{\"Dhuhr\":{\"adhan\":true,\"before\":true},\"Asr\":{\"adhan\":false}}}";
        // A leftover file placed next to the cached adhan; the setup is expected to delete it
        // while caching MADINAH.
        File stale = new File(cachedMadinah().getParentFile(), "adhan-stale.mp3");
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
        long now = System.currentTimeMillis();
        joined(() -> new WebBridge(ctx()).setAdhanSetup(json));

        // With latitude and longitude in the setup, the first request uses the coordinate
        // endpoint, with the method string "4" and the URL-encoded timezone.
        assertTrue(requests.get(0), requests.get(0).startsWith(
                "/v1/timings?latitude=24.7136&longitude=46.6753&method=4&timezonestring=Asia%2FRiyadh"));
        assertTrue(cachedMadinah().length() > 1024);
        assertFalse(stale.exists());
        assertEquals(MADINAH, saved(prayerAlarm("Dhuhr")).getStringExtra("audioUrl"));
        assertAbout(now + 30 * 60_000, prayerAlarm("Dhuhr"));
        // The Asr entry has adhan false, so no alarm is set for it even though adhanEnabled is
        // true.
        assertNull(prayerAlarm("Asr"));
        // The only side alert is Dhuhr "before" with alertBeforeMin "10": Dhuhr at 30 minutes
        // minus 10 puts it at about 20 minutes.
        assertEquals(1, alarmsFor(PrayerAlertReceiver.class).size());
        assertAbout(now + 20 * 60_000, alarmsFor(PrayerAlertReceiver.class).get(0));
    }

    @Test
    public void schedulingPassForCityOnlySetupSetsPrayersAlertsAndResync() throws Exception {
        servers.add(serveApi(requests, true));
        storeCitySetup("alert_Isha_after", true);
        long now = System.currentTimeMillis();
        schedule();

        // A city-only setup goes to timingsByCity, with the space in the country encoded as + and
        // method 4 filled in although none was stored. The second request asks for tomorrow on the
        // dated path.
        assertEquals("/v1/timingsByCity?city=Riyadh&country=Saudi+Arabia&method=4&timezonestring=Asia%2FRiyadh",
                requests.get(0));
        assertTrue(requests.get(1), requests.get(1).matches("/v1/timingsByCity/\\d\\d-\\d\\d-\\d{4}\\?city=Riyadh.*"));
        // The six AdhanAlarmReceiver alarms include the resync alarm that prayerAlarm("resync")
        // finds.
        assertEquals(6, alarmsFor(AdhanAlarmReceiver.class).size());
        // Today's Fajr has passed, so the alarm takes tomorrow's served 00:05 exactly.
        assertEquals(tomorrowAt(0, 5), prayerAlarm("Fajr").triggerAtTime);
        assertAbout(now + 180 * 60_000, prayerAlarm("Maghrib"));
        assertEquals(tomorrowAt(0, 10), prayerAlarm("resync").triggerAtTime);
        assertEquals(List.of("أذكار بعد صلاة العشاء"), alertTitles());
        // Isha at 240 minutes plus 10 gives 250, so the "after" offset is 10 minutes when
        // alertAfterMin is not stored.
        assertAbout(now + 250 * 60_000, alarmsFor(PrayerAlertReceiver.class).get(0));
    }

    @Test
    public void prayerAlarmFiresAdhanServiceOrSilentFajrNotice() throws Exception {
        servers.add(serveApi(requests, true));
        storeCitySetup("fajrAdhanEnabled", false);
        schedule();

        joined(() -> alarms().fireAlarm(prayerAlarm("Dhuhr")));
        Intent started = nextStartedService();
        assertEquals(AdhanService.class.getName(), started.getComponent().getClassName());
        assertEquals("Dhuhr", started.getStringExtra("prayer"));
        assertEquals(MADINAH, started.getStringExtra("audioUrl"));

        // With fajrAdhanEnabled false, the Fajr alarm starts no service and instead posts
        // notification 2002 with that title.
        joined(() -> alarms().fireAlarm(prayerAlarm("Fajr")));
        assertNull(nextStartedService());
        assertEquals("حان الآن أذان الفجر", notification(2002).extras.getString(Notification.EXTRA_TITLE));

        int before = requests.size();
        // The resync alarm makes exactly one timings request and leaves a resync alarm scheduled
        // again.
        joined(() -> alarms().fireAlarm(prayerAlarm("resync")));
        assertEquals(before + 1, requests.size());
        assertNotNull(prayerAlarm("resync"));
    }

    @Test
    public void adhanServicePlaysTheCachedFileAndStopsOnItsNotificationAction() throws Exception {
        // Every data source reports a 60-second duration, which lets the shadow player prepare and
        // reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // playing is static and outlives a test, so it is reset before the service runs.
        AdhanService.playing = false;
        servers.add(serveApi(requests, true));
        servers.add(serveAudio());
        storeCitySetup();
        schedule();
        joined(() -> alarms().fireAlarm(prayerAlarm("Dhuhr")));

        ServiceController<AdhanService> c = startAdhan(nextStartedService());
        AdhanService s = c.get();
        // sourceType 1 goes together with the cached file's path as the data source, so the cached
        // copy is played rather than the URL.
        assertEquals(1, s.sourceType);
        assertEquals(DataSource.toDataSource(cachedMadinah().getAbsolutePath()), shadowOf(s.mp).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(s.mp).getState());
        assertTrue(AdhanService.playing);

        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(2001, shadowOf(s).getLastForegroundNotificationId());
        // The first action of the foreground notification is delivered back as start id 2, and
        // that start makes the service stop itself.
        c.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        // destroy releases the player, clears both static flags and abandons audio focus, as the
        // assertions below check.
        c.destroy();
        assertNull(s.mp);
        assertFalse(AdhanService.playing);
        assertFalse(AdhanService.mediaSessionActive);
        assertNotNull(shadowOf((AudioManager) ctx().getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void sideAlertFiresItsNotificationAndReschedules() throws Exception {
        servers.add(serveApi(requests, true));
        storeCitySetup("alert_Isha_after", true);
        schedule();
        int before = requests.size();

        joined(() -> alarms().fireAlarm(alarmsFor(PrayerAlertReceiver.class).get(0)));
        Notification n = notification(300 + 50 + 2 + 4000);
        assertEquals("أذكار بعد صلاة العشاء", n.extras.getString(Notification.EXTRA_TITLE));
        // Firing the alert costs one more timings request and still leaves exactly one side alert,
        // so it replaced itself instead of adding a duplicate.
        assertEquals(before + 1, requests.size());
        assertEquals(1, alarmsFor(PrayerAlertReceiver.class).size());
    }

    @Test
    public void bootAndReturningNetworkReschedule() throws Exception {
        servers.add(serveApi(requests, true));
        storeCitySetup();
        joined(() -> ctx().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        // Boot triggers the same pass as schedule, with two requests for today and tomorrow.
        assertEquals(2, requests.size());
        assertNotNull(prayerAlarm("Dhuhr"));

        ConnectivityManager cm = ctx().getSystemService(ConnectivityManager.class);
        NetworkResyncCallback callback = new NetworkResyncCallback(ctx(), 0);
        joined(() -> callback.onAvailable(cm.getActiveNetwork()));
        // The first onAvailable resyncs with one request. The second, moments later, is throttled
        // and makes none.
        assertEquals(3, requests.size());
        joined(() -> callback.onAvailable(cm.getActiveNetwork()));
        assertEquals(3, requests.size());
    }
}
