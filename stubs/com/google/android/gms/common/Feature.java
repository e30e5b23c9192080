/*
 * Stand-in for Google Play services, a device service that is not available here: only the
 * members this app calls.
 */
package com.google.android.gms.common;

/** A named API feature and its version. */
public class Feature {
    public final String name;
    public final long version;

    public Feature(String name, long version) {
        this.name = name;
        this.version = version;
    }
}
