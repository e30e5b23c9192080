/*
 * Stand-in for Google Play services, a device service that is not available here: only the
 * members this app calls.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
