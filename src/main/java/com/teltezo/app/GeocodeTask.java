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
    @Override public void run() { double lat = latitude,lng = longitude;
        String result = "";
        try {
            if (Geocoder.isPresent()) {
                Geocoder gc = new Geocoder(host.context, new Locale("ar"));
                java.util.concurrent.ExecutorService exec =
                    java.util.concurrent.Executors.newSingleThreadExecutor();
                java.util.concurrent.Future<List<Address>> fut =
                    exec.submit(new GeocodeCallable(gc, lat, lng));
                List<Address> addrs;
                try {
                    addrs = fut.get(4, java.util.concurrent.TimeUnit.SECONDS);
                } finally {
                    exec.shutdownNow();
                }
                if (addrs != null && !addrs.isEmpty()) {
                    Address a = addrs.get(0);
                    String locality = a.getLocality();
                    if (locality == null || locality.isEmpty()) locality = a.getSubAdminArea();
                    if (locality == null || locality.isEmpty()) locality = a.getAdminArea();
                    String country = a.getCountryName();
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
            final String finalResult = result;
            try {
                final MainActivity act = host.activity;
                if (act == null) return;
                String safe = finalResult.replace("\\", "\\\\").replace("'", "\\'");
                String js = "(function(){try{if(typeof window.qiblaApplyPlaceName==='function'){" +
                    "window.qiblaApplyPlaceName('" + safe + "'," + lat + "," + lng + ");}}catch(e){}})()";
                act.runOnUiThread(new MainActivityUiTask(act, js, 4));
            } catch (Throwable ignored) {}
        }
    }
}
