/*
 * Static helpers for three jobs: a table of location API feature descriptors, null checks that
 * throw NullPointerException with this class's frames trimmed from the trace, and caching of adhan
 * audio in an "adhan" folder under the app's files directory. The adhan helpers share one naming
 * rule. getAdhanFile maps a URL to a file through AdhanUtils.cacheFileNameFor, downloadAdhan fills
 * that file, and pruneStaleAdhans deletes everything in the folder except the files for the two
 * URLs still wanted. Two further helpers check and request the system battery optimization
 * exemption.
 */
package app.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.Feature;
import com.teltezo.app.AdhanUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public abstract class AppLocationUtils {
    public static final Feature[] features;
    public static final Feature locationAccuracyFeature;

    // Location API features, each with its version.
    static {
        Feature ulrPrivate = new Feature("name_ulr_private", 1L);
        Feature sleepSegmentRequest = new Feature("name_sleep_segment_request", 1L);
        Feature lastActivity = new Feature("get_last_activity_feature_id", 1L);
        Feature supportContext = new Feature("support_context_feature_id", 1L);
        Feature currentLocation = new Feature("get_current_location", 2L);
        Feature lastLocationWithRequest = new Feature("get_last_location_with_request", 1L);
        Feature mockModeWithCallback = new Feature("set_mock_mode_with_callback", 1L);
        Feature mockLocationWithCallback = new Feature("set_mock_location_with_callback", 1L);
        Feature injectLocationWithCallback = new Feature("inject_location_with_callback", 1L);
        Feature locationUpdatesWithCallback = new Feature("location_updates_with_callback", 1L);
        Feature safeParcelableInIntents = new Feature("use_safe_parcelable_in_intents", 1L);
        Feature flpDebugUpdates = new Feature("flp_debug_updates", 1L);
        // locationAccuracyFeature is assigned inside the array initializer, so the field and the
        // array slot hold the same object. The array keeps the order written here, with current
        // location at version 2 and all others at version 1.
        features = new Feature[]{ulrPrivate, sleepSegmentRequest, lastActivity, supportContext, currentLocation, lastLocationWithRequest, mockModeWithCallback, mockLocationWithCallback, injectLocationWithCallback, locationUpdatesWithCallback, safeParcelableInIntents, flpDebugUpdates, locationAccuracyFeature = new Feature("google_location_accuracy_enabled", 1L), new Feature("geofences_with_callback", 1L), new Feature("location_enabled", 1L)};
    }

    /**
     * A null-tolerant equality test. Two nulls are equal, one null is not equal to anything else,
     * and otherwise first.equals decides.
     */
    public static boolean equal(Object first, Object second) {
        if (first == null) {
            if (second == null) {
                return true;
            }
            return false;
        }
        return first.equals(second);
    }

    /**
     * Returns null for a null or empty url, or when AdhanUtils.cacheFileNameFor yields no name.
     * Otherwise it returns the path the file would have, without creating it or checking that it
     * exists.
     */
    public static File getAdhanFile(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        String fileName = AdhanUtils.cacheFileNameFor(url);
        if (fileName == null) {
            return null;
        }
        return new File(new File(context.getFilesDir(), "adhan"), fileName);
    }

    /**
     * The message is the given name followed by " must not be null". The thrown trace is trimmed
     * so it starts at the caller of this method.
     */
    public static void checkNotNull(Serializable serializable, String name) {
        if (serializable == null) {
            NullPointerException nullPointerException = new NullPointerException(name.concat(" must not be null"));
            AppLocationUtils.trimStackTrace(nullPointerException);
            throw nullPointerException;
        }
    }

    /**
     * Builds a message that names the calling method. It walks the current thread's stack to find
     * it, then throws with the trace trimmed by trimStackTrace.
     */
    public static void checkParameterNotNull(Object object, String name) {
        if (object == null) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String className = AppLocationUtils.class.getName();
            // The first loop skips frames such as Thread.getStackTrace that come before this
            // class. The second skips this class's own frames, so frame lands on the first outside
            // caller. A caller inside this class would therefore be skipped too.
            int frame = 0;
            // Skip to this class's frames, then past them to the calling method.
            while (!stackTrace[frame].getClassName().equals(className)) {
                frame++;
            }
            while (stackTrace[frame].getClassName().equals(className)) {
                frame++;
            }
            StackTraceElement stackTraceElement = stackTrace[frame];
            String message = "Parameter specified as non-null is null: method " + stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName() + ", parameter " + name;
            NullPointerException nullPointerException = new NullPointerException(message);
            AppLocationUtils.trimStackTrace(nullPointerException);
            throw nullPointerException;
        }
    }

    // Downloads the adhan audio into the cache through a temporary file, unless a copy over 1 KB is already there.
    public static void downloadAdhan(final Context context, final String url) {
        // A null or empty url returns at once, as does a url that maps to no file name.
        if (url != null) {
            if (url.isEmpty()) {
                return;
            }
            final File adhanFile = getAdhanFile(context, url);
            if (adhanFile == null) {
                return;
            }
            final File cachedFile = getAdhanFile(context, url);
            // An existing file over 1024 bytes counts as already cached, so repeat calls make no
            // network request. A file of 1024 bytes or less is downloaded again.
            if (cachedFile != null && cachedFile.exists() && cachedFile.length() > 1024L) {
                return;
            }
            // Data goes to a sibling ".tmp" file first, so the real name only appears through the
            // rename once a full download is done. pruneStaleAdhans always deletes such leftovers.
            final File file = new File(adhanFile.getParentFile(), adhanFile.getName() + ".tmp");
            HttpURLConnection httpURLConnection = null;
            try {
                // The call blocks the calling thread for up to 20 s to connect and up to 60 s for
                // each read.
                adhanFile.getParentFile().mkdirs();
                httpURLConnection = (HttpURLConnection)new URL(url).openConnection();
                httpURLConnection.setConnectTimeout(20000);
                httpURLConnection.setReadTimeout(60000);
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setInstanceFollowRedirects(true);
                // Any status other than 200 is logged and the method returns before any file is
                // created. The finally block still disconnects.
                if (httpURLConnection.getResponseCode() != 200) {
                    Log.w("ExampleAdhan", "adhan download HTTP " + httpURLConnection.getResponseCode() + " for " + url);
                    return;
                }
                long total = 0L;
                // try-with-resources closes both streams before the size check and the rename run,
                // so the temporary file is complete when it is renamed.
                try (InputStream inputStream = httpURLConnection.getInputStream();
                     FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[16384];
                    while (true) {
                        final int read = inputStream.read(buffer);
                        // Data is copied in 16 KB chunks until read returns -1 at end of stream.
                        // total counts the bytes written.
                        if (read <= 0) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                        total += read;
                    }
                    fileOutputStream.flush();
                }
                // Too small to be real audio.
                if (total < 1024L) {
                    file.delete();
                    return;
                }
                // The download only replaces the cache file when the rename succeeds. A failed
                // rename returns without a log entry.
                if (file.renameTo(adhanFile)) {
                    Log.i("ExampleAdhan", "Adhan audio cached: " + adhanFile.getName() + " (" + adhanFile.length() + " bytes)");
                }
            }
            catch (Exception e) {
                // Any exception, including a network or file error, is logged and swallowed, and a
                // partial temporary file is removed, so callers never see a failure.
                Log.w("ExampleAdhan", "adhan download failed: " + url, e);
                if (file.exists()) {
                    file.delete();
                }
            }
            finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }
    }

    /**
     * Returns true whenever the answer cannot be found: a null context, a missing PowerManager or
     * any thrown error. An unknown state is therefore treated as already exempt.
     */
    public static boolean isIgnoringBatteryOptimizations(final Context context) {
        if (context == null) {
            return true;
        }
        try {
            final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return true;
            }
            return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        catch (Throwable t) {
            return true;
        }
    }

    // Deletes temporary files and every cached adhan except those for the two given URLs.
    public static void pruneStaleAdhans(final Context context, final String firstUrl, final String secondUrl) {
        try {
            final File file = new File(context.getFilesDir(), "adhan");
            if (!file.isDirectory()) {
                return;
            }
            String firstName;
            // A null URL gives a null name, and name.equals(null) is false, so no file is kept on
            // behalf of that URL.
            if (firstUrl == null) {
                firstName = null;
            }
            else {
                firstName = AdhanUtils.cacheFileNameFor(firstUrl);
            }
            String secondName;
            if (secondUrl == null) {
                secondName = null;
            }
            else {
                secondName = AdhanUtils.cacheFileNameFor(secondUrl);
            }
            final File[] listFiles = file.listFiles();
            if (listFiles == null) {
                return;
            }
            for (int length = listFiles.length, i = 0; i < length; ++i) {
                final File cached = listFiles[i];
                final String name = cached.getName();
                // Files ending in ".tmp" skip the keep check and are always deleted, without a log
                // entry.
                if (!name.endsWith(".tmp")) {
                    if (name.equals(firstName) || name.equals(secondName)) {
                        continue;
                    }
                    Log.i("ExampleAdhan", "Pruning stale cached adhan: " + name);
                }
                cached.delete();
            }
        }
        catch (Exception ex) {
            Log.w("ExampleAdhan", "pruneStale failed", ex);
        }
    }

    /**
     * Asks the system to exempt this package by opening the request screen with a "package:" URI.
     * A null activity does nothing.
     */
    public static void requestIgnoreBatteryOptimizations(final Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            final Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
        catch (Throwable t) {
            // If the direct request cannot start, the general battery optimization settings screen
            // opens instead. A second failure is swallowed.
            try {
                activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
            catch (Throwable ignored) {}
        }
    }

    // Drops every frame up to the last one of this class, so the trace starts at the caller.
    public static void trimStackTrace(final NullPointerException ex) {
        final String name = AppLocationUtils.class.getName();
        final StackTraceElement[] stackTrace = ex.getStackTrace();
        final int length = stackTrace.length;
        int last = -1;
        for (int i = 0; i < length; i++) {
            if (name.equals(stackTrace[i].getClassName())) {
                last = i;
            }
        }
        // If the class never appears in the trace, last goes from -1 to 0 and the whole trace is
        // kept. With frames [AppLocationUtils.checkNotNull, Caller.run], last goes from 0 to 1 and
        // the trace starts at Caller.run.
        last++;
        ex.setStackTrace(Arrays.copyOfRange(stackTrace, last, length));
    }
}
