/*
 * Shows a map and a list of zones so a driver can pick a zone to move to, then asks the server to
 * make that move. Once the map is ready, it centres on the last known location, draws zones as
 * clickable tinted polygons and places markers for other drivers, all from replies delivered to
 * handleServiceResponse. A tap on a list row and a tap on a polygon both open the same
 * confirmation dialog, whose positive button sends the go-to-zone request. A successful reply
 * stores the new zone in AtosState and closes the screen.
 */
package pl.dramelix.atos;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapColorScheme;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.adapter.ZoneAdapter;
import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.ZoneDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.DriverZoneMapHelper;
import pl.dramelix.atos.utils.UIUtils;

public class GoToZoneActivity extends AppCompatActivity implements OnMapReadyCallback,
        ZoneAdapter.ZoneSelectListener,
        GoogleMap.OnPolygonClickListener,
        AtosServiceResponseListener {

    private final static String TAG = "ATOS/GoToZone";

    /**
     * Assigned in onMapReady before any zone or position request is sent, so the response handlers
     * use map and mapHelper without null checks.
     */
    private GoogleMap map;
    private DriverZoneMapHelper mapHelper;

    private RecyclerView rv_zone_list;

    /**
     * Stays null until a successful zone reply arrives; it is assigned before any polygon is
     * drawn, which onPolygonClick relies on.
     */
    private List<ZoneDTO> zonesDataset;

    /**
     * Keys are the drawn zone polygons and values the zone id from the reply's "id" field, so a
     * tapped shape can be turned back into a zone.
     */
    private final Map<Polygon, String> polygons = new HashMap<>();
    /**
     * Holds one marker per other driver, each tagged with that driver's id string, so later
     * position replies move the existing marker instead of adding a duplicate.
     */
    private final List<Marker> markers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_to_zone);
        UIUtils.applyGoogleInsets(findViewById(R.id.clForwardToZone));

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        rv_zone_list = findViewById(R.id.forward_to_zone_list);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        rv_zone_list.setLayoutManager(linearLayoutManager);

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.forward_to_zone_map);

        // getMapAsync calls onMapReady on this activity later; without the fragment, no map, zones
        // or driver markers are ever loaded.
        if(supportMapFragment != null)
            supportMapFragment.getMapAsync(this);
    }

    @Override
    public void onZoneSelected(String zoneId, String title, String message) {
        // A null id from the adapter is ignored, so no dialog opens for such a row.
        if(zoneId != null) confirmGoToZone(zoneId, title, message);
    }

    @Override
    public void onPolygonClick(@NonNull Polygon polygon) {
        // Polygons that the zone handler did not register give null here and are ignored.
        String zoneId = this.polygons.get(polygon);

        if(zoneId != null) {
            String name = "Nieznana";   // Unknown
            String number = "?";        // Unknown

            // The first zone whose id matches supplies the name and number; if none matches, the
            // placeholder values stay and the dialog still opens.
            for(ZoneDTO e : zonesDataset) {
                if(e.zoneId.equals(zoneId)) {
                    name = e.zoneName;
                    number = e.zoneNumber;
                    break;
                }
            }

            confirmGoToZone(zoneId, name, number);
        }
    }

    private void confirmGoToZone(String zoneId, String zoneName, String zoneInfo) {
        DialogConfirm dialogConfirm = new DialogConfirm(this, this.getLayoutInflater());

        AlertDialog alertDialog = dialogConfirm.getDialog();
        dialogConfirm.setTitle(getString(R.string.menu_driver_go_to_zone));
        dialogConfirm.setMessage("Czy chcesz przejść do strefy " + zoneName + "?");
        // The dialog is dismissed before the request is sent; the result arrives later in
        // handleServiceResponse under DRIVER_GO_TO_ZONE.
        dialogConfirm.setPositiveButton(true, null, view -> {
            alertDialog.dismiss();
            this.goToZone(zoneId);
        });
        dialogConfirm.setNegativeButton(true, null, view -> alertDialog.dismiss());
        dialogConfirm.setNeutralButton(false, null, null);

        alertDialog.show();
    }

    private void goToZone(String zoneId) {
        // The reply comes back through handleServiceResponse with requestCode DRIVER_GO_TO_ZONE.
        AtosService.getInstance(this).goToZone(zoneId, this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        googleMap.setMapColorScheme(MapColorScheme.FOLLOW_SYSTEM);
        mapHelper = new DriverZoneMapHelper(this, map);

        // Zoom level 11 around the last location stored in AtosState; the camera is not moved
        // again when the zones arrive.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(AtosState.lastLocationLat, AtosState.lastLocationLong),
                11));
        
        googleMap.setOnPolygonClickListener(this);
        
        // Zones
        AtosService.getInstance(this).getZones(this, true);
        AtosService.getInstance(this).driverGetOthersPosition(this);
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject result) {
        if(requestCode == AtosService.Action.DRIVER_POSITION_GET_OTHERS) { // other drivers' positions
            try {
                JSONArray jsonArray = result.getJSONArray("message");
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    boolean found = false;

                    // Markers are matched by their tag against the driver's "id". Markers are only
                    // moved or added in this handler, never removed.
                    for (Marker e : markers) {
                        if(e.getTag() != null && e.getTag().toString().equals(jsonObject.getString("id"))) {
                            e.setPosition(new LatLng(jsonObject.getDouble("locationLat"), jsonObject.getDouble("locationLong")));

                            // Position change
                            mapHelper.updateDriverMarker(e, jsonObject);

                            found = true;
                            break;
                        }
                    }

                    if(!found) {
                        // addMarker can return null; that driver then gets no marker and is not
                        // added to markers.
                        Marker marker = map.addMarker(
                                new MarkerOptions().position(new LatLng(jsonObject.getDouble("locationLat"), jsonObject.getDouble("locationLong")))
                        );

                        if(marker != null) {
                            marker.setTag(jsonObject.getString("id"));

                            mapHelper.updateDriverMarker(marker, jsonObject);

                            markers.add(marker);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Driver positions exception: " + e.getMessage());
            }
        } else if(requestCode == AtosService.Action.GET_ZONES) { // zone list
            try {
                if(result.getBoolean("success")) {
                    // A fresh list for each successful reply; the list rows are rebuilt from it
                    // below.
                    zonesDataset = new ArrayList<>();

                    JSONArray jsonArray = result.getJSONArray("message");
                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // A zone whose "zoneColor" is missing, null or empty is drawn white.
                        int color = Color.WHITE;

                        if(!jsonObject.isNull("zoneColor") && !jsonObject.getString("zoneColor").isEmpty()){
                            color = Color.parseColor(jsonObject.getString("zoneColor"));
                        }

                        // The zone whose id matches AtosState.currentZone is flagged for the list.
                        // fromJSONObject may return null; such an entry is left out of the list
                        // but can still get a polygon below.
                        ZoneDTO zone = ZoneDTO.fromJSONObject(jsonObject);
                        if(AtosState.currentZone != null) {
                            if (zone != null && zone.zoneId.equals(AtosState.currentZone.zoneId)) {
                                zone.currentZone = true;
                            }
                        }
                        
                        if(zone != null) {
                            zonesDataset.add(zone);
                        }

                        if(!jsonObject.isNull("polyline")){
                            PolygonOptions polygon = new PolygonOptions();
                            // Lowers the alpha of an opaque colour to 0x66
                            polygon.fillColor(color - 0x99000000);
                            polygon.strokeColor(color - 0x99000000);
                            polygon.clickable(true);

                            // "polyline" is a string holding a JSON array of objects with "lat"
                            // and "lng", parsed into the polygon's vertices in their given order.
                            JSONArray polyline = new JSONArray(jsonObject.getString("polyline"));

                            for (int j = 0; j < polyline.length(); j++) {
                                JSONObject latLng = polyline.getJSONObject(j);

                                polygon.add(new LatLng(latLng.getDouble("lat"), latLng.getDouble("lng")));
                            }

                            Polygon newPolygon = map.addPolygon(polygon);
                            // Registering the id here is what lets onPolygonClick find the zone
                            // for a tapped shape.
                            polygons.put(newPolygon, jsonObject.getString("id"));

                            mapHelper.addZoneLabel(jsonObject.optString("name"), polygon.getPoints());
                        }
                    }

                    // The adapter is set only after every entry has parsed; a JSONException in any
                    // entry skips this, so no new list is shown.
                    ZoneAdapter zoneAdapter = new ZoneAdapter(zonesDataset, GoToZoneActivity.this);
                    rv_zone_list.setAdapter(zoneAdapter);


                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        } else if(requestCode == AtosService.Action.DRIVER_GO_TO_ZONE){ // go to zone
            try{
                // A reply with success false shows nothing and keeps the screen open.
                if(result.getBoolean("success")){
                    Toast.makeText(this, "Poprawna zmiana strefy!", Toast.LENGTH_LONG).show();
                    // The "message" object becomes the stored current zone, which a later zone
                    // reply uses to flag the current row.
                    AtosState.currentZone = ZoneDTO.fromJSONObject(result.getJSONObject("message"));
                    finish();
                }
            } catch (JSONException e) {
                Toast.makeText(this, "Zmiana strefy nie powiodła się, spróbuj jeszcze raz!", Toast.LENGTH_LONG).show();
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        }
    }

    @Override
    public void handleResponseError(int requestCode, int errorCode, String message) {

    }
}
