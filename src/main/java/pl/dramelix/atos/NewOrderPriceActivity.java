/*
 * Screen for entering a taxi order with a hand-set price: the user types a phone number, pickup
 * and destination, asks the service for a route, may edit the price, and then submits the order.
 * onCreate binds the views, attaches four text watchers and starts two async calls: the map
 * fragment reports to onMapReady, and a reverse geocode of the last known location reports to
 * handleServiceResponse. Each watcher updates one of three validation flags and calls
 * setButtonsAndInfo, which rebuilds the visible buttons and hints from those flags and from the
 * current order. A route reply replaces the order, refills the fields with the watchers detached,
 * and redraws markers and the route line on the map. Every JSON parse error or service error shows
 * a toast and closes the screen.
 */
package pl.dramelix.atos;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.TaxiOrderDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class NewOrderPriceActivity extends AppCompatActivity implements OnMapReadyCallback, AtosServiceResponseListener {
    private static final String TAG = "ATOS/NewOrderPrice";
    /**
     * Order being built; it starts empty and is replaced whole, first by an empty one when a route
     * lookup starts and then by the parsed route reply.
     */
    private TaxiOrderDTO order;
    private GoogleMap map;
    /**
     * Markers drawn for the current order, kept so the next redraw can remove them.
     */
    private final List<Marker> markers = new ArrayList<>();
    private Polyline mapPolyline;
    /**
     * Route polyline in its decoded text form, or null when none was decoded; createNewOrderPrice
     * encodes it back for the request.
     */
    private String stringPolyline;
    private TextView tvDistance;
    private TextView tvConfirmPricePickupInvalid, tvConfirmPriceDestinationInvalid, tvConfirmPricePriceInvalid;
    private TextView tvConfirmPriceInfoInvalidAddressPrice, tvConfirmPriceInfoEnd;
    private Button btnUpdateAddress, btnUpdatePrice, btnConfirm;
    private EditText etPhone, etPickup, etDestination, etAmount;
    private TextWatcher phoneWatcher, pickupWatcher, destinationWatcher, amountWatcher;

    /**
     * Field states read by setButtonsAndInfo; only the route reply sets addressValidated to true,
     * and any edit of either address sets it back to false.
     */
    private boolean phoneValidated = false;
    private boolean addressValidated = false;
    private boolean priceValidated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_order_price);
        UIUtils.applyGoogleInsets(findViewById(R.id.clNewOrderPrice));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.new_order);

        order = new TaxiOrderDTO();

        etPhone = findViewById(R.id.etNewOrderPricePhone);
        etPickup = findViewById(R.id.etNewOrderPriceAddressPickup);
        tvConfirmPricePickupInvalid = findViewById(R.id.tvNewOrderPricePickupInvalid);
        etDestination = findViewById(R.id.etNewOrderPriceAddressDestination);
        tvConfirmPriceDestinationInvalid = findViewById(R.id.tvNewOrderPriceDestinationInvalid);
        btnUpdateAddress = findViewById(R.id.btnNewOrderPriceUpdateAddress);
        tvDistance = findViewById(R.id.tvNewOrderPriceAddressDistance);
        etAmount = findViewById(R.id.etNewOrderPriceAddressAmount);
        tvConfirmPricePriceInvalid = findViewById(R.id.tvNewOrderPricePriceInvalid);
        btnUpdatePrice = findViewById(R.id.btnNewOrderPriceUpdatePrice);
        tvConfirmPriceInfoInvalidAddressPrice = findViewById(R.id.tvNewOrderPriceInfoInvalidAddressPrice);
        tvConfirmPriceInfoEnd = findViewById(R.id.tvNewOrderPriceInfoEnd);
        btnConfirm = findViewById(R.id.btnNewOrderPrice);

        // Confirm stays hidden until setButtonsAndInfo finds every field valid and the order
        // complete.
        btnConfirm.setVisibility(View.GONE);

        phoneWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                etPhone.setError(null);
                // The phone counts as valid only when the trimmed text is exactly nine digits, so
                // " 123456789 " passes while "12345678" or "+48123456789" fails.
                phoneValidated = true;
                Pattern pattern = Pattern.compile("^\\d{9}$");
                Matcher matcher = pattern.matcher(s.toString().trim());
                if (s.toString().trim().isEmpty() || !matcher.matches()) {
                    phoneValidated = false;
                    etPhone.setError(getString(R.string.invalid_phone));
                }
                setButtonsAndInfo();
            }
        };

        pickupWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                etPickup.setError(null);
                if (s.toString().trim().isEmpty()) {
                    etPickup.setError(getString(R.string.invalid_address));
                }
                // Any change to the pickup text, even one that leaves it non-empty, means the
                // stored route no longer matches, so a new lookup is needed.
                addressValidated = false;
                setButtonsAndInfo();
            }
        };

        destinationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                etDestination.setError(null);
                if (s.toString().trim().isEmpty()) {
                    etDestination.setError(getString(R.string.invalid_address));
                }
                // Same rule as for pickup: a changed destination makes the route stale.
                addressValidated = false;
                setButtonsAndInfo();
            }
        };

        amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                etAmount.setError(null);
                // A comma is accepted as the decimal separator: "12,50" parses to 12.5 and is
                // valid, "0" or "-3" fails the positive check, and "abc" fails parsing.
                priceValidated = true;

                if (s.toString().trim().isEmpty()) {
                    etAmount.setError(getString(R.string.invalid_amount));
                    priceValidated = false;
                } else {
                    try {
                        double p = Double.parseDouble(s.toString().trim().replace(",", "."));
                        if (p <= 0.0) {
                            etAmount.setError(getString(R.string.invalid_amount));
                            priceValidated = false;
                        }
                    } catch (NumberFormatException e) {
                        etAmount.setError(getString(R.string.invalid_amount));
                        priceValidated = false;
                    }
                }
                setButtonsAndInfo();
            }
        };

        // Attached only after all four watchers exist; updateOrderData detaches and reattaches
        // them around its own setText calls.
        etPhone.addTextChangedListener(phoneWatcher);
        etPickup.addTextChangedListener(pickupWatcher);
        etDestination.addTextChangedListener(destinationWatcher);
        etAmount.addTextChangedListener(amountWatcher);

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapShowOrderNewOrderPrice);

        if (mapFragment != null) {
            Log.d(TAG, "MAP READY?");
            // The map arrives later in onMapReady; until then the map field stays null.
            mapFragment.getMapAsync(this);
        }

        // The pickup field is prefilled from the last known location. The reply arrives as
        // GEOCODE_REVERSE.
        AtosService.getInstance(getApplicationContext()).reverseGeocode(AtosState.lastLocationLat,
                AtosState.lastLocationLong, this);

    }

    /**
     * Hides every button and hint first, then shows only what the current state calls for. With
     * all three flags true and the order holding both coordinates and a positive price, the final
     * info and confirm button appear; with all flags true but data missing, one hint per missing
     * item appears. If any flag is false, the general hint shows, plus the update-address button
     * when the address is the part not yet checked.
     */
    private void setButtonsAndInfo() {
        btnConfirm.setVisibility(View.GONE);
        btnUpdateAddress.setVisibility(View.GONE);
        btnUpdatePrice.setVisibility(View.GONE);
        tvConfirmPricePickupInvalid.setVisibility(View.GONE);
        tvConfirmPriceDestinationInvalid.setVisibility(View.GONE);
        tvConfirmPricePriceInvalid.setVisibility(View.GONE);
        tvConfirmPriceInfoInvalidAddressPrice.setVisibility(View.GONE);
        tvConfirmPriceInfoEnd.setVisibility(View.GONE);

        if (addressValidated && priceValidated && phoneValidated) {
            if (order.pickupGPSAvailable() && order.destGPSAvailable() && order.calculatedPrice>0.0) {
                tvConfirmPriceInfoEnd.setVisibility(View.VISIBLE);
                btnConfirm.setVisibility(View.VISIBLE);
            } else {
                if (!order.pickupGPSAvailable()) {
                    tvConfirmPricePickupInvalid.setVisibility(View.VISIBLE);
                }
                if (!order.destGPSAvailable()) {
                    tvConfirmPriceDestinationInvalid.setVisibility(View.VISIBLE);
                }
                if (order.calculatedPrice <= 0.0) {
                    tvConfirmPricePriceInvalid.setVisibility(View.VISIBLE);
                }
            }
        } else {
            tvConfirmPriceInfoInvalidAddressPrice.setVisibility(View.VISIBLE);
            if (!addressValidated) {
                btnUpdateAddress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Writes the order into the fields with the watchers removed, so this programmatic setText
     * does not clear addressValidated or raise field errors.
     */
    private void updateOrderData() {
        etPhone.removeTextChangedListener(phoneWatcher);
        etPickup.removeTextChangedListener(pickupWatcher);
        etDestination.removeTextChangedListener(destinationWatcher);
        etAmount.removeTextChangedListener(amountWatcher);
        if (order!=null) {
            if (order.plannedPickupStreet!=null && !order.plannedPickupStreet.isEmpty()) {
                etPickup.setText(order.plannedPickupStreet);
            }
            if (order.plannedDestStreet!=null && !order.plannedDestStreet.isEmpty()) {
                etDestination.setText(order.plannedDestStreet);
            }
            // finalDistance is divided by 1000 for kilometres and dots become commas, so 12340 is
            // shown as "12,34 km".
            tvDistance.setText(String.format(Locale.getDefault(), "%.2f km", order.finalDistance / 1E3).replace(".", ","));
            etAmount.setText(String.format(Locale.getDefault(), "%.2f", order.calculatedPrice).replace(".", ","));
        } else {
            tvDistance.setText(getString(R.string.empty_number_kilometers));
            etAmount.setText("");
        }
        // Redraws the map on every refresh, even when the order carries no coordinates, which
        // clears the previous markers.
        processMapInfo(order);
        etPhone.addTextChangedListener(phoneWatcher);
        etPickup.addTextChangedListener(pickupWatcher);
        etDestination.addTextChangedListener(destinationWatcher);
        etAmount.addTextChangedListener(amountWatcher);
    }

    /**
     * With false, the fields are locked while a request runs; with true, the order is written back
     * into them first and they are unlocked.
     */
    private void updateUI(boolean controls) {
        if (controls) {
            updateOrderData();
        }
        setButtonsAndInfo();
        etPhone.setEnabled(controls);
        etPickup.setEnabled(controls);
        etDestination.setEnabled(controls);
        etAmount.setEnabled(controls);
    }

    /**
     * Draws the order on the map and moves the camera. It calls the map field directly, so
     * onMapReady must have run before any order with coordinates or directions reaches here. It
     * also expects directions to be non-null.
     */
    private void processMapInfo(TaxiOrderDTO thisOrder) {
        // Old markers and the route line are removed first, so repeated lookups redraw instead of
        // stacking overlays, and a route without directions sends no earlier line.
        for (Marker m : markers) {
            m.remove();
        }
        markers.clear();

        if (mapPolyline != null) {
            mapPolyline.remove();
        }
        // Cleared so createNewOrderPrice cannot send a polyline left over from an earlier route.
        stringPolyline = null;

        BitmapDrawable bitmapdraw;
        Bitmap markerIcon;
        BitmapDescriptor bitmapMarker;

        if (thisOrder.pickupGPSAvailable()) {
            // Marker start
            bitmapdraw = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.icon_marker_start, getTheme());
            if (bitmapdraw!=null) {
                // Icons are scaled to 100x100 pixels; an anchor y of 1 puts the bottom of the
                // image, the pin's tip, on the coordinate.
                markerIcon = Bitmap.createScaledBitmap(bitmapdraw.getBitmap(), 100, 100, true);
                bitmapMarker = BitmapDescriptorFactory.fromBitmap(markerIcon);
                markers.add(map.addMarker(new MarkerOptions()
                        .position(new LatLng(thisOrder.plannedPickupLat, thisOrder.plannedPickupLong))
                        .icon(bitmapMarker)
                        .anchor(0.5f, 1f)));
            } else {
                Log.e(TAG, "Market bitmap not available!");
            }
            // With only a pickup known, the camera centres on it at zoom level 8; the case with
            // both points is handled below.
            if (!thisOrder.destGPSAvailable()) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(thisOrder.plannedPickupLat, thisOrder.plannedPickupLong),
                        8));
            }
        }

        if (thisOrder.destGPSAvailable()) {
            // Marker finish
            bitmapdraw = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.icon_marker_finish, getTheme());
            if (bitmapdraw!=null) {
                markerIcon = Bitmap.createScaledBitmap(bitmapdraw.getBitmap(), 100, 100, true);
                bitmapMarker = BitmapDescriptorFactory.fromBitmap(markerIcon);
                markers.add(map.addMarker(new MarkerOptions()
                        .position(new LatLng(thisOrder.plannedDestLat, thisOrder.plannedDestLong))
                        .icon(bitmapMarker)
                        .anchor(0.4f, 1f)));
            } else {
                Log.e(TAG, "Market bitmap not available!");
            }
        }

        if (thisOrder.pickupGPSAvailable() && thisOrder.destGPSAvailable()) {
            // Corners are built from min and max of each coordinate, so the first is always
            // south-west and the second north-east whichever point lies where; 150 is the padding
            // in pixels.
            LatLngBounds bounds = new LatLngBounds(
                    new LatLng(Math.min(thisOrder.plannedPickupLat, thisOrder.plannedDestLat),
                            Math.min(thisOrder.plannedPickupLong, thisOrder.plannedDestLong)),
                    new LatLng(Math.max(thisOrder.plannedPickupLat, thisOrder.plannedDestLat),
                            Math.max(thisOrder.plannedPickupLong, thisOrder.plannedDestLong)));
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
        }

        // directions is Base64 text that decodes to a Google encoded polyline string, which
        // PolyUtil turns into points. java.util.Base64 needs API 26, so older devices draw no
        // line. Any decode error is only logged.
        if (!thisOrder.directions.isEmpty()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stringPolyline = new String(Base64.getDecoder().decode(thisOrder.directions), StandardCharsets.UTF_8);
                    mapPolyline = map.addPolyline(new PolylineOptions()
                            .addAll(PolyUtil.decode(stringPolyline))
                            .color(Color.BLUE));

                } else {
                    Log.d(TAG, "Android too old to decode base64");
                }
            } catch (Exception e) {
                Log.e(TAG, "Polyline decode error: "+e.getMessage());
            }
        }
    }

    /**
     * Starts a new route lookup. The order is reset to empty so, until the reply comes,
     * setButtonsAndInfo sees no coordinates or price. The fields are locked meanwhile, and the
     * reply comes back as GET_ROUTE.
     */
    public void updateAddress(View v) {
        if (order==null) {
            return;
        }
        order = new TaxiOrderDTO();
        updateUI(false);
        AtosService.getInstance(getApplicationContext()).getRoute(etPickup.getText().toString(),
                etDestination.getText().toString(), this);
    }

    /**
     * Reads the amount field, with comma as decimal separator, into calculatedPrice, which
     * setButtonsAndInfo checks before showing confirm.
     */
    public void updatePrice(View v) {
        order.calculatedPrice = Double.parseDouble(etAmount.getText().toString().replace(",", "."));
        setButtonsAndInfo();
    }

    /**
     * Clearing goes through the watcher, so an empty phone immediately counts as invalid.
     */
    public void clearPhone(View v) {
        etPhone.setText("");
    }

    /**
     * The watcher then shows an address error and marks the address unchecked.
     */
    public void clearPickup(View v) {
        etPickup.setText("");
    }

    public void clearDestination(View v) {
        etDestination.setText("");
    }

    /**
     * Submits the order. Phone and price come from the fields, while addresses, coordinates, zone,
     * distance and comment come from the last route reply. The confirm button is shown only when
     * every flag is true, and the result comes back as CREATE_ORDER_PRICE.
     */
    public void createNewOrderPrice(View v) {
        order.number = etPhone.getText().toString();
        order.calculatedPrice = Double.parseDouble(etAmount.getText().toString().replace(",", "."));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && stringPolyline != null) {
            // The decoded polyline is encoded back to Base64 for the request. Below API 26, or
            // when no polyline was decoded, directions stays as received from the route reply.
            order.directions = new String(Base64.getEncoder().encode(stringPolyline.getBytes(StandardCharsets.UTF_8)));
        }
        AtosService.getInstance(getApplicationContext()).createOrderPrice(
                order.number, order.plannedPickupStreet, order.plannedPickupLat, order.plannedPickupLong,
                order.plannedDestStreet, order.plannedDestLat, order.plannedDestLong,
                order.calculatedPrice, order.zoneGroupId, order.finalDistance,
                order.directions, order.orderComment, this);
    }

    /**
     * Keeps the map for processMapInfo and refreshes the buttons.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "MAP READY!");
        map = googleMap;
        setButtonsAndInfo();
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject jsonObject) {

        try {
            // GET_ROUTE: route search, CREATE_ORDER_PRICE: order creation, GEOCODE_REVERSE: reverse
            // geocode of the current location
            if (requestCode == AtosService.Action.GET_ROUTE) {
                if (jsonObject.getBoolean("success")) {
                    // The route reply carries a computed price, so address and price are both
                    // marked valid; the phone flag keeps its own state.
                    order = TaxiOrderDTO.fromJSONObject(jsonObject.getJSONObject("message"));
                    addressValidated = true;
                    priceValidated = true;
                } else {
                    String errorMessage = getString(R.string.route_invalid_new_order);
                    // The message prefix picks which field gets the error; any other failure text
                    // leads to the general route error in the dialog.
                    if (jsonObject.getString("message").startsWith("invalid_pickup")) {
                        etPickup.setError(getString(R.string.route_invalid_pickup_new_order));
                        errorMessage = getString(R.string.route_invalid_pickup_new_order);
                    } else if (jsonObject.getString("message").startsWith("invalid_destination")) {
                        etDestination.setError(getString(R.string.route_invalid_destination_new_order));
                        errorMessage = getString(R.string.route_invalid_destination_new_order);
                    }
                    DialogConfirm confirmDialog = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = confirmDialog.getDialog();
                    confirmDialog.setTitle(getString(R.string.error));
                    confirmDialog.setMessage(errorMessage);
                    confirmDialog.setPositiveButton(true, getString(R.string.ok), v -> dialog.dismiss());
                    confirmDialog.setAuxButton(false, null, null);
                    confirmDialog.setNegativeButton(false, null, null);
                    confirmDialog.setNeutralButton(false, null, null);
                    dialog.show();
                }
                updateUI(true);

            } else if (requestCode == AtosService.Action.CREATE_ORDER_PRICE) {
                if (jsonObject.getBoolean("success")) {
                    Toast.makeText(this, getString(R.string.order_created), Toast.LENGTH_LONG).show();
                    // On success the screen closes; on failure it closes when the dialog's OK is
                    // pressed.
                    finish();
                } else {
                    DialogConfirm confirmDialog = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = confirmDialog.getDialog();
                    confirmDialog.setTitle(getString(R.string.error));
                    confirmDialog.setMessage(getString(R.string.function_not_available));
                    confirmDialog.setPositiveButton(true, getString(R.string.ok),  v -> {
                        dialog.dismiss();
                        finish();
                    });
                    confirmDialog.setAuxButton(false, null, null);
                    confirmDialog.setNegativeButton(false, null, null);
                    confirmDialog.setNeutralButton(false, null, null);
                    dialog.show();
                }
            } else if (requestCode == AtosService.Action.GEOCODE_REVERSE) {
                // The geocoded address fills pickup only if the user has not typed one yet; that
                // setText runs the pickup watcher, so the address still needs a route lookup.
                if (jsonObject.getBoolean("success") && etPickup.getText().toString().isEmpty()) {
                    etPickup.setText(jsonObject.getString("message"));
                }
            }
        } catch (JSONException e) {
            // Any missing or mistyped key in any reply lands here and closes the screen.
            Log.e(TAG, e.getMessage()==null ? "No exception message" : e.getMessage());
            Toast.makeText(this, getString(R.string.result_response_error),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void handleResponseError(int requestCode, int errorCode, String errorMessage) {
        String msg = String.format(Locale.getDefault(), "[%d][%d] %s", requestCode, errorCode,
                errorMessage);
        Log.e(TAG, msg);
        Toast.makeText(this, getString(R.string.result_response_error),
                Toast.LENGTH_LONG).show();
        finish();
    }
}
