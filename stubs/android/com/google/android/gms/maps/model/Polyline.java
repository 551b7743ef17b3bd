/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Polyline, because the host
 * (Google Play services) can't be had here. It keeps its points; remove() takes it off the map
 * that added it.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> mapPolylines;
    private final List<LatLng> points;

    /** Made by GoogleMap.addPolyline, with the map's polyline list. */
    public Polyline(@NonNull List<Polyline> mapPolylines, @NonNull PolylineOptions options) {
        this.mapPolylines = mapPolylines;
        this.points = new ArrayList<>(options.points);
    }

    public void remove() {
        mapPolylines.remove(this);
    }

    @NonNull
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
