/*
 * Robolectric tests checking that playback reports from the page's bridge drive the media
 * notification with id 3001 and the media session kept in AdhanUtils. They also check that
 * notification buttons, session callbacks, the volume provider, the volume keys and an
 * adhan-started broadcast send scripts back into the activity's WebView. Each test resets the
 * static playback fields in AdhanUtils and AdhanService and builds a fresh MainActivity, because
 * those statics outlive a single test. Helpers idle the main looper after each action so posted
 * work is done before asserting.
 */
package com.teltezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageMediaTest {

    /**
     * Fragments the tests look for inside whatever script the app last sent to the page.
     */
    private static final String TOGGLE = "window.__mediaToggle()";
    private static final String STOP = "window.__mediaStop()";
    /**
     * Lowers a web adhan by 0.2 with a floor of 0.05 and never raises it: 0.5 becomes 0.3, 0.1
     * becomes 0.05, and 0.03 stays 0.03 because of the outer min.
     */
    private static final String LOWER = "a.volume = Math.min(a.volume, Math.max(0.05, a.volume - 0.2))";

    private final Context ctx = TestSupport.context();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    private final AudioManager audio = ctx.getSystemService(AudioManager.class);
    private MainActivity activity;
    private WebBridge page;

    /**
     * Lets lambdas that throw checked exceptions, such as PendingIntent.send, be passed to
     * pageScript.
     */
    interface Action {
        void run() throws Exception;
    }

    @Before
    public void startApp() {
        // These statics survive from earlier tests, so they are reset before the activity is
        // built.
        AdhanUtils.mediaSession = null;
        AdhanUtils.appTitle = "شغف الاسلام";
        AdhanUtils.isPlaying = false;
        AdhanUtils.playbackPosition = 0;
        AdhanUtils.duration = 0;
        AdhanUtils.sessionActive = false;
        AdhanUtils.webAdhanPlaying = false;
        AdhanService.mediaSessionActive = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = activity.jsBridge;
        // Starting the music stream at 7 lets later asserts see one step up as 8 and one step down
        // as 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    }

    /**
     * Tests switch these static flags on, so they are cleared to keep them from leaking into the
     * next test.
     */
    @After
    public void leaveNoAdhanBehind() {
        AdhanService.mediaSessionActive = false;
        AdhanUtils.webAdhanPlaying = false;
    }

    /**
     * Runs the work that bridge calls and broadcasts post to the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The script the page is given in answer to action; "" when none. */
    private String pageScript(Action action) throws Exception {
        // Evaluating an empty script makes it the last one recorded, so an action that sends
        // nothing reads back as "".
        activity.webView.evaluateJavascript("", null);
        action.run();
        idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /**
     * Returns null once the notification has been cancelled or was never posted.
     */
    private Notification playback() {
        idle();
        return shadowOf(nm).getNotification(3001);
    }

    private void pageReports(String title, boolean playing) {
        page.onPlaybackState(title, playing);
        idle();
    }

    /** Presses a volume key in the activity; the page's answer goes to the callback returned. */
    private ValueCallback<String> press(int keyCode) {
        // The activity must consume the key and first ask the page whether a web adhan is playing.
        // The returned callback lets a test supply the page's answer.
        assertTrue(activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        assertEquals("window.__adhanPlaying===true", shadowOf(activity.webView).getLastEvaluatedJavascript());
        return shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
    }

    /** The callback initMediaSession gave the session: Robolectric's controllers do not dispatch to it. */
    private MediaSession.Callback sessionCallback() {
        // Unwraps two levels: the session's callback holder, then the callback stored inside it.
        Object handler = ReflectionHelpers.getField(AdhanUtils.mediaSession, "mCallback");
        return ReflectionHelpers.getField(handler, "mCallback");
    }

    @Test
    public void pageAudioDrivesTheNotificationAndItsButtonsTheSessionAndTheKeysDriveThePage() throws Exception {
        pageReports("الفاتحة", true);
        page.onPlaybackProgress(30_000, 120_000);
        Notification n = playback();
        assertEquals("الفاتحة", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(AdhanUtils.mediaSession.isActive());
        assertEquals(30_000, AdhanUtils.playbackPosition);
        // While the page is playing, the first notification action toggles playback on the page.
        assertTrue(pageScript(() -> n.actions[0].actionIntent.send()).contains(TOGGLE));

        pageReports("البقرة", false);
        Notification paused = playback();
        assertEquals("البقرة", paused.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(pageScript(() -> sessionCallback().onPlay()).contains(TOGGLE));
        // When paused, the second action stops the page's media, which also removes the
        // notification.
        assertTrue(pageScript(() -> paused.actions[1].actionIntent.send()).contains(STOP));
        assertNull(playback());

        page.setWebAdhanPlaying(true);
        // With a web adhan playing, a volume-up step from the provider stops the page's media.
        assertTrue(pageScript(() -> AdhanUtils.volumeProvider.onAdjustVolume(1)).contains(STOP));
        pageReports("الفاتحة", true);
        assertNotNull(playback());
        // The broadcast is limited to this package. It stops page media and clears the
        // notification.
        assertTrue(pageScript(() -> ctx.sendBroadcast(new Intent("com.teltezo.app.ADHAN_STARTED")
                .setPackage(ctx.getPackageName()))).contains(STOP));
        assertNull(playback());

        ValueCallback<String> adhanPlaying = press(KeyEvent.KEYCODE_VOLUME_DOWN);
        // A "true" answer to volume down lowers the web adhan and shows a toast.
        assertTrue(pageScript(() -> adhanPlaying.onReceiveValue("true")).contains(LOWER));
        assertEquals("تم تخفيض صوت الأذان", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewTitleStartsFromZeroWhileTheSameTitleKeepsItsPlace() {
        page.onPlaybackProgress(5_000, 60_000);
        idle();
        // Progress that arrives before any title has been reported is dropped.
        assertEquals("no session yet, progress ignored", 0, AdhanUtils.playbackPosition);

        pageReports("الفاتحة", true);
        page.onPlaybackProgress(30_000, 120_000);
        pageReports("الفاتحة", false);
        assertEquals(30_000, AdhanUtils.playbackPosition);
        assertEquals(120_000, AdhanUtils.duration);
        // A negative position resets the position to 0 but keeps the known duration.
        page.onPlaybackProgress(-1, 0);
        idle();
        assertEquals(0, AdhanUtils.playbackPosition);
        assertEquals(120_000, AdhanUtils.duration);

        page.onPlaybackProgress(40_000, 120_000);
        pageReports("", true);
        assertEquals("الفاتحة", AdhanUtils.appTitle);
        assertEquals(40_000, AdhanUtils.playbackPosition);
        pageReports("البقرة", true);
        assertEquals(0, AdhanUtils.playbackPosition);
        assertEquals(0, AdhanUtils.duration);
    }

    @Test
    public void notificationAndSessionFollowThePlayingStateAndClearOnStop() {
        pageReports("الفاتحة", true);
        Notification n = playback();
        assertEquals("إيقاف مؤقت", n.actions[0].title.toString());
        // The notification is ongoing while playing. When paused, the flag is cleared and the text
        // names the paused state plus the app title.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        pageReports("الفاتحة", false);
        n = playback();
        assertEquals("تشغيل", n.actions[0].title.toString());
        assertEquals("متوقف مؤقتًا — شغف الاسلام", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);

        // Stopping removes the notification and deactivates the session.
        page.onPlaybackStopped();
        assertNull(playback());
        assertFalse(AdhanUtils.sessionActive);
        assertFalse(AdhanUtils.mediaSession.isActive());

        // While AdhanService holds the session, page reports post no notification.
        AdhanService.mediaSessionActive = true;
        pageReports("الفاتحة", true);
        assertNull("the native adhan owns the session", playback());
    }

    @Test
    public void sessionCommandsReachThePageOnlyWhenTheyChangeSomething() throws Exception {
        pageReports("الفاتحة", true);
        MediaSession.Callback session = sessionCallback();
        // Play while already playing sends nothing, whereas pause sends the toggle.
        assertEquals("", pageScript(session::onPlay));
        assertTrue(pageScript(session::onPause).contains(TOGGLE));
        assertTrue(pageScript(() -> session.onSeekTo(5_000)).contains("window.__mediaSeek(5000)"));
        assertTrue(pageScript(session::onStop).contains(STOP));
        assertNull(playback());

        pageReports("الفاتحة", false);
        // Pause while already paused also sends nothing.
        assertEquals("", pageScript(session::onPause));

        // With no active WebView, session commands have nowhere to go and send nothing.
        MainActivity.activeWebView = null;
        assertEquals("no page, nothing sent", "", pageScript(session::onPlay));
    }

    @Test
    public void volumeProviderDrivesAWebAdhanElseTheMusicStream() throws Exception {
        pageReports("الفاتحة", true);
        VolumeKeyProvider keys = AdhanUtils.volumeProvider;
        // With no web adhan, the provider reports and steps the music stream, and a zero step
        // sends nothing.
        assertEquals(47, keys.getCurrentVolume());
        keys.onAdjustVolume(1);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(53, keys.getCurrentVolume());
        keys.onAdjustVolume(-1);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("", pageScript(() -> keys.onAdjustVolume(0)));

        page.setWebAdhanPlaying(true);
        // With a web adhan, the provider keeps its own level, and down steps go to the page. 40
        // drops to 25, 10 clamps at 0, and the music stream stays at 7.
        keys.setCurrentVolume(40);
        assertTrue(pageScript(() -> keys.onAdjustVolume(-1)).contains(LOWER));
        assertEquals(25, keys.getCurrentVolume());
        keys.setCurrentVolume(10);
        keys.onAdjustVolume(-1);
        assertEquals(0, keys.getCurrentVolume());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void volumeKeyAnswerStopsAnAdhanElseStepsTheMusicVolume() throws Exception {
        // Volume up with a "true" answer stops the adhan. With "false" it sends nothing and raises
        // music from 7 to 8.
        ValueCallback<String> up = press(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(pageScript(() -> up.onReceiveValue("true")).contains("window.__stopAdhan()"));
        assertEquals("تم إيقاف الأذان", ShadowToast.getTextOfLatestToast());
        assertEquals("", pageScript(() -> up.onReceiveValue("false")));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A null answer counts as no adhan, so volume down lowers music back to 7.
        press(KeyEvent.KEYCODE_VOLUME_DOWN).onReceiveValue(null);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Keys other than volume are not consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }
}
