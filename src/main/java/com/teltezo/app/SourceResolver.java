/*
 * Maps the adhan source item that AdhanService picks (1 cached file, 2 bundled muezzin, 3 stream,
 * 4 bundled Fajr, 5 bundled default) to the case of its player switch, and names a source for the
 * log lines.
 */
package com.teltezo.app;

public abstract class SourceResolver {

    /** Items 1 to 4 give cases 0 to 3; 5 and anything else give 4, the bundled default. */
    public static int resolve(int item) {
        return item >= 1 && item <= 4 ? item - 1 : 4;
    }

    public static String resolveSourceName(int sourceType) {
        switch (sourceType) {
            case 1: return "cache";
            case 2: return "bundled-muezzin";
            case 3: return "stream";
            case 4: return "bundled-fajr";
            case 5: return "bundled-default";
            default: return "none";
        }
    }
}
