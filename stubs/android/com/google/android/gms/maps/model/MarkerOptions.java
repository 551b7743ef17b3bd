/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions, because the
 * host (Google Play services) can't be had here. It keeps the position and icon; the anchor only
 * places the drawing, and nothing is drawn.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;

    @NonNull
    public MarkerOptions position(@NonNull LatLng latLng) {
        position = latLng;
        return this;
    }

    @NonNull
    public MarkerOptions icon(@Nullable BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
        return this;
    }

    @NonNull
    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
