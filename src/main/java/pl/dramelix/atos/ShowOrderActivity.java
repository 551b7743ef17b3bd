/*
 * Shows one order's details, map and action buttons, with the order id taken from the launching
 * intent's "order" extra. onCreate binds views, hides every data section and asks for the map
 * asynchronously. onMapReady then issues the first GET_ORDER request, and onResume issues later
 * ones, so an order is only ever rendered once a map exists. Every AtosService call reports back
 * to handleServiceResponse or handleResponseError, which switch on the request id. A successful
 * load or cashless release replaces the shared order field and re-runs showOrderData. The section
 * fillers it calls each set their views to both visible and gone, so re-rendering the same screen
 * stays consistent.
 */
package pl.dramelix.atos;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.adapter.ShoppingListAdapter;
import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.TaxiOrderDTO;
import pl.dramelix.atos.dto.ZoneDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.CashlessUtils;
import pl.dramelix.atos.utils.UIUtils;

/**
 * The activity passes itself as the listener to every AtosService call it makes, so all server
 * results for this screen, whether loads or button actions, come back through the same two
 * callbacks below.
 */
public class ShowOrderActivity extends AppCompatActivity implements AtosServiceResponseListener, OnMapReadyCallback {

    private static final String TAG = "ATOS/ShowOrder";

    private ConstraintLayout clOrderDetails;
    private GoogleMap map;
    private final List<Marker> markers = new ArrayList<>();
    private LinearLayout llOrderComment;
    private LinearLayout llComment;
    private LinearLayout llShoppingInfo;

    private LinearLayout llShowOrderDestinationAddressContent;
    private LinearLayout llShowOrderPickupAddressContent;

    private LinearLayout llShowOrderPayment;

    private LinearLayout llShowOrderCashless;
    private LinearLayout llShowOrderActions;

    private Button btnShowOrderReveal;
    private Button btnShowOrderCall;
    private Button btnShowOrderContactClient;
    private Button btnShowOrderPlayback;
    private Button btnShowOrderConfirmArrival;
    private Button btnShowOrderSMS;
    private Button btnShowOrderNavToAddress;
    private Button btnShowOrderNavToDestinationAddress;
    private Button btnEditAddress;
    private Button btnCopyOrder;
    private Button btnCopyOrderPlan;
    private Button btnCashlessAssign;
    private Button btnCashlessRelease;
    private Button btnClientNotes;
    private Button btnSendReceipt;
    private Button btnViewReceipt;

    private TextView tvShowOrderStatus;
    private TextView tvShowOrderNumber;
    private TextView tvShowOrderCashlessBadge;
    private TextView tvShowOrderDateCreated;
    private TextView tvShowOrderPlannedDate;
    private TextView tvShowOrderPlannedDateLabel;
    private TextView tvShowOrderPlannedZone;
    private TextView tvShowOrderAddress;
    private TextView tvShowOrderDestinationAddress;
    private TextView tvShowOrderType;
    private TextView tvPaymentHeader;
    private TextView tvShowOrderPaymentStatus;
    private TextView tvShowOrderPaymentAmount;
    private TextView tvShoppingComments;
    private TextView tvOrderComment;
    private TextView tvShowOrderTags;

    private ProgressBar pbShowOrder;
    private LinearLayout llShowOrderPlannedZone;
    private RecyclerView rvShoppingList;

