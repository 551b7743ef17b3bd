/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices, because the
 * host (Google Play services) can't be had here.
 */
package com.google.android.gms.location;

import android.content.Context;

import androidx.annotation.NonNull;

public final class LocationServices {

    private LocationServices() {
    }

    @NonNull
    public static SettingsClient getSettingsClient(@NonNull Context context) {
        return new SettingsClient(context);
    }
}
