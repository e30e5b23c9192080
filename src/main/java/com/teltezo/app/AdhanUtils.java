/*
 * Keeps the app's media playback state in static fields and publishes it through one MediaSession
 * and a transport notification. initMediaSession must run first: updateMediaSession does nothing
 * and the notification carries no session token while mediaSession is null. Callers update
 * isPlaying, playbackPosition and duration, then call updateMediaSession and
 * buildPlaybackNotification to republish them, and clearPlayback resets them. The same class holds
 * text-scanning readers for a few JSON fields, a hashed cache file namer, matching of adhan URLs
 * to voice keys, reciter id normalization, and the dhikr alarm that restoreDhikrReminder
 * reschedules from saved preferences.
 */
package com.teltezo.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Abstract with only static members, so it is never instantiated and all state is shared
 * process-wide.
 */
public abstract class AdhanUtils {

    public static String appTitle = "شغف الاسلام";
    /**
     * Drives the session state, the play/pause icon and label, and whether the notification is
     * ongoing.
     */
    public static boolean isPlaying;
    /**
     * Passed to PlaybackState as the position in milliseconds, and reset to 0 by clearPlayback.
     */
    public static long playbackPosition;
    /**
     * Zero means unknown, and the metadata then leaves out the duration key.
     */
    public static long duration;
    public static boolean sessionActive;
    public static MediaSession mediaSession;
    public static Context appContext;
    public static VolumeKeyProvider volumeProvider;
    /**
     * Volatile, so a write on one thread is seen by reads on other threads.
     */
    public static volatile boolean webAdhanPlaying;

    /**
     * Every non-null value reciterKeyFor returns is one of these keys.
     */
    public static final String[] ADHAN_VOICES = {"makkah", "madinah", "rifaat", "ali", "tobar", "hussary", "tablawi",
            "banna", "mustafa", "naqsh", "minshawi", "basit", "shaeisha", "qatami", "hadhrawi"};
    public static final String[] DHIKR_PHRASES = {
            "\u0635\u0644\u0651 \u0639\u0644\u0649 \u0633\u064a\u062f\u0646\u0627 \u0627\u0644\u0646\u0628\u064a \ufdfa",
            "\u0635\u0644\u0650\u0651 \u0639\u0644\u0649 \u0645\u062d\u0645\u062f",
            "\u0635\u0644\u0648\u0627 \u0639\u0644\u0649 \u0645\u062d\u0645\u062f"};
    /**
     * The allowed ids for normalizeReciter; its default "naqshbandi" is also the first entry.
     */
    public static final String[] RECITERS = {"naqshbandi", "osama", "khourchid", "afasy", "raad", "samir", "muaiqly",
            "shaarawy", "dukhayn", "saly"};

