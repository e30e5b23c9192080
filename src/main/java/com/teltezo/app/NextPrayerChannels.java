/*
 * Factory and setter helpers for the next-prayer channel. The id must match the one
 * NotificationChannels.createNextPrayerBuilder posts to. Low importance keeps this persistent
 * notification from making sound.
 */
package com.teltezo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public abstract class NextPrayerChannels {

    public static NotificationChannel createNextPrayerChannel() {
        return new NotificationChannel("teltezo_next_prayer", "الصلاة القادمة",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getNextPrayerChannel(NotificationManager notifyMgr) {
        return notifyMgr.getNotificationChannel("teltezo_next_prayer");
    }

    public static void setNextPrayerDescription(NotificationChannel channel) {
        channel.setDescription("إشعار ثابت بميعاد الصلاة القادمة والوقت المتبقي لها");
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
