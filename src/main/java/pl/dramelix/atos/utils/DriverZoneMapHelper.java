package pl.dramelix.atos.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pl.dramelix.atos.R;

/**
 * Shared helpers for the map-related views: color-coded driver markers with
 * on-marker text and destination-zone labels, and GroundOverlay zone labels.
 *
 * Create one instance per GoogleMap: it installs a camera-move listener that
 * keeps the zone labels scaled to the current zoom level and an info window
 * adapter for the driver markers.
 */
public class DriverZoneMapHelper {

    /** World mercator projection with a unit world size (zoom-independent coordinates). */
    private static final SphericalMercatorProjection MERCATOR = new SphericalMercatorProjection(1);

    private static final double EARTH_CIRCUMFERENCE = 40075016.686;

    private final Context context;
    private final GoogleMap map;
    private IconGenerator driverIconGenerator;
    private final Map<String, BitmapDescriptor> driverIconCache = new HashMap<>();
    private IconGenerator zoneLabelIconGenerator;
    private final List<ZoneLabel> zoneLabels = new ArrayList<>();

    public DriverZoneMapHelper(Context context, GoogleMap map) {
        this.context = context;
        this.map = map;
        /** keep zone labels at the right size while the map is panned or zoomed */
        map.setOnCameraMoveListener(this::updateZoneLabels);
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(@NonNull Marker marker) {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                TextView titleText = new TextView(context);
                titleText.setTextColor(Color.BLACK);
                titleText.setTypeface(null, Typeface.BOLD);
                titleText.setText(marker.getTitle());
                layout.addView(titleText);
                if (marker.getSnippet() != null && !marker.getSnippet().isEmpty()) {
                    TextView snippetText = new TextView(context);
                    snippetText.setTextColor(Color.DKGRAY);
                    snippetText.setText(marker.getSnippet());
                    layout.addView(snippetText);
                }
                return layout;
            }

            @Override
            public View getInfoWindow(@NonNull Marker marker) {
                return null;
            }

        });
    }

    /**
     * Applies the driver state (status text, hue-coded bubble icon with the
     * taxi number and optional destination-zone name) to the marker, based on
     * a driver row (keys: sideNumber, displayText, busy, finishing_up, break,
     * has_break_type, break_out_city, break_taxi_stop, destZoneName).
     */
    public void updateDriverMarker(Marker marker, @NonNull JSONObject driver) {
        /** title shown in the info window */
        marker.setTitle(driver.optString("displayText", null));
        StringBuilder statusBuilder = new StringBuilder();
        float statusHue;
        if (driver.optBoolean("busy")) {
            /** red */
            statusBuilder.append(context.getString(R.string.driver_busy));
            statusHue = 0f;
        } else if (driver.optBoolean("finishing_up")) {
            /** green */
            statusBuilder.append(context.getString(R.string.menu_driver_finishing_up));
            statusHue = 120f;
        } else {
            /** blue */
            statusBuilder.append(context.getString(R.string.driver_free));
            statusHue = 210f;
        }
        if (driver.optBoolean("break")) {
            /** yellow for breaks without a type */
            statusHue = 60f;
            statusBuilder.append(", ");
            if (driver.optBoolean("has_break_type")) {
                if (driver.optBoolean("break_out_city")) {
                    /** orange */
                    statusBuilder.append(context.getString(R.string.driver_out_city));
                    statusHue = 30f;
                } else if (driver.optBoolean("break_taxi_stop")) {
                    /** purple */
                    statusBuilder.append(context.getString(R.string.driver_taxi_stop));
                    statusHue = 300f;
                } else {
                    /** orange */
                    statusBuilder.append(context.getString(R.string.driver_break_other));
                    statusHue = 30f;
                }
            } else {
                statusBuilder.append(context.getString(R.string.driver_break));
            }
        }
        String destZoneName = driver.optString("destZoneName");
        if (!destZoneName.isEmpty()) {
            statusBuilder.append(String.format("\n→ %s", destZoneName));
        }
        marker.setSnippet(statusBuilder.toString());
        marker.setIcon(getDriverMarkerIcon(driver.optString("sideNumber"),
                destZoneName, statusHue));
        marker.setAnchor(driverIconGenerator.getAnchorU(),
                driverIconGenerator.getAnchorV());
    }

    /**
     * Returns a hue-coded driver marker icon with the taxi number and optional
     * destination-zone name (generated and cached once per hue + label).
     */
    private BitmapDescriptor getDriverMarkerIcon(String sideNumber, String destZoneName, float hue) {
        String iconKey = hue + "|" + sideNumber + "|" + destZoneName;
        BitmapDescriptor cachedIcon = driverIconCache.get(iconKey);
        if (cachedIcon != null) {
            return cachedIcon;
        }
        if (driverIconGenerator == null) {
            int pad = Math.round(4 * context.getResources().getDisplayMetrics().density);
            TextView iconText = new TextView(context);
            /** id required by IconGenerator */
            iconText.setId(R.id.amu_text);
            iconText.setGravity(Gravity.CENTER);
            iconText.setPadding(pad, 0, pad, 0);
            driverIconGenerator = new IconGenerator(context);
            driverIconGenerator.setContentView(iconText);
        }
        int markerColor = Color.HSVToColor(new float[]{hue, 1, 1});
        driverIconGenerator.setColor(markerColor);
        /** text color depending on the background brightness: number in bold... */
        driverIconGenerator.setTextAppearance(ColorUtils.calculateLuminance(markerColor) > 0.4
                ? R.style.amu_Bubble_TextAppearance_Dark : R.style.amu_Bubble_TextAppearance_Light);
        SpannableStringBuilder iconText = new SpannableStringBuilder(sideNumber);
        iconText.setSpan(new StyleSpan(Typeface.BOLD), 0, iconText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        /** ...destination zone (if any) in normal text */
        if (destZoneName != null && !destZoneName.isEmpty()) {
            iconText.append(String.format("\n→ %s", destZoneName));
        }
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(
                driverIconGenerator.makeIcon(iconText));
        driverIconCache.put(iconKey, icon);
        return icon;
    }

    /**
     * Adds a zone name label at the zone polygon's label position, as a
     * GroundOverlay that is hidden while the label is larger on screen than
     * the zone's bounds and rescaled on camera moves.
     */
    public void addZoneLabel(String zoneLabel, List<LatLng> polygonPoints) {
        if (zoneLabel == null || zoneLabel.isEmpty() || polygonPoints.isEmpty()) {
            return;
        }
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        for (LatLng point : polygonPoints) {
            boundsBuilder.include(point);
        }
        LatLngBounds bounds = boundsBuilder.build();
        /** south-west has the lower x and the higher y in mercator coordinates */
        Point southWest = MERCATOR.toPoint(bounds.southwest);
        Point northEast = MERCATOR.toPoint(bounds.northeast);
        Bitmap iconBitmap = getZoneLabelIcon(zoneLabel);
        LatLng position = getPolygonLabelPosition(polygonPoints);
        GroundOverlay overlay = map.addGroundOverlay(new GroundOverlayOptions()
                .image(BitmapDescriptorFactory.fromBitmap(iconBitmap))
                .position(position, 1, 1)
                .zIndex(1));
        if (overlay != null) {
            ZoneLabel zoneLabelOverlay = new ZoneLabel(overlay, position,
                    iconBitmap.getWidth(), iconBitmap.getHeight(),
                    northEast.x - southWest.x, southWest.y - northEast.y);
            zoneLabels.add(zoneLabelOverlay);
            updateZoneLabel(zoneLabelOverlay, getWorldSize());
        }
    }

    /** Keeps all zone labels at the right size on the current map zoom level. */
    private void updateZoneLabels() {
        double worldSize = getWorldSize();
        for (ZoneLabel zoneLabel : zoneLabels) {
            updateZoneLabel(zoneLabel, worldSize);
        }
    }

    /** Pixel size of the whole world at the current zoom level (pixel density dependent). */
    private double getWorldSize() {
        return 256 * context.getResources().getDisplayMetrics().density
                * Math.pow(2, map.getCameraPosition().zoom);
    }

    private void updateZoneLabel(ZoneLabel zoneLabel, double worldSize) {
        boolean isVisible = zoneLabel.boundsWidth * worldSize >= zoneLabel.width
                && (zoneLabel.boundsHeight * worldSize) >= zoneLabel.height;
        if (zoneLabel.overlay.isVisible() != isVisible) {
            zoneLabel.overlay.setVisible(isVisible);
        }
        if (isVisible) {
            /** meters per pixel at the label's latitude */
            double scale = Math.cos(Math.toRadians(zoneLabel.position.latitude))
                    * EARTH_CIRCUMFERENCE / worldSize;
            zoneLabel.overlay.setDimensions((float) (zoneLabel.width * scale),
                    (float) (zoneLabel.height * scale));
        }
    }

    /** Renders the zone label text (bold, outlined, contrasting with the day/night theme). */
    private Bitmap getZoneLabelIcon(String zoneLabel) {
        if (zoneLabelIconGenerator == null) {
            boolean isDarkMode = (context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            TextView iconText = new TextView(context);
            /** id required by IconGenerator */
            iconText.setId(R.id.amu_text);
            iconText.setGravity(Gravity.CENTER);
            iconText.setTypeface(null, Typeface.BOLD);
            iconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            iconText.setTextColor(isDarkMode ? Color.WHITE : Color.BLACK);
            /** black/white outline around the text */
            iconText.setShadowLayer(4, 0, 0, isDarkMode ? Color.BLACK : Color.WHITE);
            zoneLabelIconGenerator = new IconGenerator(context);
            zoneLabelIconGenerator.setBackground(null);
            zoneLabelIconGenerator.setContentView(iconText);
        }
        return zoneLabelIconGenerator.makeIcon(zoneLabel);
    }

    /**
     * Centroid of the polygon (shoelace formula), or the center of its bounds
     * when the centroid is undefined or lies outside the polygon.
     */
    private static LatLng getPolygonLabelPosition(List<LatLng> polygonPoints) {
        double cArea = 0;
        double centroidLat = 0;
        double centroidLng = 0;
        for (int i = 0; i < polygonPoints.size(); ++i) {
            LatLng bufCurPoint = polygonPoints.get(i);
            LatLng bufNxtPoint = polygonPoints.get((i + 1) % polygonPoints.size());
            double bufArea = (bufNxtPoint.latitude * bufCurPoint.longitude)
                    - (bufCurPoint.latitude * bufNxtPoint.longitude);
            cArea += bufArea;
            centroidLat += (bufCurPoint.latitude + bufNxtPoint.latitude) * bufArea;
            centroidLng += (bufCurPoint.longitude + bufNxtPoint.longitude) * bufArea;
        }
        if (cArea != 0) {
            LatLng centroid = new LatLng(centroidLat / (3 * cArea), centroidLng / (3 * cArea));
            if (PolyUtil.containsLocation(centroid, polygonPoints, true)) {
                return centroid;
            }
        }
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng latLng : polygonPoints) {
            builder.include(latLng);
        }
        return builder.build().getCenter();
    }

    /**
     * Tracks one zone label overlay, its icon size in pixels and the zone's
     * bounds size in world mercator units.
     */
    private static class ZoneLabel {
        final GroundOverlay overlay;
        final LatLng position;
        final int width;
        final int height;
        final double boundsWidth;
        final double boundsHeight;

        ZoneLabel(GroundOverlay overlay, LatLng position, int width, int height,
                  double boundsWidth, double boundsHeight) {
            this.overlay = overlay;
            this.position = position;
            this.width = width;
            this.height = height;
            this.boundsWidth = boundsWidth;
            this.boundsHeight = boundsHeight;
        }
    }

}
