/*
 * Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback, because the
 * host (Google Play services) can't be had here.
 */
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {

    void onMapReady(@NonNull GoogleMap googleMap);
}
