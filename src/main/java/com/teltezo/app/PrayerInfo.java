package com.teltezo.app;

public final class PrayerInfo {
    public final String title;
    public final String body;
    public final long timeMillis;
    public PrayerInfo(long timeMillis, String title, String body) {
        this.title = title;
        this.body = body;
        this.timeMillis = timeMillis;
    }
}
