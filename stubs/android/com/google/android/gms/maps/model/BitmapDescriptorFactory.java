/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory,
 * because the host (Google Play services) can't be had here.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    @NonNull
    public static BitmapDescriptor fromBitmap(@NonNull Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
