/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap, because the host
 * (Google Play services) can't be had here. It draws nothing: it keeps what the screens add, the
 * camera position and the listeners, and gives them back.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {

        @Nullable
        View getInfoWindow(@NonNull Marker marker);

        @Nullable
        View getInfoContents(@NonNull Marker marker);
    }

    public interface OnCameraMoveListener {

        void onCameraMove();
    }

    public interface OnPolygonClickListener {

        void onPolygonClick(@NonNull Polygon polygon);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int mapColorScheme;
    private boolean myLocationEnabled;
    private OnCameraMoveListener onCameraMoveListener;
    private OnPolygonClickListener onPolygonClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    public GoogleMap() {
    }

    @NonNull
    public final Marker addMarker(@NonNull MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    @NonNull
    public final Polygon addPolygon(@NonNull PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    @NonNull
    public final Polyline addPolyline(@NonNull PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    @NonNull
    public final TileOverlay addTileOverlay(@NonNull TileOverlayOptions options) {
        // The options are ignored, so no tile provider is ever asked for tiles, unlike the real
        // map.
        TileOverlay tileOverlay = new TileOverlay(tileOverlays);
        tileOverlays.add(tileOverlay);
        return tileOverlay;
    }

    @NonNull
    public final GroundOverlay addGroundOverlay(@NonNull GroundOverlayOptions options) {
        GroundOverlay groundOverlay = new GroundOverlay(options);
        groundOverlays.add(groundOverlay);
        return groundOverlay;
    }

    /** Removes all markers, shapes and overlays. */
    public final void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        tileOverlays.clear();
        groundOverlays.clear();
    }

    /** The camera takes its new position at once; the move listener hears of it on the main thread. */
    public final void animateCamera(@NonNull CameraUpdate update) {
        float zoom = update.zoom != null ? update.zoom : cameraPosition.zoom;
        cameraPosition = new CameraPosition(update.target, zoom, cameraPosition.tilt, cameraPosition.bearing);
        mainHandler.post(() -> {
            if (onCameraMoveListener != null) {
                onCameraMoveListener.onCameraMove();
            }
        });
    }

    @NonNull
    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMapColorScheme(int mapColorScheme) {
        this.mapColorScheme = mapColorScheme;
    }

    public int getMapColorScheme() {
        return mapColorScheme;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        // Only a flag is stored, with no permission check, whereas the real map throws
        // SecurityException when location permission is missing.
        myLocationEnabled = enabled;
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public final void setOnCameraMoveListener(@Nullable OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public final void setOnPolygonClickListener(@Nullable OnPolygonClickListener listener) {
        // The listener is only stored and no click ever reaches it, whereas the real map calls it
        // when a clickable polygon is tapped.
        onPolygonClickListener = listener;
    }

    public final void setInfoWindowAdapter(@Nullable InfoWindowAdapter adapter) {
        // The adapter is only stored; no info window is ever shown, so it is never asked for a
        // view.
        infoWindowAdapter = adapter;
    }

    // What the screens added and set, for tests; the real map has no such getters.

    @NonNull
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    @NonNull
    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(polygons);
    }

    @NonNull
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    @NonNull
    public List<TileOverlay> getTileOverlays() {
        return Collections.unmodifiableList(tileOverlays);
    }

    @NonNull
    public List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(groundOverlays);
    }

    @Nullable
    public OnCameraMoveListener getOnCameraMoveListener() {
        return onCameraMoveListener;
    }

    @Nullable
    public OnPolygonClickListener getOnPolygonClickListener() {
        return onPolygonClickListener;
    }

    @Nullable
    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }
}
