/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsRequest,
 * because the host (Google Play services) can't be had here. The settings check asks for GPS
 * whatever the requests, so it keeps nothing.
 */
package com.google.android.gms.location;

import androidx.annotation.NonNull;

public final class LocationSettingsRequest {

    public static final class Builder {

        @NonNull
        public Builder addLocationRequest(@NonNull LocationRequest request) {
            return this;
        }

        @NonNull
        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }

    private LocationSettingsRequest() {
    }
}
