/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsStatusCodes,
 * because the host (Google Play services) can't be had here. RESOLUTION_REQUIRED (6) comes from
 * CommonStatusCodes.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {

    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
