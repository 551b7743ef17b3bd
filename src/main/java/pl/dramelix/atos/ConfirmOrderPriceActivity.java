/*
 * Loads one taxi order, named by the "order" intent extra, and shows it on a map and in editable
 * pickup, destination and price fields so the user can correct the route or price and then confirm
 * it. onCreate closes the screen when the extra is missing and otherwise waits for the map.
 * onMapReady locks the inputs and requests the order from AtosService. Every reply comes back
 * through handleServiceResponse, keyed by request code, which replaces the order, sets the
 * validation flags and calls updateUI(false) to refill the fields, redraw the map and choose which
 * buttons appear. The text watchers clear those same flags on every edit, so the flags are the
 * shared state that moves the screen between its "update" and "confirm" states; any transport
 * error or malformed reply closes the screen.
 */
package pl.dramelix.atos;

import android.app.AlertDialog;
import android.content.Intent;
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
import com.google.android.gms.maps.model.MapColorScheme;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.TaxiOrderDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

/**
 * Receives both the map-ready callback and the AtosService replies, so every network answer lands
 * on this one instance.
 */
public class ConfirmOrderPriceActivity extends AppCompatActivity implements AtosServiceResponseListener, OnMapReadyCallback {
    private static final String TAG = "ATOS/ConfirmOrderPrice";

    /**
     * Set only in onMapReady. updateOrderData and processMapInfo dereference it, and the order is
     * only requested from onMapReady, so replies that redraw the map arrive after it is set.
     */
    private GoogleMap map;
    /**
     * Null until a GET_ORDER reply succeeds; each successful GET_ORDER, UPDATE_ROUTE or
     * UPDATE_PRICE reply replaces the whole object with the server's version.
     */
    private TaxiOrderDTO order;
    private Button btnPlayback;
    private Button btnContactClient;
    private EditText etPickup;
    private TextView tvConfirmPricePickupInvalid;
    private EditText etDestination;
    private TextView tvConfirmPriceDestinationInvalid;
    private Button btnUpdateAddress;
    private TextView tvDistance;
    private EditText etAmount;
    private TextView tvConfirmPricePriceInvalid;
    private Button btnUpdatePrice;
    private TextView tvConfirmPriceInfoInvalidAddressPrice;
    private TextView tvConfirmPriceInfoEnd;
    private Button btnConfirm;

    /**
     * True when the address fields show what the server last returned; an edit sets it false and
     * an UPDATE_ROUTE, GET_ORDER or failed CONFIRM_PRICE reply sets it true.
     */
    private boolean addressValidated = false;
    /**
     * Same rule as addressValidated, but for the amount field and the UPDATE_PRICE reply.
     */
    private boolean priceValidated = false;

