/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Polygon, because the host
 * (Google Play services) can't be had here. It keeps its points.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<LatLng> points;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(@NonNull PolygonOptions options) {
        this.points = new ArrayList<>(options.getPoints());
    }

    @NonNull
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
