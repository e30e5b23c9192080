/*
 * Runnable that copies a playback position and duration into the static playback state kept on
 * AdhanUtils, but only once a session has been marked active. If AdhanService's media session is
 * not active, it also sets up the notification channel and media session and posts the playback
 * notification itself.
 */
package com.teltezo.app;

import android.app.NotificationManager;
import android.content.Context;

/** Stores the playback position and duration, then refreshes the playback notification. */
public final class PlaybackProgressTask implements Runnable {
    public PlaybackProgressTask(WebBridge host, long posMs, long durMs) { this.host = host; this.posMs = posMs; this.durMs = durMs; }
    public final WebBridge host;
    public final long posMs;
    public final long durMs;
    @Override public void run() {
        Context ctx = host.context;
        // With no context there is nothing to post against, so the update is dropped.
        if (ctx == null) return;
        if (AdhanUtils.sessionActive) {
            // Negative positions are stored as 0, so -250 becomes 0; a zero or negative duration
            // keeps the previous value.
            AdhanUtils.playbackPosition = Math.max(0, posMs);
            if (durMs > 0) AdhanUtils.duration = durMs;
            if (!AdhanService.mediaSessionActive) {
                AdhanUtils.ensureNotificationChannel(ctx);
                AdhanUtils.initMediaSession(ctx);
                AdhanUtils.updateMediaSession();
                NotificationManager mgr =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mgr != null) {
                    // Id 3001 is the same id PlaybackStateTask posts under, so each call replaces
                    // that notification instead of adding another.
                    mgr.notify(3001,
                        AdhanUtils.buildPlaybackNotification(ctx).build());
                }
            }
        }
    }
}
