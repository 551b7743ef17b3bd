/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.MapColorScheme, because the
 * host (Google Play services) can't be had here.
 */
package com.google.android.gms.maps.model;

public @interface MapColorScheme {

    int FOLLOW_SYSTEM = 2;
}
