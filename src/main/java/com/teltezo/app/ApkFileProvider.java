/*
 * Content provider that hands out a single file, the downloaded update APK, as a read-only
 * descriptor. getUpdateApkUri builds the URI that openFile later accepts. Every other provider
 * operation does nothing.
 */
package com.teltezo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded update APK ({@code <app external files>/updates/teltezo-update.apk})
 * read-only through a content URI.
 */
public class ApkFileProvider extends ContentProvider {

    /** The content URI of the update APK. */
    public static Uri getUpdateApkUri(Context ctx) {
        // The URI only names the file; openFile maps the name back to the app's external updates
        // folder.
        return new Uri.Builder()
            .scheme("content")
            .authority(ctx.getPackageName() + ".fileprovider")
            .appendPath("teltezo-update.apk")
            .build();
    }

    @Override public final boolean onCreate() { return true; }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the one well-known update APK name is ever served.
        if (!"teltezo-update.apk".equals(uri.getLastPathSegment()))
            throw new FileNotFoundException("not the update apk: " + uri);
        // getExternalFilesDir returns null when external storage is not available, which is
        // reported as a missing file.
        File dir = getContext().getExternalFilesDir("updates");
        if (dir == null) throw new FileNotFoundException("no updates dir");
        File apk = new File(dir, "teltezo-update.apk");
        if (!apk.exists()) throw new FileNotFoundException("apk not downloaded");
        // The file is always opened read-only, whatever mode the caller asked for.
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The APK MIME type. */
    @Override public final String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    /**
     * No table data is offered: query and insert return null, and delete and update report zero
     * rows.
     */
    @Override public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public final Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public final int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
