/*
 * Tests the dhikr reminder, from the page call that arms it to each alarm that shows a phrase,
 * plays a voice clip and arms the next one. Settings land in the teltezo_dhikr preferences, and
 * the next alarm is read from the shadow AlarmManager; firing it resends the alarm's saved intent
 * as an ordered broadcast. Calls that play a clip run off the main thread while the test pumps the
 * main looper, because the 200 ms clips advance only with looper time. Every media player created
 * is recorded, so the newest one shows which clip played.
 */
package com.teltezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DhikrReminderTest {

    private static final long MIN = 60_000L;

    private final Context ctx = TestSupport.context();
    private final SharedPreferences prefs = ctx.getSharedPreferences("teltezo_dhikr", Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
    /**
     * The create listener fills this list in creation order, so its last entry is always the
     * newest player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Every bundled clip plays for 200 ms; the players are kept to read which clip each one played. */
    @Before
    public void clips() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Advances looper time in 100 ms steps and sleeps 5 ms of real time so other threads can
     * progress; after 20 s of wall time it stops and asserts, which turns a hang into a test
     * failure.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs a call off the main thread, as the page's bridge calls run, while the main looper plays the clip. */
    private static void offMain(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        idleUntil(() -> !thread.isAlive());
    }

    /** Delivers intent to the receiver and waits until its worker thread has finished the broadcast. */
    private void deliver(Intent intent) throws InterruptedException {
        AtomicBoolean finished = new AtomicBoolean();
        // The final receiver of an ordered broadcast runs only after every receiver has finished,
        // including one that went asynchronous, so its flag marks the true end of delivery.
        ctx.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                finished.set(true);
            }
        }, null, 0, null, null);
        idleUntil(finished::get);
    }

    private void fireAlarm() throws InterruptedException {
        // Resends the intent saved in the next scheduled alarm's PendingIntent, as the alarm
        // itself would when it fires.
        deliver(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
    }

    private String shown() {
        // Reads the text of notification 3003, or returns null when none is posted.
        Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(3003);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private int lastClip() {
        return players.get(players.size() - 1).getSourceResId();
    }

    @Test
    public void pageSetsTheReminderAndEachAlarmCountsRemindsPlaysAndReschedules() throws Exception {
        WebBridge page = new WebBridge(ctx);
        page.setDhikrReminder("{\"enabled\":true,\"intervalMinutes\":30,\"voiceId\":\"Afasy\"}");
        // The alarm must sit 30 minutes ahead, allowing 2 s for the time the call takes.
        assertEquals(System.currentTimeMillis() + 30 * MIN, alarms.peekNextScheduledAlarm().triggerAtTime, 2_000L);

        fireAlarm();
        // The first alarm shows the first phrase and plays the afasy clip, so the voice id "Afasy"
        // matched regardless of case.
        assertEquals(AdhanUtils.DHIKR_PHRASES[0], shown());
        assertEquals(R.raw.dhikr_afasy, lastClip());
        assertEquals(System.currentTimeMillis() + 30 * MIN, alarms.peekNextScheduledAlarm().triggerAtTime, 2_000L);

        // Interval 0 is ignored and an unknown voice falls back to naqshbandi.
        page.setDhikrReminder("{\"enabled\":true,\"intervalMinutes\":0,\"voiceId\":\"nobody\"}");
        fireAlarm();
        assertEquals(AdhanUtils.DHIKR_PHRASES[1], shown());
        assertEquals(R.raw.dhikr_naqshbandi, lastClip());
        // Each alarm adds one to the stored count; it now reads 2, which selects the second
        // phrase.
        assertEquals(2, prefs.getInt("count", 0));
        assertEquals(System.currentTimeMillis() + 30 * MIN, alarms.peekNextScheduledAlarm().triggerAtTime, 2_000L);

        // The test reminder shows the third phrase and plays a third clip, yet it leaves the count
        // at 2.
        offMain(page::testDhikrReminder);
        assertEquals(AdhanUtils.DHIKR_PHRASES[2], shown());
        assertEquals(3, players.size());
        assertEquals(2, prefs.getInt("count", 0));
    }

    @Test
    public void pageJsonIsReadLeniently() {
        // The parsers accept spaces after the colon and truncate 15.5 to 15, but they return null
        // for a value of the wrong JSON type, a quoted number or an expression such as 1-2; the
        // voice id comes back untrimmed.
        assertEquals(Boolean.TRUE, AdhanUtils.parseEnabledFlag("{\"enabled\":  true}"));
        assertEquals(Boolean.FALSE, AdhanUtils.parseEnabledFlag("{\"enabled\":false}"));
        assertNull(AdhanUtils.parseEnabledFlag("{\"enabled\":\"yes\"}"));
        assertEquals(Integer.valueOf(15), AdhanUtils.parseIntervalMinutes("{\"intervalMinutes\": 15.5}"));
        assertNull(AdhanUtils.parseIntervalMinutes("{\"intervalMinutes\":\"15\"}"));
        assertNull(AdhanUtils.parseIntervalMinutes("{\"intervalMinutes\":1-2}"));
        assertEquals(" Saly ", AdhanUtils.parseVoiceId("{\"voiceId\": \" Saly \"}"));
        assertNull(AdhanUtils.parseVoiceId("{\"voiceId\":7}"));

        // The bridge trims and lower-cases the voice id before storing it; with no enabled flag in
        // the JSON, no alarm is armed.
        new WebBridge(ctx).setDhikrReminder("{\"voiceId\":\" Saly \"}");
        assertEquals("saly", prefs.getString("voiceId", null));
        assertNull("never switched on, nothing armed", alarms.peekNextScheduledAlarm());
    }

    @Test
    public void phraseRotatesWithTheCount() throws Exception {
        // Counts 0 and 1 both show the first phrase, counts 2 and 3 show the next two, and count 4
        // returns to the first.
        int[] counts = {0, 1, 2, 3, 4};
        int[] phrases = {0, 0, 1, 2, 0};
        for (int i = 0; i < counts.length; i++) {
            int count = counts[i];
            // The value is copied into a local variable on each pass because the lambda needs an
            // effectively final value.
            offMain(() -> DhikrReminderReceiver.showDhikr(ctx, count));
            assertEquals("count " + count, AdhanUtils.DHIKR_PHRASES[phrases[i]], shown());
        }
    }

    @Test
    public void voiceIdsMapToTheirClipsAndAnythingElseToNaqshbandi() throws Exception {
        // Ids are matched after trimming and lower-casing, so " KHOURCHID" finds its clip, while
        // an unknown id or null falls back to naqshbandi.
        String[] voices = {"osama", " KHOURCHID", "raad", "samir", "muaiqly", "shaarawy", "dukhayn", "saly", "naqshbandi", "x", null};
        int[] clips = {R.raw.dhikr_osama, R.raw.dhikr_khourchid, R.raw.dhikr_raad, R.raw.dhikr_samir, R.raw.dhikr_muaiqly,
                R.raw.dhikr_shaarawy, R.raw.dhikr_dukhayn, R.raw.dhikr_saly, R.raw.dhikr_naqshbandi,
                R.raw.dhikr_naqshbandi, R.raw.dhikr_naqshbandi};
        for (int i = 0; i < voices.length; i++) {
            String voice = voices[i];
            offMain(() -> DhikrReminderReceiver.playDhikrVoice(ctx, voice));
            // String.valueOf turns a null voice into a readable assertion message.
            assertEquals(String.valueOf(voice), clips[i], lastClip());
            // The player must have reached END, meaning it was released after its clip finished.
            assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
        }

        // A clip the device cannot decode releases the waiting thread at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://com.teltezo.app/" + R.raw.dhikr_afasy),
                new IOException("undecodable"));
        long start = System.currentTimeMillis();
        offMain(() -> DhikrReminderReceiver.playDhikrVoice(ctx, "afasy"));
        // Finishing within 5 s, far under the helper's 20 s limit, shows that the failure did not
        // leave the thread waiting on the clip.
        assertTrue(System.currentTimeMillis() - start < 5_000L);
    }

    @Test
    public void switchedOffReminderIsCancelledAndALateAlarmDoesNothing() throws Exception {
        WebBridge page = new WebBridge(ctx);
        page.setDhikrReminder("{\"enabled\":true,\"intervalMinutes\":5}");
        // Keeps the alarm's intent before switching the reminder off, so it can be delivered late.
        Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        page.setDhikrReminder("{\"enabled\":false}");
        assertNull(alarms.peekNextScheduledAlarm());

        // The late delivery must find the reminder off: no notification, no count and no player.
        deliver(alarm);
        assertNull(shown());
        assertEquals(0, prefs.getInt("count", 0));
        assertTrue(players.isEmpty());
    }
}
