/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.TileProvider, because the
 * host (Google Play services) can't be had here.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.Nullable;

public interface TileProvider {

    /** Returned for a tile that has no image. */
    Tile NO_TILE = new Tile(-1, -1, null);

    @Nullable
    Tile getTile(int x, int y, int zoom);
}
