/*
 * Immutable holder pairing a prayer's name and display text with its numeric time.
 */
package com.teltezo.app;

public final class PrayerInfo {
    public final String name;
    public final String timeText;
    public final long time;
    public PrayerInfo(long time, String name, String timeText) {
        this.name = name;
        this.timeText = timeText;
        this.time = time;
    }
}
