/*
 * Shows the driver's main menu as a two-column grid of tiles and turns each tap into a new screen,
 * a confirmation dialog or a request to AtosService. getMenuItemAdapter reads AtosState each time
 * it builds the adapter to decide which tiles appear and how some of them are labelled. The
 * launching intent's extras can replace the break labels and questions. Requests pass this
 * activity as the listener, so replies come back through handleServiceResponse or
 * handleResponseError, which read driverMenuAction to learn which tile started the request. A
 * static latch lets only the first tap act, and nearly every path ends in finish(), so each choice
 * needs a fresh instance; a ksefStatus check sent on creation can rebuild the grid when the
 * reported availability differs from the cached one.
 */
package pl.dramelix.atos.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.AtosGpsService;
import pl.dramelix.atos.AtosPreferences;
import pl.dramelix.atos.AtosState;
import pl.dramelix.atos.CalendarActivity;
import pl.dramelix.atos.CarsActivity;
import pl.dramelix.atos.DriverDataActivity;
import pl.dramelix.atos.DriverPhotoActivity;
import pl.dramelix.atos.GoToZoneActivity;
import pl.dramelix.atos.InvoicesActivity;
import pl.dramelix.atos.LoginActivity;
import pl.dramelix.atos.ManualActivity;
import pl.dramelix.atos.MessagesActivity;
import pl.dramelix.atos.NetworkTestActivity;
import pl.dramelix.atos.OpenOrdersActivity;
import pl.dramelix.atos.OutsideQueueActivity;
import pl.dramelix.atos.PickDatesActivity;
import pl.dramelix.atos.R;
import pl.dramelix.atos.SelectDestZoneActivity;
import pl.dramelix.atos.SettlementsActivity;
import pl.dramelix.atos.adapter.MenuItemAdapter;
import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.MenuItemDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

/**
 * Serves as both the adapter's click handler and the AtosService listener, so every request
 * started here reports back to the two handler methods at the end of the class.
 */
public class MenuDriverActivity extends AppCompatActivity implements MenuItemAdapter.ItemClickHandler, AtosServiceResponseListener {

    /**
     * Tile ids carried by MenuItemDTO to the adapter and handed back to onItemClick. They name
     * actions, not grid positions; tile order comes only from the order of adds in
     * getMenuItemAdapter. Each value must stay distinct, because onItemClick and
     * handleServiceResponse compare them by equality. SUB_MENU_DRIVER_FORWARDED_TO and
     * SUB_MENU_DRIVER_FORWARDED_FROM never become tiles; only the buttons of the open-orders
     * dialog store them in driverMenuAction.
     */
    public static final int MENU_DRIVER_OPEN_ORDERS = 0;
    public static final int MENU_DRIVER_PLANNED_ORDERS = 1;
    public static final int MENU_DRIVER_ORDER_HISTORY = 2;
    public static final int MENU_DRIVER_PRIORITY = 3;
    public static final int MENU_DRIVER_GO_TO_ZONE = 4;
    public static final int MENU_DRIVER_BREAK = 5;
    public static final int MENU_DRIVER_LOGOUT = 6;
    public static final int MENU_DRIVER_BREAK_OUT_CITY = 7;
    public static final int MENU_DRIVER_MESSAGES = 8;
    public static final int MENU_DRIVER_CALENDAR = 9;
    public static final int MENU_DRIVER_ALL_OPEN_ORDERS = 10;
    public static final int SUB_MENU_DRIVER_FORWARDED_TO = 11;
    public static final int SUB_MENU_DRIVER_FORWARDED_FROM = 12;
    public static final int MENU_DRIVER_OUTSIDE_QUEUE = 13;
    public static final int MENU_DRIVER_PREFERENCES = 14;
    public static final int MENU_DRIVER_BREAK_TAXI_STOP = 15;
    public static final int MENU_DRIVER_SWITCH_OUTSIDE = 16;
    public static final int MENU_DRIVER_NETWORK_TEST = 17;
    public static final int MENU_DRIVER_MANUAL = 18;
    public static final int MENU_DRIVER_CARS = 19;
    public static final int MENU_DRIVER_PHOTO = 20;
    public static final int MENU_DRIVER_FINISHING_UP = 21;
    public static final int MENU_DRIVER_CRON_ORDERS = 22;
    public static final int MENU_DRIVER_DATA = 23;
    public static final int MENU_DRIVER_SWITCH_CLASS = 24;
    public static final int MENU_DRIVER_SELECT_DEST_ZONE = 25;
    public static final int MENU_DRIVER_SETTLEMENTS = 26;
    public static final int MENU_DRIVER_INVOICES = 27;

