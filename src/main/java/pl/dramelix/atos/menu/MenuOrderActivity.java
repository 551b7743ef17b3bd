/*
 * Shows a two-column grid of order actions and carries out the one the driver taps against the
 * order server. The feature switches in AtosState decide which buttons appear. A tap on most
 * buttons first asks AtosService for the driver's open orders, or for waiting orders in the case
 * of the two confirm buttons. The reply arrives later in handleServiceResponse, which uses the
 * remembered action to call exactly one handler. Each handler deals with a single order itself,
 * through a confirmation dialog, a service call or a follow-up screen. It hands several orders to
 * OpenOrdersActivity with an action string and reports an empty list with a toast. The results of
 * the service calls that handlers make come back through the same response method, which shows the
 * outcome and closes the screen.
 */
package pl.dramelix.atos.menu;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.AtosState;
import pl.dramelix.atos.CashlessCloseActivity;
import pl.dramelix.atos.CashlessVerifyActivity;
import pl.dramelix.atos.ClientSummaryActivity;
import pl.dramelix.atos.CloseOrderParagon;
import pl.dramelix.atos.ConfirmOrderActivity;
import pl.dramelix.atos.ConfirmOrderPriceActivity;
import pl.dramelix.atos.ForwardToZoneActivity;
import pl.dramelix.atos.NewOrderActivity;
import pl.dramelix.atos.OpenOrdersActivity;
import pl.dramelix.atos.OrderPriceActivity;
import pl.dramelix.atos.PlanOrderActivity;
import pl.dramelix.atos.PlaybackActivity;
import pl.dramelix.atos.R;
import pl.dramelix.atos.ShowOrderActivity;
import pl.dramelix.atos.adapter.MenuItemAdapter;
import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.MenuItemDTO;
import pl.dramelix.atos.dto.TaxiOrderDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.CashlessUtils;
import pl.dramelix.atos.utils.UIUtils;

/**
 * Receives menu taps through MenuItemAdapter.ItemClickHandler and server replies through
 * AtosServiceResponseListener. The activity passes itself as the listener to every AtosService
 * call it makes, so every reply lands in handleServiceResponse or handleResponseError on this
 * instance.
 */
public class MenuOrderActivity extends AppCompatActivity implements MenuItemAdapter.ItemClickHandler, AtosServiceResponseListener {

    /**
     * Action identifiers carried by each menu item, stored in orderMenuAction and compared in
     * onItemClick and handleServiceResponse, so each value must stay distinct. The action strings
     * later given to OpenOrdersActivity are set separately in each handler and do not follow these
     * values.
     */
    public static final int MENU_ORDER_NEW_ORDER = 0;
    public static final int MENU_ORDER_FORWARD = 1;
    public static final int MENU_ORDER_PLAN = 2;
    public static final int MENU_ORDER_NOTIFY = 3;
    public static final int MENU_ORDER_CLOSE = 4;
    public  static final int MENU_ORDER_CANCEL = 5;
    public  static final int MENU_ORDER_PLAYBACK = 6;
    public  static final int MENU_ORDER_CALLBACK = 7;
    public  static final int MENU_ORDER_SHOW = 8;
    public  static final int MENU_ORDER_CONFIRM = 9;
    public  static final int MENU_ORDER_CANCEL_BLACKLIST = 10;
    public  static final int MENU_ORDER_COMPLETE_BLACKLIST = 11;

    /**
     * Added to the menu only when fiscal mode is enabled. Its handler sends cashless orders to
     * CashlessCloseActivity before any receipt screen.
     */
    public  static final int MENU_ORDER_CLOSE_PARAGON = 12;

    public  static final int MENU_ORDER_CLIENT_SUMMARY = 13;

    /**
     * Always shown in the menu. Its single-order path opens the same screen as MENU_ORDER_SHOW.
     */
    public  static final int MENU_ORDER_NAV_TO_CLIENT = 14;

    public  static final int MENU_ORDER_ONMYWAY = 15;

    /**
     * Only present in confirmed price mode. Unlike most actions, it fetches waiting price orders
     * instead of open orders.
     */
    public  static final int MENU_ORDER_CONFIRM_PRICE = 16;

    public  static final int MENU_ORDER_FORWARD_QUICK = 17;

    /**
     * Leads to a dialog that picks one of two cron forward modes before forwarding.
     */
    public  static final int MENU_ORDER_FORWARD_CRON = 18;

    public  static final int MENU_ORDER_SET_PRICE = 19;

    /**
     * Its handler decides between assigning and releasing cashless payment from the flags of the
     * parsed order.
     */
    public  static final int MENU_ORDER_CASHLESS = 20;

    /**
     * Tag for every error this screen writes to the log.
     */
    private static final String TAG = "ATOS/MenuOrder";

    /**
     * Action of the last accepted tap, -1 until one is made. handleServiceResponse reads it when
     * the asynchronous open-orders reply arrives to pick the handler, so it must be set before the
     * request is sent.
     */
    private int orderMenuAction = -1;

    /**
     * Cashless flag of the single order in a complete-and-blacklist flow. orderCompleteBlacklist
     * sets it before the two dialogs run, and blackListStage2 reads it to choose between
     * CashlessCloseActivity and a direct completion request.
     */
    private boolean completeBlacklistCashless = false;

    /**
     * Static, so it is shared by every instance of this screen. The first accepted tap sets it,
     * and later taps are ignored until onCreate of a new instance clears it. This keeps a double
     * tap from sending two requests or stacking two dialogs.
     */
    private static boolean userClicked = false;
    // RECYCLER VIEW
    RecyclerView recyclerViewMenuOrder;

