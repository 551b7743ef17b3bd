/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.TileOverlay, because the
 * host (Google Play services) can't be had here. remove() takes it off the map that added it.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

import java.util.List;

public final class TileOverlay {

    private final List<TileOverlay> mapTileOverlays;

    /** Made by GoogleMap.addTileOverlay, with the map's tile overlay list. */
    public TileOverlay(@NonNull List<TileOverlay> mapTileOverlays) {
        this.mapTileOverlays = mapTileOverlays;
    }

    public void remove() {
        mapTileOverlays.remove(this);
    }
}
