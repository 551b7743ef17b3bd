/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.TileOverlayOptions, because
 * the host (Google Play services) can't be had here. No tiles are drawn, so the provider is not
 * asked for any.
 */
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

public final class TileOverlayOptions {

    @NonNull
    public TileOverlayOptions tileProvider(@NonNull TileProvider tileProvider) {
        return this;
    }
}