    // OVERRIDE FUNCTIONS
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_order);

        // Pads the root layout for system insets before the toolbar and list are set up.
        UIUtils.applyGoogleInsets(findViewById(R.id.clMenuOrder));

        // The toolbar must be installed as the support action bar before setTitle, so the title
        // appears on it.
        setSupportActionBar(findViewById(R.id.toolbar));
        this.setTitle(getString(R.string.menu_order));

        // find recycler view
        recyclerViewMenuOrder = findViewById(R.id.recyclerViewMenuOrder);
        // set layout manager
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false);
        // Two columns, vertical: items fill the grid row by row in the order getMenuItemAdapter
        // adds them. For example, the third item added starts the second row.
        recyclerViewMenuOrder.setLayoutManager(gridLayoutManager);
        // set adapters
        recyclerViewMenuOrder.setAdapter(getMenuItemAdapter());

        // Clears the static tap guard that a previous instance of this screen may have left set.
        // Without this, the new menu would ignore every tap.
        userClicked = false;
    }

    /**
     * Builds the menu in display order from the AtosState switches, read with the application
     * context. Only navigate-to-client, show order and confirm order are always present; every
     * other button depends on one or two switches. The fiscal switch alone adds three buttons: set
     * price, close with receipt and client summary. Background colours group the buttons, blue for
     * closing and red for cancel and blacklist actions.
     */
    private MenuItemAdapter getMenuItemAdapter() {
        List<MenuItemDTO> items = new ArrayList<>();
        // New order is the only action handled without a server request; see onItemClick.
        if(AtosState.isManualOrderEnabled(getApplicationContext())) {
            items.add(new MenuItemDTO(MENU_ORDER_NEW_ORDER, R.drawable.menu_item_background_green, getString(R.string.menu_order_new_order)));
        }
        // Always added, second only to new order when that is enabled, so with manual orders off
        // it becomes the first grid cell.
        items.add(new MenuItemDTO(MENU_ORDER_NAV_TO_CLIENT, R.drawable.menu_item_background_green, getString(R.string.menu_order_nav_to_client)));
        if(AtosState.isFiscalEnabled(getApplicationContext())) {
            items.add(new MenuItemDTO(MENU_ORDER_SET_PRICE, R.drawable.menu_item_background_green, getString(R.string.set_price)));
        }
        // The forward switch adds two buttons, the quick forward first and the standard forward
        // after it.
        if(AtosState.isForwardEnabled(getApplicationContext())){
            items.add(new MenuItemDTO(MENU_ORDER_FORWARD_QUICK, R.drawable.menu_item_background_grey, getString(R.string.menu_order_forward_simple)));
            items.add(new MenuItemDTO(MENU_ORDER_FORWARD, R.drawable.menu_item_background_grey, getString(R.string.menu_order_forward)));
        }
        // Cron forwarding has its own switch, independent of the plain forward switch, so it can
        // appear alone.
        if(AtosState.isForwardCronEnabled(getApplicationContext())){
            items.add(new MenuItemDTO(MENU_ORDER_FORWARD_CRON, R.drawable.menu_item_background_grey, getString(R.string.menu_order_forward_cron)));
        }
        if(AtosState.isPlannedEnabled(getApplicationContext())) {
            items.add(new MenuItemDTO(MENU_ORDER_PLAN, R.drawable.menu_item_background_green, getString(R.string.menu_order_plan_order)));
        }
        // The notify switch adds two buttons, on-my-way before the pickup notice.
        if(AtosState.isNotifyEnabled(getApplicationContext())) {
            items.add(new MenuItemDTO(MENU_ORDER_ONMYWAY, R.drawable.menu_item_background_green, getString(R.string.menu_order_onmyway)));
            items.add(new MenuItemDTO(MENU_ORDER_NOTIFY, R.drawable.menu_item_background_green, getString(R.string.menu_order_notify)));
        }
        if (AtosState.isCashlessEnabled(getApplicationContext())) {
            items.add(new MenuItemDTO(MENU_ORDER_CASHLESS, R.drawable.menu_item_background_orange, getString(R.string.cashless_action)));
        }
        // Plain closing without a receipt has its own switch. That switch also gates the
        // complete-with-blacklist button below.
        if(AtosState.getCloseNoReceiptEnabled(getApplicationContext())) {
            items.add(new MenuItemDTO(MENU_ORDER_CLOSE, R.drawable.menu_item_background_blue, getString(R.string.menu_order_complete)));
        }
        if(AtosState.isFiscalEnabled(getApplicationContext())) {
            items.add(new MenuItemDTO(MENU_ORDER_CLOSE_PARAGON, R.drawable.menu_item_background_blue, getString(R.string.menu_order_complete_paragon)));
        }
        if(AtosState.isCancelEnabled(getApplicationContext())) {
            items.add(new MenuItemDTO(MENU_ORDER_CANCEL, R.drawable.menu_item_background_red, getString(R.string.menu_order_cancel)));
        }
        // Complete-with-blacklist needs both the blacklist switch and the close-without-receipt
        // switch, while cancel-with-blacklist needs only the blacklist switch. For example, with
        // blacklist on and close-without-receipt off, only the cancel variant appears.
        if(AtosState.isBlacklistAddEnabled(getApplicationContext())) {
            if(AtosState.getCloseNoReceiptEnabled(getApplicationContext())) {
                items.add(new MenuItemDTO(MENU_ORDER_COMPLETE_BLACKLIST, R.drawable.menu_item_background_red, getString(R.string.menu_order_complete_blacklist)));
            }
            items.add(new MenuItemDTO(MENU_ORDER_CANCEL_BLACKLIST, R.drawable.menu_item_background_red, getString(R.string.menu_order_cancel_blacklist)));
        }
        if(AtosState.isPlaybackEnabled(getApplicationContext())) {
            items.add(new MenuItemDTO(MENU_ORDER_PLAYBACK, R.drawable.menu_item_background_green, getString(R.string.menu_order_playback)));
        }
        if(AtosState.isCallbackEnabled(getApplicationContext())) {
            items.add(new MenuItemDTO(MENU_ORDER_CALLBACK, R.drawable.menu_item_background_yellow, getString(R.string.menu_order_callback)));
        }
        items.add(new MenuItemDTO(MENU_ORDER_SHOW, R.drawable.menu_item_background_green, getString(R.string.menu_show_order)));
        // Client summary appears when either fiscal mode or discounts are enabled.
        if(AtosState.isFiscalEnabled(getApplicationContext()) || AtosState.getDiscountsEnabled(getApplicationContext())) {
            items.add(new MenuItemDTO(MENU_ORDER_CLIENT_SUMMARY, R.drawable.menu_item_background_green, getString(R.string.menu_order_client_summary)));
        }
        items.add(new MenuItemDTO(MENU_ORDER_CONFIRM, R.drawable.menu_item_background_grey, getString(R.string.menu_confirm_order)));
        // The same switch makes new order open OrderPriceActivity instead of NewOrderActivity in
        // onItemClick.
        if(AtosState.getConfirmedPriceMode(getApplicationContext())) {
            items.add(new MenuItemDTO(MENU_ORDER_CONFIRM_PRICE, R.drawable.menu_item_background_grey, getString(R.string.menu_confirm_order_price)));
        }

        // The adapter gets this activity as its click handler, so each tap arrives in onItemClick
        // with the tapped item's action id.
        return new MenuItemAdapter(items, this);
    }

    /**
     * Handles a tap given the item's action id. New order is resolved here and always finishes the
     * screen, showing only a toast while AtosState.onBreakOutCity is set. The two confirm actions
     * request waiting orders. Every other action requests open orders, and the work continues in
     * handleServiceResponse once the reply arrives.
     */
    @Override
    public void onItemClick(int action) {
        // A tap was already accepted on this or an earlier instance since the last onCreate, so
        // this one is dropped.
        if(userClicked){
            return;
        }

        userClicked = true;
        // Saved before any request, because the reply carries only a response code and not the
        // tapped action.
        orderMenuAction = action;

        if(action == MENU_ORDER_NEW_ORDER) {
            // During an out-of-city break the new order is blocked, but finish below still runs,
            // so the driver leaves the menu with only the toast.
            if(AtosState.onBreakOutCity) {
                Toast.makeText(this, getString(R.string.out_city), Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, NewOrderActivity.class);
                // In confirmed price mode, orders are created through the price screen.
                if(AtosState.getConfirmedPriceMode(getApplicationContext())) {
                    intent = new Intent(this, OrderPriceActivity.class);
                }

                startActivity(intent);
            }
            // Reached on both branches: the menu closes whether or not a new-order screen was
            // opened.
            finish();
        } else if(action == MENU_ORDER_CONFIRM) {
            // The reply arrives as GET_WAITING_ORDERS and is handed to confirmOrder.
            AtosService.getInstance(this).getWaitingOrders(this);
        } else if(action == MENU_ORDER_CONFIRM_PRICE) {
            // The reply arrives as GET_WAITING_PRICE_ORDERS and is handed to confirmOrderPrice.
            AtosService.getInstance(this).getWaitingPriceOrders(this);
        } else {
            // Covers every action other than new order and the two confirm actions.
            // handleServiceResponse maps the reply back to a handler through orderMenuAction.
            AtosService.getInstance(this).getOpenOrders(this);
        }
    }

    /**
     * Central callback for every successful transport reply, branching on the response code. Each
     * branch reads "success" and "message" from the reply, shows a toast or dialog and in most
     * cases finishes. A JSONException in any branch is caught and logged, and every branch except
     * quick forward also shows a toast. Because the exception jumps past the rest of the try
     * block, the branch's own finish call does not run in that case. Codes not listed here are
     * ignored.
     */
    @Override
    public void handleServiceResponse(int code, JSONObject res) {
        JSONArray openOrders = null;

        // open orders list
        if(code == AtosService.Action.GET_OPEN_ORDERS || code == AtosService.Action.GET_PLANNED_ORDERS) {
            // Planned-order replies share this path with open-order replies. On success, "message"
            // holds the array of orders, which may be empty.
            try {
                // Read before the success check so that the failure toast can show the server's
                // text.
                String msg = res.getString("message");
                // On failure the toast is shown and this screen finishes. openOrders stays null and
                // nothing is dispatched.
                if(res.getBoolean("success")) {
                    openOrders = res.getJSONArray("message");
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    finish();
                }

                // Dispatch on the remembered action. Every handler below decides by itself what to
                // do with zero, one or many orders.
                if(openOrders!= null) {
                    if (orderMenuAction == MENU_ORDER_FORWARD) {
                        forwardToZone(openOrders);
                    } else if (orderMenuAction == MENU_ORDER_PLAN) {
                        planOrder(openOrders);
                    } else if (orderMenuAction == MENU_ORDER_NOTIFY) {
                        clientPickup(openOrders);
                    } else if (orderMenuAction == MENU_ORDER_CLOSE) {
                        orderComplete(openOrders);
                    } else if (orderMenuAction == MENU_ORDER_CANCEL) {
                        orderCancel(openOrders);
                    } else if (orderMenuAction == MENU_ORDER_PLAYBACK) {
                        orderPlayback(openOrders);
                    } else if (orderMenuAction == MENU_ORDER_CALLBACK) {
                        orderCallCustomer(openOrders);
                    } else if (orderMenuAction == MENU_ORDER_SHOW) {
                        showOrder(openOrders);
                    } else if (orderMenuAction == MENU_ORDER_CANCEL_BLACKLIST) {
                        orderCancelBlacklist(openOrders);
                    } else if (orderMenuAction == MENU_ORDER_COMPLETE_BLACKLIST) {
                        orderCompleteBlacklist(openOrders);
                    } else if (orderMenuAction == MENU_ORDER_CLOSE_PARAGON) {
                        orderCompleteParagon(openOrders);
                    } else if(orderMenuAction == MENU_ORDER_CLIENT_SUMMARY) {
                        clientSummary(openOrders);
                    } else if(orderMenuAction == MENU_ORDER_NAV_TO_CLIENT) {
                        navToClient(openOrders);
                    } else if(orderMenuAction == MENU_ORDER_ONMYWAY) {
                        clientOnMyWay(openOrders);
                    } else if(orderMenuAction == MENU_ORDER_FORWARD_QUICK) {
                        forwardQuick(openOrders);
                    } else if(orderMenuAction == MENU_ORDER_FORWARD_CRON) {
                        forwardCron(openOrders);
                    } else if(orderMenuAction == MENU_ORDER_SET_PRICE) {
                        setPrice(openOrders);
                    } else if (orderMenuAction == MENU_ORDER_CASHLESS) {
                        orderCashless(openOrders);
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        } else if(code == AtosService.Action.CALL_CUSTOMER) {
            // Call-customer result, sent after orderCallCustomer. Both outcomes show a toast and
            // then close the screen.
            try {
                String msg = res.getString("message");
                if(res.getBoolean("success")) {
                    // A success shows a fixed "OK!", not the server message.
                    Toast.makeText(this, "OK!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                finish();
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        } else if(code == AtosService.Action.GET_WAITING_ORDERS) {
            // waiting orders
            try {
                // Stays null when the request failed, so the finish check below closes the screen.
                JSONArray orders = null;
                if(res.getBoolean("success")) {
                    JSONObject message = res.getJSONObject("message");
                    orders = message.getJSONArray("orders");
                    // An empty list never reaches confirmOrder; the toast here reports it instead.
                    if(orders.length() != 0) {
                        confirmOrder(orders);
                    } else {
                        Toast.makeText(this, getString(R.string.no_orders_to_confirm), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                }
                // Finishes unless there is exactly one order. With one order, confirmOrder has
                // opened a dialog that still needs this activity, and its buttons later finish it
                // or send orderExpire. For example, zero orders give a toast and finish here, and
                // three orders make confirmOrder start OpenOrdersActivity and finish.
                if(orders == null || orders.length() != 1) finish();
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        } else if(code == AtosService.Action.GET_WAITING_PRICE_ORDERS) {
            // waiting price orders
            try {
                JSONArray orders = null;
                if(res.getBoolean("success")) {
                    JSONObject message = res.getJSONObject("message");
                    orders = message.getJSONArray("orders");
                    if(orders.length() != 0) {
                        // confirmOrderPrice shows no dialog: one order opens
                        // ConfirmOrderPriceActivity directly.
                        confirmOrderPrice(orders);
                    } else {
                        Toast.makeText(this, getString(R.string.no_orders_to_confirm), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                }
                // Unlike the plain confirm branch, this one always finishes, because no dialog is
                // left waiting on this screen.
                finish();
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        } else if(code == AtosService.Action.ORDER_CONFIRM) {
            try {
                // A failed confirmation is always shown as already expired, whatever the server
                // message says.
                if(res.getBoolean("success")) {
                    Toast.makeText(this, "OK!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.order_confirm_already_expired), Toast.LENGTH_LONG).show();
                }
                finish();
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        } else if(code == AtosService.Action.ORDER_EXPIRE) {
            // order expire result
            try {
                // check if request succeeded
                boolean success = res.getBoolean("success");
                // In this reply, "message" is a nested object, and its own "message" string is the
                // result key.
                JSONObject message = res.getJSONObject("message");

                String message_str = message.getString("message");

                // Success keys: "same_driver" shows the same no-other-drivers text as the failure
                // key "no_driver_available", and "ok" shows "OK!". Any other key shows nothing.
                if(success) {
                    if(message_str.equals("same_driver")) {
                        Toast.makeText(this, R.string.order_expire_no_other_drivers, Toast.LENGTH_LONG).show();
                    } else if(message_str.equals("ok")) {
                        Toast.makeText(this, "OK!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Failure keys map to toasts, with "not_your_order" shown as "OK!". A key not
                    // listed falls through silently, and the screen still finishes below.
                    switch (message_str) {
                        case "no_driver_available":
                            Toast.makeText(this, R.string.order_expire_no_other_drivers, Toast.LENGTH_LONG).show();
                            break;
                        case "not_your_order":
                            Toast.makeText(this, "OK!", Toast.LENGTH_LONG).show();
                            break;
                        case "already_confirmed":
                            Toast.makeText(this, R.string.order_expire_already_confirmed, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
                finish();
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        } else if (code == AtosService.Action.CASHLESS_RELEASE) {
            // cashless release result
            try {
                // Result of the release requested from orderCashless. On failure, CashlessUtils
                // builds the error text from the whole reply.
                if (res.getBoolean("success")) {
                    Toast.makeText(this, getString(R.string.cashless_released), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, CashlessUtils.getErrorMessage(this, res), Toast.LENGTH_LONG).show();
                }
                finish();
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        } else if(code == AtosService.Action.ORDER_FORWARD_SIMPLE_ASTERISK) {
            // quick forward result
            try {
                // On success, a non-cancelable dialog reports the forward, and its only button
                // closes the screen.
                if(res.getBoolean("success")) {
                    DialogConfirm confirm = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = confirm.getDialog();
                    confirm.setTitle(getString(R.string.menu_order_forward_simple));
                    confirm.setMessage(getString(R.string.order_forwarded_to_asterisk));
                    confirm.setPositiveButton(true, getString(R.string.ok), v -> {
                        dialog.dismiss();
                        finish();
                    });
                    confirm.setNegativeButton(false, null, null);
                    confirm.setNeutralButton(false, null, null);
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    // On failure, the server message is shown in a non-cancelable dialog whose
                    // only button dismisses it without finishing the screen.
                    DialogConfirm confirm = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = confirm.getDialog();
                    confirm.setTitle(getString(R.string.menu_order_forward_simple));
                    confirm.setMessage(res.getString("message"));
                    confirm.setNeutralButton(true, getString(R.string.ok), v -> {
                        dialog.dismiss();
                    });
                    confirm.setNegativeButton(false, null, null);
                    confirm.setPositiveButton(false, null, null);
                    dialog.setCancelable(false);
                    dialog.show();
                }

            } catch (JSONException e) {
                // This branch only logs a parse error and shows no toast.
                Log.e(TAG, "JSONException: " + e.getMessage());
            }

        } else if(code == AtosService.Action.ORDER_PICKUP ||
                code == AtosService.Action.ORDER_ONMYWAY ||
                code == AtosService.Action.ORDER_CLOSE_CANCEL ||
                code == AtosService.Action.ORDER_CLOSE_CANCEL_BLACKLIST ||
                code == AtosService.Action.ORDER_CLOSE_CANCEL_BLACKLIST_ME ||
                code == AtosService.Action.ORDER_CLOSE_COMPLETE ||
                code == AtosService.Action.ORDER_CLOSE_COMPLETE_BLACKLIST ||
                code == AtosService.Action.ORDER_CLOSE_COMPLETE_BLACKLIST_ME ||
                code == AtosService.Action.ORDER_CLOSE_COMPLETE_PARAGON) {
            // order state change results; ORDER_PICKUP and ORDER_ONMYWAY do not close the order
            try {
                // get message
                String message = res.getString("message");
                // On success, closing results either reset the distance or ask about it, while
                // pickup and on-my-way simply finish.
                if(res.getBoolean("success")) {
                    Toast.makeText(this, "OK!", Toast.LENGTH_LONG).show();

                    // ORDER_PICKUP and ORDER_ONMYWAY leave the order open, so neither the automatic
                    // meter reset nor the reset question applies to them. With automatic reset on,
                    // the distance is cleared without asking.
                    if(AtosState.meterAutoResetOnClose(getApplicationContext()) && code != AtosService.Action.ORDER_PICKUP && code != AtosService.Action.ORDER_ONMYWAY) {
                        AtosState.ResetDistance(getApplicationContext());
                        finish();
                    } else {
                        // With automatic reset off and fiscal mode on, a closing result asks
                        // whether to reset the distance. Both buttons finish the screen, but only
                        // the positive one resets. For example, ORDER_CLOSE_COMPLETE with fiscal
                        // on and auto reset off shows the dialog, while ORDER_PICKUP goes straight
                        // to finish.
                        if(AtosState.isFiscalEnabled(getApplicationContext()) && code != AtosService.Action.ORDER_PICKUP && code != AtosService.Action.ORDER_ONMYWAY) {
                            DialogConfirm confirm = new DialogConfirm(this, getLayoutInflater());
                            AlertDialog dialog = confirm.getDialog();
                            confirm.setTitle(getString(R.string.distance_reset));
                            confirm.setMessage(getString(R.string.distance_reset_message));
                            confirm.setPositiveButton(true, null, v -> {
                                AtosState.ResetDistance(getApplicationContext());
                                dialog.dismiss();
                                finish();
                            });
                            confirm.setNeutralButton(true, null, v -> {
                                dialog.dismiss();
                                finish();
                            });
                            confirm.setNegativeButton(false, null, null);
                            // Negative and aux buttons are hidden, leaving only reset and skip.
                            confirm.setAuxButton(false, null, null);
                            dialog.show();
                        } else {
                            // Pickup, on-my-way and closing without fiscal mode all end here with
                            // no distance handling.
                            finish();
                        }
                    }
                } else {
                    // Failure text is chosen in order. The "cannot_close_unconfirmed" key gets a
                    // localized explanation, then messages that CashlessUtils recognises get its
                    // text, and anything else is shown as sent. Every failure then finishes the
                    // screen.
                    if(res.getString("message").equals("cannot_close_unconfirmed")) {
                        Toast.makeText(this, getString(R.string.confirmed_price_unable_to_close), Toast.LENGTH_LONG).show();
                    } else if (CashlessUtils.isCashlessError(message)) {
                        Toast.makeText(this, CashlessUtils.getErrorMessage(this, res), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    finish();
                }
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        }
    }

    /**
     * Opens the price screen for the single open order, passing its id under "order". finish runs
     * even when reading the id throws, so the screen then closes with only a log entry. Several
     * orders open the list screen with this handler's action string, and none gives a toast.
     */
    private void setPrice(JSONArray openOrders) {

        if (openOrders.length() == 1) {
            try {
                String orderId = openOrders.getJSONObject(0).getString("id");

                Intent intent = new Intent(this, OrderPriceActivity.class);
                intent.putExtra("order", orderId);
                startActivity(intent);
            } catch(Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
            finish();
        } else if(openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("20");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Forwards an order in "normal" mode unless an out-of-city break is active, which gives a
     * toast and closes the screen. A single order is parsed into TaxiOrderDTO and handed to
     * forwardSetForceAddress, which opens the forward screen and finishes. A parse failure is only
     * logged.
     */
    private void forwardToZone(JSONArray openOrders) {
        if(AtosState.onBreakOutCity) {
            Toast.makeText(this, getString(R.string.out_city), Toast.LENGTH_LONG).show();
            finish();
        } else {
            if (openOrders.length() == 1) {
                try {
                    TaxiOrderDTO order = TaxiOrderDTO.fromJSONObject(openOrders.getJSONObject(0));

                    forwardSetForceAddress(order, "normal");
                } catch (JSONException e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }

            } else if (openOrders.length() > 1) {
                // Several open orders: OpenOrdersActivity receives only this action string and no
                // order data.
                Intent intent = new Intent(this, OpenOrdersActivity.class);
                intent.setAction("4");
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Same flow as forwardToZone, but the forward mode passed on is "quick" and the list screen
     * receives a different action string.
     */
    private void forwardQuick(JSONArray openOrders) {
        if(AtosState.onBreakOutCity) {
            Toast.makeText(this, getString(R.string.out_city), Toast.LENGTH_LONG).show();
            finish();
        } else {
            if (openOrders.length() == 1) {
                try {
                    TaxiOrderDTO order = TaxiOrderDTO.fromJSONObject(openOrders.getJSONObject(0));
                    forwardSetForceAddress(order, "quick");
                } catch (JSONException e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            } else if (openOrders.length() > 1) {
                Intent intent = new Intent(this, OpenOrdersActivity.class);
                intent.setAction("17");
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * For a single order, this shows a non-cancelable choice. The positive button forwards in
     * "cron_zones" mode, the negative in "cron_quick", and the neutral button closes the screen
     * without forwarding. Several orders open the list screen, and none gives a toast. An
     * out-of-city break blocks it like the other forward handlers.
     */
    private void forwardCron(JSONArray openOrders) {
        if(AtosState.onBreakOutCity) {
            Toast.makeText(this, getString(R.string.out_city), Toast.LENGTH_LONG).show();
            finish();
        } else {
            if (openOrders.length() == 1) {
                DialogConfirm confirm = new DialogConfirm(this, getLayoutInflater());
                AlertDialog dialog = confirm.getDialog();
                dialog.setCancelable(false);
                confirm.setTitle(getString(R.string.menu_order_forward_cron));
                confirm.setMessage(getString(R.string.menu_order_forward_cron_options));
                confirm.setPositiveButton(true, getString(R.string.set_tags_forward), view -> {
                    dialog.dismiss();

                    try {
                        // The order is parsed only after a button is tapped, from the openOrders
                        // array captured by the lambda.
                        TaxiOrderDTO order = TaxiOrderDTO.fromJSONObject(openOrders.getJSONObject(0));
                        forwardSetForceAddress(order, "cron_zones");
                    } catch (JSONException e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                    }
                });
                confirm.setNegativeButton(true, getString(R.string.no_set_tags_forward), view -> {
                    dialog.dismiss();

                    try {
                        TaxiOrderDTO order = TaxiOrderDTO.fromJSONObject(openOrders.getJSONObject(0));
                        forwardSetForceAddress(order, "cron_quick");
                    } catch (JSONException e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                    }
                });
                confirm.setNeutralButton(true, getString(R.string.cancel), view -> {
                    dialog.dismiss();
                    finish();
                });

                dialog.show();
            } else if (openOrders.length() > 1) {
                try {
                    Intent intent = new Intent(this, OpenOrdersActivity.class);
                    intent.setAction("18");
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            } else {
                Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Every path that reaches ForwardToZoneActivity passes the order id, the forward mode string
     * and a forceAddress flag. When the planned pickup street is blank after trimming, for example
     * "  ", the driver is asked: yes sends true, no sends false, and cancel closes without
     * forwarding. A non-blank street skips the question and sends false.
     */
    private void forwardSetForceAddress(TaxiOrderDTO order, String forwardMode) {
        if(order.plannedPickupStreet.trim().isEmpty()) {
            DialogConfirm confirm = new DialogConfirm(this, getLayoutInflater());
            AlertDialog dialog = confirm.getDialog();
            confirm.setTitle(getString(R.string.force_address));
            confirm.setMessage(getString(R.string.force_address_question));
            confirm.setPositiveButton(true, getString(R.string.yes), view -> {
                Intent intent = new Intent(this, ForwardToZoneActivity.class);
                intent.putExtra("order", order.id);
                intent.putExtra("forwardOrderMode", forwardMode);
                intent.putExtra("forceAddress", true);
                startActivity(intent);
                // The dialog is dismissed before finish, so it is not left attached to the
                // finishing activity.
                dialog.dismiss();
                finish();
            });
            confirm.setNegativeButton(true, getString(R.string.no), view -> {
                Intent intent = new Intent(this, ForwardToZoneActivity.class);
                intent.putExtra("order", order.id);
                intent.putExtra("forwardOrderMode", forwardMode);
                intent.putExtra("forceAddress", false);
                startActivity(intent);
                dialog.dismiss();
                finish();
            });
            confirm.setNeutralButton(true, getString(R.string.cancel), view -> {
                dialog.dismiss();
                finish();
            });

            dialog.show();
        } else {
            // The pickup street is already set, so there is no question and forceAddress is false.
            Intent intent = new Intent(this, ForwardToZoneActivity.class);
            intent.putExtra("order", order.id);
            intent.putExtra("forwardOrderMode", forwardMode);
            intent.putExtra("forceAddress", false);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Unlike the other handlers, this one calls finish once at the end for every case: the
     * out-of-city block, one order, several, none, and a failure to read the id. A single order
     * opens PlanOrderActivity with its id under "order".
     */
    private void planOrder(JSONArray openOrders) {
        if(AtosState.onBreakOutCity) {
            Toast.makeText(this, getString(R.string.out_city), Toast.LENGTH_LONG).show();
        } else {
            if (openOrders.length() == 1) {
                try {
                    String orderId = openOrders.getJSONObject(0).getString("id");

                    Intent intent = new Intent(this, PlanOrderActivity.class);
                    intent.putExtra("order", orderId);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            } else if (openOrders.length() > 1) {
                Intent intent = new Intent(this, OpenOrdersActivity.class);
                intent.setAction("7");
                startActivity(intent);
            } else {
                Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }

    /**
     * Asks to confirm the pickup notice for a single order in a non-cancelable dialog. The
     * positive button sends pickupOrder with this activity as listener and leaves the screen open
     * for the reply. The negative button closes the screen, and the neutral button is hidden.
     */
    private void clientPickup(JSONArray openOrders) {

        if(openOrders.length() == 1) {
            try {
                String orderId = openOrders.getJSONObject(0).getString("id");

                DialogConfirm confirm = new DialogConfirm(this, getLayoutInflater());
                AlertDialog dialog = confirm.getDialog();
                dialog.setCancelable(false);
                confirm.setTitle(getString(R.string.client_pickup));
                confirm.setMessage(getString(R.string.confirm_client_pickup));
                confirm.setPositiveButton(true, null, v -> {
                    dialog.dismiss();

                    AtosService service = AtosService.getInstance(this);
                    // The reply comes back to handleServiceResponse, which shows the outcome.
                    service.pickupOrder(orderId, this);
                });
                confirm.setNegativeButton(true, null, v -> {
                    dialog.dismiss();
                    finish();
                });

                confirm.setNeutralButton(false, null, null);
                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        } else if(openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("1");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Same flow as clientPickup, but the confirmed request is onMyWay and the list screen gets its
     * own action string.
     */
    private void clientOnMyWay(JSONArray openOrders) {

        if(openOrders.length() == 1) {
            try {
                String orderId = openOrders.getJSONObject(0).getString("id");

                DialogConfirm confirm = new DialogConfirm(this, getLayoutInflater());
                AlertDialog dialog = confirm.getDialog();
                dialog.setCancelable(false);
                confirm.setTitle(getString(R.string.client_onmyway));
                confirm.setMessage(getString(R.string.confirm_client_onmyway));
                confirm.setPositiveButton(true, null, v -> {
                    dialog.dismiss();

                    AtosService service = AtosService.getInstance(this);
                    service.onMyWay(orderId, this);
                });
                confirm.setNegativeButton(true, null, v -> {
                    dialog.dismiss();
                    finish();
                });

                confirm.setNeutralButton(false, null, null);
                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        } else if(openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("14");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Starts the complete-and-blacklist dialogs for a single order. It records the order's
     * cashless flag for blackListStage2 and passes mode false, which means completion.
     */
    private void orderCompleteBlacklist(JSONArray openOrders) {
        if(openOrders.length() == 1) {
            try {
                TaxiOrderDTO order = TaxiOrderDTO.fromJSONObject(openOrders.getJSONObject(0));

                // Must be set before blackListStage1, since the stage-2 buttons read it when
                // tapped.
                completeBlacklistCashless = order.cashless;

                blackListStage1(order.id, false);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        } else if(openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("10");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Asks to confirm cancelling a single order in a non-cancelable dialog. The positive button
     * sends cancelOrder with this activity as listener, and the negative button closes the screen.
     */
    private void orderCancel(JSONArray openOrders) {

        if(openOrders.length() == 1) {
            try {
                String orderId = openOrders.getJSONObject(0).getString("id");

                DialogConfirm confirm = new DialogConfirm(this, getLayoutInflater());
                AlertDialog dialog = confirm.getDialog();
                dialog.setCancelable(false);
                confirm.setTitle(getString(R.string.order_cancel));
                confirm.setMessage(getString(R.string.confirm_order_cancel));
                confirm.setPositiveButton(true, null, v -> {
                    dialog.dismiss();

                    AtosService service = AtosService.getInstance(this);
                    service.cancelOrder(orderId, this);
                });
                confirm.setNegativeButton(true, null, v -> {
                    dialog.dismiss();
                    finish();
                });

                confirm.setNeutralButton(false, null, null);
                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        } else if(openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("3");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Starts the blacklist dialogs in cancel mode (true) for a single order. The cancel path never
     * reads completeBlacklistCashless, so it is not set here.
     */
    private void orderCancelBlacklist(JSONArray openOrders) {
        if(openOrders.length() == 1) {
            try {
                String orderId = openOrders.getJSONObject(0).getString("id");

                blackListStage1(orderId, true);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        } else if(openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("9");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * First of two blacklist dialogs. The mode flag, true for cancel and false for complete, picks
     * the title and message. The positive button continues with blacklistMe true. The aux button
     * continues with false, and it exists only when blacklisting for all is enabled. The neutral
     * button closes the screen, and the negative button is hidden.
     */
    private void blackListStage1(String orderId, final boolean mode) {
        DialogConfirm confirm = new DialogConfirm(this, getLayoutInflater());
        AlertDialog dialog = confirm.getDialog();
        dialog.setCancelable(false);
        confirm.setTitle(getString(mode ? R.string.menu_order_cancel_blacklist : R.string.menu_order_complete_blacklist));
        confirm.setMessage(getString(mode ? R.string.confirm_order_cancel_blacklist : R.string.confirm_order_complete_blacklist));
        confirm.setPositiveButton(true, getString(R.string.blacklist_me), v -> {
            dialog.dismiss();

            blackListStage2(orderId, mode, true);
        });
        if(AtosState.getAllBlacklistEnabled(getApplicationContext())) {
            confirm.setAuxButton(true, getString(R.string.blacklist_all), v -> {
                dialog.dismiss();

                blackListStage2(orderId, mode, false);
            });
        } else {
            confirm.setAuxButton(false, null, null);
        }
        confirm.setNeutralButton(true, getString(R.string.cancel), v -> {
            dialog.dismiss();
            finish();
        });
        confirm.setNegativeButton(false, null, null);
        dialog.show();
    }

    /**
     * Second dialog, choosing the blacklist term. The standard button sends permanent false, and
     * the aux button, present only when permanent blacklisting is enabled, sends true. Cancel mode
     * always calls cancelOrderAndBlacklist. Complete mode calls completeOrderAndBlacklist unless
     * the order is cashless, in which case CashlessCloseActivity.startBlacklist receives both
     * flags and this screen closes. For example, completing a cashless order with "all" and
     * permanent calls startBlacklist(this, id, false, true).
     */
    private void blackListStage2(String orderId, final boolean mode, final boolean blacklistMe) {
        DialogConfirm confirm = new DialogConfirm(this, getLayoutInflater());
        AlertDialog dialog = confirm.getDialog();
        dialog.setCancelable(false);
        confirm.setTitle(getString(mode ? R.string.menu_order_cancel_blacklist : R.string.menu_order_complete_blacklist));
        confirm.setMessage(getString(R.string.confirm_order_blacklist_term));
        confirm.setPositiveButton(true, getString(R.string.blacklist_term_standard), v -> {
            dialog.dismiss();

            if (mode) {
                AtosService service = AtosService.getInstance(this);
                service.cancelOrderAndBlacklist(orderId, blacklistMe, false, this);
            } else {
                if (completeBlacklistCashless) {
                    CashlessCloseActivity.startBlacklist(this, orderId, blacklistMe, false);
                    finish();
                    // return keeps the direct completion request from also being sent for a
                    // cashless order.
                    return;
                }
                AtosService service = AtosService.getInstance(this);
                service.completeOrderAndBlacklist(orderId, blacklistMe, false, this);
            }
        });
        if(AtosState.getPermanentBlacklistEnabled(getApplicationContext())) {
            confirm.setAuxButton(true, getString(R.string.blacklist_term_permanent), v -> {
                dialog.dismiss();

                if (mode) {
                    AtosService service = AtosService.getInstance(this);
                    service.cancelOrderAndBlacklist(orderId, blacklistMe, true, this);
                } else {
                    if (completeBlacklistCashless) {
                        CashlessCloseActivity.startBlacklist(this, orderId, blacklistMe, true);
                        finish();
                        return;
                    }
                    AtosService service = AtosService.getInstance(this);
                    service.completeOrderAndBlacklist(orderId, blacklistMe, true, this);
                }
            });
        } else {
            confirm.setAuxButton(false, null, null);
        }
        confirm.setNeutralButton(true, getString(R.string.cancel), v -> {
            dialog.dismiss();
            finish();
        });
        confirm.setNegativeButton(false, null, null);
        dialog.show();
    }

    /**
     * Closes a single order. The cashless flag is read from the raw JSON with a default of false,
     * so a missing key counts as not cashless. Cashless orders go to CashlessCloseActivity.start
     * and the screen finishes. Other orders get a confirmation dialog whose positive button sends
     * completeOrder, with the reply reported in handleServiceResponse.
     */
    private void orderComplete(JSONArray openOrders) {

        if(openOrders.length() == 1) {
            try {
                String orderId = openOrders.getJSONObject(0).getString("id");
                if (openOrders.getJSONObject(0).optBoolean("cashless", false)) {
                    CashlessCloseActivity.start(this, orderId);
                    finish();
                    return;
                }
                DialogConfirm confirm = new DialogConfirm(this, getLayoutInflater());
                AlertDialog dialog = confirm.getDialog();
                confirm.setTitle(getString(R.string.order_close));
                confirm.setMessage(getString(R.string.confirm_order_close));
                confirm.setPositiveButton(true, null, v -> {
                    dialog.dismiss();

                    AtosService service = AtosService.getInstance(this);
                    service.completeOrder(orderId, this);
                });
                confirm.setNegativeButton(true, null, v -> {
                    dialog.dismiss();
                    finish();
                });

                confirm.setNeutralButton(false, null, null);
                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        } else if(openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("2");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Closes a single order with a receipt. Cashless orders take the same cashless route as
     * orderComplete. Others open CloseOrderParagon with the id under "orderId" and finish. A JSON
     * error here shows the no-open-orders toast instead of only logging.
     */
    private void orderCompleteParagon(JSONArray openOrders) {

        if(openOrders.length() == 1) {
            try {
                String orderId = openOrders.getJSONObject(0).getString("id");
                if (openOrders.getJSONObject(0).optBoolean("cashless", false)) {
                    CashlessCloseActivity.start(this, orderId);
                    finish();
                    return;
                }
                Intent intent = new Intent(this, CloseOrderParagon.class);
                intent.putExtra("orderId", orderId);
                startActivity(intent);
                finish();
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            }
        } else if(openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("11");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Opens PlaybackActivity for a single order with its id under "orderId". The search toast is
     * shown first, so it appears as the playback screen opens.
     */
    private void orderPlayback(JSONArray openOrders) {

        if(openOrders.length() == 1) {
            try {
                Toast.makeText(this, getString(R.string.recording_search), Toast.LENGTH_LONG).show();

                String orderId = openOrders.getJSONObject(0).getString("id");

                Intent intent = new Intent(this, PlaybackActivity.class);
                intent.putExtra("orderId", orderId);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        } else if(openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("5");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Sends callCustomer for a single order at once, with no confirmation dialog. The
     * CALL_CUSTOMER branch of handleServiceResponse then reports the result and closes the screen.
     */
    private void orderCallCustomer(JSONArray openOrders) {
        if(openOrders.length() == 1) {
            try {
                String orderId = openOrders.getJSONObject(0).getString("id");

                AtosService service = AtosService.getInstance(this);
                service.callCustomer(orderId, this);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        } else if(openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("6");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Opens ShowOrderActivity for a single order with its id under "order" and finishes. Several
     * orders open the list screen, and none gives a toast.
     */
    private void showOrder(JSONArray openOrders) {
        if(openOrders.length() == 1) {
            try {
                String orderId = openOrders.getJSONObject(0).getString("id");

                Intent intent = new Intent(this, ShowOrderActivity.class);
                intent.putExtra("order", orderId);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        } else if(openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("0");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Opens ClientSummaryActivity for a single order. Unlike ShowOrderActivity, this screen gets
     * the id under "orderId".
     */
    private void clientSummary(JSONArray openOrders) {
        if(openOrders.length() == 1) {
            try {
                String orderId = openOrders.getJSONObject(0).getString("id");

                Intent intent = new Intent(this, ClientSummaryActivity.class);
                intent.putExtra("orderId", orderId);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        } else if(openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("12");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Opens the same ShowOrderActivity with the same extra as showOrder. The two differ only in
     * the action string given to the list screen when several orders are open.
     */
    private void navToClient(JSONArray openOrders) {
        if(openOrders.length() == 1) {
            try {
                String orderId = openOrders.getJSONObject(0).getString("id");

                Intent intent = new Intent(this, ShowOrderActivity.class);
                intent.putExtra("order", orderId);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        } else if(openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("13");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Decides the cashless step for a single order from the parsed TaxiOrderDTO. Assignment is
     * tried first and opens CashlessVerifyActivity. Release asks for a reason and sends
     * cashlessRelease. If neither is allowed, a toast is shown. A parse failure is logged and the
     * screen closes.
     */
    private void orderCashless(JSONArray openOrders) {
        if (openOrders.length() == 1) {
            try {
                TaxiOrderDTO order = TaxiOrderDTO.fromJSONObject(openOrders.getJSONObject(0));
                if (order.canAssignCashless()) {
                    startActivity(CashlessVerifyActivity.forOrder(this, order));
                    finish();
                } else if (order.canReleaseCashless()) {
                    // The screen stays open while the release dialog and request are pending. The
                    // reply is shown in the CASHLESS_RELEASE branch, which finishes.
                    CashlessUtils.showReleaseDialog(this, reason -> {
                        AtosService.getInstance(this).cashlessRelease(order.id, reason, this);
                    });
                } else {
                    // Neither step is allowed: cashlessLocked picks the locked text, and otherwise
                    // the prepaid text is shown.
                    Toast.makeText(this,
                            getString(order.cashlessLocked ? R.string.cashless_locked : R.string.cashless_order_prepaid),
                            Toast.LENGTH_LONG).show();
                    finish();
                }
            } catch (JSONException e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                finish();
            }
        } else if (openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("21");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Only called from the GET_WAITING_ORDERS branch with a non-empty list, and that branch
     * finishes the screen unless exactly one order came back. For a single order, the confirm
     * button opens ConfirmOrderActivity with the id under "order". The reject button sends
     * orderExpire, whose reply is shown in the ORDER_EXPIRE branch.
     */
    private void confirmOrder(JSONArray openOrders) {

        if(openOrders.length() == 1) {
            try {
                String orderId = openOrders.getJSONObject(0).getString("id");

                DialogConfirm confirm = new DialogConfirm(this, getLayoutInflater());
                AlertDialog dialog = confirm.getDialog();
                confirm.setTitle(getString(R.string.order_confirm));
                confirm.setMessage(getString(R.string.confirm_order_confirm));
                confirm.setPositiveButton(true, getString(R.string.confirm), v -> {
                    dialog.dismiss();

                    Intent intent = new Intent(this, ConfirmOrderActivity.class);
                    intent.putExtra("order", orderId);
                    startActivity(intent);
                    finish();
                });
                confirm.setNegativeButton(true, getString(R.string.reject), v -> {
                    dialog.dismiss();

                    AtosService service = AtosService.getInstance(this);
                    service.orderExpire(orderId, this);
                });

                // No cancelable setting is applied here, unlike the pickup and cancel dialogs.
                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        } else if(openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("8");
            startActivity(intent);
            finish();
        } else {
            // No finish here; the calling branch closes the screen for this case.
            Toast.makeText(this, getString(R.string.no_orders_to_confirm), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens ConfirmOrderPriceActivity for a single waiting price order with its id under "order".
     * Several orders open the list screen. An empty list only shows a toast, because the calling
     * branch always finishes.
     */
    private void confirmOrderPrice(JSONArray openOrders) {
        if(openOrders.length() == 1) {
            try {
                String orderId = openOrders.getJSONObject(0).getString("id");

                Intent intent = new Intent(this, ConfirmOrderPriceActivity.class);
                intent.putExtra("order", orderId);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        } else if(openOrders.length() > 1) {
            Intent intent = new Intent(this, OpenOrdersActivity.class);
            intent.setAction("15");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.no_orders_to_confirm), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called for a failed request of any kind, whatever the action. It logs the error text, or a
     * placeholder when it is null, shows a generic toast and closes the screen, so no handler
     * runs.
     */
    @Override
    public void handleResponseError(int code, int status, String error) {
        Log.e(TAG, error == null ? "No error message" : error);

        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        finish();
    }

}