    /**
     * Id of the loaded order, copied in showActionButtons. It stays null until the first
     * successful load, and every action that sends it to the server or another screen checks it
     * first.
     */
    private String orderId;
    /**
     * Target of the tel: and smsto: intents built by actionCall and actionSMS.
     */
    private String orderPhone;
    /**
     * Last order received from the server, assigned just before showOrderData runs for a GET_ORDER
     * or CASHLESS_RELEASE success. Handlers that read its fields return early while it is still
     * null.
     */
    private TaxiOrderDTO order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_order);

        // Applies the helper's inset handling to the root layout so content is laid out with the
        // system bars taken into account.
        UIUtils.applyGoogleInsets(this.findViewById(R.id.clShowOrder));

        //Setting ActionBar to act as standard ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.show_order);

        pbShowOrder = this.findViewById(R.id.pbShowOrder);

        // Action buttons, payment, details, addresses, shopping info and comment all start hidden,
        // so nothing half-filled shows before the first GET_ORDER response arrives.
        llShowOrderActions = this.findViewById(R.id.llShowOrderActions);
        llShowOrderActions.setVisibility(View.GONE);

        btnShowOrderReveal = this.findViewById(R.id.btnShowOrderReveal);
        btnShowOrderCall = this.findViewById(R.id.btnShowOrderCall);
        btnShowOrderPlayback = this.findViewById(R.id.btnShowOrderPlayback);
        btnShowOrderContactClient = this.findViewById(R.id.btnShowOrderContactClient);
        btnShowOrderSMS = this.findViewById(R.id.btnShowOrderSMS);
        btnShowOrderConfirmArrival = this.findViewById(R.id.btnShowOrderConfirmArrival);
        btnShowOrderNavToAddress = this.findViewById(R.id.btnShowOrderNavToAddress);
        btnShowOrderNavToDestinationAddress = this.findViewById(R.id.btnShowOrderNavToDestinationAddress);
        btnEditAddress = this.findViewById(R.id.btnEditAddress);
        btnCopyOrder = this.findViewById(R.id.btnCopyOrder);
        btnCopyOrderPlan = this.findViewById(R.id.btnCopyOrderPlan);
        btnCashlessAssign = this.findViewById(R.id.btnShowOrderCashlessAssign);
        btnClientNotes = this.findViewById(R.id.btnShowOrderClientNotes);
        btnCashlessRelease = this.findViewById(R.id.btnShowOrderCashlessRelease);

        llShowOrderCashless = this.findViewById(R.id.llShowOrderCashless);
        tvShowOrderCashlessBadge = this.findViewById(R.id.tvShowOrderCashlessBadge);
        tvShowOrderType = this.findViewById(R.id.tvShowOrderType);

        tvPaymentHeader = this.findViewById(R.id.tvPaymentHeader);

        llShowOrderPayment = this.findViewById(R.id.llShowOrderPayment);
        llShowOrderPayment.setVisibility(View.GONE);
        tvShowOrderPaymentStatus = this.findViewById(R.id.tvShowOrderPaymentStatus);
        tvShowOrderPaymentAmount = this.findViewById(R.id.tvShowOrderPaymentAmount);
        btnSendReceipt = this.findViewById(R.id.btnSendReceipt);
        btnViewReceipt = this.findViewById(R.id.btnViewReceipt);

        clOrderDetails = this.findViewById(R.id.clOrderDetails);
        clOrderDetails.setVisibility(View.GONE);

        tvShowOrderDateCreated = this.findViewById(R.id.tvShowOrderDateCreated);
        tvShowOrderStatus = this.findViewById(R.id.tvShowOrderStatus);
        tvShowOrderNumber = this.findViewById(R.id.tvShowOrderNumber);
        tvShowOrderPlannedDateLabel = this.findViewById(R.id.tvShowOrderPlannedDateLabel);
        tvShowOrderPlannedDate = this.findViewById(R.id.tvShowOrderPlannedDate);
        llShowOrderPlannedZone = this.findViewById(R.id.llShowOrderPlannedZone);
        tvShowOrderPlannedZone = this.findViewById(R.id.tvShowOrderPlannedZone);

        llShowOrderPickupAddressContent = this.findViewById(R.id.llShowOrderPickupAddressContent);
        llShowOrderPickupAddressContent.setVisibility(View.GONE);
        tvShowOrderAddress =  this.findViewById(R.id.tvShowOrderAddress);

        llShowOrderDestinationAddressContent = this.findViewById(R.id.llShowOrderDestinationAddressContent);
        llShowOrderDestinationAddressContent.setVisibility(View.GONE);
        tvShowOrderDestinationAddress =  this.findViewById(R.id.tvShowOrderDestinationAddress);

        tvShowOrderTags = this.findViewById(R.id.tvShowOrderTags);

        llShoppingInfo = this.findViewById(R.id.llShoppingInfo);
        llShoppingInfo.setVisibility(View.GONE);
        rvShoppingList = this.findViewById(R.id.rvShoppingList);
        // The RecyclerView needs a layout manager before processShoppingData assigns an adapter,
        // or no rows are laid out.
        rvShoppingList.setLayoutManager(new LinearLayoutManager(this));

        llComment = this.findViewById(R.id.llComment);
        llComment.setVisibility(View.GONE);
        tvShoppingComments = this.findViewById(R.id.tvShoppingComments);

        llOrderComment = this.findViewById(R.id.llOrderComment);
        tvOrderComment = this.findViewById(R.id.tvOrderComment);

        // A missing or empty "order" extra closes the screen at once. The return also skips the
        // map request, so no order load is ever started for it.
        if (getIntent() == null || getIntent().getStringExtra("order") == null || TextUtils.isEmpty(getIntent().getStringExtra("order"))) {
            finish();
            return;
        }

        // The spinner stays visible until either response callback hides it.
        pbShowOrder.setVisibility(View.VISIBLE);

        // SETUP GOOGLE MAP
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapShowOrder);
        // Without the map fragment, getMapAsync is never called, onMapReady never runs and no
        // order is requested, so the spinner keeps spinning.
        if (mapFragment != null)
            mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first start map is still null, so the initial load comes from onMapReady instead.
        // Later resumes, for example after returning from the edit, cashless or confirm screens,
        // fetch the order again so server-side changes show up.
        if (map != null)
            AtosService.getInstance(this).getOrder(getIntent().getStringExtra("order"), this);
    }

    /**
     * Renders a freshly parsed order into every section. It relies on map being non-null because
     * processMapInfo ends the chain. That holds here because GET_ORDER is only sent after
     * onMapReady, and cashless release is only reachable from a button shown after such a load.
     */
    private void showOrderData(TaxiOrderDTO order) {
        llShowOrderActions.setVisibility(View.VISIBLE);

        // Runs first so orderId and the phone buttons are in place before the rest of the screen
        // becomes visible.
        showActionButtons(order);
        processShoppingData(order);
        // orderComment is read with isEmpty directly, so the parsed DTO must never leave it null.
        if (!order.orderComment.isEmpty()) {
            llOrderComment.setVisibility(View.VISIBLE);
            tvOrderComment.setText(order.orderComment);
        } else {
            llOrderComment.setVisibility(View.GONE);
        }

        processPaymentInfo(order);
        processCashlessInfo(order);
        processClientNotes(order);

        tvShowOrderStatus.setText(order.status);

        boolean hideCallerId = AtosState.getHideCallerId(getApplicationContext());
        // Masks all but the first two and last three digits. For example, "600 123 456" matches 60
        // as the first group, then greedily takes "0 123 " and backs off to leave 456, giving
        // "60****456". Numbers with fewer than five digits do not match and are shown unchanged.
        if (hideCallerId)
            tvShowOrderNumber.setText(order.number.replaceAll("\\b(\\d{2})[\\d ]+(\\d{3})", "$1****$2"));
        else
            tvShowOrderNumber.setText(order.number);

        // The planned-date label and value are hidden on every render. Only the creation date is
        // filled here.
        tvShowOrderPlannedDate.setVisibility(View.GONE);
        tvShowOrderPlannedDateLabel.setVisibility(View.GONE);
        tvShowOrderDateCreated.setText(order.getDisplayDate());

        // The zone row appears only when the order carries a planned zone, and shows its toString
        // form.
        if (order.plannedZone != null) {
            llShowOrderPlannedZone.setVisibility(View.VISIBLE);
            tvShowOrderPlannedZone.setText(order.plannedZone.toString());
        } else
            llShowOrderPlannedZone.setVisibility(View.GONE);

        tvShowOrderTags.setText(order.tags);

        // Arrival confirmation is offered only for market orders, matching the market-only comment
        // handling in processShoppingData.
        if (order.isMarketOrder())
            btnShowOrderConfirmArrival.setVisibility(View.VISIBLE);
        else
            btnShowOrderConfirmArrival.setVisibility(View.GONE);

        String pickupAddr = order.getAddressString();
        if (!TextUtils.isEmpty(pickupAddr)) {
            tvShowOrderAddress.setText(pickupAddr);
            llShowOrderPickupAddressContent.setVisibility(View.VISIBLE);
        } else
            llShowOrderPickupAddressContent.setVisibility(View.GONE);
        // The button is hidden only when both GPS and address text are missing. Navigation itself
        // prefers GPS and falls back to the text, mirroring this check.
        if (!order.pickupGPSAvailable() && TextUtils.isEmpty(order.getAddressString()))
            btnShowOrderNavToAddress.setVisibility(View.GONE);
        else
            btnShowOrderNavToAddress.setVisibility(View.VISIBLE);

        String destAddr = order.getDestinationAddressString();
        if (!TextUtils.isEmpty(destAddr)) {
            tvShowOrderDestinationAddress.setText(destAddr);
            llShowOrderDestinationAddressContent.setVisibility(View.VISIBLE);
        } else
            llShowOrderDestinationAddressContent.setVisibility(View.GONE);
        // Same rule for the destination. Coordinates alone are enough to show the button even when
        // no destination text exists.
        if (!order.destGPSAvailable() && TextUtils.isEmpty(order.getDestinationAddressString()))
            btnShowOrderNavToDestinationAddress.setVisibility(View.GONE);
        else
            btnShowOrderNavToDestinationAddress.setVisibility(View.VISIBLE);

        clOrderDetails.setVisibility(View.VISIBLE);

        if (order.isAddressEditable)
            btnEditAddress.setVisibility(View.VISIBLE);
        else
            btnEditAddress.setVisibility(View.GONE);

        // Order copying and copy-to-plan share one condition, so the two buttons always appear or
        // disappear together.
        if (order.isOrderCopyable(getApplicationContext())) {
            btnCopyOrder.setVisibility(View.VISIBLE);
            btnCopyOrderPlan.setVisibility(View.VISIBLE);
        } else {
            btnCopyOrder.setVisibility(View.GONE);
            btnCopyOrderPlan.setVisibility(View.GONE);
        }

        // The map goes last, after all text sections are visible.
        processMapInfo(order);
    }

    /**
     * The notes button needs both the feature flag and a notes key on the order. A positive count
     * turns it red and puts the count in the label, while zero shows the plain grey label.
     */
    private void processClientNotes(TaxiOrderDTO order) {
        if (AtosState.isClientNotesEnabled(getApplicationContext()) && order.hasClientNotesKey()) {
            btnClientNotes.setVisibility(View.VISIBLE);

            if (order.clientNotesCount > 0) {
                btnClientNotes.setText(getString(R.string.client_notes_button_count, order.clientNotesCount));
                btnClientNotes.setBackgroundResource(R.drawable.menu_item_background_red);
            } else {
                btnClientNotes.setText(getString(R.string.client_notes_button));
                btnClientNotes.setBackgroundResource(R.drawable.menu_item_background_grey);
            }
        } else
            btnClientNotes.setVisibility(View.GONE);
    }

    /**
     * Opens the notes screen for the loaded order's id. It does nothing before the first load.
     */
    public void onClientNotes(View v) {
        if (this.order != null) {
            ClientNotesActivity.start(this, this.order.id);
        }
    }

    /**
     * The badge and the two buttons follow separate rules. The badge depends only on
     * order.cashless, while assign and release also need cashless enabled on the server and the
     * order belonging to this driver.
     */
    private void processCashlessInfo(TaxiOrderDTO order) {
        if (order.cashless) {
            tvShowOrderCashlessBadge.setText(getString(R.string.cashless_badge_client, order.getCashlessClientLabel()));
            llShowOrderCashless.setVisibility(View.VISIBLE);
        } else {
            llShowOrderCashless.setVisibility(View.GONE);
        }

        boolean cashlessEnabledOnServer = AtosState.isCashlessEnabled(getApplicationContext());
        // An order counts as this driver's when its driverId equals the id stored in AtosState,
        // compared with TextUtils.equals.
        boolean isMyOrder = TextUtils.equals(order.driverId, AtosState.getMyId(this));

        // canAssignCashless and canReleaseCashless come from the order itself, so the pair of
        // buttons reflects the order's current cashless state after each reload.
        btnCashlessAssign.setVisibility(cashlessEnabledOnServer && isMyOrder && order.canAssignCashless() ? View.VISIBLE : View.GONE);
        btnCashlessRelease.setVisibility(cashlessEnabledOnServer && isMyOrder && order.canReleaseCashless() ? View.VISIBLE : View.GONE);
    }

    /**
     * The header starts hidden, and each of three independent blocks can switch it back on: a
     * positive amount, an unconfirmed client price, or a completed order. So an order with amount
     * 0 but an unconfirmed price shows the header with only the unconfirmed note beneath it.
     */
    private void processPaymentInfo(TaxiOrderDTO order) {
        tvPaymentHeader.setVisibility(View.GONE);

        if (order.getPaymentAmount() > 0 ) {
            tvPaymentHeader.setVisibility(View.VISIBLE);

            // For cashless orders the status line shows the cashless label instead of the prepaid
            // or postpaid label.
            if (order.cashless) {
                tvShowOrderPaymentStatus.setText(getString(R.string.cashless_badge));
            } else {
                // Only the exact value "prepaid" counts as prepaid. Anything else, including an
                // empty string, shows the postpaid label, and getPaymentInfo must not return null
                // here.
                boolean prepaid = order.getPaymentInfo().equals("prepaid");
                if (prepaid) {
                    tvShowOrderPaymentStatus.setText(getString(R.string.payment_prepaid));
                } else {
                    tvShowOrderPaymentStatus.setText(getString(R.string.payment_postpaid));
                }
            }

            // The amount row appears only when the amount is above zero.
            tvShowOrderPaymentAmount.setText(order.getPaymentAmountString(true));
            llShowOrderPayment.setVisibility(View.VISIBLE);
        } else
            llShowOrderPayment.setVisibility(View.GONE);

        if (order.orderNeedsConfirmPriceClient()) {
            tvPaymentHeader.setVisibility(View.VISIBLE);
            findViewById(R.id.tvShowOrderClientPriceNotConfirmed).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.tvShowOrderClientPriceNotConfirmed).setVisibility(View.GONE);

        // Receipt buttons need both a non-empty completion date and a status exactly equal to
        // "Zakończone". Any other status text hides them even when a completion date exists.
        if (!order.dateCompleted.isEmpty() && order.status.equals("Zakończone")) {
            tvPaymentHeader.setVisibility(View.VISIBLE);
            btnSendReceipt.setVisibility(View.VISIBLE);
            btnViewReceipt.setVisibility(View.VISIBLE);
        } else {
            btnSendReceipt.setVisibility(View.GONE);
            btnViewReceipt.setVisibility(View.GONE);
        }
    }

    /**
     * Decides the order type from shoppingListData. Both an empty value and the literal text
     * "null" mean a plain taxi order. Otherwise the data is expected to be a JSON object with a
     * "comment" string and a "list" array of strings.
     */
    private void processShoppingData(TaxiOrderDTO item) {
        String shoppingListData = item.shoppingListData;
        if (!TextUtils.isEmpty(shoppingListData) && !TextUtils.equals(shoppingListData, "null")) {
            //Type
            tvShowOrderType.setText(getString(R.string.order_type_shopping));

            //Data
            llShoppingInfo.setVisibility(View.VISIBLE);
            try {
                JSONObject json = new JSONObject(shoppingListData);

                // For market orders a non-empty market shopping comment takes precedence over the
                // JSON comment, which is then not read at all.
                if (item.isMarketOrder() && !item.orderMarketDTO.shoppingComment.isEmpty()) {
                    llComment.setVisibility(View.VISIBLE);
                    tvShoppingComments.setText(item.orderMarketDTO.shoppingComment);
                } else {
                    // getString throws when "comment" is missing. Because it runs before the list
                    // is read, a missing comment key also leaves the list unshown and goes to the
                    // catch below.
                    String comments = json.getString("comment");
                    if (!TextUtils.isEmpty(comments)) {
                        llComment.setVisibility(View.VISIBLE);
                        tvShoppingComments.setText(comments);
                    }
                }

                // Each array element is converted with getString. For example
                // {"comment":"","list":["milk","bread"]} yields two rows and keeps the comment row
                // as it was.
                JSONArray jaList = json.getJSONArray("list");
                List<String> shopList = new ArrayList<>();
                for (int i = 0; i < jaList.length(); i++)
                    shopList.add(jaList.getString(i));

                // A new adapter is created on every render, so a reload fully replaces the
                // previous list.
                rvShoppingList.setAdapter(new ShoppingListAdapter(shopList));
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage() == null ? "No exception message" : ex.getMessage());
                Toast.makeText(this, getString(R.string.invalid_shopping_list), Toast.LENGTH_SHORT).show();
            }
        } else {
            //Type
            tvShowOrderType.setText(getString(R.string.order_type_taxi));

            //Data
            if (item.isMarketOrder() && !item.orderMarketDTO.shoppingComment.isEmpty()) {
                llComment.setVisibility(View.VISIBLE);
                tvShoppingComments.setText(item.orderMarketDTO.shoppingComment);
            }
        }
    }

    /**
     * clear removes the markers and polyline from an earlier render, so each reload draws the
     * route once rather than stacking copies.
     */
    private void processMapInfo(TaxiOrderDTO order) {
        map.clear();

        if (order.pickupGPSAvailable()) {
            // The icon is cast to BitmapDrawable and scaled to 100 by 100 pixels before use as a
            // marker. A null drawable only logs, and the rest of the map still renders.
            BitmapDrawable bd = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.icon_marker_start, getTheme());
            if (bd != null) {
                BitmapDescriptor markerIcon =
                        BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bd.getBitmap(), 100, 100, true));
                MarkerOptions marker = new MarkerOptions()
                        .position(new LatLng(order.plannedPickupLat, order.plannedPickupLong))
                        .icon(markerIcon)
                        .anchor(0.5f, 1);

                map.addMarker(marker);
            } else
                Log.e(TAG, "Market bitmap not available!");

            // With pickup coordinates only, the camera centres on pickup at zoom 8. With
            // destination coordinates only, no camera move happens at all.
            if (!order.destGPSAvailable())
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(order.plannedPickupLat, order.plannedPickupLong), 8));
        }

        if (order.destGPSAvailable()) {
            BitmapDrawable bd = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.mipmap.icon_marker_finish, getTheme());
            if (bd != null) {
                BitmapDescriptor markerIcon =
                        BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bd.getBitmap(), 100, 100, true));
                MarkerOptions marker = new MarkerOptions()
                        .position(new LatLng(order.plannedDestLat, order.plannedDestLong))
                        .icon(markerIcon)
                        .anchor(0.4f,1);

                map.addMarker(marker);
            } else
                Log.e(TAG, "Market bitmap not available!");
        }

        // The bounds are built from per-axis minimum and maximum values. For example, pickup
        // (52.2, 21.0) and destination (52.1, 21.1) give south-west (52.1, 21.0) and north-east
        // (52.2, 21.1), framed with 150 pixels of padding.
        if (order.pickupGPSAvailable() && order.destGPSAvailable()) {
            LatLngBounds bounds = new LatLngBounds(
                    new LatLng(Math.min(order.plannedPickupLat, order.plannedDestLat), Math.min(order.plannedPickupLong, order.plannedDestLong)),
                    new LatLng(Math.max(order.plannedPickupLat, order.plannedDestLat), Math.max(order.plannedPickupLong, order.plannedDestLong)));

            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
        }

        // directions holds Base64 text. The decoded UTF-8 string is an encoded polyline that
        // PolyUtil turns into points drawn in blue. Any failure in decoding is only logged,
        // leaving markers and camera as set above.
        if (!order.directions.isEmpty()) {
            // DECODE POLYLINE
            try {
                // java.util.Base64 needs API 26
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String directions = new String(Base64.getDecoder().decode(order.directions), StandardCharsets.UTF_8);

                    List<LatLng> polylinePoints = PolyUtil.decode(directions);
                    map.addPolyline(new PolylineOptions()
                            .addAll(polylinePoints)
                            .color(Color.BLUE));
                }
                else
                    Log.d(TAG, "Android too old to decode base64");

            } catch (Exception e) {
                Log.e(TAG, "Polyline decode error: " + e.getMessage());
            }
        }
    }

    /**
     * Besides the visibility of the call, SMS, reveal, callback and playback buttons, this records
     * orderId, which every later action reads.
     */
    private void showActionButtons(TaxiOrderDTO order) {
        orderId = order.id;

        // With caller id hidden, the reveal button is shown only when revealing is enabled. Call
        // and SMS stay hidden until a successful reveal response turns them on.
        if (AtosState.getHideCallerId(getApplicationContext())) {
            if (AtosState.isRevealCallerIdEnabled(getApplicationContext()))
                btnShowOrderReveal.setVisibility(View.VISIBLE);
            else
                btnShowOrderReveal.setVisibility(View.GONE);

            btnShowOrderCall.setVisibility(View.GONE);
            btnShowOrderSMS.setVisibility(View.GONE);
        } else {
            // orderPhone is only filled when the caller id is visible. With caller id hidden, it
            // is set later from the reveal response (REVEAL_CALLERID), which also enables call and
            // SMS.
            orderPhone = order.number;
            btnShowOrderCall.setVisibility(View.VISIBLE);
            btnShowOrderSMS.setVisibility(View.VISIBLE);
        }

        // Callback and playback visibility depend only on AtosState flags, not on anything in the
        // order.
        if (AtosState.isCallbackEnabled(getApplicationContext()))
            btnShowOrderContactClient.setVisibility(View.VISIBLE);
        else
            btnShowOrderContactClient.setVisibility(View.GONE);

        if (AtosState.isPlaybackEnabled(getApplicationContext()))
            btnShowOrderPlayback.setVisibility(View.VISIBLE);
        else
            btnShowOrderPlayback.setVisibility(View.GONE);
    }

    /**
     * Asks for confirmation before requesting the real number. Nothing happens when no order is
     * loaded yet.
     */
    public void actionReveal(View view) {
        if (orderId != null && !orderId.isEmpty()) {
            final DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
            final AlertDialog dialog = dialogConfirm.getDialog();

            dialogConfirm.setTitle(getString(R.string.reveal_callerid));
            dialogConfirm.setMessage(getString(R.string.reveal_callerid_question));
            // The outcome arrives in handleServiceResponse under REVEAL_CALLERID.
            dialogConfirm.setPositiveButton(true, getString(R.string.yes), v -> {
                AtosService.getInstance(this).revealCallerId(orderId, this);
                dialog.dismiss();
            });
            dialogConfirm.setNegativeButton(false, null, null);

            dialog.show();
        }
    }

    public void actionCashlessAssign(View view) {
        if (order == null)
            return;
        // The verification screen gets the whole loaded order. Its outcome is picked up by the
        // reload in onResume when this screen comes back.
        Intent intent = CashlessVerifyActivity.forOrder(this, order);
        startActivity(intent);
    }

    public void actionCashlessRelease(View view) {
        if (order == null)
            return;
        // The dialog hands back a code. The spinner is shown while the release request runs, and a
        // successful response replaces the order and re-renders the screen.
        CashlessUtils.showReleaseDialog(this, code -> {
            pbShowOrder.setVisibility(View.VISIBLE);
            AtosService.getInstance(this).cashlessRelease(order.id, code, this);
        });
    }

    public void actionConfirmArrival(View view) {
        if (orderId == null || orderId.isEmpty())
            return;

        // The confirm screen receives the order id under the same "order" key this screen reads
        // from its own intent.
        Intent intent = new Intent(this, ConfirmOrderActivity.class);
        intent.putExtra("order", orderId);
        startActivity(intent);
    }

    public void actionCall(View view) {
        if (orderPhone != null && !orderPhone.isEmpty()) {
            // ACTION_DIAL opens the dialer with the number filled in and leaves the call itself to
            // the user.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + orderPhone));
            startActivity(intent);
        }
    }

    public void actionSMS(View view) {
        if (orderPhone != null && !orderPhone.isEmpty()) {
            // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the number.
            Uri uri = Uri.parse("smsto:" + orderPhone);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            startActivity(intent);
        }
    }

    public void actionEditAddress(View view) {
        if (orderId != null && !orderId.isEmpty()) {
            // Address edits are seen here through the reload in onResume when the edit screen
            // returns.
            Intent intent = new Intent(this, OrderEditActivity.class);
            intent.putExtra("order", orderId);
            startActivity(intent);
        }
    }

    public void actionCopyOrder(View view) {
        if (orderId != null && !orderId.isEmpty()) {
            final DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
            final AlertDialog dialog = dialogConfirm.getDialog();

            dialogConfirm.setTitle(getString(R.string.copy_order));
            dialogConfirm.setMessage(getString(R.string.copy_order_question));
            dialogConfirm.setPositiveButton(true, getString(R.string.yes), v -> {
                // The outcome is reported as a toast under COPY_ORDER.
                AtosService.getInstance(this).copyOrder(orderId, this);
                dialog.dismiss();
            });
            dialogConfirm.setNegativeButton(false, null, null);

            dialog.show();
        }
    }

    public void actionCopyOrderPlan(View view) {
        if (orderId != null && !orderId.isEmpty()) {
            // copyMode tells the plan screen to start from this order. This screen finishes right
            // after, so back navigation skips it.
            Intent intent = new Intent(getApplicationContext(), PlanOrderActivity.class);
            intent.putExtra("order", orderId);
            intent.putExtra("copyMode", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Opens the recording playback for the loaded order. The extra key here is "orderId", not
     * "order".
     */
    public void playbackRecording(View view) {
        if (order == null)
            return;

        Intent intent = new Intent(getApplicationContext(), PlaybackActivity.class);
        intent.putExtra("orderId", order.id);
        startActivity(intent);
    }

    public void contactClient(View view) {
        if (order == null)
            return;
        // The result is reported as a toast under CALL_CUSTOMER.
        AtosService.getInstance(getApplicationContext()).callCustomer(order.id, this);
    }

    /**
     * GPS coordinates win over the address text whenever pickupGPSAvailable is true. The text path
     * is used otherwise, even if it is empty, and navToAddressString handles that case.
     */
    public void actionNavToAddress(View view) {
        if (order == null)
            return;

        Log.d(TAG, "START NAV");

        if (order.pickupGPSAvailable()) {
            Log.d(TAG, order.plannedPickupLat + "," + order.plannedPickupLong);
            navToGPS(order.plannedPickupLat, order.plannedPickupLong);
        } else
            navToAddressString(order.getAddressString());
    }

    /**
     * Same choice for the destination, using the destination coordinates and destination address
     * string.
     */
    public void actionNavToDestAddress(View view) {
        if (order == null)
            return;

        Log.d(TAG, "DEST NAV");

        if (order.destGPSAvailable()) {
            Log.d(TAG, order.plannedDestLat + "," + order.plannedDestLong);
            navToGPS(order.plannedDestLat, order.plannedDestLong);
        } else
            navToAddressString(order.getDestinationAddressString());
    }

    public void actionSendReceipt(View view) {
        if (order == null)
            return;
        // A positive answer (RECEIPT_AVAILABLE) opens the send-receipt screen. Otherwise a "no
        // receipt" dialog is shown.
        AtosService.getInstance(getApplicationContext()).receiptAvailable(order.id, this);
    }

    /**
     * Opens the receipt viewer directly, with no server check first, unlike actionSendReceipt.
     */
    public void actionViewReceipt(View view) {
        if (order == null)
            return;

        Intent intent = new Intent(ShowOrderActivity.this, ReceiptViewActivity.class);
        intent.putExtra("order", order.id);
        startActivity(intent);
    }

    /**
     * An empty address shows an error dialog and keeps the screen open. destination must not be
     * null, since isEmpty is called on it directly.
     */
    private void navToAddressString(String destination) {

        if (destination.isEmpty()) {
            final DialogConfirm dialogConfirm = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error), getString(R.string.nav_no_address));
            final AlertDialog dialog = dialogConfirm.getDialog();

            dialogConfirm.setPositiveButton(true, getString(R.string.ok), v -> dialog.dismiss());

            dialog.show();
            return;
        }

        // Uri.encode escapes the free-text address. For example "Main St 5" becomes
        // "Main%20St%205", so spaces and separators cannot break the query.
        Uri uri = Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(destination));

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(mapIntent);
        // As with GPS navigation, the screen closes after launching the maps app. The address text
        // is appended to the query encoded.
        finish();
    }

    private void navToGPS(double destLat, double destLong) {
        // Either coordinate being exactly 0 counts as missing. For example (52.23, 0.0) shows the
        // error dialog instead of navigating.
        if (destLat == 0 || destLong == 0) {
            final DialogConfirm dialogConfirm = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error), getString(R.string.nav_no_gps_coordinates));
            final AlertDialog dialog = dialogConfirm.getDialog();

            dialogConfirm.setPositiveButton(true, getString(R.string.ok), v -> dialog.dismiss());

            dialog.show();

            return;
        }

        // Coordinates are appended as Java double text, for example daddr=52.2297,21.0122.
        // Finishing afterwards closes this screen once the maps app has been launched.
        Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=" + destLat + "," + destLong);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        startActivity(mapIntent);
        finish();
    }

    /**
     * Stores the map and starts the first order load. Until this runs, onResume skips loading,
     * which is how showOrderData can assume the map exists.
     */
    @Override // OnMapReadyCallback
    public void onMapReady(@NonNull GoogleMap googleMap) {
        map = googleMap;
        // The map's colour scheme follows the system light or dark setting.
        map.setMapColorScheme(MapColorScheme.FOLLOW_SYSTEM);
        AtosService.getInstance(this).getOrder(getIntent().getStringExtra("order"), this);
    }

    /**
     * Routes every response by the request id passed to AtosService. The spinner is hidden first
     * for all of them, including action responses that never showed it.
     */
    @Override // AtosServiceResponseListener
    public void handleServiceResponse(int requestId, JSONObject response) {
        pbShowOrder.setVisibility(View.GONE);

        try {
            if (requestId == AtosService.Action.GET_ORDER) {
                // order data
                boolean success;
                success = response.getBoolean("success");

                // A success flag of false on the load shows an error toast and closes the screen,
                // since there is nothing to display.
                if (success) {
                    JSONObject jsonOrder = response.getJSONObject("message");
                    TaxiOrderDTO loadedOrder = TaxiOrderDTO.fromJSONObject(jsonOrder);
                    order = loadedOrder;
                    showOrderData(loadedOrder);
                } else {
                    Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else if (requestId == AtosService.Action.REVEAL_CALLERID) {
                // reveal caller id
                boolean success = response.getBoolean("success");
                if (success) {
                    // The response message carries the unmasked number. It replaces the masked
                    // text and becomes the target for call and SMS.
                    orderPhone = response.getString("message");
                    tvShowOrderNumber.setText(orderPhone);
                    btnShowOrderReveal.setVisibility(View.GONE);
                    btnShowOrderCall.setVisibility(View.VISIBLE);
                    btnShowOrderSMS.setVisibility(View.VISIBLE);
                } else {
                    // A failed reveal hides the reveal, call and SMS buttons, so the screen offers
                    // no way to contact the client until a later reload re-runs showActionButtons.
                    btnShowOrderReveal.setVisibility(View.GONE);
                    btnShowOrderCall.setVisibility(View.GONE);
                    btnShowOrderSMS.setVisibility(View.GONE);
                    Toast.makeText(this, getString(R.string.reveal_failed), Toast.LENGTH_LONG).show();
                }
            } else if (requestId == AtosService.Action.CALL_CUSTOMER) {
                // client callback
                boolean success = response.getBoolean("success");
                // Success shows a fixed "OK!" toast. Failure shows the server's message text as it
                // was sent.
                if (success)
                    Toast.makeText(this, "OK!", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();
            } else if (requestId == AtosService.Action.RECEIPT_AVAILABLE) {
                // receipt available
                boolean success = response.getBoolean("success");
                // The receipt screen opens only when the server says a receipt exists and an order
                // is loaded. Otherwise a "no receipt" dialog explains why nothing opened.
                if (success && order != null) {
                    String phone = order.number;
                    // An empty order number, or one equal to the literal 000000000, falls back to
                    // the client phone stored on the order.
                    if (phone.isEmpty()
                            || phone.equals("000000000"))
                        phone = order.clientPhone;

                    String clientEmail = order.clientEmail;
                    Intent intent = new Intent(ShowOrderActivity.this, SendReceiptActivity.class);
                    intent.putExtra("phone", phone);
                    // The masked form comes from the order's own maskPhone, passed alongside the
                    // raw phone, the email and the order id.
                    intent.putExtra("phoneMasked", order.maskPhone(phone));
                    intent.putExtra("email", clientEmail);
                    intent.putExtra("orderId", order.id);
                    startActivity(intent);
                } else {
                    final DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
                    final AlertDialog dialog = dialogConfirm.getDialog();

                    dialogConfirm.setTitle(getString(R.string.receipt_send));
                    dialogConfirm.setMessage(getString(R.string.no_receipt));
                    dialogConfirm.setPositiveButton(true, getString(R.string.ok), v -> dialog.dismiss());

                    dialogConfirm.setAuxButton(false, null, null);
                    dialogConfirm.setNegativeButton(false, null, null);
                    dialogConfirm.setNeutralButton(false, null, null);

                    dialog.show();
                }
            } else if (requestId == AtosService.Action.CASHLESS_RELEASE) {
                // cashless release
                boolean success = response.getBoolean("success");
                if (success) {
                    Toast.makeText(this, getString(R.string.cashless_released), Toast.LENGTH_LONG).show();
                    // The release response's message carries the updated order, which replaces the
                    // shared field and re-renders, much like a fresh GET_ORDER.
                    TaxiOrderDTO resOrder = TaxiOrderDTO.fromJSONObject(response.getJSONObject("message"));
                    order = resOrder;
                    showOrderData(resOrder);
                } else {
                    // The error text is worked out from the whole response by CashlessUtils and
                    // shown in a message dialog, not a toast.
                    DialogConfirm dialog = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error), CashlessUtils.getErrorMessage(this, response));
                    dialog.getDialog().show();
                }
            } else if (requestId == AtosService.Action.COPY_ORDER) {
                // copy order
                boolean success = response.getBoolean("success");
                // Copy results are only reported as toasts, with the server's message text on
                // failure, and the current screen stays as it is.
                if (success)
                    Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException ex) {
            // The exception message can be null, so a fixed text is logged instead in that case.
            Log.e(TAG, ex.getMessage() == null ? "No exception message" : ex.getMessage());
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            // A malformed response closes the screen, except for the receipt check
            // (RECEIPT_AVAILABLE), which leaves the order visible. This applies even to action
            // responses such as reveal or copy.
            if (requestId != AtosService.Action.RECEIPT_AVAILABLE)
                finish();
        }
    }

    /**
     * Any transport-level failure, for any request id, shows a generic error toast and closes the
     * screen, even when only an action such as reveal or copy failed.
     */
    @Override // AtosServiceResponseListener
    public void handleResponseError(int requestId, int responseCode, String description) {
        pbShowOrder.setVisibility(View.GONE);

        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        finish();
    }
}
