/*
 * Foreground service that plays the adhan for one start request at a time. onStartCommand handles
 * the stop and lower-volume actions, or else starts a new adhan. A start posts the foreground
 * notification, requests alarm audio focus, builds a MediaSession whose remote volume provider
 * catches the volume keys, tells the app the adhan started, then picks an audio source and
 * prepares the player asynchronously. The player, session and focus are held in instance fields
 * and torn down together in stopPlayerAndState from onDestroy. The static flags let other code
 * read the playback and session state without binding.
 */
package com.teltezo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.IBinder;
import android.util.Log;

import app.location.AppLocationUtils;

import java.io.File;
import java.io.IOException;

public class AdhanService extends Service {

    // Playback flag; cleared when the player is released.
    public static volatile boolean playing;

    // Title shown in the adhan notification + media session, built from the
    // prayer name.
    public static String adhanTitle(String prayerNameAr) {
        // A null name becomes empty, and trimming happens first so leading spaces cannot hide the
        // prefixes checked below.
        String name = prayerNameAr == null ? "" : prayerNameAr.trim();
        // The two prefixes are stripped in this order, so a name carrying both ends up as the bare
        // prayer name before the fixed phrase is added back.
        if (name.startsWith("حان الآن")) name = name.substring("حان الآن".length()).trim();
        if (name.startsWith("أذان"))   name = name.substring("أذان".length()).trim();
        // Worked: null or a name made only of the prefixes leaves an empty string, giving the
        // generic title without a prayer name.
        if (name.isEmpty()) return "حان الآن الأذان";
        return "حان الآن أذان " + name;
    }

    /**
     * Owned by this service and replaced on every start; null means nothing is loaded, which the
     * lower-volume action uses to decide whether to stop.
     */
    public MediaPlayer mp;
    public AudioManager audioManager;
    public AudioFocusListener focusListener;
    public AudioFocusRequest focusRequest;
    // Source the adhan plays from: 1 cached file, 2 bundled muezzin,
    // 3 stream, 4 bundled Fajr, 5 bundled default.
    public int sourceType;
    // Current player volume and whether it was lowered.
    public float currentVolume = 1.0f;
    /**
     * Set once the bundled fallback has been tried; reset to false on each start.
     */
    public boolean fallbackTried = false;
    // Session that receives the hardware volume keys while the adhan plays.
    public MediaSession mediaSession;
    // Remote volume provider attached to the session.
    public AdhanVolumeProvider volumeProvider;
    // True while the adhan MediaSession is active.
    public static volatile boolean mediaSessionActive = false;

