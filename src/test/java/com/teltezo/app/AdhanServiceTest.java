/*
 * Drives AdhanService under Robolectric and checks which audio source it picks for each prayer and
 * URL, how a player error falls back, and what the volume keys, the lower-volume action and audio
 * focus loss do. Each case starts the service through the fixture helpers, then reads its player,
 * source type and stop state through Robolectric shadows. Every media source is made playable
 * before each test, so only the service's own choices decide each outcome.
 */
package com.teltezo.app;

import static com.teltezo.app.AdhanFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** AdhanService's source order, its single fallback, and what stops or lowers it. */
@RunWith(RobolectricTestRunner.class)
public class AdhanServiceTest {

    private static final String FAJR = "https://" + AUDIO + "/Al-fajr.mp3";
    private static final String UNKNOWN = "https://" + AUDIO + "/other-muezzin.mp3";

    @Before
    public void playableSources() {
        // Every data source reports a 60-second clip with no preparation delay, so any URL, cached
        // file or bundled clip can reach the started state.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // The playing flag is static, so it is cleared here to keep one test's playback from
        // showing up in the next.
        AdhanService.playing = false;
        TestSupport.setOnline(true);
    }

    /**
     * Starts the service and fails at once unless its player reached STARTED, so callers can read
     * sourceType knowing that playback began.
     */
    private static AdhanService start(String prayer, String url) {
        AdhanService s = startAdhan(adhanIntent(prayer, url)).get();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(s.mp).getState());
        return s;
    }

    @Test
    public void sourceOrderIsCacheFajrBundledReciterStreamThenDefault() throws Exception {
        // Writes 2048 bytes to the file the app resolves for the Fajr URL, so the first start
        // finds that URL cached and reports type 1.
        File cached = app.location.AppLocationUtils.getAdhanFile(ctx(), FAJR);
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        assertEquals(1, start("Fajr", FAJR).sourceType);
        // Deleting the cached file leaves prayer, URL and network to decide the rest: the Fajr URL
        // for Isha and the MADINAH URL for Fajr both give 4, MADINAH for Isha gives 2, and an
        // unknown URL gives 3 online with that URL as the data source, or 5 offline.
        assertTrue(cached.delete());
        assertEquals(4, start("Isha", FAJR).sourceType);
        assertEquals(4, start("Fajr", MADINAH).sourceType);
        assertEquals(2, start("Isha", MADINAH).sourceType);
        AdhanService stream = start("Isha", UNKNOWN);
        assertEquals(3, stream.sourceType);
        assertEquals(DataSource.toDataSource(UNKNOWN), shadowOf(stream.mp).getDataSource());
        TestSupport.setOnline(false);
        assertEquals(5, start("Isha", UNKNOWN).sourceType);
        assertTrue(AdhanService.playing);
    }

    @Test
    public void aPlayerErrorFallsBackToTheBundledDefaultOnce() {
        AdhanService s = start("Isha", UNKNOWN);
        // The first error should move the same service to type 5 and keep it playing; idling the
        // main looper lets work queued by the error path run before the checks.
        shadowOf(s.mp).invokeErrorListener(1, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(5, s.sourceType);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(s.mp).getState());
        assertFalse(shadowOf(s).isStoppedBySelf());
        // A second error, now on type 5, stops the service, so the fallback is taken only once.
        shadowOf(s.mp).invokeErrorListener(1, 0);
        assertTrue(shadowOf(s).isStoppedBySelf());

        // Offline, an unknown URL already starts at type 5, so its first error stops the service
        // and no new player replaces the old one.
        TestSupport.setOnline(false);
        AdhanService offline = start("Isha", UNKNOWN);
        android.media.MediaPlayer player = offline.mp;
        shadowOf(player).invokeErrorListener(1, 0);
        assertTrue(shadowOf(offline).isStoppedBySelf());
        assertEquals(player, offline.mp);
    }

    @Test
    public void volumeDownAndTheLowerActionLowerWhileVolumeUpAndFocusLossStop() {
        ServiceController<AdhanService> c = startAdhan(adhanIntent("Asr", MADINAH));
        AdhanService s = c.get();
        // One step down leaves the left volume at 0.85 and the lower action takes it to 0.70, so
        // each lowering takes 0.15 off the current level.
        s.volumeProvider.onAdjustVolume(-1);
        assertEquals(0.85f, shadowOf(s.mp).getLeftVolume(), 0.001f);
        c.withIntent(new Intent(ctx(), AdhanService.class).setAction("com.teltezo.app.LOWER_ADHAN_VOLUME")).startCommand(0, 2);
        assertEquals(0.70f, shadowOf(s.mp).getLeftVolume(), 0.001f);
        AudioManager am = ctx().getSystemService(AudioManager.class);
        // Uses the listener from the service's last focus request: a transient loss leaves
        // playback running, while a permanent loss stops the service.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(shadowOf(s).isStoppedBySelf());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(shadowOf(s).isStoppedBySelf());

        AdhanService up = start("Asr", MADINAH);
        // Volume up stops the adhan rather than raising it.
        up.volumeProvider.onAdjustVolume(1);
        assertTrue(shadowOf(up).isStoppedBySelf());
    }

    @Test
    public void anEmptyAudioUrlStartsNoAdhan() throws Exception {
        // The timings are stored as today's cache and adhanUrl is empty, so scheduling and then
        // firing the Maghrib alarm must start no service.
        HttpServer api = serveTimings(new ArrayList<>(), null, null);
        storeCitySetup("adhanUrl", "", "cached_timings_json", timingsJson("00:00", "00:01"),
                "cached_timings_date", AdhanScheduler.todayDateString(prefs()));
        schedule();
        joined(() -> alarms().fireAlarm(prayerAlarm("Maghrib")));
        assertNull(nextStartedService());

        // Started directly with an empty URL, the service stops itself without creating a player
        // or posting a foreground notification.
        ServiceController<AdhanService> c = startAdhan(adhanIntent("Maghrib", ""));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertNull(c.get().mp);
        assertNull(shadowOf(c.get()).getLastForegroundNotification());
        TestSupport.stop(api, API);
    }
}
