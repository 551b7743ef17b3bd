/*
 * Lets the user change an existing taxi order's pickup address, pickup comment and destination
 * while showing them on a map. The order id comes from the "order" intent extra, and onResume or
 * onMapReady loads the order through AtosService. The GET_ORDER reply fills the fields, draws the
 * markers and route, and attaches the autocomplete watchers. Typing in either address field waits
 * one second, then asks the service to geocode the text and fetch suggestions; geocode replies
 * move the marker, and suggestion replies refill the shared list for the field in selectedField.
 * editUpdate sends the three texts, and its reply closes the screen.
 */
package pl.dramelix.atos;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapColorScheme;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.adapter.SuggestionAdapter;
import pl.dramelix.atos.dto.TaxiOrderDTO;
import pl.dramelix.atos.dto.TypedSuggestionDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class OrderEditActivity extends AppCompatActivity implements OnMapReadyCallback, AtosServiceResponseListener {
    /**
     * Taken from the "order" intent extra. It stays null when the extra is missing or empty, which
     * makes the checks in onResume and onMapReady skip the load.
     */
    String orderId;
    /**
     * Set from the latest GET_ORDER reply and null until then; the watchers check it before
     * scheduling lookups. Geocode replies write coordinates into it, so map redraws follow the
     * typed addresses rather than the saved ones.
     */
    TaxiOrderDTO order;
    private ProgressBar pbOrderEditProgress;
    private AutoCompleteTextView etOrderEditPickup;
    private EditText etOrderEditPickupComment;
    private AutoCompleteTextView etOrderEditDestination;
    private GoogleMap map;
    private static final String TAG = "ATOS/OrderEdit";
    /**
     * True while a tracked request is in flight. onResume, onMapReady and the edit buttons check
     * it so only one order load or save runs at a time. The load's or save's reply or error clears
     * it.
     */
    private boolean requestInProgress = false;

    // Autocomplete variables
    private TextWatcher pickupWatcher;
    private TextWatcher destinationWatcher;
    /**
     * Backs the adapters of both dropdowns. Each successful suggestion reply clears and refills it
     * in place, and the item listeners index into it by position.
     */
    private final List<TypedSuggestionDTO> suggestions = new ArrayList<>();
    /**
     * One debounce timer for both fields. Each change cancels the pending task before scheduling a
     * new one, so only the last edit within a second runs lookups, even when the edits were in
     * different fields.
     */
    private Timer autocompleteTimer;
    /**
     * Last text the pickup watcher acted on. A change to the same text schedules nothing. Item
     * picks set it before their setText so the chosen text counts as already seen.
     */
    private String etPickupLast = "";
    private String etDestinationLast = "";
    /**
     * The field whose debounce timer fired last. Suggestion replies (SUGGESTIONS_WITH_RECENT) go
     * to this field's dropdown.
     */
    private AutoCompleteTextView selectedField;

    /**
     * Rebuilt by each CLIENT_RECENT_ADDRESSES reply from its "pickup" and "dest" arrays.
     */
    List<String> recentAddresses = new ArrayList<>();
    List<String> recentDestAddresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_order_edit);
        UIUtils.applyGoogleInsets(findViewById(R.id.clOrderEdit));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.edit_order_address));

        // View initialization
        bindViews();

        // A missing or empty extra closes the screen at once. orderId stays null, so the load in
        // onResume does not start.
        if (getIntent()==null || getIntent().getStringExtra("order")==null || TextUtils.isEmpty(getIntent().getStringExtra("order")))
        {
            // Error order ID is required
            finish();
        }
        else
        {
            orderId = getIntent().getStringExtra("order");

            // Map initialization
            SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapOrderEditMap);
            if (mapFragment != null) {
                // The map arrives asynchronously, so onMapReady may run before or after onResume
                // has started its load.
                mapFragment.getMapAsync(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume and onMapReady both start a load, and the flag lets only one through while it
        // is pending. If the other callback comes after the reply has cleared the flag, it loads
        // again. For example, onResume loads, the reply arrives before the map, then onMapReady
        // loads a second time and that reply draws the map. Each return to the screen also reloads
        // the order.
        if (orderId!=null && !requestInProgress) {
            requestInProgress = true;
            pbOrderEditProgress.setVisibility(View.VISIBLE);
            // Request order data from server
            AtosService.getInstance(this).getOrder(orderId, this);
        }
    }

    @Override
    protected void onDestroy() {
        // A lookup still waiting on the timer is dropped with the screen.
        if (autocompleteTimer != null) autocompleteTimer.cancel();
        super.onDestroy();
    }

    // Map ready
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before any load so that processMapInfo, which returns at once while map is null,
        // can draw when a reply arrives.
        map = googleMap;
        map.setMapColorScheme(MapColorScheme.FOLLOW_SYSTEM);

        // Skipped while onResume's load is pending. Because map is already set, that load's reply
        // draws the order.
        if (orderId!=null && !requestInProgress) {
            requestInProgress = true;
            pbOrderEditProgress.setVisibility(View.VISIBLE);
            // Request order data from server
            AtosService.getInstance(this).getOrder(orderId, this);
        }
    }

    private void bindViews() {
        pbOrderEditProgress = findViewById(R.id.pbOrderEditProgress);
        etOrderEditPickup = findViewById(R.id.etOrderEditPickup);
        etOrderEditPickupComment = findViewById(R.id.etOrderEditPickupComment);
        etOrderEditDestination = findViewById(R.id.etOrderEditDestination);
    }


    // Setup listeners
    private void setupAutocomplete() {
        // Ignores empty text, a repeat of the last text it acted on, and any change before an
        // order is loaded.
        pickupWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {}
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (!text.toString().equals(etPickupLast) && !text.toString().isEmpty() && order!=null) {
                    Log.d(TAG, "Pickup changed: [" + etPickupLast + "] -> [" + text + "]");

                    etPickupLast = text.toString();

                    // Cancels a pending lookup from either field, since the timer is shared.
                    if (autocompleteTimer!=null) autocompleteTimer.cancel();
                    autocompleteTimer = new Timer();
                    // The task runs on the Timer's own thread, 1000 ms after the last qualifying
                    // change.
                    autocompleteTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Set when the task runs rather than when the user types, so a
                            // suggestion reply goes to the field whose lookup ran last.
                            selectedField = etOrderEditPickup;

                            // Geocode the typed pickup address
                            AtosService.getInstance(getApplicationContext()).geocode(etOrderEditPickup.getText().toString(), "", "pickup", OrderEditActivity.this);

                            // Get suggestions for pickup
                            AtosService.getInstance(getApplicationContext()).getSuggestionsWithRecent(text.toString(), AtosState.lastLocationLat, AtosState.lastLocationLong, "pickup", order.client, order.number, OrderEditActivity.this);

                        }
                    }, 1000);
                }
            }
        };

        // Mirrors the pickup watcher, using etDestinationLast and the "dest" tag.
        destinationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {}
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (!text.toString().equals(etDestinationLast) && !text.toString().isEmpty() && order!=null) {
                    Log.d(TAG, "Dest changed: [" + etDestinationLast + "] -> [" + text + "]");

                    etDestinationLast = text.toString();

                    if (autocompleteTimer != null) autocompleteTimer.cancel();
                    autocompleteTimer = new Timer();
                    autocompleteTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            selectedField = etOrderEditDestination;

                            // Geocode the typed destination address
                            AtosService.getInstance(getApplicationContext()).geocode(etOrderEditDestination.getText().toString(), "", "dest", OrderEditActivity.this);

                            // Get suggestions for destination
                            AtosService.getInstance(getApplicationContext()).getSuggestionsWithRecent(text.toString(), AtosState.lastLocationLat, AtosState.lastLocationLong, "dest", order.client, order.number, OrderEditActivity.this);

                        }
                    }, 1000);
                }
            }
        };

        // Attached only after setValues has filled the fields, so loading the order does not start
        // lookups.
        etOrderEditPickup.addTextChangedListener(pickupWatcher);
        Log.d(TAG, "Enable pickup listener: onCreate");
        etOrderEditDestination.addTextChangedListener(destinationWatcher);
        Log.d(TAG, "Enable dest listener: onCreate");

        // A threshold of 1 lets the dropdown show from the first character.
        etOrderEditPickup.setThreshold(1);
        etOrderEditPickup.setAdapter(new SuggestionAdapter(this, suggestions));
        // Closing the dropdown cancels any pending lookup, including one scheduled from the
        // destination field.
        etOrderEditPickup.setOnDismissListener(() -> {
            if (autocompleteTimer != null) {
                autocompleteTimer.cancel();
            }
        });

        // The watcher is removed around setText so the chosen text does not schedule a new lookup.
        // etPickupLast is updated too, so later identical text is still ignored.
        etOrderEditPickup.setOnItemClickListener((parent, view, position, id) -> {
            etOrderEditPickup.removeTextChangedListener(pickupWatcher);
            Log.d(TAG, "Disable pickup listener: onItemClick");
            etPickupLast = suggestions.get(position).toString();
            etOrderEditPickup.setText(suggestions.get(position).toString());
            etOrderEditPickup.addTextChangedListener(pickupWatcher);
            Log.d(TAG, "Enable pickup listener: onItemClick");

            // Geocoded at once, without the timer, so the pickup marker moves to the chosen
            // suggestion.
            AtosService.getInstance(getApplicationContext()).geocode(etOrderEditPickup.getText().toString(), "", "pickup", OrderEditActivity.this);
        });

        // Makes the same text replacement as a click but does not geocode, so the marker stays
        // where it was.
        etOrderEditPickup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                etOrderEditPickup.removeTextChangedListener(pickupWatcher);
                Log.d(TAG, "Disable pickup listener: onItemSelected");
                etPickupLast = suggestions.get(position).toString();
                etOrderEditPickup.setText(suggestions.get(position).toString());
                etOrderEditPickup.addTextChangedListener(pickupWatcher);
                Log.d(TAG, "Enable pickup listener: onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        etOrderEditDestination.setThreshold(1);
        // Both fields share one suggestions list, which the SUGGESTIONS_WITH_RECENT reply rebuilds.
        etOrderEditDestination.setAdapter(new SuggestionAdapter(this, suggestions));
        etOrderEditDestination.setOnDismissListener(() -> {
            if (autocompleteTimer != null) {
                autocompleteTimer.cancel();
            }
        });

        // Same as the pickup click: the text is set with the watcher removed, then geocoded at
        // once as "dest".
        etOrderEditDestination.setOnItemClickListener((parent, view, position, id) -> {
            etOrderEditDestination.removeTextChangedListener(destinationWatcher);
            Log.d(TAG, "Disable dest listener: onItemClick");
            etDestinationLast = suggestions.get(position).toString();
            etOrderEditDestination.setText(suggestions.get(position).toString());
            etOrderEditDestination.addTextChangedListener(destinationWatcher);
            Log.d(TAG, "Enable dest listener: onItemClick");

            AtosService.getInstance(getApplicationContext()).geocode(etOrderEditDestination.getText().toString(), "", "dest", OrderEditActivity.this);
        });

        etOrderEditDestination.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                etOrderEditDestination.removeTextChangedListener(destinationWatcher);
                Log.d(TAG, "Disable dest listener: onItemSelected");
                etDestinationLast = suggestions.get(position).toString();
                etOrderEditDestination.setText(suggestions.get(position).toString());
                etOrderEditDestination.addTextChangedListener(destinationWatcher);
                Log.d(TAG, "Enable dest listener: onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Runs before setupAutocomplete attaches the watchers, so filling the fields here starts no
     * lookups.
     */
    private void setValues() {
        if (order==null) return;

        etOrderEditPickup.setText(order.plannedPickupStreet);
        etOrderEditPickupComment.setText(order.orderComment);
        etOrderEditDestination.setText(order.plannedDestStreet);
    }

    /**
     * Does nothing while a load or save is pending. The watcher ignores empty text, so no lookup
     * starts, and etPickupLast keeps its previous value. The zeroed coordinates are passed to
     * processMapInfo, which redraws the map from them.
     */
    public void editClearPickup(View v) {
        if (requestInProgress) return;

        etOrderEditPickup.setText("");
        order.plannedPickupLat = 0;
        order.plannedPickupLong = 0;
        processMapInfo(order);
    }

    /**
     * Clears only the comment field; the map is not touched.
     */
    public void clearPickupComment(View v) {
        if (requestInProgress) return;
        etOrderEditPickupComment.setText("");
    }

    /**
     * Does the same for the destination as editClearPickup does for the pickup, zeroing the
     * destination coordinates before redrawing.
     */
    public void editClearDestination(View v) {
        if (requestInProgress) return;

        etOrderEditDestination.setText("");
        order.plannedDestLat = 0;
        order.plannedDestLong = 0;
        processMapInfo(order);
    }

    /**
     * Sends the three field texts, not the geocoded coordinates. The reply closes the screen
     * whether or not the save succeeded.
     */
    public void editUpdate(View v) {
        if (requestInProgress) return;
        requestInProgress = true;
        pbOrderEditProgress.setVisibility(View.VISIBLE);
        AtosService.getInstance(getApplicationContext()).editOrderAddress(orderId, etOrderEditPickup.getText().toString(), etOrderEditDestination.getText().toString(), etOrderEditPickupComment.getText().toString(), this);
    }

    /**
     * Ignored while a load or save is pending.
     */
    public void editCancel(View v) {
        if (requestInProgress) return;

        finish();
    }

    /**
     * Redraws everything from the order. map.clear() removes old markers and the route first, so
     * repeated calls do not stack them. Before the map is ready nothing is drawn; onMapReady then
     * loads the order again and its reply draws it.
     */
    private void processMapInfo(TaxiOrderDTO order) {
        if (map == null) return;
        map.clear();

        // The pickup marker is drawn only when the order reports pickup coordinates.
        if (order.pickupGPSAvailable()) {
            // Create marker for start position
            BitmapDrawable markerDrawablePickup = (BitmapDrawable) ResourcesCompat.getDrawable(this.getResources(), R.mipmap.icon_marker_start, this.getTheme());
            if (markerDrawablePickup!=null) {
                // The icon is scaled to 100x100 pixels, and an anchor of (0.5, 1) puts its bottom
                // centre on the position.
                Bitmap mBitmap1 = Bitmap.createScaledBitmap(markerDrawablePickup.getBitmap(), 100, 100, true);
                BitmapDescriptor markerDrawablePickup2 =
                        BitmapDescriptorFactory.fromBitmap(mBitmap1);
                map.addMarker(new MarkerOptions().position(new LatLng(order.plannedPickupLat,  order.plannedPickupLong))
                        .icon(markerDrawablePickup2)
                        .anchor(0.5f,1)
                );
            } else {
                Log.e(TAG, "Market bitmap not available!");
            }

            // With only a pickup, the camera zooms to level 8 on it. A lone destination does not
            // move the camera.
            if (!order.destGPSAvailable()) {
                // Only one marker, center on pickup location
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(order.plannedPickupLat, order.plannedPickupLong), 8.0f));
            }
        }

        if (order.destGPSAvailable()) {
            // Create marker for finish position
            BitmapDrawable markerDrawableDest = (BitmapDrawable) ResourcesCompat.getDrawable(this.getResources(), R.mipmap.icon_marker_finish, this.getTheme());
            if (markerDrawableDest!=null) {
                Bitmap mBitmap2 = Bitmap.createScaledBitmap(markerDrawableDest.getBitmap(), 100, 100, true);
                BitmapDescriptor markerDrawableDest2 =
                        BitmapDescriptorFactory.fromBitmap(mBitmap2);
                // The finish icon is anchored at 0.4 across rather than 0.5, so its base sits
                // slightly right of its centre line.
                map.addMarker(new MarkerOptions().position(new LatLng(order.plannedDestLat, order.plannedDestLong))
                        .icon(markerDrawableDest2)
                        .anchor(0.4f,1)
                );
            } else {
                Log.e(TAG, "Market bitmap not available!");
            }
        }

        if (order.pickupGPSAvailable() && order.destGPSAvailable()) {
            // Both markers available, fit to region
            LatLngBounds region = new LatLngBounds(new LatLng(Math.min(order.plannedPickupLat, order.plannedDestLat), Math.min(order.plannedPickupLong, order.plannedDestLong)), new LatLng(Math.max(order.plannedPickupLat, order.plannedDestLat), Math.max(order.plannedPickupLong, order.plannedDestLong)));
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(region, 150));
        }

        // order.directions is Base64 text; its UTF-8 decoding is an encoded polyline that PolyUtil
        // turns into points, drawn as a blue line.
        if (!order.directions.isEmpty()) {
            // Draw map paths
            try {
                // java.util.Base64 exists only from API 26 (O), so older devices show markers but
                // no route.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Decode polylines
                    List<LatLng> route = PolyUtil.decode(new String(Base64.getDecoder().decode(order.directions), StandardCharsets.UTF_8));
                    map.addPolyline(new PolylineOptions().addAll(route).color(Color.BLUE));
                } else {
                    Log.d(TAG, "Android too old to decode base64");
                }
            } catch (Exception e) {
                // Any decode failure only logs, and the markers already drawn stay.
                Log.e(TAG, "Polyline decode error: " + e.getMessage());
            }
        }
    }

    // Service response handlers

    @Override
    public void handleServiceResponse(int callerId, JSONObject result) {
        // Cleared only by the tracked order load and save, not by geocode and suggestion replies.
        if (callerId == AtosService.Action.GET_ORDER || callerId == AtosService.Action.EDIT_ORDER_ADDRESS) {
            requestInProgress = false;
            pbOrderEditProgress.setVisibility(View.GONE);
        }

        try {
            // Geocode replies read message.lat and message.lng as strings, parse them to doubles,
            // overwrite the order's coordinates and redraw at once. The return skips the other
            // branches.
            if (callerId == AtosService.Action.GEOCODE_FORWARD_PICKUP) {
                // Success getting pickup position data
                order.plannedPickupLat = Double.parseDouble(result.getJSONObject("message").getString("lat"));
                order.plannedPickupLong = Double.parseDouble(result.getJSONObject("message").getString("lng"));
                processMapInfo(order);
                return;
            }

            if (callerId == AtosService.Action.GEOCODE_FORWARD_DEST) {
                // Success getting dest position data
                order.plannedDestLat = Double.parseDouble(result.getJSONObject("message").getString("lat"));
                order.plannedDestLong = Double.parseDouble(result.getJSONObject("message").getString("lng"));
                processMapInfo(order);
                return;
            }

            // A reply with success false, or one that arrives before any lookup has set
            // selectedField, leaves the list unchanged. Entries for which fromJSONObject returns
            // null are dropped.
            if (callerId == AtosService.Action.SUGGESTIONS_WITH_RECENT) {
                Log.d(TAG, "Updating suggestions!");
                Log.d(TAG, result.toString());
                if (result.getBoolean("success")) {
                    if (selectedField != null) {
                        // Success getting suggestions, refresh list
                        suggestions.clear();
                        JSONArray suggestionsJSON = result.getJSONArray("message");
                        for (int i = 0; i < suggestionsJSON.length(); i++) {
                            TypedSuggestionDTO suggestion = TypedSuggestionDTO.fromJSONObject(suggestionsJSON.getJSONObject(i));
                            if (suggestion !=null)
                                suggestions.add(suggestion);
                        }
                        // A fresh adapter over the refilled list is set on the field that made the
                        // request, and its dropdown is opened.
                        selectedField.setAdapter(new SuggestionAdapter(this, suggestions));
                        selectedField.showDropDown();
                    }
                }
            }
            else if (callerId == AtosService.Action.GET_ORDER) {
                // A failed load shows the server's message and closes the screen, since there is
                // nothing to edit.
                if(!result.getBoolean("success")) {
                    String message = result.getString("message");
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // The previous order is replaced, along with any coordinates that geocode replies
                // had written into it.
                order = TaxiOrderDTO.fromJSONObject(result.getJSONObject("message"));
                // The watchers of an earlier load are removed, so a reload neither stacks them nor
                // lets setValues start lookups.
                etOrderEditPickup.removeTextChangedListener(pickupWatcher);
                etOrderEditDestination.removeTextChangedListener(destinationWatcher);
                setValues();
                processMapInfo(order);
                setupAutocomplete();
            }
            else if (callerId == AtosService.Action.EDIT_ORDER_ADDRESS) {
                // The screen closes after either outcome; a failure shows the server's message
                // first.
                if(result.getBoolean("success")) {
                    // Success
                    Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    String message = result.getString("message");
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            else if (callerId == AtosService.Action.CLIENT_RECENT_ADDRESSES) {
                // Both lists are replaced before success is checked, so a failed reply leaves them
                // empty.
                recentAddresses = new ArrayList<>();
                recentDestAddresses = new ArrayList<>();
                if (result.getBoolean("success")) {
                    JSONArray recentAddressesRaw = result.getJSONObject("message").getJSONArray("pickup");

                    for (int i=0; i<recentAddressesRaw.length(); i++) {
                        recentAddresses.add(recentAddressesRaw.getString(i));
                        Log.d(TAG, "Pickup:" + recentAddressesRaw.getString(i));
                    }

                    JSONArray recentDestAddressesRaw = result.getJSONObject("message").getJSONArray("dest");

                    for (int i=0; i<recentDestAddressesRaw.length(); i++) {
                        recentDestAddresses.add(recentDestAddressesRaw.getString(i));
                        Log.d(TAG, "Dest:" + recentDestAddressesRaw.getString(i));
                    }
                }
            }
        } catch (JSONException je) {
            // A malformed order reply closes the screen. For the other actions a malformed reply
            // only logs and shows a toast.
            if (callerId == AtosService.Action.GET_ORDER) {
                Log.e(TAG, String.format(Locale.getDefault(), "[%d] %s", callerId, je.getMessage()));
                Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                finish();
            }
            else {
                Log.e(TAG, String.format(Locale.getDefault(), "[%d] %s", callerId, je.getMessage()));
                Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void handleResponseError(int callerId, int errorCode, String errMsg) {
        // As in handleServiceResponse, only the order load and save clear the flag and hide the
        // progress bar.
        if (callerId == AtosService.Action.GET_ORDER || callerId == AtosService.Action.EDIT_ORDER_ADDRESS) {
            requestInProgress = false;
            pbOrderEditProgress.setVisibility(View.GONE);
        }

        Log.e(TAG, String.format(Locale.getDefault(), "[%d][%d] %s", callerId, errorCode, errMsg));
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();

        // Any error from the order load closes the screen. Errors from other actions leave the
        // user on it with a toast.
        if (callerId == AtosService.Action.GET_ORDER) {
            // Fatal
            finish();
        }
    }
}
