/*
 * Lets a user enter a phone number, pickup and destination addresses and a price for a taxi order,
 * checks the route with the service, and submits the order. Without an "order" extra it creates a
 * new order, which can be paid cashless after a verification screen. With that extra it loads the
 * existing order and only sets its price. Text watchers clear three validity flags and debounce
 * address suggestion requests. Every service answer returns through handleServiceResponse, which
 * fills the shared TaxiOrderDTO, redraws the map and calls updateUI or setButtonsAndInfo, and
 * setButtonsAndInfo derives the visible buttons and hints from those flags and the order.
 */
package pl.dramelix.atos;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.adapter.SuggestionAdapter;
import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.TaxiOrderDTO;
import pl.dramelix.atos.dto.TypedSuggestionDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.CashlessUtils;
import pl.dramelix.atos.utils.UIUtils;

public class OrderPriceActivity extends AppCompatActivity implements OnMapReadyCallback, AtosServiceResponseListener {
    private final static String TAG = "ATOS/NewOrderPrice";

    private AutoCompleteTextView etPickup;
    private TextView etPickupComment;
    private AutoCompleteTextView etDestination;
    private EditText etPhone;
    private TextView tvConfirmPricePickupInvalid;
    private TextView tvConfirmPriceDestinationInvalid;
    private TextView tvConfirmPricePriceInvalid;
    private TextView tvConfirmPriceInfoInvalidAddressPrice;
    private TextView tvConfirmPriceInfoEnd;
    private Button btnConfirm;
    private Button btnCancel;
    private Button btnUpdateAddress;
    private Button btnUpdatePrice;
    private TextWatcher phoneWatcher;
    private TextWatcher pickupWatcher;
    private TextWatcher destinationWatcher;
    private TextWatcher amountWatcher;
    private TextView tvDistance;
    private EditText etAmount;
    /**
     * The three flags together decide whether confirmation is offered in setButtonsAndInfo. Edits
     * in the watched fields clear them. A successful route answer sets address and price, and
     * phone is set by a valid number, a loaded order number, or existing-order mode.
     */
    private boolean phoneValidated = false;
    private boolean addressValidated = false;
    private boolean priceValidated = false;
    private GoogleMap map;
    /**
     * Route line currently drawn on the map, removed by processMapInfo before a new one is added
     * so lines do not pile up.
     */
    private Polyline mapPolyline;

    /**
     * Order being built or priced. The GET_ORDER and GET_ROUTE answers and updateAddress replace
     * it, forward geocoding writes coordinates into it, and submitOrderPrice copies the inputs
     * into it before sending.
     */
    private TaxiOrderDTO order;
    /**
     * True when an order id came in the intent; this hides the phone and cashless inputs and makes
     * submitOrderPrice update a price instead of creating an order.
     */
    private boolean existingOrderMode = false;
    private String orderId;
    /**
     * Start and finish markers currently on the map, kept so processMapInfo can remove them before
     * redrawing.
     */
    private final List<Marker> markers = new ArrayList<>();
    /**
     * Last pickup text that started a suggestion request or was set by code. The pickup watcher
     * compares new text against it, so text equal to it triggers no new request.
     */
    private String etPickupLast = "";
    /**
     * One list shared by both address fields' adapters. The suggestions answer refills it, and
     * both item listeners index into it by the clicked position.
     */
    private final List<TypedSuggestionDTO> suggestions = new ArrayList<>();
    /**
     * Single timer for both address fields, so typing in one cancels a request still pending for
     * the other. A cancelled java.util.Timer cannot schedule again, which is why each keystroke
     * creates a new one.
     */
    private Timer autocompleteTimer;
    /**
     * Field that asked for suggestions last; set by the timer task, the suggestions answer uses it
     * to decide where to attach the list and open the drop-down.
     */
    private AutoCompleteTextView selectedField;
    /**
     * Decoded route polyline text, reset on every redraw; submitOrderPrice encodes it back to
     * Base64 as the order's directions.
     */
    private String stringPolyline;
    private String etDestinationLast = "";

