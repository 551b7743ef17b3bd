/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsResponse,
 * because the host (Google Play services) can't be had here.
 */
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
