/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor, because
 * the host (Google Play services) can't be had here. It keeps the bitmap it was made from.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** For tests; the real descriptor has no such getter. */
    @NonNull
    public Bitmap getBitmap() {
        return bitmap;
    }
}
