/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate, because the host
 * (Google Play services) can't be had here. It keeps the target and zoom the camera moves to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    /** null keeps the current zoom. */
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
