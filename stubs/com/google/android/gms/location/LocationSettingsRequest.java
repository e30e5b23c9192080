/*
 * Stand-in for Google Play services, a device service that is not available here: only the
 * members this app calls.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** The location requests a settings check is made for. */
public final class LocationSettingsRequest {
    public final List<LocationRequest> requests;
    public final boolean alwaysShow;

    LocationSettingsRequest(List<LocationRequest> requests, boolean alwaysShow) {
        this.requests = requests;
        this.alwaysShow = alwaysShow;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();
        private boolean alwaysShow;

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public Builder setAlwaysShow(boolean alwaysShow) {
            this.alwaysShow = alwaysShow;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests, alwaysShow);
        }
    }
}
