/*
 * Stand-in for Google Play services, a device service that is not available here: only the
 * members this app calls.
 */
package com.google.android.gms.common.api;

/** A pair of values. */
public class h_2 {
    public final Object b;
    public final Object c;

    public h_2(Object b, Object c) {
        this.b = b;
        this.c = c;
    }
}
