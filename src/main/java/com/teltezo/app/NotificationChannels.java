/*
 * Static wrappers that build notification channels and builders, look up and delete channels by
 * id, and call audio-focus, foreground-service and receiver APIs. Each channel id is a literal
 * repeated in its create and builder methods, so both must change together or notifications target
 * a channel that does not exist. The create methods only construct objects, and the caller must
 * register them with NotificationManager. Vibration must be set before registration, because the
 * system ignores that change on an existing channel. The get methods return null for an id that
 * was never registered.
 */
package com.teltezo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public abstract class NotificationChannels {

    public static NotificationChannel getPrayerAlertsChannelV2(NotificationManager notifyMgr) {
        return notifyMgr.getNotificationChannel("teltezo_prayer_alerts_v2");
    }

    public static void setPrayerAlertsDescription(NotificationChannel channel) {
        channel.setDescription("تنبيه قبل الصلاة وبعدها والإقامة");
    }

    public static Notification.Builder createNextPrayerBuilder(Context context) {
            return new Notification.Builder(context, "teltezo_next_prayer");
    }

    public static void enableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static Notification.Builder createAdhanBuilder(Context context) {
            return new Notification.Builder(context, "teltezo_adhan");
    }

    public static NotificationChannel createAdhanChannel() {
            return new NotificationChannel("teltezo_adhan", "الأذان", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getAdhanChannel(NotificationManager notifyMgr) {
        return notifyMgr.getNotificationChannel("teltezo_adhan");
    }

    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder() {
        // Transient gain asks other players to pause only while this playback lasts. The same
        // request object must later go to abandonAudioFocusCompat to release focus.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public static void setAdhanDescription(NotificationChannel channel) {
        channel.setDescription("إشعار الأذان مع زر إيقاف");
    }

    /**
     * Removes the channel under the unsuffixed id. The v2 methods use a separate id, so the
     * current alerts channel is untouched.
     */
    public static void deleteLegacyPrayerChannel(NotificationManager notifyMgr) {
        notifyMgr.deleteNotificationChannel("teltezo_prayer_alerts");
    }

    public static void startForegroundCompat(Context context, Intent intent) {
        // The started service must call startForeground soon afterwards, as
        // PrayerNotifService.onStartCommand does, or the system stops it.
        context.startForegroundService(intent);
    }

    public static void requestAudioFocusCompat(AudioManager audioMgr, AudioFocusRequest afr) {
        audioMgr.requestAudioFocus(afr);
    }

    public static void registerReceiverWithFlags(MainActivity activity, MainReceiver receiver, IntentFilter filter) {
        // Not-exported registration keeps other apps from delivering broadcasts to this receiver.
        activity.registerReceiver(
                receiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED);
    }

    public static Notification.Builder createDhikrBuilder(Context context) {
            return new Notification.Builder(context, "teltezo_dhikr");
    }

    public static NotificationChannel createDhikrChannel() {
            return new NotificationChannel("teltezo_dhikr",
                "التذكير بالصلاة على النبي",
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel getDhikrChannel(NotificationManager notifyMgr) {
        return notifyMgr.getNotificationChannel("teltezo_dhikr");
    }

    public static void setDhikrDescription(NotificationChannel channel) {
        channel.setDescription("تذكير دوري بالصلاة على سيدنا النبي ﷺ");
    }

    public static void abandonAudioFocusCompat(AudioManager audioMgr, AudioFocusRequest afr) {
        audioMgr.abandonAudioFocusRequest(afr);
    }

    public static Notification.Builder createMediaBuilder(Context context) {
            return new Notification.Builder(context, "teltezo_media");
    }

    public static NotificationChannel createMediaChannel() {
            // The channel is returned with defaults; its description is set separately through
            // setMediaDescription.
            final NotificationChannel chan = new NotificationChannel(
                "teltezo_media",
                "تشغيل الصوت",
                NotificationManager.IMPORTANCE_LOW);

            return chan;
    }

    public static NotificationChannel getMediaChannel(NotificationManager notifyMgr) {
        return notifyMgr.getNotificationChannel("teltezo_media");
    }

    public static void setMediaDescription(NotificationChannel channel) {
        channel.setDescription("إشعار تشغيل الصوتيات مع أزرار تشغيل/إيقاف");
    }

    public static Notification.Builder createPrayerAlertsBuilderV2(Context context) {
            return new Notification.Builder(context, "teltezo_prayer_alerts_v2");
    }

    public static NotificationChannel createPrayerAlertsChannelV2() {
            // High importance lets alerts sound and show as heads-up, unlike the low-importance
            // media and next-prayer channels.
            return new NotificationChannel("teltezo_prayer_alerts_v2",
                "تنبيهات الصلاة", NotificationManager.IMPORTANCE_HIGH);
    }
}
