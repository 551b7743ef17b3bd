/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.PolygonOptions, because the
 * host (Google Play services) can't be had here. It keeps the points; colours and clickability
 * only concern the drawing, and nothing is drawn.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

    private final List<LatLng> points = new ArrayList<>();

    @NonNull
    public PolygonOptions add(@NonNull LatLng point) {
        points.add(point);
        return this;
    }

    @NonNull
    public PolygonOptions fillColor(int color) {
        return this;
    }

    @NonNull
    public PolygonOptions strokeColor(int color) {
        return this;
    }

    @NonNull
    public PolygonOptions clickable(boolean clickable) {
        return this;
    }

    @NonNull
    public List<LatLng> getPoints() {
        return points;
    }
}
