package com.teltezo.app;

import android.app.NotificationManager;
import android.content.Context;

/** Stores the playback title and playing state, then refreshes the playback notification. */
public final class PrayerNotifRefreshTask implements Runnable {
    public PrayerNotifRefreshTask(WebBridge host, String titleText, boolean playing) { this.host = host; this.titleText = titleText; this.playing = playing; }
    public final WebBridge host;
    public final String titleText;
    public final boolean playing;
    @Override public void run() { String titleText = this.titleText;
        boolean playing = this.playing;
        Context ctx = host.context;
        if (ctx == null) return;
        if (titleText != null && !titleText.isEmpty()) {
            if (!titleText.equals(DhikrScheduler.currentTitle)) {
                DhikrScheduler.posMs = 0;
                DhikrScheduler.durMs = 0;
            }
            DhikrScheduler.currentTitle = titleText;
        }
        DhikrScheduler.isPlaying  = playing;
        DhikrScheduler.sessionActive = true;
        if (!AdhanService.mediaSessionActive) {
            DhikrScheduler.ensureNotificationChannel(ctx);
            DhikrScheduler.initMediaSession(ctx);
            DhikrScheduler.updateMediaSession();
            NotificationManager mgr =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) {
                mgr.notify(3001,
                    DhikrScheduler.buildPlaybackNotification(ctx).build());
            }
        }
    }
}
