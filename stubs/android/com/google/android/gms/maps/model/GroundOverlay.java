/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.GroundOverlay, because the
 * host (Google Play services) can't be had here. It keeps its position, size and visibility.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

public final class GroundOverlay {

    private final LatLng position;
    private float width;
    private float height;
    private boolean visible = true;

    /** Made by GoogleMap.addGroundOverlay. */
    public GroundOverlay(@NonNull GroundOverlayOptions options) {
        this.position = options.position;
        this.width = options.width;
        this.height = options.height;
    }

    @NonNull
    public LatLng getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** width and height are in meters. */
    public void setDimensions(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
