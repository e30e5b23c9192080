/*
 * Foreground service that keeps the next-prayer notification pinned and refreshes it through a
 * PrayerTickTask loop on the main looper. onStartCommand stops the service on the stop action, a
 * disabled setting, or a null notification. Otherwise it enters the foreground and starts the tick
 * only when running is false, so repeated start commands never stack a second loop. The stop path
 * and onDestroy both clear running and remove pendingTick, so no tick fires after shutdown.
 */
package com.teltezo.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import prayer.PrayerTickTask;

public class PrayerNotifService extends Service {
    private static final String TAG = "TeltezoPrayerNotifSvc";
    private static final String ACTION_STOP_NOTIF_SERVICE =
            "com.teltezo.app.PRAYER_NOTIF_SERVICE_STOP";

    public final Handler handler = new Handler(Looper.getMainLooper());
    public PrayerTickTask pendingTick = null;
    public boolean running = false;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP_NOTIF_SERVICE.equals(intent.getAction())) {
            Log.i(TAG, "Stop action — stopping prayer-notif service");
            running = false;
            if (pendingTick != null) handler.removeCallbacks(pendingTick);
            pendingTick = null;
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Stop right away when the persistent prayer notification is turned off.
        if (!PrayerNotifHelper.isEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Notification n = PrayerNotifHelper.buildNextPrayerNotification(this);
        if (n == null) {
            // Nothing to show: stop the service.
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            startForeground(PrayerNotifHelper.NOTIF_ID, n);
            if (!running) {
                running = true;
                // The first tick runs one second later. The task object is kept so
                // handler.removeCallbacks can cancel exactly this runnable.
                pendingTick = new PrayerTickTask(1, this);
                handler.postDelayed(pendingTick, 1000L);
            }
            // Ask the system to restart the service if it gets killed.
            return START_STICKY;
        } catch (Throwable t) {
            // Falls through to stopSelf, so a service that could not enter the foreground does not
            // keep running.
            Log.w(TAG, "startForeground failed", t);
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (pendingTick != null) handler.removeCallbacks(pendingTick);
        pendingTick = null;
        // Remove the pinned foreground notification when the service stops.
        try { stopForeground(true); } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
