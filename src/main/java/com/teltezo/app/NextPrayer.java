package com.teltezo.app;

/** The next prayer as the next-prayer notification shows it. */
public final class NextPrayer {
    public final String title;
    public final String name;
    public final String timeText;
    public final long time;
    public final boolean useChronometer;
    public final String source;

    public NextPrayer(String title, String name, String timeText, long time, boolean useChronometer, String source) {
        this.title = title;
        this.name = name;
        this.timeText = timeText;
        this.time = time;
        this.useChronometer = useChronometer;
        this.source = source;
    }
}
