/*
 * Stand-in for Google Play services, a device service that is not available here: only the
 * members this app calls.
 */
package com.google.android.gms.common.api;

/** Marker of a result that carries a Status. */
public interface Result {
}