    // Creates the adhan notification channel on API 26+ if it does not exist yet.
    public static void createChannel(Context ctx) {
        // Notification channels exist only from API 26, so older devices need nothing created.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Checking for an existing channel first avoids recreating it on every adhan.
            if (nm != null && NotificationChannels.getAdhanChannel(nm) == null) {
                android.app.NotificationChannel ch = NotificationChannels.createAdhanChannel();
                NotificationChannels.setAdhanDescription(ch);
                nm.createNotificationChannel(ch);
            }
        }
    }

    // Posts a notice that the Fajr adhan is silent. Separate 2002 id so it
    // never collides with the adhan (2001) foreground notification.
    public static void postSilentFajrNotification(Context ctx, String prayerNameAr) {
        // The whole body is wrapped so any failure is only logged and never reaches the caller.
        try {
            createChannel(ctx);
            String title = adhanTitle(prayerNameAr);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Intent open = new Intent(ctx, MainActivity.class);
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
            // FLAG_UPDATE_CURRENT refreshes any existing intent with request code 0.
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder nb = NotificationChannels.createAdhanBuilder(ctx)
                    .setContentTitle(title)
                    .setContentText("أذان الفجر صامت — تم إيقاف الصوت من الإعدادات")
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_ALARM);
            // Auto-cancel removes this notice once it is tapped.
            nm.notify(2002, nb.build());
            Log.i("TeltezoAdhan", "Silent Fajr notification posted");
        } catch (Exception e) {
            Log.w("TeltezoAdhan", "postSilentFajrNotification failed", e);
        }
    }

    /**
     * Returns the launcher icon as a bitmap for the notification's large icon, or null on any
     * failure.
     */
    private static final Bitmap getAppIconBitmap(AdhanService service) {
        Bitmap b = null;
        try {
            Drawable appIcon = service.getApplicationInfo().loadIcon(service.getPackageManager());
            if (appIcon != null) {
                // A BitmapDrawable already holds a bitmap, so it is reused instead of drawn again.
                if (appIcon instanceof BitmapDrawable && ((BitmapDrawable) appIcon).getBitmap() != null) {
                    b = ((BitmapDrawable) appIcon).getBitmap();
                } else {
                    // Drawables without a fixed size report a negative intrinsic size; max(1, …)
                    // keeps createBitmap from throwing on a zero or negative dimension.
                    int w = Math.max(1, appIcon.getIntrinsicWidth());
                    int h = Math.max(1, appIcon.getIntrinsicHeight());
                    b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(b);
                    appIcon.setBounds(0, 0, w, h);
                    appIcon.draw(c);
                }
            }
        } catch (Throwable t) {
            Log.w("TeltezoAdhan", "app icon bitmap failed", t);
            // A null result reaches setLargeIcon, so the notification simply has no large icon.
            b = null;
        }
        return b;
    }

    // Stop the player, drop the MediaSession, and abandon audio focus.
    private void stopPlayerAndState() {
        // The player is stopped first, then the session and the audio focus are given up.
        releasePlayer();
        releaseMediaSession();
        if (audioManager != null) {
            try {
                // On API 26+ focus must be abandoned with the same request object it was requested
                // with; older versions use the listener.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && focusRequest != null) {
                    NotificationChannels.abandonAudioFocusCompat(audioManager, focusRequest);
                } else if (focusListener != null) {
                    audioManager.abandonAudioFocus(focusListener);
                }
            } catch (Throwable ignored) {}
            // The fields are cleared so a later call does not try to abandon focus again.
            audioManager = null;
            focusRequest = null;
            focusListener = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.teltezo.app.STOP_ADHAN".equals(intent.getAction())) {
            Log.i("TeltezoAdhan", "Stop action — stopping adhan service");
            // stopSelf leads to onDestroy, which does the actual teardown.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Lower the volume instead of stopping; stop only when nothing plays.
        if (intent != null && "com.teltezo.app.LOWER_ADHAN_VOLUME".equals(intent.getAction())) {
            lowerVolume();
            // If nothing is loaded there is no adhan to keep the service alive for.
            if (mp == null) stopSelf();
            return START_NOT_STICKY;
        }

        String prayerNameAr = intent != null ? intent.getStringExtra("prayerNameAr") : null;
        String prayer       = intent != null ? intent.getStringExtra("prayer") : null;
        String audioUrl     = intent != null ? intent.getStringExtra("audioUrl") : null;

        // Without a URL there is nothing to play, so the service stops before posting any
        // notification.
        if (audioUrl == null || audioUrl.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Foreground-service notification with a stop action.
        if (prayerNameAr == null || prayerNameAr.isEmpty()) prayerNameAr = "الأذان";
        // On API 26+ the channel must exist before a notification can be posted on it.
        createChannel(this);
        String title = adhanTitle(prayerNameAr);
        String text = title + " — اضغط «إيقاف الأذان» لإيقاف الأذان";
        Intent stopIntent = new Intent(this, AdhanService.class);
        stopIntent.setAction("com.teltezo.app.STOP_ADHAN");
        // This is a service intent, so it does not clash with the activity PendingIntent below
        // that also uses request code 0.
        PendingIntent stopPi = PendingIntent.getService(this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Tapping the notification opens the app.
        Intent openIntent = new Intent(this, MainActivity.class);
        PendingIntent openPi = PendingIntent.getActivity(this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.BigTextStyle bigStyle = new Notification.BigTextStyle()
                .setBigContentTitle(title)
                .bigText(text);
        Notification.Builder nb = NotificationChannels.createAdhanBuilder(this)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(bigStyle)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm);
        // The app icon as the notification's large icon.
        Bitmap iconBmp = getAppIconBitmap(this);
        nb.setLargeIcon(iconBmp);
        nb.setContentIntent(openPi).setOngoing(true).setCategory(Notification.CATEGORY_ALARM)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_pause, "إيقاف الأذان", stopPi).build());
        // The service goes foreground before any audio work, using id 2001, which the stop action
        // and onDestroy later remove.
        startForeground(2001, nb.build());

        AdhanUtils.clearPlayback(this);
        // Request alarm audio focus for the adhan.
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Focus still held from an earlier start is given up before it is replaced.
                if (focusRequest != null) NotificationChannels.abandonAudioFocusCompat(audioManager, focusRequest);
                focusListener = new AudioFocusListener(this);
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    focusRequest = NotificationChannels.createAudioFocusRequestBuilder()
                            .setAudioAttributes(aa)
                            .setOnAudioFocusChangeListener(focusListener)
                            .build();
                    NotificationChannels.requestAudioFocusCompat(audioManager, focusRequest);
                } else {
                    // Before API 26, transient focus is requested on the alarm stream through the
                    // listener-based call.
                    audioManager.requestAudioFocus(focusListener,
                            AudioManager.STREAM_ALARM,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
            }
        } catch (Throwable t) {
            // A focus failure is only logged; the adhan still plays.
            Log.w("TeltezoAdhan", "adhan audio focus request failed", t);
        }

        // Drops any session left from an earlier start so only one session is active.
        releaseMediaSession();
        // Arm the volume-key stop before playback.
        createAdhanMediaSession(prayerNameAr);
        // Tell the app that the adhan started.
        try {
            Intent started = new Intent("com.teltezo.app.ADHAN_STARTED");
            // setPackage limits the broadcast to receivers inside this app.
            started.setPackage(getPackageName());
            sendBroadcast(started);
        } catch (Throwable ignored) {}

        // A player left from an earlier start is stopped, and the volume goes back to full for the
        // new adhan.
        releasePlayer();
        fallbackTried = false;
        currentVolume = 1.0f;

        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

            // Fajr by prayer name or by a Fajr hint in the URL.
            boolean isFajr = "Fajr".equals(prayer)
                || (!audioUrl.isEmpty() && (
                    AdhanUtils.containsAny(audioUrl, "Majid", "Fajr%20Adhan", "Fajr Adhan", "Al-fajr",
                            "YunusKhoja", "MakkahFajrAdhan")
                ));

            String reciterKey = AdhanUtils.reciterKeyFor(audioUrl);
            // Check existing cached file
            File cached = AppLocationUtils.getAdhanFile(this, audioUrl);
            // A file of 1024 bytes or less counts as no cache, so an empty or cut-off download is
            // not played.
            boolean hasCache = cached != null && cached.exists() && cached.length() > 1024;
            // Check online using ConnectivityManager
            boolean isOnline = false;
            // Best-effort connectivity check for the fallback choice.
            try {
                android.net.ConnectivityManager cm =
                    (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
                    // Any failure here leaves isOnline false, so the choice falls back to the
                    // bundled sources.
                    isOnline = ni != null && ni.isConnected();
                }
            } catch (Exception ignored) {}
            // Whether the reciter has a bundled sound.
            boolean isBundledReciter = false;
            if (reciterKey != null) {
                // The key is trimmed and lowercased only for this check; the loop compares it
                // against the first 15 entries of ADHAN_VOICES.
                String reciterKeyLower = reciterKey.trim().toLowerCase();
                String[] reciterKeys = AdhanUtils.ADHAN_VOICES;
                for (int i = 0; i < 15; i++) {
                    if (reciterKeys[i].equals(reciterKeyLower)) {
                        isBundledReciter = true;
                        break;
                    }
                }
            }
            // Source order: cache → bundled Fajr sound → bundled muezzin →
            // live stream when online → bundled default.
            int item = hasCache ? 1
                : isFajr ? 4
                : isBundledReciter
                    ? 2
                    : isOnline ? 3
                               : 5;
            sourceType = item;
            // The cases follow what SourceResolver.resolve returns for the chosen item, not the
            // item numbers themselves.
            switch (SourceResolver.resolve(item)) {
                case 0:
                    // Play the cached file.
                    File adhanFile = AppLocationUtils.getAdhanFile(this, audioUrl);
                    mp.setDataSource(adhanFile.getAbsolutePath());
                    Log.i("TeltezoAdhan", "Adhan playing from cached file: " + adhanFile.getName());
                    break;
                case 1:
                    try {
                        int resId = R.raw.adhan_default;
                        if (reciterKey != null) {
                            // This switch uses reciterKey as given, without the trim and lowercase
                            // of the check above; a key with no match keeps the default resource.
                            switch (reciterKey) {
                                case "minshawi": resId = R.raw.adhan_minshawi; break;
                                case "makkah":   resId = R.raw.adhan_makkah;  break;
                                case "qatami":   resId = R.raw.adhan_qatami;   break;
                                case "rifaat":   resId = R.raw.adhan_rifaat;  break;
                                case "shaeisha": resId = R.raw.adhan_shaeisha; break;
                                case "hadhrawi": resId = R.raw.adhan_hadhrawi; break;
                                case "ali":      resId = R.raw.adhan_ali;      break;
                                case "banna":    resId = R.raw.adhan_banna;     break;
                                case "basit":    resId = R.raw.adhan_basit;     break;
                                case "naqsh":    resId = R.raw.adhan_naqsh;    break;
                                case "tobar":    resId = R.raw.adhan_tobar;    break;
                                case "madinah":  resId = R.raw.adhan_madinah;  break;
                                case "hussary":  resId = R.raw.adhan_hussary;  break;
                                case "tablawi":  resId = R.raw.adhan_tablawi;  break;
                                case "mustafa":  resId = R.raw.adhan_mustafa; break;
                            }
                        }
                        setBundledSource(mp, resId);
                        Log.i("TeltezoAdhan", "Adhan playing bundled muezzin (offline, no cache): " + reciterKey);
                    } catch (Exception e) {
                        Log.e("TeltezoAdhan", "startPlaying failed", e);
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                    break;
                case 2:
                    // Stream the URL.
                    mp.setDataSource(audioUrl);
                    Log.i("TeltezoAdhan", "Adhan streaming (no cache, muezzin not bundled): " + audioUrl);
                    break;
                case 3:
                    // Bundled Fajr adhan; the URL picks the variant.
                    String variant = "adhan_fajr";
                    // The first group is checked first, so a URL holding hints from both groups
                    // gets adhan_fajr3; a URL with neither gets adhan_fajr.
                    if (audioUrl.contains("YunusKhoja") || audioUrl.contains("Al-fajr")) variant = "adhan_fajr3";
                    else if (audioUrl.contains("Mullah") || audioUrl.contains("MakkahFajrAdhan")) variant = "adhan_fajr2";
                    int fajrRes = "adhan_fajr2".equals(variant) ? R.raw.adhan_fajr2
                            : "adhan_fajr3".equals(variant) ? R.raw.adhan_fajr3 : R.raw.adhan_fajr;
                    setBundledSource(mp, fajrRes);
                    Log.i("TeltezoAdhan", "Fajr adhan playing bundled (offline, no cache)");
                    break;
                default:
                    // Bundled default adhan.
                    sourceType = 5;
                    setBundledSource(mp, R.raw.adhan_default);
                    Log.i("TeltezoAdhan", "Adhan playing bundled default (offline, no cache)");
                    break;
            }

            // Prepare asynchronously; the listeners handle prepared,
            // completion and error events.
            mp.setOnPreparedListener(new AdhanPreparedListener(this, 0));
            mp.setOnCompletionListener(new AdhanCompletionListener(this, 0));
            mp.setOnErrorListener(new AdhanErrorListener(this, 0));
            // prepareAsync returns at once, so onStartCommand finishes before any sound starts.
            mp.prepareAsync();
        } catch (Exception e) {
            Log.e("TeltezoAdhan", "startPlaying failed", e);
            stopSelf();
            return START_NOT_STICKY;
        }

        // START_NOT_STICKY means the system will not restart the service if it is killed, so no
        // adhan replays later.
        return START_NOT_STICKY;
    }

    /**
     * The service cannot be bound; it is driven only through start intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Teardown comes before stopForeground(true), which also removes the 2001 notification.
        stopPlayerAndState();
        stopForeground(true);
        super.onDestroy();
    }

    // Build + activate the MediaSession with remote playback so the hardware
    // volume keys reach it. Sets mediaSessionActive only when building and
    // activating both succeeded.
    private void createAdhanMediaSession(String prayerNameAr) {
        try {
            mediaSession = new MediaSession(this, "teltezo-adhan");
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setCallback(new AdhanSessionCallback(this));
            volumeProvider = new AdhanVolumeProvider(this);
            // Remote playback sends volume-key presses to the provider instead of changing a
            // device stream.
            mediaSession.setPlaybackToRemote(volumeProvider);
            MediaMetadata md = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, adhanTitle(prayerNameAr))
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "شغف الاسلام")
                    .build();
            mediaSession.setMetadata(md);
            // Reporting a playing state with stop and pause actions lets the system treat this
            // session as the active one for media buttons.
            mediaSession.setPlaybackState(new PlaybackState.Builder()
                    .setState(PlaybackState.STATE_PLAYING, 0L, 1f)
                    .setActions(PlaybackState.ACTION_STOP
                            | PlaybackState.ACTION_PAUSE)
                    .build());
            mediaSession.setActive(true);
            mediaSessionActive = true;
            Log.i("TeltezoAdhan", "Adhan MediaSession active (volume keys stop the adhan)");
        } catch (Throwable t) {
            Log.w("TeltezoAdhan", "adhan MediaSession failed (volume-key stop unavailable)", t);
            mediaSession = null;
            mediaSessionActive = false;
        }
    }

    /**
     * Safe to call repeatedly; the active flag is cleared even when no session exists.
     */
    public final void releaseMediaSession() {
        if (mediaSession != null) {
            // Each step has its own try so release still runs if deactivation throws.
            try { mediaSession.setActive(false); } catch (Throwable ignored) {}
            try { mediaSession.release(); } catch (Throwable ignored) {}
            mediaSession = null;
            volumeProvider = null;
            Log.i("TeltezoAdhan", "Adhan MediaSession released");
        }
        mediaSessionActive = false;
    }

    public final void releasePlayer() {
        if (mp != null) {
            // stop can throw when the player was never prepared; the error is ignored so release
            // still happens.
            try { mp.stop(); } catch (Exception ignored) {}
            try { mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
        AdhanService.playing = false;
    }

    // Lowers the player volume by 0.15 (not below 0.05) and the remote
    // volume by 15 (not below 0).
    public final void lowerVolume() {
        // Worked: 1.0 drops to 0.85, 0.70 and so on; from 0.15 the next step hits the 0.05 floor,
        // and later calls stay there.
        float volume = Math.max(0.05f, currentVolume - 0.15f);
        currentVolume = volume;
        MediaPlayer player = mp;
        if (player != null) {
            try { player.setVolume(volume, volume); } catch (Exception ignored) {}
        }
        VolumeProvider provider = volumeProvider;
        if (provider != null) {
            // Worked: a remote volume of 100 becomes 85; 10 becomes 0, never negative.
            try { provider.setCurrentVolume(Math.max(0, provider.getCurrentVolume() - 15)); } catch (Exception ignored) {}
        }
        Log.i("TeltezoAdhan", "Adhan volume lowered to " + currentVolume);
    }

    // Points the player at a bundled raw resource.
    public final void setBundledSource(MediaPlayer player, int resId) throws IOException {
        // The raw resource sits inside the APK, so the player needs the descriptor together with
        // its start offset and length.
        AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // Closed in finally even if setDataSource throws; the player keeps its own reference,
            // so closing it afterwards is allowed.
            afd.close();
        }
    }
}
