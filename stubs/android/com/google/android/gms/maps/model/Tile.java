/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Tile, because the host
 * (Google Play services) can't be had here.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.Nullable;

public final class Tile {

    public final int width;
    public final int height;
    @Nullable
    public final byte[] data;

    public Tile(int width, int height, @Nullable byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
