package com.teltezo.app;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.concurrent.Callable;

/** One reverse-geocode lookup, run under GeocodeTask's timeout. */
public final class GeocodeCallable implements Callable<List<Address>> {
    public final Geocoder geocoder;
    public final double latitude;
    public final double longitude;

    public GeocodeCallable(Geocoder geocoder, double latitude, double longitude) {
        this.geocoder = geocoder;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public List<Address> call() throws Exception {
        return geocoder.getFromLocation(latitude, longitude, 1);
    }
}
