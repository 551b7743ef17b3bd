/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.GroundOverlayOptions,
 * because the host (Google Play services) can't be had here. It keeps the position and size; the
 * image and z-index only concern the drawing, and nothing is drawn.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

public final class GroundOverlayOptions {

    LatLng position;
    float width;
    float height;

    @NonNull
    public GroundOverlayOptions image(@NonNull BitmapDescriptor imageDescriptor) {
        return this;
    }

    /** width and height are in meters. */
    @NonNull
    public GroundOverlayOptions position(@NonNull LatLng location, float width, float height) {
        this.position = location;
        this.width = width;
        this.height = height;
        return this;
    }

    @NonNull
    public GroundOverlayOptions zIndex(float zIndex) {
        return this;
    }
}
