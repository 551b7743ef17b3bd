/*
 * Lets a driver forward an order, either by picking a zone on a map or list, or in the quick modes
 * by confirming a dialog that forwards it straight away. onCreate reads the order id and mode and
 * asks for the map asynchronously. onResume asks the server to validate the forward each time the
 * screen returns. onMapReady loads zones and other drivers' positions. Every server reply comes
 * back through handleServiceResponse, which branches on requestCode. Zone picks from the list or
 * from a polygon both go through pickTags, which opens the tags screen only once the latest
 * validation has succeeded.
 */
package pl.dramelix.atos;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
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
import java.util.Iterator;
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

/**
 * Acts as its own listener for the map, the zone list, polygon clicks and every service reply, so
 * all state below is read and written on those callbacks.
 */
public class ForwardToZoneActivity extends AppCompatActivity implements
        OnMapReadyCallback, ZoneAdapter.ZoneSelectListener, GoogleMap.OnPolygonClickListener, AtosServiceResponseListener {

    /**
     * Mode values arrive in the "forwardOrderMode" extra and choose the title, whether the map is
     * shown, and whether validation ends in a confirm dialog.
     */
    public static final String MODE_NORMAL = "normal";
    public static final String MODE_CRON_QUICK = "cron_quick";
    public static final String MODE_QUICK = "quick";
    public static final String MODE_CRON_ZONES = "cron_zones";

    private static final String TAG = "ATOS/ForwardToZone";

    private RecyclerView rv_zone_list;

    private String orderId;
    private String forwardOrderMode;
    /**
     * Reset on every resume and set only by a successful validation reply; while false, zone picks
     * are ignored.
     */
    private boolean orderValidated = false;
    /**
     * When true, validation is requested with "force_address" instead of the mode.
     */
    private boolean forceAddress = false;
    private GoogleMap map;
    /**
     * Maps each drawn zone polygon to its zone id so a polygon click can be turned back into a
     * zone.
     */
    private final Map<Polygon, String> polygons = new HashMap<>();
    /**
     * Driver markers already on the map, matched to later position replies by their tag, which
     * holds the driver id.
     */
    private final List<Marker> markers = new ArrayList<>();
    private List<ZoneDTO> zonesDataset;
    private DriverZoneMapHelper mapHelper;
    /**
     * Kept so onPause can close a quick-mode confirm dialog before the activity goes to the
     * background.
     */
    private AlertDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null; then onResume skips validation, orderValidated stays false and no zone pick
        // has any effect.
        orderId = getIntent().getStringExtra("order");
        if(getIntent().getExtras() != null) {
            // Bundle.getString with a default returns MODE_NORMAL when the key is missing or null,
            // so the switches below never see null.
            forwardOrderMode = getIntent().getExtras().getString("forwardOrderMode", MODE_NORMAL);
            forceAddress = getIntent().getBooleanExtra("forceAddress", false);
        } else {
            // With no extras at all, forceAddress keeps its false default.
            forwardOrderMode = MODE_NORMAL;
        }
        switch(forwardOrderMode) {
            case MODE_QUICK:
                setTitle("Przekaż zlecenie #"+orderId);
                break;
            case MODE_CRON_QUICK:
            case MODE_CRON_ZONES:
                setTitle("Przekaż wolnemu #"+orderId);
                break;
            case MODE_NORMAL:
            default:
                setTitle("Przekaż zlecenie #"+orderId+" na strefę");
                break;
        }
        setContentView(R.layout.activity_forward_to_zone);
        UIUtils.applyGoogleInsets(findViewById(R.id.clForwardToZone));
        setSupportActionBar(findViewById(R.id.toolbar));
        rv_zone_list = findViewById(R.id.forward_to_zone_list);
        LinearLayoutManager zLLM = new LinearLayoutManager(this);
        rv_zone_list.setLayoutManager(zLLM);
        // If the fragment is not found, onMapReady never runs, so no zones or driver positions are
        // loaded and the list stays empty.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.forward_to_zone_map);
        if(mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onZoneSelected(String zoneId, String zoneName, String zoneNumber) {
        // A null id from the adapter is dropped without feedback.
        if(zoneId != null) {
            pickTags(orderId, zoneId, zoneName, zoneNumber);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the request is sent, so a pick made while validation is in flight is
        // ignored rather than using a stale result.
        orderValidated = false;
        if(orderId != null) {
            // The reply is handled in the VALIDATE_FORWARD branch of handleServiceResponse.
            AtosService.getInstance(this).validateOrderForward(orderId, forceAddress ? "force_address" : forwardOrderMode, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A quick mode's confirm dialog is shown again by the validation that onResume starts.
        if(confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    @Override
    public void onPolygonClick(@NonNull Polygon polygon) {
        // A polygon not in the map yields null and the click is ignored.
        String zoneId = polygons.get(polygon);
        if(zoneId != null) {
            String zoneName = "Nieznana";
            String zoneNumber = "?";
            // zonesDataset is non-null here, because polygons are only added in the GET_ZONES
            // branch after the list is created. The loop stops at the first zone whose id matches.
            for(ZoneDTO zone : zonesDataset) {
                if(zone.zoneId.equals(zoneId)) {
                    zoneName = zone.zoneName;
                    zoneNumber = zone.zoneNumber;
                    break;
                }
            }
            // If no parsed zone matched, for example because ZoneDTO.fromJSONObject returned null
            // for it, the name "Nieznana" and number "?" are passed on.
            pickTags(orderId, zoneId, zoneName, zoneNumber);
        }
    }

    /**
     * Both pick paths end here; the guard makes picks inert until the server has confirmed that
     * this order may be forwarded.
     */
    private void pickTags(String orderId, String zoneId, String zoneName, String zoneNumber) {
        if(!orderValidated) {
            return;
        }
        Intent sendIntent = new Intent(this, ForwardToZoneTagsActivity.class);
        sendIntent.putExtra("orderId", orderId);
        sendIntent.putExtra("zoneId", zoneId);
        sendIntent.putExtra("zoneName", zoneName);
        sendIntent.putExtra("zoneNumber", zoneNumber);
        // The mode is passed on so the tags screen can forward in the same way.
        sendIntent.putExtra("forwardOrderMode", forwardOrderMode);
        startActivity(sendIntent);
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        map = googleMap;
        map.setMapColorScheme(MapColorScheme.FOLLOW_SYSTEM);
        mapHelper = new DriverZoneMapHelper(this, map);
        // Runs once the map is ready, which may be before or after the validation reply, so
        // neither branch depends on orderValidated.
        switch(forwardOrderMode) {
            case MODE_CRON_QUICK:
            case MODE_QUICK:
                // Quick modes need no map
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.forward_to_zone_map);
                if (mapFragment != null && mapFragment.getView() != null) {
                    // In quick modes the map is hidden and no zones are requested, so the list
                    // stays empty and the confirm dialog is the only way to act.
                    mapFragment.getView().setVisibility(View.GONE);
                }
                break;

            case MODE_NORMAL:
            case MODE_CRON_ZONES:
            default:
                // Centres on the last known location at zoom 11.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(AtosState.lastLocationLat, AtosState.lastLocationLong),
                        11));
                // Registered before zones are requested, so polygons drawn by the reply are
                // clickable as soon as they appear.
                map.setOnPolygonClickListener(this);

                AtosService.getInstance(this).getZones(this, false);
                AtosService.getInstance(this).driverGetOthersPosition(this);
                break;
        }
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject response) {
        try {
            // Each branch checks one request code; codes not listed fall through with no effect.
            if(requestCode == AtosService.Action.ORDER_FORWARD_CRON) {
                // Forward for cron
                if (response.getBoolean("success")) {
                    DialogConfirm d = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = d.getDialog();
                    d.setTitle(getString(R.string.menu_order_forward_cron));
                    d.setMessage(getString(R.string.order_forwarded_to_cron));
                    // The dialog cannot be cancelled and has only this button, so a successful
                    // forward always closes the activity.
                    d.setPositiveButton(true, getString(R.string.ok), view -> {
                        dialog.dismiss();
                        finish();
                    });
                    d.setNegativeButton(false, null,null);
                    d.setNeutralButton(false, null,null);
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    DialogConfirm d = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = d.getDialog();
                    d.setTitle(getString(R.string.menu_order_forward_cron));
                    d.setMessage(response.getString("message"));
                    // On failure only the dialog is closed, leaving the user on this screen to try
                    // again.
                    d.setNeutralButton(true, getString(R.string.ok), view -> dialog.dismiss());
                    d.setNegativeButton(false, null,null);
                    d.setPositiveButton(false, null,null);
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
            else if(requestCode == AtosService.Action.ORDER_FORWARD_SIMPLE_ASTERISK) {
                // Simple forward
                if (response.getBoolean("success")) {
                    DialogConfirm d = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = d.getDialog();
                    d.setTitle(getString(R.string.menu_order_forward_simple));
                    d.setMessage(getString(R.string.order_forwarded_to_asterisk));
                    // Same pattern as the cron branch: success closes the activity, failure keeps
                    // it open with the server's message.
                    d.setPositiveButton(true, getString(R.string.ok), view -> {
                        dialog.dismiss();
                        finish();
                    });
                    d.setNegativeButton(false, null,null);
                    d.setNeutralButton(false, null,null);
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    DialogConfirm d = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = d.getDialog();
                    d.setTitle(getString(R.string.menu_order_forward_simple));
                    d.setMessage(response.getString("message"));
                    d.setNeutralButton(true, getString(R.string.ok), view -> dialog.dismiss());
                    d.setNegativeButton(false, null,null);
                    d.setPositiveButton(false, null,null);
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
            else if(requestCode == AtosService.Action.VALIDATE_FORWARD) {
                // Order forward validation
                if(!response.getBoolean("success")) {
                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();
                    finish();
                } else if (!response.getBoolean("message")) {
                    Intent sendIntent = new Intent(this, ForwardUpdateAddress.class);
                    sendIntent.putExtra("order", orderId);
                    sendIntent.putExtra("forwardOrderMode", forwardOrderMode);
                    startActivity(sendIntent);
                    finish();
                } else {
                    // all good
                    orderValidated = true;
                    // Only the two quick modes ask for confirmation here; normal and cron_zones
                    // wait for a zone pick.
                    if (forwardOrderMode.equals(MODE_QUICK)) {
                        DialogConfirm d = new DialogConfirm(this, getLayoutInflater());
                        AlertDialog dialog = d.getDialog();
                        // Stored so onPause can dismiss it.
                        confirmDialog = dialog;
                        dialog.setCancelable(false);
                        d.setTitle(getString(R.string.menu_order_forward_simple));
                        d.setMessage(getString(R.string.confirm_forward_simple));
                        d.setPositiveButton(true, null, view -> {
                            dialog.dismiss();
                            AtosService.getInstance(getApplicationContext()).forwardOrderSimple(orderId, this);
                        });
                        // Declining closes the screen without forwarding.
                        d.setNegativeButton(true, null, view -> {
                            dialog.dismiss();
                            finish();
                        });
                        d.setNeutralButton(false, null, null);
                        dialog.show();
                    } else if (forwardOrderMode.equals(MODE_CRON_QUICK)) {
                        DialogConfirm d = new DialogConfirm(this, getLayoutInflater());
                        AlertDialog dialog = d.getDialog();
                        confirmDialog = dialog;
                        dialog.setCancelable(false);
                        d.setTitle(getString(R.string.menu_order_forward_cron));
                        d.setMessage(getString(R.string.confirm_forward_cron));
                        d.setPositiveButton(true, null, view -> {
                            dialog.dismiss();
                            AtosService.getInstance(getApplicationContext()).forwardOrderCron(orderId, this);
                        });
                        d.setNegativeButton(true, null, view -> {
                            dialog.dismiss();
                            finish();
                        });
                        d.setNeutralButton(false, null, null);
                        dialog.show();
                    }
                }
            }
            else if(requestCode == AtosService.Action.DRIVER_POSITION_GET_OTHERS) {
                // Other drivers' positions
                JSONArray drivers = response.getJSONArray("message");
                for(int i=0; i < drivers.length(); i++) {
                    JSONObject driver = drivers.getJSONObject(i);
                    boolean exists = false;
                    for (Marker m : markers) {
                        // The tag is compared as a string, so the id must match
                        // driver.getString("id") exactly.
                        if (m.getTag() != null && m.getTag().toString().equals(driver.getString("id"))) {
                            m.setPosition(new LatLng(driver.getDouble("locationLat"), driver.getDouble("locationLong")));
                            mapHelper.updateDriverMarker(m, driver);
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        Marker newm = map.addMarker(new MarkerOptions()
                                .position(new LatLng(
                                        driver.getDouble("locationLat"),
                                        driver.getDouble("locationLong")
                                )));
                        // addMarker can return null; such a driver is not tracked and is tried
                        // again on the next reply.
                        if (newm != null) {
                            newm.setTag(driver.getString("id"));
                            mapHelper.updateDriverMarker(newm, driver);
                            markers.add(newm);
                        }
                    }
                }
            }

            else if(requestCode == AtosService.Action.GET_ZONES) {
                if(response.getBoolean("success")) {
                    // Widoczne strefy

                    zonesDataset = new ArrayList<>();
                    JSONArray zones = response.getJSONArray("message");
                    for(int j = 0; j < zones.length(); j++) {
                        JSONObject zone = zones.getJSONObject(j);

                        // White is used when zoneColor is null or empty.
                        int color = Color.WHITE;
                        if(!zone.isNull("zoneColor") && !zone.getString("zoneColor").isEmpty()) {
                            color = Color.parseColor(zone.getString("zoneColor"));
                        }

                        // A zone that fails to parse is left out of the list but can still be
                        // drawn below, which is why onPolygonClick has a fallback name.
                        ZoneDTO zoneDTO = ZoneDTO.fromJSONObject(zone);
                        if(zoneDTO != null) {
                            zonesDataset.add(zoneDTO);
                        }

                        // A zone without a polyline appears only in the list and cannot be picked
                        // on the map.
                        if(zone.isNull("polyline"))
                            continue;

                        PolygonOptions polygonOptions = new PolygonOptions();
                        // Subtracting from an opaque colour lowers only the alpha byte: white
                        // 0xFFFFFFFF becomes 0x66FFFFFF, so fill and stroke are semi-transparent
                        // in the zone's own colour.
                        polygonOptions.fillColor(color - 0x99000000);
                        polygonOptions.strokeColor(color - 0x99000000);
                        polygonOptions.clickable(true);
                        // The polyline field holds a JSON array as a string, so it is parsed a
                        // second time into objects with lat and lng.
                        JSONArray polyline = new JSONArray(zone.getString("polyline"));
                        for(int i=0; i < polyline.length(); i++) {
                            JSONObject coord = polyline.getJSONObject(i);
                            polygonOptions.add(
                                new LatLng(
                                        coord.getDouble("lat"),
                                        coord.getDouble("lng")
                                )
                            );
                        }
                        Polygon polygon = map.addPolygon(polygonOptions);
                        // Ties the polygon to the raw zone id, which onPolygonClick looks up in
                        // zonesDataset.
                        polygons.put(polygon, zone.getString("id"));

                        // optString gives an empty label rather than throwing when the zone has no
                        // name.
                        mapHelper.addZoneLabel(zone.optString("name"), polygonOptions.getPoints());
                    }
                    // The adapter reports list picks back through onZoneSelected.
                    ZoneAdapter adapter = new ZoneAdapter(zonesDataset, this);
                    rv_zone_list.setAdapter(adapter);
                }
            }

            else if(requestCode == AtosService.Action.ORDER_FORWARD_TO_ZONE) {
                if(response.getBoolean("success")) {
                    Toast.makeText(this, "Zlecenie przekazane", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            Log.d(TAG, "JSON Exception: " + e.getMessage());
        }
    }

    @Override
    public void handleResponseError(int requestCode, int errorCode, String message) {
        // Transport errors for every request get the same toast and a log line; the screen stays
        // open and nothing is retried.
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        Log.e(TAG, message);
    }
}
