/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition, because the
 * host (Google Play services) can't be had here.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

public final class CameraPosition {

    @NonNull
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(@NonNull LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
