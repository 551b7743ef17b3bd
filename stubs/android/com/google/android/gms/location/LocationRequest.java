/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest, because the
 * host (Google Play services) can't be had here. No updates are delivered through it, so it keeps
 * nothing.
 */
package com.google.android.gms.location;

import androidx.annotation.NonNull;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static final class Builder {

        public Builder(int priority, long intervalMillis) {
        }

        @NonNull
        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            return this;
        }

        @NonNull
        public LocationRequest build() {
            return new LocationRequest();
        }
    }

    private LocationRequest() {
    }
}
