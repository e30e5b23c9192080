/*
 * Turns a prayer alarm broadcast into a notification and then continues work off the main thread.
 * onReceive reads the title, body and notifId extras with fallbacks and makes sure the prayer
 * alerts channel exists on Android O and later. It then posts a notification that opens
 * MainActivity when tapped. Finally it calls goAsync and hands the pending result to
 * BroadcastWorkTask on a new thread. rescheduleAlarms reschedules the alarms and always finishes
 * the result it is given.
 */
package com.teltezo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class PrayerAlertReceiver extends BroadcastReceiver {

    private static final String TAG        = "TeltezoAlerts";
    public  static final String CHANNEL_ID = "teltezo_prayer_alerts_v2";

    // Reschedules the prayer alarms and finishes the pending broadcast result.
    public static void rescheduleAlarms(Context context, BroadcastReceiver.PendingResult result) {
        try {
            AdhanScheduler.scheduleAlarmsSafely(context.getApplicationContext());
        } catch (Exception e) {
            Log.w(TAG, "reschedule failed", e);
        } finally {
            // finish runs in finally, so the broadcast is released even when scheduling throws.
            result.finish();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or missing extras still yield a notification, with the default title and
        // an empty body.
        String title = intent != null ? intent.getStringExtra("title") : null;
        String body  = intent != null ? intent.getStringExtra("body")  : null;
        if (title == null) title = "تنبيه الصلاة";
        if (body  == null) body  = "";

        Log.i(TAG, "Prayer alert fired: " + title);

        NotificationManager nm = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the method returns before goAsync, so the background work
        // is skipped as well.
        if (nm == null) return;

        // Make sure the prayer alerts channel exists before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is built only when missing, because Android ignores later changes to an
            // existing channel's vibration. The pattern (0 ms delay, 250 on, 150 off, 250 on)
            // therefore applies only at creation. A failure to delete the legacy channel is
            // ignored.
            if (NotificationChannels.getPrayerAlertsChannelV2(nm) == null) {
                NotificationChannel ch = NotificationChannels.createPrayerAlertsChannelV2();
                NotificationChannels.setPrayerAlertsDescription(ch);
                NotificationChannels.enableChannelVibration(ch);
                ch.setVibrationPattern(new long[]{0, 250, 150, 250});
                try {
                    NotificationChannels.deleteLegacyPrayerChannel(nm);
                } catch (Exception e) { }
                nm.createNotificationChannel(ch);
            }
        }

        // Tap action: open the app.
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the current time modulo 100,000, from 0 to 99,999; e.g.
        // 1,234,567,890,123 ms gives 90,123. Alerts fired at different moments therefore rarely
        // share a PendingIntent.
        PendingIntent openPi = PendingIntent.getActivity(
            context,
            (int)(System.currentTimeMillis() % 100_000),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Before O there are no channels, so a plain builder is used and setDefaults supplies the
        // sound and vibration.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? NotificationChannels.createPrayerAlertsBuilderV2(context)
            : new Notification.Builder(context);

        Notification notif = builder
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(openPi)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
            .build();

        // Use a unique notification ID per prayer so they stack separately
        int notifId = intent != null ? intent.getIntExtra("notifId", 4000) : 4000;
        // Posting again with the same notifId replaces the earlier notification, and alerts
        // without the extra all share 4000. A failed notify is only logged and does not stop the
        // background work.
        try {
            nm.notify(notifId, notif);
        } catch (Exception notifyErr) {
            Log.w(TAG, "notify failed", notifyErr);
        }

        // Continue the remaining work on a background thread.
        BroadcastReceiver.PendingResult pending = goAsync();
        // goAsync keeps the broadcast alive after onReceive returns, and its pending result must
        // be finished later. The thread receives the application context rather than the
        // receiver's context.
        Context appCtx = context.getApplicationContext();
        new Thread(new BroadcastWorkTask(appCtx, pending, 2)).start();
    }
}
