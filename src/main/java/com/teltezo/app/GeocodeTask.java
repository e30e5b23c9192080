/*
 * Looks up a place name for a coordinate and pushes it into the web page. The blocking Geocoder
 * call runs in GeocodeCallable on a throwaway single-thread executor, so run can stop waiting
 * after four seconds. Any failure or timeout leaves the result empty, and then nothing is sent. A
 * non-empty name is escaped and wrapped in a script that calls the page's qiblaApplyPlaceName with
 * the coordinates, then posted to the activity's UI thread.
 */
package com.teltezo.app;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

/**
 * Geocoding task with 4-second timeout.
 * Passes the resolved place name to the page's qiblaApplyPlaceName.
 */
public final class GeocodeTask implements Runnable {
    public GeocodeTask(WebBridge host, double latitude, double longitude) { this.host = host; this.latitude = latitude; this.longitude = longitude; }
    public final WebBridge host;
    public final double latitude;
    public final double longitude;
    @Override public void run() {
        String result = "";
        try {
            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(host.context, new Locale("ar"));
                java.util.concurrent.ExecutorService executor =
                    java.util.concurrent.Executors.newSingleThreadExecutor();
                java.util.concurrent.Future<List<Address>> future =
                    executor.submit(new GeocodeCallable(geocoder, latitude, longitude));
                List<Address> addrs;
                try {
                    // A TimeoutException here jumps to the outer catch, so a slow lookup yields no
                    // name rather than a late one.
                    addrs = future.get(4, java.util.concurrent.TimeUnit.SECONDS);
                } finally {
                    executor.shutdownNow();
                }
                if (addrs != null && !addrs.isEmpty()) {
                    Address address = addrs.get(0);
                    String locality = address.getLocality();
                    // Falls back from locality to sub-admin area to admin area. If all three are
                    // empty, the country alone is never used and nothing is sent.
                    if (locality == null || locality.isEmpty()) locality = address.getSubAdminArea();
                    if (locality == null || locality.isEmpty()) locality = address.getAdminArea();
                    String country = address.getCountryName();
                    if (locality != null && !locality.isEmpty()) {
                        if (country != null && !country.isEmpty()) {
                            result = locality + "، " + country;
                        } else {
                            result = locality;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        if (!result.isEmpty()) {
            try {
                final MainActivity act = host.activity;
                if (act == null) return;
                // Backslashes are doubled before quotes are escaped. In the other order, the
                // backslash added before each quote would itself be doubled and end the JS string
                // early.
                String safe = result.replace("\\", "\\\\").replace("'", "\\'");
                String js = "(function(){try{if(typeof window.qiblaApplyPlaceName==='function'){" +
                    "window.qiblaApplyPlaceName('" + safe + "'," + latitude + "," + longitude + ");}}catch(e){}})()";
                act.runOnUiThread(new MainActivityUiTask(act, js, 4));
            } catch (Throwable ignored) {}
        }
    }
}