    /**
     * Rebuilds metadata and playback state from the static fields on every call, so callers change
     * those fields first and then call this; it also sets the session active each time, which only
     * clearPlayback undoes.
     */
    public static void updateMediaSession() {
        if (AdhanUtils.mediaSession == null) return;

        MediaMetadata.Builder meta = new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, appTitle)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "شغف الاسلام");
        // After clearPlayback the duration is 0, so the key is skipped rather than sent as a zero
        // length.
        if (AdhanUtils.duration > 0) {
            meta.putLong(MediaMetadata.METADATA_KEY_DURATION, AdhanUtils.duration);
        }
        AdhanUtils.mediaSession.setMetadata(meta.build());

        int state = AdhanUtils.isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        // Speed 1 while playing lets controllers advance the shown position from playbackPosition;
        // speed 0 freezes it while paused.
        float speed = AdhanUtils.isPlaying ? 1f : 0f;
        // The same action set is advertised in both states, so controllers always offer play,
        // pause, toggle, stop and seek.
        PlaybackState playbackState = new PlaybackState.Builder()
            .setState(state, AdhanUtils.playbackPosition, speed)
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP |
                        PlaybackState.ACTION_SEEK_TO)
            .build();
        AdhanUtils.mediaSession.setPlaybackState(playbackState);
        AdhanUtils.mediaSession.setActive(true);
    }

    /**
     * Returns an unposted builder; posting it and choosing its id are left to the caller. The
     * toggle and stop broadcasts use different actions and request codes 0 and 1, so neither
     * PendingIntent overwrites the other.
     */
    public static Notification.Builder buildPlaybackNotification(Context ctx) {
        Intent toggleIntent = new Intent(ctx, MediaActionReceiver.class);
        toggleIntent.setAction("com.teltezo.app.MEDIA_TOGGLE");
        PendingIntent togglePi = PendingIntent.getBroadcast(ctx, 0, toggleIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(ctx, MediaActionReceiver.class);
        stopIntent.setAction("com.teltezo.app.MEDIA_STOP");
        PendingIntent stopPi = PendingIntent.getBroadcast(ctx, 1, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent openIntent = new Intent(ctx, MainActivity.class);
        PendingIntent openPi = PendingIntent.getActivity(ctx, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // While playing, the button offers pause; while paused, it offers play.
        int playPauseIcon = AdhanUtils.isPlaying
            ? android.R.drawable.ic_media_pause
            : android.R.drawable.ic_media_play;
        String playPauseLabel = AdhanUtils.isPlaying ? "إيقاف مؤقت" : "تشغيل";

        // Compact view shows actions 0 and 1, which are the toggle and stop actions in the order
        // they are added below.
        Notification.MediaStyle style = new Notification.MediaStyle()
            .setShowActionsInCompactView(0, 1);
        if (AdhanUtils.mediaSession != null) {
            style.setMediaSession(AdhanUtils.mediaSession.getSessionToken());
        }

        // setOngoing follows isPlaying, so the notification can be swiped away only while paused,
        // and setOnlyAlertOnce keeps repeated rebuilds from alerting again.
        return NotificationChannels.createMediaBuilder(ctx)
            .setContentTitle(appTitle)
            .setContentText(AdhanUtils.isPlaying ? "يتم التشغيل الآن — شغف الاسلام" : "متوقف مؤقتًا — شغف الاسلام")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(openPi)
            .setOngoing(AdhanUtils.isPlaying)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setStyle(style)
            .addAction(new Notification.Action.Builder(playPauseIcon, playPauseLabel, togglePi).build())
            .addAction(new Notification.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel, "إيقاف", stopPi).build());
    }

    /**
     * Returns true on the first needle found; with no needles it returns false, and a null s
     * throws NullPointerException once at least one needle is checked.
     */
    public static boolean containsAny(String s, String... needles) {
        for (String needle : needles) {
            if (s.contains(needle)) return true;
        }
        return false;
    }

    /**
     * Channels exist only from API 26, so older devices return at once; a channel is created only
     * when getMediaChannel finds none, so repeat calls leave an existing channel untouched.
     */
    public static void ensureNotificationChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (NotificationChannels.getMediaChannel(manager) == null) {
            NotificationChannel channel = NotificationChannels.createMediaChannel();
            NotificationChannels.setMediaDescription(channel);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Resets position, duration and sessionActive and deactivates the session but keeps it, so a
     * later initMediaSession stays a no-op; isPlaying is left as it is. A null ctx skips only the
     * notification cancel.
     */
    public static void clearPlayback(Context ctx) {
        AdhanUtils.sessionActive = false;
        AdhanUtils.playbackPosition = 0;
        AdhanUtils.duration = 0;
        if (AdhanUtils.mediaSession != null) {
            AdhanUtils.mediaSession.setActive(false);
        }
        if (ctx == null) return;
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Removes the notification posted under id 3001.
            manager.cancel(3001);
        }
    }

    /** Reads "enabled": true/false from a JSON string without a JSON parser. */
    public static Boolean parseEnabledFlag(String json) {
        // Uses the first occurrence of the key anywhere in the text, nested or not. For
        // {"enabled": true} the scan skips the space after the colon and matches "true"; any other
        // value, or a key with no colon after it, gives null.
        if (json == null) return null;
        String needle = "\"enabled\"";
        int idx = json.indexOf(needle);
        if (idx < 0) return null;
        int colon = json.indexOf(':', idx + needle.length());
        if (colon < 0) return null;
        int start = colon + 1;
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) start++;
        if (json.regionMatches(start, "true", 0, 4)) return true;
        if (json.regionMatches(start, "false", 0, 5)) return false;
        return null;
    }

    /** Reads "intervalMinutes": N from a JSON string. */
    public static Integer parseIntervalMinutes(String json) {
        // Collects digits and minus signs after the colon. "intervalMinutes": 15, gives 15, and
        // 15.5 stops at the dot and gives 15. A bare "-", "1-2" or a value past int range fails
        // parseInt and returns null.
        if (json == null) return null;
        String needle = "\"intervalMinutes\"";
        int idx = json.indexOf(needle);
        if (idx < 0) return null;
        int colon = json.indexOf(':', idx + needle.length());
        if (colon < 0) return null;
        int start = colon + 1;
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) start++;
        int end = start;
        while (end < json.length() && "0123456789-".indexOf(json.charAt(end)) >= 0) end++;
        if (end == start) return null;
        try {
            return Integer.parseInt(json.substring(start, end));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Reads "voiceId": "…" from a JSON string. */
    public static String parseVoiceId(String json) {
        // The value must be a quoted string and ends at the next double quote, with no escape
        // handling, so {"voiceId":"makkah"} gives makkah while a number or null value gives null.
        if (json == null) return null;
        String needle = "\"voiceId\"";
        int idx = json.indexOf(needle);
        if (idx < 0) return null;
        int colon = json.indexOf(':', idx + needle.length());
        if (colon < 0) return null;
        int start = colon + 1;
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) start++;
        if (start >= json.length() || json.charAt(start) != '"') return null;
        start++;
        int end = json.indexOf('"', start);
        if (end < 0) return null;
        return json.substring(start, end);
    }

    /** Deterministic cache file name for a streaming URL. */
    public static String cacheFileNameFor(String remoteUrl) {
        // A null or empty URL gives null. Otherwise the same URL always maps to the same name:
        // "adhan-" plus the first 8 bytes of its SHA-256 digest as 16 hex digits, then ".mp3"; the
        // format yields two digits even for negative bytes.
        if (remoteUrl == null || remoteUrl.isEmpty()) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(remoteUrl.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder("adhan-");
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", hash[i]));
            sb.append(".mp3");
            return sb.toString();
        } catch (Exception e) {
            // Used only if the digest or the UTF-8 encoding throws; the name then comes from
            // String.hashCode.
            return "adhan-" + Math.abs(remoteUrl.hashCode()) + ".mp3";
        }
    }

    /**
     * Runs once per process, returning early when a session already exists. The application
     * context is stored so the static field does not keep the passed context.
     */
    public static void initMediaSession(Context ctx) {
        if (AdhanUtils.mediaSession != null) return;
        AdhanUtils.appContext = ctx.getApplicationContext();
        AdhanUtils.mediaSession = new MediaSession(AdhanUtils.appContext, "teltezo-media");
        AdhanUtils.mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Remote volume provider so volume keys are routed to this session
        AdhanUtils.volumeProvider = new VolumeKeyProvider(
            VolumeProvider.VOLUME_CONTROL_RELATIVE, 100, 50);
        // Volume keys now go to the provider on a 0–100 scale starting at 50; the provider must be
        // assigned before updateRemoteVolume, which returns early when it is null.
        AdhanUtils.mediaSession.setPlaybackToRemote(AdhanUtils.volumeProvider);
        updateRemoteVolume();

        AdhanUtils.mediaSession.setCallback(new MediaControlCallback());
    }

    /**
     * Rules are checked in order and the first match wins, so URLs with the excluded needles
     * return null even if a later needle also occurs. Each Arabic name check accepts either a
     * percent-escaped or an unescaped needle, and the date needles match date segments in the URL.
     * An empty URL gives null; a null URL throws.
     */
    public static String reciterKeyFor(String url) {
        if (url.isEmpty()) return null;
        if (containsAny(url, "Majid", "Fajr%20Adhan", "Fajr Adhan",
                "Al-fajr", "YunusKhoja", "MakkahFajrAdhan")) return null;
        if (containsAny(url, "Mullah", "Ali%20Bin%20Ahmed")) return "makkah";
        if (containsAny(url, "Hadhrawi", "Farooq")) return "hadhrawi";
        if (containsAny(url, "Adzan-Madinah")) return "madinah";
        if (containsAny(url, "Records-of-Sheikh-Mohammed-Refaat")) return "rifaat";
        if (containsAny(url, "2013-03-08")) return "ali";
        if (containsAny(url, "%D8%B7%D9%88%D8%A8%D8%A7%D8%B1", "طوبار")) return "tobar";
        if (containsAny(url, "%D8%A7%D9%84%D8%AD%D8%B5%D8%B1%D9%8A", "الحصري")) return "hussary";
        if (containsAny(url, "%D8%A7%D9%84%D8%B7%D8%A8%D9%84%D8%A7%D9%88%D9%8A", "الطبلاوي")) return "tablawi";
        if (containsAny(url, "%D8%A7%D9%84%D8%A8%D9%86%D8%A7", "البنا")) return "banna";
        if (containsAny(url, "%D9%85%D8%B5%D8%B7%D9%81%D9%8A", "مصطفي", "مصطفى")) return "mustafa";
        if (containsAny(url, "%D8%A7%D9%84%D9%86%D9%82%D8%B4%D8%A8%D9%86%D8%AF%D9%8A", "النقشبندي")) return "naqsh";
        if (containsAny(url, "2014-05-22")) return "minshawi";
        if (containsAny(url, "2013-03-07")) return "basit";
        if (containsAny(url, "2013-02-22")) return "shaeisha";
        if (containsAny(url, "2018-05-05")) return "qatami";
        return null;
    }

    /**
     * Trims and lowercases with Locale.ROOT, so the device language cannot change letter mapping;
     * " Afasy " gives "afasy", while null or any unknown id gives "naqshbandi".
     */
    public static String normalizeReciter(String id) {
        if (id == null) return "naqshbandi";
        String v = id.trim().toLowerCase(Locale.ROOT);
        for (String name : RECITERS) {
            if (name.equals(v)) return v;
        }
        return "naqshbandi";
    }

    /** Reschedules the dhikr reminder from persisted prefs after device boot. */
    public static void restoreDhikrReminder(Context context) {
        // A null context, a missing "enabled" flag or false does nothing; the interval defaults to
        // 60 minutes, counted from now rather than from the last reminder.
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("teltezo_dhikr", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("enabled", false)) return;
        scheduleDhikrAlarm(context, prefs.getInt("intervalMinutes", 60));
        Log.i("TeltezoDhikr", "Dhikr reminder restored after boot");
    }

    /** Schedules the next dhikr reminder alarm from now. */
    public static void scheduleDhikrAlarm(Context context, int minutes) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Values below 1 become 1 minute, and the int times 60_000L is computed as long; for 30
        // minutes the alarm fires 1,800,000 ms from now.
        long triggerAt = System.currentTimeMillis() + Math.max(1, minutes) * 60_000L;

        Intent openIntent = new Intent(context, MainActivity.class);
        PendingIntent showIntent = PendingIntent.getActivity(context, 2001,
                openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setAlarmClock makes the alarm exact and visible to the user as a clock alarm; tapping it
        // opens MainActivity through request code 2001.
        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(triggerAt, showIntent);

        Intent intent = new Intent(context, DhikrReminderReceiver.class);
        intent.putExtra("dhikr", true);
        // The fixed request code 2000 gives the same PendingIntent on every call, so each new
        // schedule replaces the pending alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 2000, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setAlarmClock(info, pi);
        Log.i("TeltezoDhikr", "Next dhikr alarm @ " + triggerAt);
    }

    /**
     * Maps the music stream level onto the provider's 0–100 scale. For level 7 of 15, 7 × 100 / 15
     * = 46.67 rounds to 47; a maximum of 0 gives 50. Before initMediaSession it returns without
     * action, and any exception is ignored.
     */
    public static void updateRemoteVolume() {
        try {
            if (AdhanUtils.appContext == null || AdhanUtils.volumeProvider == null) return;
            AudioManager am = (AudioManager) AdhanUtils.appContext.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int curVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int localVolume = maxVol > 0 ? Math.round(curVol * 100f / maxVol) : 50;
            AdhanUtils.volumeProvider.setCurrentVolume(Math.max(0, Math.min(100, localVolume)));
        } catch (Exception e) {
            // Ignore
        }
    }
}