    RecyclerView recyclerViewMenuDriver;
    /**
     * Label and dialog question for each of the three break tiles. onCreate fills them with
     * resource defaults and then lets intent extras replace them, so the launching screen can
     * supply different wording for the same tile.
     */
    String breakOptionText;
    String breakDialogContent;
    String breakOutCityOptionText;
    String breakOutCityDialogContent;
    String breakTaxiStopOptionText;
    String breakTaxiStopDialogContent;
    /**
     * Static tap latch: once true, onItemClick ignores every tap. Because it is static it outlives
     * the instance, so onCreate must reset it. While a dialog opened by a tap is showing, the grid
     * stays inert and only the dialog's buttons can act.
     */
    private static boolean userClicked;
    /**
     * Holds the tile or dialog choice that started the pending request; handleServiceResponse
     * reads it to pick the list screen. It starts at -1, which matches no constant, so a list
     * reply that arrives before any tap opens nothing.
     */
    private int driverMenuAction = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_driver);
        UIUtils.applyGoogleInsets(findViewById(R.id.clMenuDriver));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.menu_driver));

        // Defaults are set first so the fields hold text even when the intent has no extras. The
        // getString calls below repeat the same defaults for any key missing from a bundle that
        // does exist.
        breakOptionText = getString(R.string.menu_driver_break_on);
        breakDialogContent = getString(R.string.break_on_question);
        breakOutCityOptionText = getString(R.string.menu_driver_break_out_city_on);
        breakOutCityDialogContent = getString(R.string.break_out_city_on_question);
        breakTaxiStopOptionText = getString(R.string.menu_driver_break_taxi_stop_on);
        breakTaxiStopDialogContent = getString(R.string.break_taxi_stop_on_question);
        // getExtras() is null when the intent carries no extras at all. Each key falls back on its
        // own, so a bundle holding only "break_text" changes that one label and leaves the rest at
        // their defaults.
        if(getIntent().getExtras() != null) {
            breakOptionText = getIntent().getExtras().getString("break_text", getString(R.string.menu_driver_break_on));
            breakDialogContent = getIntent().getExtras().getString("break_question", getString(R.string.break_on_question));
            breakOutCityOptionText = getIntent().getExtras().getString("out_city_text", getString(R.string.menu_driver_break_out_city_on));
            breakOutCityDialogContent = getIntent().getExtras().getString("out_city_question", getString(R.string.break_out_city_on_question));
            breakTaxiStopOptionText = getIntent().getExtras().getString("taxi_stop_text", getString(R.string.menu_driver_break_taxi_stop_on));
            breakTaxiStopDialogContent = getIntent().getExtras().getString("taxi_stop_question", getString(R.string.break_taxi_stop_on_question));
        }

        recyclerViewMenuDriver = findViewById(R.id.recyclerViewMenuDriver);


        // number of columns
        int spanCount = 2;
        // vertical scroll
        int orientation = RecyclerView.VERTICAL;
        // false -> display elements from the first, true -> display elements from the last
        boolean reverseLayout = false;
        // new instance of GridLayoutManager
        GridLayoutManager gridLayoutManager;
        gridLayoutManager = new GridLayoutManager(this, spanCount, orientation, reverseLayout);
        recyclerViewMenuDriver.setLayoutManager(gridLayoutManager);

        // The adapter receives this activity as its click handler, so taps come back to
        // onItemClick carrying the tile id.
        recyclerViewMenuDriver.setAdapter(getMenuItemAdapter());
        // Reset here because the latch is static and an earlier menu instance may have left it
        // true.
        userClicked = false;
        // Sent on every creation. The grid is drawn first from the cached ksef flag, and
        // handleServiceResponse rebuilds it only if the reply disagrees.
        AtosService.getInstance(this).ksefStatus(this);
    }

    /**
     * Builds the tile list from AtosState on every call, in display order, two tiles per row.
     * Conditions are read fresh each time, so calling it again after a state change gives a
     * current grid; the ksef reply handler relies on this. Eleven tiles are always added, and the
     * rest depend on settings.
     */
    private MenuItemAdapter getMenuItemAdapter() {
        Context context = getApplicationContext();
        List<MenuItemDTO> menuItemDTOList = new ArrayList<>();
        // The outside/inside toggle appears only when fiscal mode is on and the automatic tariff
        // switch is off. Its label names the state the tap will switch to, read from the current
        // order's outside-city flag.
        if(AtosState.isFiscalEnabled(context) && !AtosState.getAutoTariffSwitch(context))
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_SWITCH_OUTSIDE, R.drawable.menu_item_background_green,
                    getString(AtosState.getCurrentOrderOutsideCity(context) ? R.string.menu_driver_switch_inside : R.string.menu_driver_switch_outside)));
        // Shown only when class switching is enabled and the class feature value is positive. A
        // current class above zero shows the normal label, and zero or below shows the reserve
        // label, which matches the value onItemClick later sends.
        if(AtosState.getDriverSwitchClassEnabled(context) && AtosState.getUseDriverClassEnabled(context) > 0) {
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_SWITCH_CLASS, R.drawable.menu_item_background_green,
                    getString(AtosState.getDriverClass(context) > 0 ? R.string.menu_driver_switch_class_normal : R.string.menu_driver_switch_class_reserve)));
        }
        // Added unconditionally, like the history, cars, messages, destination-zone, photo,
        // preferences, driver-data, manual and logout tiles.
        menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_OPEN_ORDERS, R.drawable.menu_item_background_green, getString(R.string.menu_driver_my_open_orders)));
        menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_ORDER_HISTORY, R.drawable.menu_item_background_green, getString(R.string.menu_driver_order_history)));
        // This tile is always added and only its label changes. onItemClick opens the same dialog
        // in both cases, showing the all-open button only when this setting is on.
        if(AtosState.getIsDisplayAllOpenEnabled(context))
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_ALL_OPEN_ORDERS, R.drawable.menu_item_background_green, getString(R.string.menu_driver_all_open_orders)));
        else
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_ALL_OPEN_ORDERS, R.drawable.menu_item_background_green, getString(R.string.menu_driver_forwarded_open_orders)));
        if(AtosState.isForwardCronEnabled(context))
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_CRON_ORDERS, R.drawable.menu_item_background_grey, getString(R.string.menu_driver_forwarded_cron_orders)));
        if(AtosState.getDisplayPlannedEnabled(context))
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_PLANNED_ORDERS, R.drawable.menu_item_background_green, getString(R.string.menu_driver_planned_orders)));
        menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_CARS, R.drawable.menu_item_background_green, getString(R.string.menu_driver_cars)));
        menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_MESSAGES, R.drawable.menu_item_background_green, getString(R.string.menu_driver_messages)));
        if(AtosState.isPriorityEnabled(context))
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_PRIORITY, R.drawable.menu_item_background_blue, getString(R.string.menu_driver_use_priority)));
        if(AtosState.getFinishingUpEnabled(context))
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_FINISHING_UP, R.drawable.menu_item_background_orange, getString(R.string.menu_driver_finishing_up)));
        // Go-to-zone is hidden while automatic zone switching is on.
        if(AtosState.isGoToZoneEnabled(context) && !AtosState.getAutoZoneSwitch(context))
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_GO_TO_ZONE, R.drawable.menu_item_background_grey, getString(R.string.menu_driver_go_to_zone)));
        menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_SELECT_DEST_ZONE, R.drawable.menu_item_background_grey, getString(R.string.menu_driver_select_dest_zone)));
        // Break tiles take their labels from the fields filled by the intent extras, not straight
        // from resources.
        if(AtosState.isBreakEnabled(context))
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_BREAK, R.drawable.menu_item_background_yellow, breakOptionText));
        if(AtosState.isBreakOutCityEnabled(context))
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_BREAK_OUT_CITY, R.drawable.menu_item_background_yellow, breakOutCityOptionText));
        if(AtosState.isBreakTaxiStopEnabled(context))
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_BREAK_TAXI_STOP, R.drawable.menu_item_background_yellow, breakTaxiStopOptionText));
        if(AtosState.getDisplayOutsideQueueEnabled(context))
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_OUTSIDE_QUEUE, R.drawable.menu_item_background_green, getString(R.string.menu_driver_outside_queue)));
        if(AtosState.getCalendarAvailable(context))
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_CALENDAR, R.drawable.menu_item_background_green, getString(R.string.menu_driver_calendar)));
        menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_PHOTO, R.drawable.menu_item_background_green, getString(R.string.menu_driver_photo)));
        menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_PREFERENCES, R.drawable.menu_item_background_teal, getString(R.string.menu_driver_preferences)));
        // The network test tile exists only in service mode.
        if(AtosState.getServiceMode(context))
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_NETWORK_TEST, R.drawable.menu_item_background_red, getString(R.string.menu_network_test)));
        menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_DATA, R.drawable.menu_item_background_green, getString(R.string.driver_data)));
        // Settlements appears with either cashless or ksef, while Invoices needs ksef alone.
        // Example: with cashless off, a ksef reply of true adds both tiles when the grid is
        // rebuilt.
        if(AtosState.isCashlessEnabled(context) || AtosState.isKsefAvailable(context))
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_SETTLEMENTS, R.drawable.menu_item_background_teal, getString(R.string.settlements_title)));
        if(AtosState.isKsefAvailable(context))
            menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_INVOICES, R.drawable.menu_item_background_teal, getString(R.string.invoices_title)));
        menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_MANUAL, R.drawable.menu_item_background_green, getString(R.string.menu_manual)));
        menuItemDTOList.add(new MenuItemDTO(MENU_DRIVER_LOGOUT, R.drawable.menu_item_background_red, getString(R.string.menu_driver_logout)));
        return new MenuItemAdapter(menuItemDTOList, this);
    }

    /**
     * Returns false, after a toast and finish(), when the driver is on a break of a type other
     * than action. A null action matches no type, so any active break blocks it. Checks run in the
     * order break, out-city, taxi stop, and the first mismatch wins. Example: onBreak true with
     * action BREAK passes the first check, so the break dialog can still open, while the same
     * state with action null stops at the first check.
     */
    private boolean isNotOnBreak(@Nullable AtosState.DriverBreakTypes action) {
        if(AtosState.onBreak && action != AtosState.DriverBreakTypes.BREAK) {
            Toast.makeText(this, getString(R.string.on_break), Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        if(AtosState.onBreakOutCity && action != AtosState.DriverBreakTypes.OUT_CITY) {
            Toast.makeText(this, getString(R.string.out_city), Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        if(AtosState.onBreakTaxiStop && action != AtosState.DriverBreakTypes.TAXI_STOP) {
            Toast.makeText(this, getString(R.string.taxi_stop), Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        return true;
    }

    /**
     * Dispatches a tap by tile id. Branches that open a screen finish the menu at once. Branches
     * that send a request keep it open until the reply or error arrives. Branches that show a
     * dialog leave the latch set, so only the dialog's buttons can continue.
     */
    @Override
    public void onItemClick(int menuItemId) {
        if(!userClicked) {
            userClicked = true;
            driverMenuAction = menuItemId;
            // The list requests only record the id here; handleServiceResponse decides which list
            // screen to open.
            if(menuItemId == MENU_DRIVER_CRON_ORDERS) {
                AtosService.getInstance(this).getForwardedCronOrders(this);
            } else if(menuItemId == MENU_DRIVER_NETWORK_TEST) {
                startActivity(new Intent(this, NetworkTestActivity.class));
                finish();
            } else if(menuItemId == MENU_DRIVER_SWITCH_OUTSIDE) {
                // Flips the local flag without sending a request. The tile label reflects the
                // change the next time the menu is built.
                AtosState.setCurrentOrderOutsideCity(getApplicationContext(), !AtosState.getCurrentOrderOutsideCity(getApplicationContext()));
                finish();
            } else if(menuItemId == MENU_DRIVER_OPEN_ORDERS) {
                AtosService.getInstance(this).getOpenOrders(this);
            } else if(menuItemId == MENU_DRIVER_PLANNED_ORDERS) {
                AtosService.getInstance(this).getPlannedOrders(this);
            } else if(menuItemId == MENU_DRIVER_ORDER_HISTORY) {
                // Order history first goes through a date picker screen.
                startActivity(new Intent(this, PickDatesActivity.class));
                finish();
            } else if(menuItemId == MENU_DRIVER_GO_TO_ZONE) {
                // A null action means any active break blocks the zone screen.
                if(isNotOnBreak(null)) {
                    startActivity(new Intent(this, GoToZoneActivity.class));
                    finish();
                }
            } else if(menuItemId == MENU_DRIVER_SELECT_DEST_ZONE) {
                startActivity(new Intent(this, SelectDestZoneActivity.class));
                finish();
            } else if(menuItemId == MENU_DRIVER_BREAK) {
                // The matching break type passes the check, so this tile still works while that
                // same break is on.
                if(isNotOnBreak(AtosState.DriverBreakTypes.BREAK))
                    confirmBreak();
            } else if(menuItemId == MENU_DRIVER_PRIORITY) {
                if(isNotOnBreak(null))
                    confirmPriority();
            } else if(menuItemId == MENU_DRIVER_LOGOUT) {
                // No break check here, so logout is offered during a break.
                confirmLogout();
            } else if(menuItemId == MENU_DRIVER_BREAK_OUT_CITY) {
                if(isNotOnBreak( AtosState.DriverBreakTypes.OUT_CITY))
                    confirmBreakOutCity();
            } else if(menuItemId == MENU_DRIVER_BREAK_TAXI_STOP) {
                if(isNotOnBreak(AtosState.DriverBreakTypes.TAXI_STOP))
                    confirmBreakTaxiStop();
            } else if(menuItemId == MENU_DRIVER_MESSAGES) {
                startActivity(new Intent(this, MessagesActivity.class));
                finish();
            } else if(menuItemId == MENU_DRIVER_CARS) {
                startActivity(new Intent(this, CarsActivity.class));
                finish();
            } else if(menuItemId == MENU_DRIVER_CALENDAR) {
                startActivity(new Intent(this, CalendarActivity.class));
                finish();
            } else if(menuItemId == MENU_DRIVER_ALL_OPEN_ORDERS) {
                // Not cancelable, so the dialog closes only through its buttons. Each request
                // button overwrites driverMenuAction with its sub-choice so the reply opens the
                // matching list, and Cancel closes the menu.
                DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
                AlertDialog alertDialog = dialogConfirm.getDialog();
                alertDialog.setCancelable(false);
                // The same setting that chose the tile label decides the dialog title and whether
                // the all-open button exists.
                if(AtosState.getIsDisplayAllOpenEnabled(getApplicationContext()))
                    dialogConfirm.setTitle(getString(R.string.menu_driver_all_open_orders_select));
                else
                    dialogConfirm.setTitle(getString(R.string.menu_driver_forwarded_open_orders_select));
                dialogConfirm.setMessage(getString(R.string.menu_driver_all_open_orders_select_info));
                if(AtosState.getIsDisplayAllOpenEnabled(getApplicationContext()))
                    dialogConfirm.setPositiveButton(true, getString(R.string.all_open), v -> {
                        driverMenuAction = MENU_DRIVER_ALL_OPEN_ORDERS;
                        AtosService.getInstance(this).getAllOpenOrders(this);
                        alertDialog.dismiss();
                    });
                else dialogConfirm.setPositiveButton(false, null, null);
                dialogConfirm.setAuxButton(true, getString(R.string.forwarded_to_me), v -> {
                    driverMenuAction = SUB_MENU_DRIVER_FORWARDED_TO;
                    AtosService.getInstance(this).getForwardedToOrders(this);
                    alertDialog.dismiss();
                });
                dialogConfirm.setNegativeButton(true, getString(R.string.forwarded_from_me), v -> {
                    driverMenuAction = SUB_MENU_DRIVER_FORWARDED_FROM;
                    AtosService.getInstance(this).getForwardedFromOrders(this);
                    alertDialog.dismiss();
                });
                dialogConfirm.setNeutralButton(true, getString(R.string.cancel), v -> {
                    alertDialog.dismiss();
                    finish();
                });
                alertDialog.show();
            } else if(menuItemId == MENU_DRIVER_OUTSIDE_QUEUE) {
                startActivity(new Intent(this, OutsideQueueActivity.class));
                finish();
            } else if(menuItemId == MENU_DRIVER_PREFERENCES) {
                startActivity(new Intent(this, AtosPreferences.class));
                finish();
            } else if(menuItemId == MENU_DRIVER_PHOTO) {
                startActivity(new Intent(this, DriverPhotoActivity.class));
                finish();
            } else if(menuItemId == MENU_DRIVER_MANUAL) {
                startActivity(new Intent(this, ManualActivity.class));
                finish();
            } else if(menuItemId == MENU_DRIVER_FINISHING_UP) {
                // Closes the menu without waiting; the reply is still delivered to
                // handleServiceResponse with this activity as listener.
                AtosService.getInstance(getApplicationContext()).finishingUp(this);
                finish();
            } else if(menuItemId == MENU_DRIVER_DATA) {
                startActivity(new Intent(this, DriverDataActivity.class));
                finish();
            } else if(menuItemId == MENU_DRIVER_SETTLEMENTS){
                startActivity(new Intent(this, SettlementsActivity.class));
                finish();
            } else if(menuItemId == MENU_DRIVER_INVOICES) {
                startActivity(new Intent(this, InvoicesActivity.class));
                finish();
            } else if(menuItemId == MENU_DRIVER_SWITCH_CLASS) {
                // Non-cancelable confirmation whose message names the class the driver will switch
                // to. Only Confirm and Cancel are visible.
                DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
                AlertDialog alertDialog = dialogConfirm.getDialog();
                alertDialog.setCancelable(false);
                dialogConfirm.setTitle(getString(R.string.menu_driver_change_class));
                dialogConfirm.setMessage(getString(AtosState.getDriverClass(getApplicationContext()) > 0 ? R.string.menu_driver_switch_class_normal : R.string.menu_driver_switch_class_reserve));
                dialogConfirm.setPositiveButton(true, getString(R.string.confirm), v -> {
                    // Sends the opposite class as a string: a current class above zero sends "0",
                    // and zero or below sends "1". Example: class 2 gives "0" and class 0 gives
                    // "1". The class is read at confirm time, not when the dialog opened.
                    AtosService.getInstance(this).switchDriverClass(AtosState.getDriverClass(getApplicationContext()) > 0 ? "0" : "1", this);
                    alertDialog.dismiss();
                });
                dialogConfirm.setAuxButton(false, null, null);
                dialogConfirm.setNegativeButton(false, null, null);
                dialogConfirm.setNeutralButton(true, getString(R.string.cancel), v -> {
                    alertDialog.dismiss();
                    finish();
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Asks before sending the break request. Yes dismisses the dialog and sends the request, and
     * the menu stays open until the reply closes it. No closes the menu. The title always uses the
     * break-on resource, while the message is the possibly intent-supplied question. The neutral
     * button is hidden.
     */
    private void confirmBreak() {
        DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
        AlertDialog alertDialog = dialogConfirm.getDialog();
        dialogConfirm.setTitle(getString(R.string.menu_driver_break_on));
        dialogConfirm.setMessage( breakDialogContent);
        dialogConfirm.setPositiveButton(true, null, v -> {
            alertDialog.dismiss();
            AtosService.getInstance(getApplicationContext()).driverBreak(this);
        });
        dialogConfirm.setNegativeButton(true, null, v -> {
            alertDialog.dismiss();
            finish();
        });
        dialogConfirm.setNeutralButton(false, null, null);
        alertDialog.show();
    }

    /**
     * Same flow as confirmBreak for the out-of-city break, with its own title and question.
     */
    private void confirmBreakOutCity() {
        DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
        AlertDialog alertDialog = dialogConfirm.getDialog();
        dialogConfirm.setTitle(getString(R.string.menu_driver_break_out_city_on));
        dialogConfirm.setMessage(breakOutCityDialogContent);
        dialogConfirm.setPositiveButton(true, null, v -> {
            alertDialog.dismiss();
            AtosService.getInstance(getApplicationContext()).driverBreakOutCity(this);
        });
        dialogConfirm.setNegativeButton(true, null, v -> {
            alertDialog.dismiss();
            finish();
        });
        dialogConfirm.setNeutralButton(false, null, null);
        alertDialog.show();
    }

    /**
     * Same flow as confirmBreak for the taxi-stop break, with its own title and question.
     */
    private void confirmBreakTaxiStop() {
        DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
        AlertDialog alertDialog = dialogConfirm.getDialog();
        dialogConfirm.setTitle(getString(R.string.menu_driver_break_taxi_stop_on));
        dialogConfirm.setMessage(breakTaxiStopDialogContent);
        dialogConfirm.setPositiveButton(true, null, v -> {
            alertDialog.dismiss();
            AtosService.getInstance(getApplicationContext()).driverBreakTaxiStop(this);
        });
        dialogConfirm.setNegativeButton(true, null, v -> {
            alertDialog.dismiss();
            finish();
        });
        dialogConfirm.setNeutralButton(false, null, null);
        alertDialog.show();
    }

    /**
     * Same two-button flow, sending the priority request on Yes.
     */
    private void confirmPriority() {
        DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
        AlertDialog alertDialog = dialogConfirm.getDialog();
        dialogConfirm.setTitle(getString(R.string.menu_driver_use_priority));
        dialogConfirm.setMessage(getString(R.string.use_priority_question));
        dialogConfirm.setPositiveButton(true, null, v -> {
            alertDialog.dismiss();
            AtosService.getInstance(getApplicationContext()).driverPriority(this);
        });
        dialogConfirm.setNegativeButton(true, null, v -> {
            alertDialog.dismiss();
            finish();
        });
        dialogConfirm.setNeutralButton(false, null, null);
        alertDialog.show();
    }

    /**
     * Yes leads to logout(). The interactionComplete flag stops a second Yes tap from running it
     * twice before the dialog disappears. No closes the menu. The neutral and aux buttons are
     * hidden.
     */
    private void confirmLogout() {
        DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
        AlertDialog alertDialog = dialogConfirm.getDialog();
        dialogConfirm.setTitle(getString(R.string.menu_driver_logout));
        dialogConfirm.setMessage(getString(R.string.logout_question));
        dialogConfirm.setPositiveButton(true, null, v -> {
            alertDialog.dismiss();
            if(!dialogConfirm.interactionComplete) {
                dialogConfirm.interactionComplete = true;
                logout();
            }
        });
        dialogConfirm.setNegativeButton(true, null, v -> {
            alertDialog.dismiss();
            finish();
        });
        dialogConfirm.setNeutralButton(false, null, null);
        dialogConfirm.setAuxButton(false,null, null);
        alertDialog.show();
    }

    /**
     * Only raises the shared AtosState.quitApp flag and closes the menu; no request is sent from
     * here.
     */
    private void logout() {
        AtosState.quitApp = true;
        finish();
    }

    /**
     * Delivers a "STOP" action to AtosGpsService. On API 26 and above it goes through
     * startForegroundService, and below that through startService.
     */
    private void stopGpsService() {
        Intent intent = new Intent(this.getApplicationContext(), AtosGpsService.class);
        intent.setAction("STOP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }

    /**
     * Every branch below ends in the finish() at the bottom, except KSEF_STATUS, which returns
     * early. That check runs in the background, so the menu stays open after it. For the list
     * requests the activity closes whether or not a list was opened.
     */
    @Override
    public void handleServiceResponse(int requestId, JSONObject jsonObject) {
        // Reply to the ksefStatus request sent in onCreate.
        if(requestId == AtosService.Action.KSEF_STATUS) {
            // optBoolean makes a missing "success" field count as false instead of throwing.
            boolean ksefAvail = jsonObject.optBoolean("success", false);
            // Rebuilds only when availability changes, so an unchanged reply leaves the grid as it
            // is. Example: cached false and reply true stores true and installs a new adapter with
            // the ksef-dependent tiles.
            if(ksefAvail != AtosState.isKsefAvailable(getApplicationContext())) {
                AtosState.setKsefAvailable(ksefAvail, getApplicationContext());
                recyclerViewMenuDriver.setAdapter(getMenuItemAdapter());
            }
            return;
        } else if(requestId == AtosService.Action.GET_OPEN_ORDERS || requestId == AtosService.Action.GET_PLANNED_ORDERS ||
                requestId == AtosService.Action.GET_FORWARDED_CRON_ORDERS || requestId == AtosService.Action.GET_ALL_OPEN_ORDERS ||
                requestId == AtosService.Action.GET_FORWARDED_TO_ORDERS || requestId == AtosService.Action.GET_FORWARDED_FROM_ORDERS) {
            // Stays null unless the reply has success true and "message" is an array; a null value
            // skips opening any list.
            JSONArray jsonArray = null;
            try {
                // Read before "success" so a failure can show the server's text. A missing
                // "message" or "success" throws and shows the generic parse error. So does success
                // true with a "message" that is not an array, because getJSONArray throws.
                String msg = jsonObject.getString("message");
                if(jsonObject.getBoolean("success"))
                    jsonArray = jsonObject.getJSONArray("message");
                else
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
            }
            if(jsonArray != null) {
                // driverMenuAction picks the list screen, and each kind passes its own action
                // string to OpenOrdersActivity: cron "-6", own open "0", planned "-2", all open
                // "-3", forwarded to "-4", forwarded from "-5". Only that string goes in the
                // intent, not the array. An empty array shows a toast instead of opening a screen.
                if(driverMenuAction == MENU_DRIVER_CRON_ORDERS) {
                    if(jsonArray.length() == 0)
                        Toast.makeText(this, getString(R.string.no_cron_orders), Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, OpenOrdersActivity.class);
                        intent.setAction("-6");
                        startActivity(intent);
                    }
                } if(driverMenuAction == MENU_DRIVER_OPEN_ORDERS) {
                    if(jsonArray.length() == 0)
                        Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, OpenOrdersActivity.class);
                        intent.setAction("0");
                        startActivity(intent);
                    }
                } else if(driverMenuAction == MENU_DRIVER_PLANNED_ORDERS) {
                    if(jsonArray.length() == 0)
                        Toast.makeText(this, getString(R.string.no_planned_orders), Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, OpenOrdersActivity.class);
                        intent.setAction("-2");
                        startActivity(intent);
                    }
                } else if(driverMenuAction == MENU_DRIVER_ALL_OPEN_ORDERS) {
                    if(jsonArray.length() == 0)
                        Toast.makeText(this, getString(R.string.no_orders), Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, OpenOrdersActivity.class);
                        intent.setAction("-3");
                        startActivity(intent);
                    }
                } else if(driverMenuAction == SUB_MENU_DRIVER_FORWARDED_TO) {
                    if(jsonArray.length() == 0)
                        Toast.makeText(this, getString(R.string.no_orders), Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, OpenOrdersActivity.class);
                        intent.setAction("-4");
                        startActivity(intent);
                    }
                } else if(driverMenuAction == SUB_MENU_DRIVER_FORWARDED_FROM) {
                    if(jsonArray.length() == 0)
                        Toast.makeText(this, getString(R.string.no_orders), Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, OpenOrdersActivity.class);
                        intent.setAction("-5");
                        startActivity(intent);
                    }
                }
            }
            finish();
        } else if(requestId == AtosService.Action.DRIVER_LOGOUT) {
            try {
                if(jsonObject.getBoolean("success")) {
                    stopGpsService();
                    // apply() queues the preference removal and returns without waiting for the
                    // write.
                    getSharedPreferences(getString(R.string.atos_preferences), MODE_PRIVATE).edit()
                            .remove("atos_pin")
                            .apply();
                    AtosService.getInstance(getApplicationContext()).clearToken();
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                } else
                    Toast.makeText(this, getString(R.string.you_have_open_orders), Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
            }
        } else if(requestId == AtosService.Action.DRIVER_PRIORITY) {
            try{
                // Success shows a literal "OK!", and failure shows the server's message text.
                String msg = jsonObject.getString("message");
                if(jsonObject.getBoolean("success")){
                    Toast.makeText(this, "OK!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } catch(JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
            }
        } else if(requestId == AtosService.Action.DRIVER_BREAK) {
            try {
                String msg = jsonObject.getString("message");
                if(jsonObject.getBoolean("success")) {
                    // A successful reply carries a status code in "message". "break_on" and
                    // "break_off" set the shared onBreak flag that isNotOnBreak reads.
                    // "open_orders" and "incorrect_break_type" only show a toast. Any other code
                    // changes nothing.
                    if(msg.equals("open_orders")) {
                        Toast.makeText(this, getString(R.string.you_have_open_orders), Toast.LENGTH_LONG).show();
                    } else if(msg.equals("break_on")) {
                        AtosState.onBreak = true;
                    } else if(msg.equals("break_off")) {
                        AtosState.onBreak = false;
                    } else if(msg.equals("incorrect_break_type")) {
                        Toast.makeText(this, getString(R.string.other_break_enabled), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Two known failure codes map to local strings; any other text is shown as the
                    // server sent it.
                    if(msg.equals("break_limit"))
                        Toast.makeText(this, getString(R.string.break_limit), Toast.LENGTH_LONG).show();
                    else if(msg.equals("break_minimum_orders"))
                        Toast.makeText(this, getString(R.string.break_minimum_orders), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
            }
        } else if(requestId == AtosService.Action.DRIVER_BREAK_OUT_CITY) {
            try {
                String msg = jsonObject.getString("message");
                if(jsonObject.getBoolean("success")) {
                    // For this break type the success-side refusal code is "no_open_orders"
                    // instead of "open_orders". Failures always show the server's text.
                    if(msg.equals("no_open_orders")) {
                        Toast.makeText(this, getString(R.string.you_have_no_open_orders), Toast.LENGTH_LONG).show();
                    } else if(msg.equals("break_on")) {
                        AtosState.onBreakOutCity = true;
                    } else if(msg.equals("break_off")) {
                        AtosState.onBreakOutCity = false;
                    } else if(msg.equals("incorrect_break_type")) {
                        Toast.makeText(this, getString(R.string.other_break_enabled), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
            }
        } else if(requestId == AtosService.Action.DRIVER_BREAK_TAXI_STOP) {
            try {
                String msg = jsonObject.getString("message");
                if(jsonObject.getBoolean("success")) {
                    // Same codes as the plain break, toggling onBreakTaxiStop instead.
                    if(msg.equals("open_orders")) {
                        Toast.makeText(this, getString(R.string.you_have_open_orders), Toast.LENGTH_LONG).show();
                    } else if(msg.equals("break_on")) {
                        AtosState.onBreakTaxiStop = true;
                    } else if(msg.equals("break_off")) {
                        AtosState.onBreakTaxiStop = false;
                    } else if(msg.equals("incorrect_break_type")) {
                        Toast.makeText(this, getString(R.string.other_break_enabled), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
            }
        } else if(requestId == AtosService.Action.FINISHING_UP) {
            try{
                String msg = jsonObject.getString("message");
                // Success shows the local ok string, and failure shows the server's message.
                if(jsonObject.getBoolean("success")){
                    Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } catch(JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
            }
        } else if(requestId == AtosService.Action.SWITCH_DRIVER_CLASS) {
            try{
                String msg = jsonObject.getString("message");
                // The reply does not update AtosState here, so the tile and dialog labels keep
                // following getDriverClass.
                if(jsonObject.getBoolean("success")){
                    Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } catch(JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }

    @Override
    public void handleResponseError(int requestId, int statusCode, String error) {
        // Errors for KSEF_STATUS are silent and keep the menu open. Every other error shows a
        // toast and closes the activity.
        if(requestId == AtosService.Action.KSEF_STATUS) return;
        // The same parse-error text is shown whatever statusCode and error contain.
        Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
        finish();
    }
}
