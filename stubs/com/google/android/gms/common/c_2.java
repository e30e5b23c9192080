/*
 * Stand-in for Google Play services, a device service that is not available here: only the
 * members this app calls.
 */
package com.google.android.gms.common;

/** A named API feature and its version. */
public class c_2 {
    public final String name;
    public final long version;

    public c_2(long version, String name) {
        this.version = version;
        this.name = name;
    }
}
