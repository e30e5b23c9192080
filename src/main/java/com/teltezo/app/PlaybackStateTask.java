/*
 * Runnable that stores a track title and playing flag in AdhanUtils's static state and marks the
 * session active, which PlaybackProgressTask requires before it stores positions. When
 * AdhanService's media session is not active, it then sets up the channel and media session and
 * posts notification 3001.
 */
package com.teltezo.app;

import android.app.NotificationManager;
import android.content.Context;

/** Stores the playback title and playing state, then refreshes the playback notification. */
public final class PlaybackStateTask implements Runnable {
    public PlaybackStateTask(WebBridge host, String titleText, boolean playing) { this.host = host; this.titleText = titleText; this.playing = playing; }
    public final WebBridge host;
    public final String titleText;
    public final boolean playing;
    @Override public void run() {
        Context ctx = host.context;
        if (ctx == null) return;
        // A null or empty title leaves the stored title, position and duration unchanged.
        if (titleText != null && !titleText.isEmpty()) {
            // A new title resets progress, so switching from "A" at 30000 ms to "B" shows 0 until
            // the next progress update.
            if (!titleText.equals(AdhanUtils.appTitle)) {
                AdhanUtils.playbackPosition = 0;
                AdhanUtils.duration = 0;
            }
            AdhanUtils.appTitle = titleText;
        }
        AdhanUtils.isPlaying  = playing;
        // Progress updates that arrive before the first state update are ignored, because this
        // flag is still false.
        AdhanUtils.sessionActive = true;
        // The notification is only posted from here when the service's own media session is not
        // active.
        if (!AdhanService.mediaSessionActive) {
            AdhanUtils.ensureNotificationChannel(ctx);
            AdhanUtils.initMediaSession(ctx);
            AdhanUtils.updateMediaSession();
            NotificationManager mgr =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) {
                mgr.notify(3001,
                    AdhanUtils.buildPlaybackNotification(ctx).build());
            }
        }
    }
}