    /**
     * Kept as fields so updateOrderData can detach them while it fills the fields
     * programmatically, then attach the same instances again.
     */
    private TextWatcher pickupWatcher;
    private TextWatcher destinationWatcher;
    private TextWatcher amountWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_order_price);

        UIUtils.applyGoogleInsets(findViewById(R.id.clConfirmOrderPrice));

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        setTitle(R.string.confirm_order);

        btnContactClient = findViewById(R.id.btnConfirmPriceContactClient);
        btnPlayback = findViewById(R.id.btnConfirmPricePlayback);
        etPickup = findViewById(R.id.etUpdateAddressPickup);
        tvConfirmPricePickupInvalid = findViewById(R.id.tvConfirmPricePickupInvalid);
        etDestination = findViewById(R.id.etUpdateAddressDestination);
        tvConfirmPriceDestinationInvalid = findViewById(R.id.tvConfirmPriceDestinationInvalid);
        btnUpdateAddress = findViewById(R.id.btnUpdateAddress);
        tvDistance = findViewById(R.id.tvUpdateAddressDistance);
        etAmount = findViewById(R.id.etUpdateAddressAmount);
        tvConfirmPricePriceInvalid = findViewById(R.id.tvConfirmPricePriceInvalid);
        btnUpdatePrice = findViewById(R.id.btnUpdatePrice);
        tvConfirmPriceInfoInvalidAddressPrice = findViewById(R.id.tvConfirmPriceInfoInvalidAddressPrice);
        tvConfirmPriceInfoEnd = findViewById(R.id.tvConfirmPriceInfoEnd);
        btnConfirm = findViewById(R.id.btnConfirmPrice);

        pickupWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The previous error is cleared first so a field that becomes non-blank loses its
                // marker.
                etPickup.setError(null);

                if(s.toString().trim().isEmpty()) {
                    etPickup.setError(getString(R.string.invalid_address));
                }

                // Any edit marks the address stale, even one that restores the server's text, so
                // the update button stays visible until a route reply arrives.
                addressValidated = false;
                setButtonsAndInfo();
            }
        };

        destinationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                etDestination.setError(null);

                if(s.toString().trim().isEmpty()) {
                    // Same check as the pickup watcher; a blank destination shows the error but
                    // still only marks the address stale.
                    etDestination.setError(getString(R.string.invalid_address));
                }

                addressValidated = false;
                setButtonsAndInfo();
            }
        };

        // Shows an error for blank, unparsable or non-positive amounts; the error is only a marker
        // on the field and does not stop the user from pressing the update button.
        amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                etAmount.setError(null);

                if(s.toString().trim().isEmpty()) {
                    etAmount.setError(getString(R.string.invalid_amount));
                } else {
                    try {
                        // Commas become dots so both decimal separators parse: "12,50" gives 12.5
                        // and passes, "0" or "-3" fail the check below, and "abc" throws and is
                        // caught.
                        double price = Double.parseDouble(s.toString().trim().replace(",", "."));

                        if(price <= 0) {
                            etAmount.setError(getString(R.string.invalid_amount));
                        }
                    } catch (NumberFormatException e) {
                        etAmount.setError(getString(R.string.invalid_amount));
                    }
                }

                // Every amount edit hides the confirm button and shows the update-price button
                // through setButtonsAndInfo.
                priceValidated = false;
                setButtonsAndInfo();
            }
        };

        // TextUtils.isEmpty also treats null as empty, so a missing or empty extra takes the
        // finish() branch.
        if(getIntent() != null &&
                getIntent().getStringExtra("order") != null &&
                !TextUtils.isEmpty(getIntent().getStringExtra("order"))) {
            SupportMapFragment mapFragment =
                    (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.mapShowOrderConfirmPrice);

            if(mapFragment != null) {
                // The map loads asynchronously; the order itself is requested from onMapReady,
                // once the map can be drawn on.
                mapFragment.getMapAsync(this);
            }

        } else {
            finish();
        }
    }

    /**
     * Refreshes fields and map from order. The watchers are removed first because setText would
     * otherwise fire afterTextChanged, clear the flags a reply just set to true, and show
     * stale-state buttons.
     */
    private void updateOrderData() {
        etPickup.removeTextChangedListener(pickupWatcher);
        etDestination.removeTextChangedListener(destinationWatcher);
        etAmount.removeTextChangedListener(amountWatcher);

        if(order != null) {
            etPickup.setText(order.plannedPickupStreet);
            etDestination.setText(order.plannedDestStreet);

            // finalDistance is divided by 1000 and labelled km, so a value of 12345 formats as
            // "12.35 km" or "12,35 km" depending on locale, and the replace gives "12,35 km"
            // either way.
            tvDistance.setText(
                    String
                            .format(
                                    Locale.getDefault(),
                                    "%.2f km",
                                    order.finalDistance / 1000.0)
                            .replace(".", ","));
            // A price of 37.5 shows as "37,50"; the watchers and updatePrice turn the comma back
            // into a dot when parsing.
            etAmount.setText(
                    String
                            .format(Locale.getDefault(), "%.2f", order.calculatedPrice)
                            .replace(".", ","));
        } else {
            etPickup.setText("");
            etDestination.setText("");
            tvDistance.setText(getString(R.string.empty_number_kilometers));
            etAmount.setText("");
        }

        // The map is cleared first, so a refresh replaces the earlier markers and route line.
        map.clear();
        processMapInfo(order);

        // Reattached only after all fields are set, so later edits by the user mark the data stale
        // again.
        etPickup.addTextChangedListener(pickupWatcher);
        etDestination.addTextChangedListener(destinationWatcher);
        etAmount.addTextChangedListener(amountWatcher);
    }

    /**
     * Adds a marker for each endpoint that has coordinates, moves the camera to fit what is known,
     * and draws the route line when the order carries one.
     */
    private void processMapInfo(TaxiOrderDTO order) {
        if(order.pickupGPSAvailable()) {
            // Make drawables
            BitmapDrawable bitmapDraw =
                    (BitmapDrawable) ResourcesCompat
                            .getDrawable(
                                    getResources(),
                                    R.mipmap.icon_marker_start,
                                    getTheme());

            if(bitmapDraw != null) {
                Bitmap b = bitmapDraw.getBitmap();
                // Resources come at their stored size; scaling to 100 by 100 pixels keeps both
                // markers the same size on screen.
                Bitmap smallMarker = Bitmap.createScaledBitmap(b, 100, 100, true);
                BitmapDescriptor smallMarkerIcon = BitmapDescriptorFactory.fromBitmap(smallMarker);

                map.addMarker(
                        new MarkerOptions()
                                .position(new LatLng(order.plannedPickupLat, order.plannedPickupLong))
                                .icon(smallMarkerIcon)
                                // Small fix to align mark with it real location ;)
                                .anchor(0.5f, 1f)
                );
            } else {
                Log.e(TAG, "Market bitmap not available!");
            }

            // With only the pickup known, the camera centres on it at zoom 8; when both points are
            // known the bounds step below moves the camera instead.
            if(!order.destGPSAvailable()) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(order.plannedPickupLat, order.plannedPickupLong),
                        8.0f
                ));
            }
        }

        if(order.destGPSAvailable()) {
            // Make drawables
            BitmapDrawable bitmapDraw1 =
                    (BitmapDrawable) ResourcesCompat
                            .getDrawable(
                                    getResources(),
                                    R.mipmap.icon_marker_finish,
                                    getTheme());

            if(bitmapDraw1 != null) {
                Bitmap b1 = bitmapDraw1.getBitmap();
                Bitmap smallMarker1 = Bitmap.createScaledBitmap(b1, 100, 100, true);
                BitmapDescriptor smallMarker1Icon = BitmapDescriptorFactory.fromBitmap(smallMarker1);
                map.addMarker(
                        new MarkerOptions()
                                .position(new LatLng(order.plannedDestLat, order.plannedDestLong))
                                .icon(smallMarker1Icon)
                                // Small fix to align mark with it real location ;)
                                .anchor(0.4f, 1f)
                );
            } else {
                Log.e(TAG, "Market bitmap not available!");
            }
        }

        // Zoom map to see markers
        if (order.pickupGPSAvailable() && order.destGPSAvailable()) {
            // LatLngBounds takes a south-west and a north-east corner, so the corners are built
            // from the min and max of each coordinate: pickup (52.2, 21.0) and destination (52.1,
            // 21.1) give (52.1, 21.0) and (52.2, 21.1).
            LatLngBounds bounds =
                new LatLngBounds(
                        new LatLng(
                            Math.min(order.plannedPickupLat, order.plannedDestLat),
                            Math.min(order.plannedPickupLong, order.plannedDestLong)
                        ),
                        new LatLng(
                            Math.max(order.plannedPickupLat, order.plannedDestLat),
                            Math.max(order.plannedPickupLong, order.plannedDestLong)
                        )
                    );
            // The 150-pixel padding keeps both markers away from the edges of the map.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
        }

        // directions holds Base64 text that wraps an encoded polyline; it is decoded to a UTF-8
        // string, then PolyUtil turns that into points for the blue route line.
        if(!order.directions.isEmpty()) {
            try {
                // java.util.Base64 exists from API level 26 (Android O), so older devices show the
                // markers without the route line.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String decodedString =
                            new String(Base64.getDecoder().decode(order.directions), StandardCharsets.UTF_8);
                    List<LatLng> decodePath = PolyUtil.decode(decodedString);

                    map.addPolyline(
                            new PolylineOptions()
                                    .addAll(decodePath)
                                    .color(Color.BLUE)
                    );
                } else {
                    Log.d(TAG, "Android too old to decode base64");
                }
            } catch (Exception e) {
                Log.e(TAG, "Polyline decode error: " + e.getMessage());
            }
        }
    }

    /**
     * Hides every button and notice, then shows only those for the current state. With no order,
     * nothing is shown. When both flags are true and the order has both coordinates and a positive
     * price, the confirm button appears. When both are true but something is missing, only the
     * matching invalid notices show and no button does, so the user has to edit a field to get an
     * update button back. When either flag is false, the general notice shows with one update
     * button for each stale part; for example, an amount edit alone shows only the update-price
     * button.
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

        if(order != null) {
            if(addressValidated && priceValidated) {
                if (order.pickupGPSAvailable() &&
                        order.destGPSAvailable() &&
                        order.calculatedPrice > 0) {
                    tvConfirmPriceInfoEnd.setVisibility(View.VISIBLE);
                    btnConfirm.setVisibility(View.VISIBLE);
                } else {
                    if(!order.pickupGPSAvailable()) {
                        tvConfirmPricePickupInvalid.setVisibility(View.VISIBLE);
                    }

                    if(!order.destGPSAvailable()) {
                        tvConfirmPriceDestinationInvalid.setVisibility(View.VISIBLE);
                    }

                    if(order.calculatedPrice <= 0) {
                        tvConfirmPricePriceInvalid.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                tvConfirmPriceInfoInvalidAddressPrice.setVisibility(View.VISIBLE);
                if(!addressValidated) {
                    btnUpdateAddress.setVisibility(View.VISIBLE);
                }
                if(!priceValidated) {
                    Log.d(TAG, "Price not validated!");
                    btnUpdatePrice.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * With waiting true, it locks the editable fields and the contact and playback buttons while a
     * request is pending. With waiting false, it first rewrites every field and the map from
     * order, and only then recomputes visibility from the flags. The update and confirm buttons
     * are not disabled here; setButtonsAndInfo only changes their visibility.
     */
    private void updateUI(boolean waiting) {
        if(!waiting) {
            updateOrderData();
        }

        setButtonsAndInfo();

        btnContactClient.setEnabled(!waiting);
        btnPlayback.setEnabled(!waiting);
        etPickup.setEnabled(!waiting);
        etDestination.setEnabled(!waiting);
        etAmount.setEnabled(!waiting);
    }

    /**
     * Opens the recording playback for this order's id and does nothing before the order has
     * loaded.
     */
    public void playbackRecording(View v) {
        if(order == null) return;

        Intent i = new Intent(getApplicationContext(), PlaybackActivity.class);
        i.putExtra("orderId", order.id);
        startActivity(i);
    }

    /**
     * Locks the inputs until the call-customer response (CALL_CUSTOMER) refreshes the screen.
     */
    public void contactClient(View v) {
        if(order == null) return;

        // The CALL_CUSTOMER reply unlocks the screen by calling updateUI(false), which also
        // rewrites every field from order. Unsaved edits are replaced by the server's values,
        // while the flags keep whatever value they had.
        updateUI(true);
        AtosService.getInstance(getApplicationContext()).callCustomer(order.id, this);
    }

    /**
     * Sends the raw field text; the UPDATE_ROUTE reply decides whether it is accepted and unlocks
     * the inputs.
     */
    public void updateAddress(View v) {
        if(order == null) return;

        updateUI(true);
        AtosService.getInstance(getApplicationContext())
                .updateRoute(
                        order.id,
                        etPickup.getText().toString(),
                        etDestination.getText().toString(),
                        this);
    }
    
    /**
     * Parses the amount the same way the watcher does. A parse failure marks the field and returns
     * before the inputs are locked, so nothing is sent. Zero or negative values pass this parse
     * and are left to the server's UPDATE_PRICE reply.
     */
    public void updatePrice(View v) {
        if(order == null) return;

        double amount;
        try {
            amount = Double.parseDouble(etAmount.getText().toString().replace(",", "."));
        } catch (NumberFormatException e) {
            etAmount.setError(getString(R.string.invalid_amount));
            return;
        }

        updateUI(true);
        AtosService.getInstance(getApplicationContext())
                .updatePrice(
                        order.id,
                        amount,
                        this);
    }

    /**
     * Asks for confirmation first; only the positive button sends the request, and the neutral and
     * auxiliary buttons are hidden by passing false.
     */
    public void confirmPrice(View v) {
        if(order == null) return;

        DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
        AlertDialog dialog = dialogConfirm.getDialog();

        dialogConfirm.setTitle(getString(R.string.confirm_price));
        dialogConfirm.setMessage(getString(R.string.confirm_price_dialog));

        // The inputs lock before the request goes out, and the dialog closes right away; the
        // CONFIRM_PRICE reply then either closes the screen or unlocks it.
        dialogConfirm.setPositiveButton(true, getString(R.string.yes), (v1) -> {
            updateUI(true);
            AtosService.getInstance(getApplicationContext()).confirmPrice(order.id, this);
            dialog.dismiss();
        });

        dialogConfirm.setNeutralButton(false, null, null);

        dialogConfirm.setNegativeButton(true, getString(R.string.cancel), (v1) -> {
            dialog.dismiss();
        });

        dialogConfirm.setAuxButton(false, null, null);
        dialog.show();
    }

    /**
     * Each reply carries a boolean "success" and a "message" that holds the order object on
     * success and an error code or text on failure. The request code picks the branch.
     */
    @Override
    public void handleServiceResponse(int requestCode, JSONObject response) {
        try {
            // order details
            if (requestCode == AtosService.Action.GET_ORDER) {
                if (response.getBoolean("success")) {
                    order = TaxiOrderDTO.fromJSONObject(response.getJSONObject("message"));

                    // Both flags become true because updateUI(false) is about to fill the fields
                    // with exactly the server's data.
                    addressValidated = true;
                    priceValidated = true;

                    updateUI(false);
                } else {
                    Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                    // Without order details the screen has nothing to show, so a failed fetch
                    // closes it.
                    finish();
                }
            // call customer
            } else if(requestCode == AtosService.Action.CALL_CUSTOMER){
                if (response.getBoolean("success")) {
                    Toast.makeText(this, "OK!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();
                }
                updateUI(false);
            // route update
            } else if(requestCode == AtosService.Action.UPDATE_ROUTE) {
                if (response.getBoolean("success")) {
                    // On success the returned order replaces the old one. Its coordinates,
                    // distance, price and route line then drive the redraw and the confirm check.
                    order = TaxiOrderDTO.fromJSONObject(response.getJSONObject("message"));
                } else {
                    String msg = getString(R.string.route_invalid);
                    // Error codes are matched by prefix, so "invalid_pickup" followed by any
                    // suffix still selects the pickup message, while "not_your_order" must match
                    // exactly. Any other code keeps the generic route_invalid text.
                    if(response.getString("message").startsWith("invalid_pickup")) {
                        msg = getString(R.string.route_invalid_pickup);
                    } else if(response.getString("message").startsWith("invalid_destination")) {
                        msg = getString(R.string.route_invalid_destination);
                    } else if(response.getString("message").equals("not_your_order")) {
                        msg = getString(R.string.not_your_order);
                    }

                    DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = dialogConfirm.getDialog();

                    dialogConfirm.setTitle(getString(R.string.error));
                    dialogConfirm.setMessage(msg);
                    dialogConfirm.setPositiveButton(true, getString(R.string.ok), (v1) -> dialog.dismiss());
                    dialogConfirm.setNeutralButton(false, null, null);
                    dialogConfirm.setNegativeButton(false, null, null);
                    dialogConfirm.setAuxButton(false, null, null);
                    dialog.show();
                }

                // Set on failure too. updateUI(false) then rewrites the fields from the unchanged
                // order, so a rejected address reverts to the last server values and the screen
                // leaves the stale state.
                addressValidated = true;

                updateUI(false);
            // price update
            } else if(requestCode == AtosService.Action.UPDATE_PRICE) {
                Log.d(TAG, "Price updated!");
                if (response.getBoolean("success")) {
                    // A successful reply brings back the whole order, recalculated price included,
                    // which the refill below writes into the amount field.
                    order = TaxiOrderDTO.fromJSONObject(response.getJSONObject("message"));
                } else {
                    DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = dialogConfirm.getDialog();

                    dialogConfirm.setTitle(getString(R.string.error));
                    dialogConfirm.setMessage(getString(R.string.invalid_amount_alert));
                    dialogConfirm.setPositiveButton(true, getString(R.string.ok), (v1) -> dialog.dismiss());
                    dialogConfirm.setNeutralButton(false, null, null);
                    dialogConfirm.setNegativeButton(false, null, null);
                    dialogConfirm.setAuxButton(false, null, null);
                    dialog.show();
                }

                // As with the route, a rejected price reverts the field to order.calculatedPrice
                // and marks the price as matching the server again.
                priceValidated = true;

                updateUI(false);
            // price confirmation
            } else if(requestCode == AtosService.Action.CONFIRM_PRICE) {
                if (response.getBoolean("success")) {
                    Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                    // Only a successful confirmation closes the screen; the toast shows the "ok"
                    // text.
                    finish();
                } else {
                    DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = dialogConfirm.getDialog();

                    dialogConfirm.setTitle(getString(R.string.error));
                    dialogConfirm.setMessage(getString(R.string.confirm_failed));
                    dialogConfirm.setPositiveButton(true, getString(R.string.ok), (v1) -> dialog.dismiss());
                    dialogConfirm.setNeutralButton(false, null, null);
                    dialogConfirm.setNegativeButton(false, null, null);
                    dialogConfirm.setAuxButton(false, null, null);
                    dialog.show();

                    // Both flags are set again so the refresh brings back the confirm button
                    // whenever the order still has both coordinates and a positive price, allowing
                    // another try.
                    addressValidated = true;
                    priceValidated = true;

                    updateUI(false);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage() == null ? "No exception message" : e.getMessage());
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void handleResponseError(int requestCode, int error, String message) {
        // Logs the request code, error number and message. Every transport-level failure closes
        // the screen, whichever request it belonged to.
        Log.e(TAG, String.format(Locale.getDefault(), "[%d][%d] %s", requestCode, error, message));
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before the order is requested, so the reply handlers that redraw the
        // map can use it.
        map = googleMap;
        // Color scheme follows the system setting
        map.setMapColorScheme(MapColorScheme.FOLLOW_SYSTEM);
        // Inputs stay locked until the order-details response (GET_ORDER) arrives.
        updateUI(true);
        // The id comes from the same extra that onCreate checked, so it is non-empty here; the
        // GET_ORDER reply fills the screen and unlocks it.
        AtosService.getInstance(this).getOrder(getIntent().getStringExtra("order"), this);
    }
}
