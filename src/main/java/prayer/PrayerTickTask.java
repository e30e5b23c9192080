/*
 * The next-prayer service's countdown tick: while the service runs, it refreshes the notification
 * and posts itself again one second later on the service's handler.
 */
package prayer;

import com.teltezo.app.PrayerNotifHelper;
import com.teltezo.app.PrayerNotifService;

public final class PrayerTickTask implements Runnable {
    public final int kind;
    public final PrayerNotifService service;

    public PrayerTickTask(int kind, PrayerNotifService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void run() {
        if (!service.running) return;
        PrayerNotifHelper.refreshCountdownText(service);
        service.handler.postDelayed(this, 1000L);
    }
}