    private CheckBox cbCashless;
    private TextView tvCashlessClient;
    /**
     * Client chosen by the cashless verification screen; null means none is chosen, so confirming
     * with the box ticked opens verification first.
     */
    private String cashlessClientId;
    private String cashlessCard;
    /**
     * Starts the cashless verification screen and receives the chosen client; it must be
     * registered in onCreate, before the activity starts.
     */
    private ActivityResultLauncher<Intent> cashlessVerifyLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order_price);
        UIUtils.applyGoogleInsets(findViewById(R.id.clNewOrderPrice));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        etPhone = findViewById(R.id.etNewOrderPricePhone);
        etPickup = findViewById(R.id.etNewOrderPriceAddressPickup);
        tvConfirmPricePickupInvalid = findViewById(R.id.tvNewOrderPricePickupInvalid);
        etPickupComment = findViewById(R.id.etNewOrderPriceAddressPickupComment);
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
        btnCancel = findViewById(R.id.btnNewOrderPriceCancel);
        // Hidden until setButtonsAndInfo finds every input valid and the order complete.
        btnConfirm.setVisibility(View.GONE);

        cbCashless = findViewById(R.id.cbNewOrderPriceCashless);
        tvCashlessClient = findViewById(R.id.tvNewOrderPriceCashlessClient);
        // Unticking drops the chosen client, so ticking again later forces a fresh verification on
        // the next confirmation.
        cbCashless.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                setCashlessClient(null, null, null);
            }
        });
        // On an OK result with data, stores the client and submits at once. This completes the
        // confirmation that was interrupted in createNewOrderPrice; a cancelled result leaves
        // nothing submitted.
        cashlessVerifyLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();
                    if (result.getResultCode() == RESULT_OK && data != null) {
                        setCashlessClient(
                                data.getStringExtra("clientId"),
                                data.getStringExtra("clientLabel"),
                                data.getStringExtra("card"));
                        submitOrderPrice();
                    }
                });

        // Only afterTextChanged does work: it re-checks the whole number on each edit and
        // refreshes the buttons.
        phoneWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                etPhone.setError(null);
                phoneValidated = true;
                // After trimming, exactly nine digits are required: "600123456" passes, while "600
                // 123 456" or "+48600123456" fails and shows the error.
                Pattern pattern = Pattern.compile("^\\d{9}$");
                Matcher matcher = pattern.matcher(editable.toString().trim());
                if (editable.toString().trim().isEmpty() || !matcher.matches()) {
                    phoneValidated = false;
                    etPhone.setError(getString(R.string.invalid_phone));
                }
                setButtonsAndInfo();
            }
        };

        // onTextChanged debounces suggestion requests. Only non-empty text that differs from
        // etPickupLast cancels the pending request and schedules a new one 1000 ms later, so quick
        // typing sends one request for the final text.
        pickupWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals(etPickupLast)) {
                    if (!s.toString().isEmpty()) {
                        Log.d(TAG, "Pickup changed: [" + etPickupLast + "] -> [" + s + "]");
                        etPickupLast = s.toString();
                        if (autocompleteTimer != null) {
                            autocompleteTimer.cancel();
                        }

                        // Runs on the timer's background thread. The answer arrives in
                        // handleServiceResponse as SUGGESTIONS_WITH_RECENT, and selectedField
                        // tells it which field to update.
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                selectedField = etPickup;
                                AtosService.getInstance(getApplicationContext()).getSuggestionsWithRecent(
                                        s.toString(),
                                        AtosState.lastLocationLat,
                                        AtosState.lastLocationLong,
                                        "pickup", "",
                                        etPhone.getText().toString(),
                                        OrderPriceActivity.this);
                            }
                        };
                        autocompleteTimer = new Timer();
                        autocompleteTimer.schedule(task, 1000);

                        // Any changed address invalidates the priced route until the user asks for
                        // the address to be updated again.
                        addressValidated = false;
                        setButtonsAndInfo();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Runs on every edit, including text that onTextChanged skipped. It flags blank input
            // and always invalidates the address.
            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(TAG, "Pickup changed after!");
                etPickup.setError(null);
                if (editable.toString().trim().isEmpty()) {
                    etPickup.setError(getString(R.string.invalid_address));
                }
                addressValidated = false;
                setButtonsAndInfo();
            }
        };

        // Mirrors the pickup watcher for the destination field, tagging requests "dest" and
        // tracking etDestinationLast.
        destinationWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals(etDestinationLast)) {
                    if (!s.toString().isEmpty()) {
                        Log.d(TAG, "Dest changed: [" + etDestinationLast + "] -> [" + s + "]");
                        etDestinationLast = s.toString();
                        if (autocompleteTimer != null) {
                            autocompleteTimer.cancel();
                        }

                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                selectedField = etDestination;
                                AtosService.getInstance(getApplicationContext()).getSuggestionsWithRecent(
                                        s.toString(),
                                        AtosState.lastLocationLat,
                                        AtosState.lastLocationLong,
                                        "dest", "",
                                        etPhone.getText().toString(),
                                        OrderPriceActivity.this);
                            }
                        };
                        autocompleteTimer = new Timer();
                        autocompleteTimer.schedule(task, 1000);

                        addressValidated = false;
                        setButtonsAndInfo();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                etDestination.setError(null);
                if (s.toString().trim().isEmpty()) {
                    etDestination.setError(getString(R.string.invalid_address));
                }
                addressValidated = false;
                setButtonsAndInfo();
            }
        };

        // Checks the amount on every edit and sets priceValidated; order.calculatedPrice is not
        // changed here but later from the field's text.
        amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                etAmount.setError(null);
                priceValidated = true;
                if (editable.toString().trim().isEmpty()) {
                    etAmount.setError(getString(R.string.invalid_amount));
                    priceValidated = false;
                } else {
                    try {
                        // A comma is accepted as the decimal separator: "12,50" becomes 12.5 and
                        // is valid. "0" and "-3" fail the positive check, and "abc" fails the
                        // parse.
                        double val = Double.parseDouble(editable.toString().trim().replace(",", "."));
                        if (val <= 0) {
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

        // The map arrives later in onMapReady; until then map is null.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapShowOrderNewOrderPrice);
        if (mapFragment != null) {
            Log.d(TAG, "MAP READY?");
            mapFragment.getMapAsync(this);
        }

        setTitle(R.string.new_order);
        // Starts empty, so new-order mode has no coordinates or price until a route answer fills
        // it.
        order = new TaxiOrderDTO();

        // Existing-order mode: the id is kept for the update call and the order is fetched.
        // updateUI(false) disables the inputs until the GET_ORDER answer re-enables them.
        String orderExtra = getIntent().getStringExtra("order");
        if (orderExtra != null && !orderExtra.isEmpty()) {
            existingOrderMode = true;
            orderId = orderExtra;

            tvConfirmPriceInfoEnd.setText(getString(R.string.existing_order_confirm_price_info_end));
            tvConfirmPriceInfoInvalidAddressPrice.setText(getString(R.string.existing_order_price_info_invalid_address_price));
            AtosService.getInstance(getApplicationContext()).getOrder(orderExtra, this);
            setTitle(R.string.set_price);
            updateUI(false);
        }

        // Cashless payment is offered only for new orders and only when the state says it is
        // enabled.
        cbCashless.setVisibility(!existingOrderMode
                && AtosState.isCashlessEnabled(getApplicationContext())
                ? View.VISIBLE : View.GONE);

        // The phone watcher is attached only for new orders. For existing orders the phone is
        // hidden and counted as valid, so it cannot block confirmation.
        if (!existingOrderMode) {
            etPhone.addTextChangedListener(phoneWatcher);
            findViewById(R.id.llNewOrderPricePhone).setVisibility(View.VISIBLE);
            findViewById(R.id.tvNewOrderPricePhone).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.llNewOrderPricePhone).setVisibility(View.GONE);
            findViewById(R.id.tvNewOrderPricePhone).setVisibility(View.GONE);
            phoneValidated = true;
        }
        // Watchers are attached after the listeners for the loaded order are in place, so text set
        // later by code runs through them unless they are detached first.
        etPickup.addTextChangedListener(pickupWatcher);
        Log.d(TAG, "Enable pickup listener: onCreate");
        etDestination.addTextChangedListener(destinationWatcher);
        Log.d(TAG, "Enable dest listener: onCreate");
        etAmount.addTextChangedListener(amountWatcher);

        // Suggestions come from the service rather than from filtering this adapter; a threshold
        // of 1 lets the drop-down open for even one typed character.
        etPickup.setThreshold(1);
        etPickup.setAdapter(new SuggestionAdapter(this, suggestions));
        // Closing the drop-down cancels any suggestion request still waiting on the timer and
        // recomputes the hints.
        etPickup.setOnDismissListener(() -> {
            if (autocompleteTimer != null) {
                autocompleteTimer.cancel();
            }
            setButtonsAndInfo();
        });
        // The watcher is detached while the chosen text is written, and etPickupLast is updated,
        // so the selection starts no new suggestion request. The forward geocode then returns
        // coordinates as GEOCODE_FORWARD_PICKUP.
        etPickup.setOnItemClickListener((parent, view, position, id) -> {
            etPickup.removeTextChangedListener(pickupWatcher);
            Log.d(TAG, "Disable pickup listener: onItemClick");
            etPickupLast = suggestions.get(position).toString();
            etPickup.setText(suggestions.get(position).toString());
            etPickup.addTextChangedListener(pickupWatcher);
            Log.d(TAG, "Enable pickup listener: onItemClick");
            setButtonsAndInfo();
            AtosService.getInstance(getApplicationContext()).geocode(etPickup.getText().toString(), "", "pickup", OrderPriceActivity.this);
        });
        // Selection by keys fills the text the same way but does not geocode; only a click does.
        etPickup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                etPickup.removeTextChangedListener(pickupWatcher);
                Log.d(TAG, "Disable pickup listener: onItemSelected");
                etPickupLast = suggestions.get(position).toString();
                etPickup.setText(suggestions.get(position).toString());
                etPickup.addTextChangedListener(pickupWatcher);
                Log.d(TAG, "Enable pickup listener: onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Ignore
            }
        });

        // Same wiring as the pickup field, sharing the suggestions list and timer, with geocoding
        // tagged "dest".
        etDestination.setThreshold(1);
        etDestination.setAdapter(new SuggestionAdapter(this, suggestions));
        etDestination.setOnDismissListener(() -> {
            if (autocompleteTimer != null) {
                autocompleteTimer.cancel();
            }
            setButtonsAndInfo();
        });
        etDestination.setOnItemClickListener((parent, view, position, id) -> {
            etDestination.removeTextChangedListener(destinationWatcher);
            Log.d(TAG, "Disable dest listener: onItemClick");
            etDestinationLast = suggestions.get(position).toString();
            etDestination.setText(suggestions.get(position).toString());
            etDestination.addTextChangedListener(destinationWatcher);
            Log.d(TAG, "Enable dest listener: onItemClick");
            setButtonsAndInfo();
            AtosService.getInstance(getApplicationContext()).geocode(etDestination.getText().toString(), "", "dest", OrderPriceActivity.this);
        });
        etDestination.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                etDestination.removeTextChangedListener(destinationWatcher);
                Log.d(TAG, "Disable dest listener: onItemSelected");
                etDestinationLast = suggestions.get(position).toString();
                etDestination.setText(suggestions.get(position).toString());
                etDestination.addTextChangedListener(destinationWatcher);
                Log.d(TAG, "Enable dest listener: onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Ignore
            }
        });

        // Reverse-geocodes the last known location to prefill the pickup; the answer is applied
        // only if the pickup is still empty by then.
        AtosService.getInstance(getApplicationContext()).reverseGeocode(AtosState.lastLocationLat, AtosState.lastLocationLong, this);
    }

    @Override
    protected void onDestroy() {
        // A suggestion request still waiting on the timer is dropped with the screen.
        if (autocompleteTimer != null) {
            autocompleteTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Hides every button and hint, then shows a subset. With all three flags set, a complete order
     * (both coordinates and price above 0) shows the confirm button, and an incomplete one shows
     * which part is missing. Otherwise the general hint shows, plus the update-address button when
     * the address is unvalidated, e.g. right after typing.
     */
    private void setButtonsAndInfo() {
        Log.d(TAG, "setButtonsAndInfo");

        btnConfirm.setVisibility(View.GONE);
        btnUpdateAddress.setVisibility(View.GONE);
        btnUpdatePrice.setVisibility(View.GONE);

        tvConfirmPricePickupInvalid.setVisibility(View.GONE);
        tvConfirmPriceDestinationInvalid.setVisibility(View.GONE);
        tvConfirmPricePriceInvalid.setVisibility(View.GONE);
        tvConfirmPriceInfoInvalidAddressPrice.setVisibility(View.GONE);
        tvConfirmPriceInfoEnd.setVisibility(View.GONE);

        Log.d(TAG, "valid a[" + addressValidated + "] p[" + priceValidated + "] t[" + phoneValidated + "]");

        if (addressValidated && priceValidated && phoneValidated) {
            // The flags only say the inputs passed checks; this second test requires the order
            // itself to carry coordinates and a positive price before confirmation is offered.
            if (!order.pickupGPSAvailable() || !order.destGPSAvailable() || order.calculatedPrice <= 0) {
                if (!order.pickupGPSAvailable()) {
                    tvConfirmPricePickupInvalid.setVisibility(View.VISIBLE);
                }
                if (!order.destGPSAvailable()) {
                    tvConfirmPriceDestinationInvalid.setVisibility(View.VISIBLE);
                }
                if (order.calculatedPrice <= 0) {
                    tvConfirmPricePriceInvalid.setVisibility(View.VISIBLE);
                }
            } else {
                tvConfirmPriceInfoEnd.setVisibility(View.VISIBLE);
                btnConfirm.setVisibility(View.VISIBLE);
            }
        } else {
            tvConfirmPriceInfoInvalidAddressPrice.setVisibility(View.VISIBLE);
            if (!addressValidated) {
                btnUpdateAddress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Copies the order into the inputs. All watchers are detached first, so this text does not
     * clear flags, start suggestion requests or set errors, and they are reattached at the end.
     */
    private void updateOrderData() {
        if (!existingOrderMode) {
            etPhone.removeTextChangedListener(phoneWatcher);
        }
        etPickup.removeTextChangedListener(pickupWatcher);
        Log.d(TAG, "Disable pickup listener: updateOrderData");
        etDestination.removeTextChangedListener(destinationWatcher);
        Log.d(TAG, "Disable dest listener: updateOrderData");
        etAmount.removeTextChangedListener(amountWatcher);

        if (order != null) {
            // The phone is overwritten, and marked valid, only when the order carries a number.
            if (order.number != null && !order.number.isEmpty()) {
                etPhone.setText(order.number);
                phoneValidated = true;
            }
            // The last-seen texts follow the order's streets, so later typing is compared against
            // the loaded address.
            etPickupLast = order.plannedPickupStreet;
            if (order.plannedPickupStreet != null && !order.plannedPickupStreet.isEmpty()) {
                etPickup.setText(order.plannedPickupStreet);
            }
            etDestinationLast = order.plannedDestStreet;
            if (order.plannedDestStreet != null && !order.plannedDestStreet.isEmpty()) {
                etDestination.setText(order.plannedDestStreet);
            }
            // finalDistance is in metres: 12340 becomes "12,34 km", with a point replaced by a
            // comma.
            tvDistance.setText(String.format(Locale.getDefault(), "%.2f km", order.finalDistance / 1000.0).replace(".", ","));
            // A price of 25.5 is shown as "25,50"; an order without a price shows "0,00", which
            // the amount watcher does not run on because it is detached.
            etAmount.setText(String.format(Locale.getDefault(), "%.2f", order.calculatedPrice).replace(".", ","));
            etAmount.setError(null);
            etPickupComment.setText(order.orderComment);
        } else {
            tvDistance.setText(getString(R.string.empty_number_kilometers));
            etAmount.setText("");
        }

        processMapInfo(order);

        if (!existingOrderMode) {
            etPhone.addTextChangedListener(phoneWatcher);
        }
        etPickup.addTextChangedListener(pickupWatcher);
        Log.d(TAG, "Enable pickup listener: updateOrderData");
        etDestination.addTextChangedListener(destinationWatcher);
        Log.d(TAG, "Enable dest listener: updateOrderData");
        etAmount.addTextChangedListener(amountWatcher);
    }

    /**
     * With false, the inputs and cancel button are disabled while a service answer is awaited.
     * With true, the fields are refilled from the order and enabled again; the hints are
     * recomputed either way.
     */
    private void updateUI(boolean fillData) {
        if (fillData) {
            updateOrderData();
        }
        setButtonsAndInfo();
        etPhone.setEnabled(fillData);
        etPickup.setEnabled(fillData);
        etPickupComment.setEnabled(fillData);
        etDestination.setEnabled(fillData);
        etAmount.setEnabled(fillData);
        btnCancel.setEnabled(fillData);
    }

    /**
     * Redraws the map from an order. Old markers and route are removed and stringPolyline is
     * reset, then markers, camera and route are added for whatever the order provides.
     */
    private void processMapInfo(TaxiOrderDTO orderDTO) {
        for (Marker m : markers) {
            m.remove();
        }

        markers.clear();

        if (mapPolyline != null) {
            mapPolyline.remove();
        }
        stringPolyline = null;

        if (orderDTO.pickupGPSAvailable()) {
            BitmapDrawable img = (BitmapDrawable) ResourcesCompat.getDrawable(
                    getResources(), R.mipmap.icon_marker_start, getTheme());
            BitmapDescriptor markerIcon = null;

            if (img != null) {
                // Icons are scaled to 100x100 px. The start pin is anchored at its bottom centre
                // so its tip sits on the coordinate; the finish pin uses 0.4 horizontally.
                Bitmap smallMarker = Bitmap.createScaledBitmap(img.getBitmap(), 100, 100, true);
                markerIcon = BitmapDescriptorFactory.fromBitmap(smallMarker);
                markers.add(map.addMarker(new MarkerOptions()
                        .position(new LatLng(orderDTO.plannedPickupLat, orderDTO.plannedPickupLong))
                        .icon(markerIcon)
                        .anchor(0.5f, 1.0f)));
            } else {
                Log.e(TAG, "Market bitmap not available!");
            }

            // With only the pickup known, the camera centres on it at zoom 8; with both known, the
            // bounds step below frames them.
            if (!orderDTO.destGPSAvailable()) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(orderDTO.plannedPickupLat, orderDTO.plannedPickupLong), 8.0f));
            }
        }

        if (orderDTO.destGPSAvailable()) {
            BitmapDrawable img = (BitmapDrawable) ResourcesCompat.getDrawable(
                    getResources(), R.mipmap.icon_marker_finish, getTheme());
            BitmapDescriptor markerIcon = null;
            if (img != null) {
                Bitmap smallMarker = Bitmap.createScaledBitmap(img.getBitmap(), 100, 100, true);
                markerIcon = BitmapDescriptorFactory.fromBitmap(smallMarker);
                markers.add(map.addMarker(new MarkerOptions()
                        .position(new LatLng(orderDTO.plannedDestLat, orderDTO.plannedDestLong))
                        .icon(markerIcon)
                        .anchor(0.4f, 1.0f)));
            } else {
                Log.e(TAG, "Market bitmap not available!");
            }
        }

        if (orderDTO.pickupGPSAvailable() && orderDTO.destGPSAvailable()) {
            // LatLngBounds needs the south-west corner first, so the corners are built from the
            // minimum and maximum of each axis. For example, pickup (52.2, 21.0) and destination
            // (52.1, 21.1) give SW (52.1, 21.0) and NE (52.2, 21.1).
            LatLngBounds bounds = new LatLngBounds(new LatLng(
                    Math.min(orderDTO.plannedPickupLat, orderDTO.plannedDestLat),
                    Math.min(orderDTO.plannedPickupLong, orderDTO.plannedDestLong)),
                    new LatLng(
                            Math.max(orderDTO.plannedPickupLat, orderDTO.plannedDestLat),
                            Math.max(orderDTO.plannedPickupLong, orderDTO.plannedDestLong)));
            // Leaves 150 px padding so both markers stay clear of the map edges.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
        }

        // directions holds a Base64-wrapped encoded polyline. java.util.Base64 exists only from
        // API 26, so older devices draw no route and keep stringPolyline null.
        if (!orderDTO.directions.isEmpty()) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    stringPolyline = new String(java.util.Base64.getDecoder().decode(orderDTO.directions), StandardCharsets.UTF_8);
                    List<LatLng> points = PolyUtil.decode(stringPolyline);

                    mapPolyline = map.addPolyline(new PolylineOptions()
                            .addAll(points)
                            .color(Color.BLUE));
                } else {
                    Log.d(TAG, "Android too old to decode base64");
                }
            } catch (Exception e) {
                Log.e(TAG, "Polyline decode error: " + e.getMessage());
            }
        }
    }

    /**
     * Starts a fresh route check for the typed addresses. The order is replaced by an empty one
     * and the inputs disabled; the GET_ROUTE answer fills the order, sets the address and price
     * flags, and re-enables the UI.
     */
    public void updateAddress(View view) {
        if (order == null) {
            return;
        }

        order = new TaxiOrderDTO();
        updateUI(false);
        Log.d(TAG, "Update address");
        AtosService.getInstance(getApplicationContext()).getRoute(etPickup.getText().toString(), etDestination.getText().toString(), this);
    }

    /**
     * Takes the typed amount, with a comma allowed as the decimal separator, as the order price,
     * then refreshes the buttons and hints.
     */
    public void updatePrice(View view) {
        order.calculatedPrice = Double.parseDouble(etAmount.getText().toString().replace(",", "."));
        setButtonsAndInfo();
    }

    public void clearPhone(View view) {
        etPhone.setText("");
    }

    /**
     * Resetting the last-seen text lets retyping the same address start a new suggestion request.
     */
    public void clearPickup(View view) {
        etPickupLast = "";
        etPickup.setText("");
    }

    public void clearDestination(View view) {
        etDestinationLast = "";
        etDestination.setText("");
    }

    public void clearPickupComment(View view) {
        etPickupComment.setText("");
    }

    /**
     * Asks for confirmation. On yes, a ticked cashless box with no client yet opens the
     * verification screen with the trimmed phone, and its result submits; every other case submits
     * directly. A client chosen earlier is reused without asking again.
     */
    public void createNewOrderPrice(View view) {
        DialogConfirm dialogConfirm = new DialogConfirm(OrderPriceActivity.this, getLayoutInflater());
        AlertDialog dialog = dialogConfirm.getDialog();

        dialogConfirm.setTitle(getString(existingOrderMode ? R.string.set_price : R.string.new_order));
        dialogConfirm.setMessage(getString(existingOrderMode ? R.string.confirm_set_price : R.string.confirm_new_order));
        dialogConfirm.setPositiveButton(true, getString(R.string.yes), v -> {
            dialog.dismiss();
            if (!existingOrderMode && cbCashless.isChecked() && cashlessClientId == null) {
                Intent intent = new Intent(OrderPriceActivity.this, CashlessVerifyActivity.class);
                intent.putExtra("phone", etPhone.getText().toString().trim());
                cashlessVerifyLauncher.launch(intent);
            } else {
                submitOrderPrice();
            }
        });
        dialogConfirm.setNegativeButton(true, getString(R.string.cancel), v -> dialog.dismiss());
        dialogConfirm.setAuxButton(false, null, null);
        dialogConfirm.setNeutralButton(false, null, null);

        dialog.show();
    }

    /**
     * Null clientId clears the choice and hides the client label; otherwise the label shows
     * clientLabel.
     */
    private void setCashlessClient(String clientId, String clientLabel, String card) {
        cashlessClientId = clientId;
        cashlessCard = card;
        if (clientId == null) {
            tvCashlessClient.setVisibility(View.GONE);
        } else {
            tvCashlessClient.setText(getString(R.string.cashless_selected_client, clientLabel));
            tvCashlessClient.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the inputs into the order and sends it; the answer returns as UPDATE_ORDER_PRICE or
     * CREATE_ORDER_PRICE. The amount is parsed with a comma turned into a point, as in the amount
     * watcher.
     */
    private void submitOrderPrice() {
        order.number = etPhone.getText().toString();
        order.calculatedPrice = Double.parseDouble(etAmount.getText().toString().replace(",", "."));
        order.orderComment = etPickupComment.getText().toString();

        // Directions are re-encoded only when a route was decoded; otherwise the order keeps
        // whatever directions it already had.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && stringPolyline != null) {
            order.directions = new String(java.util.Base64.getEncoder().encode(stringPolyline.getBytes(StandardCharsets.UTF_8)));
        }

        if (existingOrderMode) {
            AtosService.getInstance(getApplicationContext()).updateOrderPrice(
                    orderId,
                    order.number,
                    order.plannedPickupStreet,
                    order.plannedPickupLat,
                    order.plannedPickupLong,
                    order.plannedDestStreet,
                    order.plannedDestLat,
                    order.plannedDestLong,
                    order.calculatedPrice,
                    order.zoneGroupId,
                    order.finalDistance,
                    order.directions,
                    order.orderComment,
                    this);
        } else {
            // The cashless client is sent only while the box is ticked; unticking already clears
            // it through setCashlessClient.
            AtosService.getInstance(getApplicationContext()).createOrderPrice(
                    order.number,
                    order.plannedPickupStreet,
                    order.plannedPickupLat,
                    order.plannedPickupLong,
                    order.plannedDestStreet,
                    order.plannedDestLat,
                    order.plannedDestLong,
                    order.calculatedPrice,
                    order.zoneGroupId,
                    order.finalDistance,
                    order.directions,
                    order.orderComment,
                    cbCashless.isChecked() ? cashlessClientId : null,
                    cashlessCard,
                    this);
        }
    }

    public void createNewOrderPriceCancel(View view) {
        finish();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // Stored for processMapInfo; the map follows the system light or dark scheme.
        map = googleMap;
        map.setMapColorScheme(MapColorScheme.FOLLOW_SYSTEM);
        setButtonsAndInfo();
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject response) {
        // Dispatches on the request code. A missing JSON key in any answer ends in the catch
        // block, which closes the screen.
        try {
            if (requestCode == AtosService.Action.GEOCODE_FORWARD_PICKUP) {
                // Coordinates come back as strings inside "message" and are parsed to doubles
                // before the map is redrawn.
                order.plannedPickupLat = Double.parseDouble(response.getJSONObject("message").getString("lat"));
                order.plannedPickupLong = Double.parseDouble(response.getJSONObject("message").getString("lng"));
                processMapInfo(order);
                return;
            } else if (requestCode == AtosService.Action.GEOCODE_FORWARD_DEST) {
                order.plannedDestLat = Double.parseDouble(response.getJSONObject("message").getString("lat"));
                order.plannedDestLong = Double.parseDouble(response.getJSONObject("message").getString("lng"));
                processMapInfo(order);
                return;
            } else if (requestCode == AtosService.Action.SUGGESTIONS_WITH_RECENT) {
                Log.d(TAG, "Updating suggestions!");
                // An unsuccessful answer, or one arriving before any field asked, is ignored.
                // Entries that TypedSuggestionDTO cannot parse are skipped.
                if (response.getBoolean("success") && selectedField != null) {
                    suggestions.clear();
                    JSONArray suggestionsJson = response.getJSONArray("message");
                    for (int i = 0; i < suggestionsJson.length(); i++) {
                        TypedSuggestionDTO suggestion = TypedSuggestionDTO.fromJSONObject(suggestionsJson.getJSONObject(i));
                        if (suggestion != null) {
                            suggestions.add(suggestion);
                        }
                    }
                    // A new adapter is set on the field that asked, so the drop-down shows the
                    // refilled shared list.
                    selectedField.setAdapter(new SuggestionAdapter(OrderPriceActivity.this, suggestions));
                    selectedField.showDropDown();

                    return;
                }
            } else if (requestCode == AtosService.Action.GET_ORDER) {
                if (response.getBoolean("success")) {
                    order = TaxiOrderDTO.fromJSONObject(response.getJSONObject("message"));
                    // An order that already has a price cannot be priced again, so the screen
                    // explains this and closes; only an unpriced order fills and enables the form.
                    if (order.calculatedPrice > 0) {
                        DialogConfirm dialogConfirm = new DialogConfirm(OrderPriceActivity.this, getLayoutInflater());
                        AlertDialog dialog = dialogConfirm.getDialog();
                        dialogConfirm.setTitle(getString(R.string.error));
                        dialogConfirm.setMessage(getString(R.string.set_price_not_available));
                        dialogConfirm.setPositiveButton(true, getString(R.string.ok), v -> {
                            dialog.dismiss();
                            finish();
                        });
                        dialogConfirm.setAuxButton(false, null, null);
                        dialogConfirm.setNegativeButton(false, null, null);
                        dialogConfirm.setNeutralButton(false, null, null);

                        dialog.show();
                    } else {
                        updateUI(true);
                    }
                } else {
                    // A failed fetch is reported as someone else's order and closes the screen.
                    DialogConfirm dialogConfirm = new DialogConfirm(OrderPriceActivity.this, getLayoutInflater());
                    AlertDialog dialog = dialogConfirm.getDialog();
                    dialogConfirm.setTitle(getString(R.string.error));
                    dialogConfirm.setMessage(getString(R.string.not_your_order));
                    dialogConfirm.setPositiveButton(true, getString(R.string.ok), v -> {
                        dialog.dismiss();
                        finish();
                    });
                    dialogConfirm.setAuxButton(false, null, null);
                    dialogConfirm.setNegativeButton(false, null, null);
                    dialogConfirm.setNeutralButton(false, null, null);

                    dialog.show();
                }
            } else if (requestCode == AtosService.Action.GEOCODE_REVERSE) {
                // Only an empty pickup is filled. etPickupLast is set first so the watcher sees no
                // change and sends no suggestion request.
                if (response.getBoolean("success") && etPickup.getText().toString().isEmpty()) {
                    etPickupLast = response.getString("message");
                    etPickup.setText(response.getString("message"));
                }
            } else if (requestCode == AtosService.Action.GET_ROUTE) {
                // Success replaces the order with the route result, including coordinates,
                // distance and computed price, and marks the address and price valid.
                if (response.getBoolean("success")) {
                    order = TaxiOrderDTO.fromJSONObject(response.getJSONObject("message"));
                    addressValidated = true;
                    priceValidated = true;
                } else {
                    String error = getString(R.string.route_invalid_new_order);
                    // The message prefix selects which field gets the error; any other failure
                    // shows the general route error.
                    if (response.getString("message").startsWith("invalid_pickup")) {
                        etPickup.setError(getString(R.string.route_invalid_pickup_new_order));
                        error = getString(R.string.route_invalid_pickup_new_order);
                    } else if (response.getString("message").startsWith("invalid_destination")) {
                        etDestination.setError(getString(R.string.route_invalid_destination_new_order));
                        error = getString(R.string.route_invalid_destination_new_order);
                    }
                    DialogConfirm dialogConfirm = new DialogConfirm(OrderPriceActivity.this, getLayoutInflater());
                    AlertDialog dialog = dialogConfirm.getDialog();
                    dialogConfirm.setTitle(getString(R.string.error));
                    dialogConfirm.setMessage(error);
                    dialogConfirm.setPositiveButton(true, getString(R.string.ok), v -> dialog.dismiss());
                    dialogConfirm.setAuxButton(false, null, null);
                    dialogConfirm.setNegativeButton(false, null, null);
                    dialogConfirm.setNeutralButton(false, null, null);
                    dialog.show();
                }
                // Runs after success and failure, so the form is refilled from the order and
                // enabled again in both cases.
                updateUI(true);
            } else if (requestCode == AtosService.Action.CREATE_ORDER_PRICE) {
                if (response.getBoolean("success")) {
                    Toast.makeText(this, getString(R.string.order_created), Toast.LENGTH_LONG).show();
                    finish();
                } else if (CashlessUtils.isCashlessError(response.getString("message"))
                        && !response.getString("message").equals("function_not_available")) {
                    setCashlessClient(null, null, null);
                    DialogConfirm.getMessageDialog(this, getLayoutInflater(),
                            getString(R.string.error), CashlessUtils.getErrorMessage(this, response))
                            .getDialog().show();
                } else {
                    DialogConfirm dialogConfirm = new DialogConfirm(OrderPriceActivity.this, getLayoutInflater());
                    AlertDialog dialog = dialogConfirm.getDialog();
                    dialogConfirm.setTitle(getString(R.string.error));
                    dialogConfirm.setMessage(getString(R.string.function_not_available));
                    dialogConfirm.setPositiveButton(true, getString(R.string.ok), v -> {
                        dialog.dismiss();
                        finish();
                    });
                    dialogConfirm.setAuxButton(false, null, null);
                    dialogConfirm.setNegativeButton(false, null, null);
                    dialogConfirm.setNeutralButton(false, null, null);

                    dialog.show();
                }
            } else if (requestCode == AtosService.Action.UPDATE_ORDER_PRICE) {
                // After a successful price update the order's details screen is opened for the
                // same id, and this one closes.
                if (response.getBoolean("success")) {
                    Toast.makeText(this, getString(R.string.order_updated), Toast.LENGTH_LONG).show();
                    Intent showOrderIntent = new Intent(this, ShowOrderActivity.class);
                    showOrderIntent.putExtra("order", orderId);
                    startActivity(showOrderIntent);
                    finish();
                } else {
                    DialogConfirm dialogConfirm = new DialogConfirm(OrderPriceActivity.this, getLayoutInflater());
                    AlertDialog dialog = dialogConfirm.getDialog();
                    dialogConfirm.setTitle(getString(R.string.error));
                    dialogConfirm.setMessage(getString(R.string.set_price_not_available));
                    dialogConfirm.setPositiveButton(true, getString(R.string.ok), v -> {
                        dialog.dismiss();
                        finish();
                    });
                    dialogConfirm.setAuxButton(false, null, null);
                    dialogConfirm.setNegativeButton(false, null, null);
                    dialogConfirm.setNeutralButton(false, null, null);

                    dialog.show();
                }
            }
        } catch (JSONException e) {
            // Any JSON parsing failure is logged, reported with a toast, and closes the screen.
            Log.e(TAG, e.getMessage() == null ? "No exception message" : e.getMessage());
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void handleResponseError(int requestCode, int errorCode, String errorText) {
        Log.e(TAG, String.format(Locale.getDefault(), "[%d][%d] %s", requestCode, errorCode, errorText));
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        finish();
    }
}
