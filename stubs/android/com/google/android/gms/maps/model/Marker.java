/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker, because the host
 * (Google Play services) can't be had here. It keeps its position, title, snippet, icon and tag;
 * remove() takes it off the map that added it.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public final class Marker {

    private final List<Marker> mapMarkers;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private String snippet;
    private Object tag;

    /** Made by GoogleMap.addMarker, with the map's marker list. */
    public Marker(@NonNull List<Marker> mapMarkers, @NonNull MarkerOptions options) {
        this.mapMarkers = mapMarkers;
        this.position = options.position;
        this.icon = options.icon;
    }

    public void remove() {
        mapMarkers.remove(this);
    }

    @NonNull
    public LatLng getPosition() {
        return position;
    }

    public void setPosition(@NonNull LatLng latLng) {
        position = latLng;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
    }

    @Nullable
    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(@Nullable String snippet) {
        this.snippet = snippet;
    }

    /** For tests; the real marker has no such getter. */
    @Nullable
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(@Nullable BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
    }

    /** The anchor only places the drawing, and nothing is drawn. */
    public void setAnchor(float anchorU, float anchorV) {
    }

    @Nullable
    public Object getTag() {
        return tag;
    }

    public void setTag(@Nullable Object tag) {
        this.tag = tag;
    }
}
