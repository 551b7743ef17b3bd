/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.PolylineOptions, because the
 * host (Google Play services) can't be had here. It keeps the points; the colour only concerns the
 * drawing, and nothing is drawn.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();

    @NonNull
    public PolylineOptions addAll(@NonNull Iterable<LatLng> addedPoints) {
        for (LatLng point : addedPoints) {
            points.add(point);
        }
        return this;
    }

    @NonNull
    public PolylineOptions color(int color) {
        return this;
    }
}
