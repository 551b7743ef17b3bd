/*
 * Lists taxi orders fetched through AtosService and lets the driver run one operation on a chosen
 * order. The operation is picked by the intent action string, matched against the Action
 * constants. onCreate resolves the action, sets the title and sends one list request. The service
 * answers through handleServiceResponse or handleResponseError, which fill the RecyclerView with
 * an OrderAdapter whose row taps come back to onOrderSelected. That method acts at once through
 * executeAction, asks first through confirmAction, the blacklist dialogs or other DialogConfirm
 * prompts, or opens another activity. Later service replies land in the same handler and usually
 * finish the screen, while the forwarded-cron list also re-polls on a CountDownTimer that onPause
 * cancels and onResume re-arms.
 */
package pl.dramelix.atos;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.adapter.OrderAdapter;
import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.TaxiOrderDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.CashlessUtils;
import pl.dramelix.atos.utils.UIUtils;

/**
 * Implements OrderAdapter.OrderClickHandler so row taps reach onOrderSelected, and
 * AtosServiceResponseListener so every AtosService call that passes this activity reports back
 * here, told apart only by its integer request code.
 */
public class OpenOrdersActivity extends AppCompatActivity implements OrderAdapter.OrderClickHandler, AtosServiceResponseListener {

    private static final String TAG = "ATOS/OpenOrders";
    private RecyclerView rv_orders;
    /**
     * Spinner shown while a list request started in onCreate is pending; both response callbacks
     * hide it first, whichever request answered.
     */
    private ProgressBar progress;
    /**
     * Shows how much of the current refresh countdown has elapsed, on a 0 to 100 scale; it is made
     * visible only by scheduleRefreshTimer, so it stays in its layout state for every other
     * action.
     */
    private ProgressBar refreshProgressBar;
    /**
     * Set once in onCreate from the intent action and replaced by DISPLAY_ONLY when null or empty,
     * so it is never null afterwards; the switches on it in onFinish, onOrderSelected and
     * executeAction depend on that, because switching on a null String throws
     * NullPointerException.
     */
    private String action;
    private TextView tvOrderSum;
    private TextView tvOrderAmount;
    private TextView tvCardSum;
    private TextView tvCardAmount;
    private TextView tvCashSum;
    private TextView tvCashAmount;
    private TextView tvOtherSum;
    private TextView tvOtherAmount;
    private TextView tvPrepaidSum;
    private TextView tvPrepaidAmount;
    /**
     * Null until scheduleRefreshTimer first runs for the forwarded-cron action; at most one
     * countdown is live, because scheduling cancels the previous one before building the next.
     */
    private CountDownTimer countDownTimer;
    /**
     * Records whether the last countdown scheduled was the 1 second one, so scheduleRefreshTimer
     * can refuse a second quick one in a row.
     */
    private boolean usedQuickRefresh = false;
    /**
     * Copied from the tapped order when the action is COMPLETE_ORDER_BLACKLIST and read later
     * inside blackListStage2's button callbacks, which receive only the order id, to decide
     * between CashlessCloseActivity and a direct service call.
     */
    private boolean completeBlacklistCashless = false;

    /**
     * Intent action strings that choose the screen title, the list request sent in onCreate and
     * what a row tap does. The per-order operations use values from zero up, and the negative
     * values name list views; actions with no title case keep the activity's default title.
     */
    public interface Action {
        String DISPLAY_ONLY = "0";
        String CLIENT_PICKUP = "1";
        String CLOSE_ORDER = "2";
        String CANCEL_ORDER = "3";
        String FORWARD_TO_ZONE = "4";
        String PLAYBACK_ORDER = "5";
        String CALL_CUSTOMER = "6";
        String PLAN_ORDER = "7";
        String CONFIRM_ORDER = "8";
        String CANCEL_ORDER_BLACKLIST = "9";
        String COMPLETE_ORDER_BLACKLIST = "10";
        String CLOSE_ORDER_PARAGON = "11";
        String CLIENT_SUMMARY = "12";
        String NAV_TO_CLIENT = "13";
        String CLIENT_ONMYWAY = "14";
        String CONFIRM_ORDER_PRICE = "15";
        String DISPLAY_HISTORY_STATS = "16";
        String FORWARD_QUICK = "17";
        String FORWARD_CRON = "18";
        String FORWARD_CRON_ZONES = "19";
        String SET_PRICE = "20";
        String CASHLESS = "21";
        String DISPLAY_PLANNED = "-2";
        String DISPLAY_HISTORY = "-1";
        String DISPLAY_ALL_OPEN = "-3";
        String DISPLAY_FORWARDED_TO = "-4";
        String DISPLAY_FORWARDED_FROM = "-5";
        String DISPLAY_FORWARDED_CRON = "-6";
    }

    /**
     * The null check is needed because a timer exists only after a forwarded-cron schedule; the
     * field is not cleared afterwards, so a later scheduleRefreshTimer simply cancels the stale
     * timer again.
     */
    private void cancelRefreshTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    // Only the forwarded-cron list refreshes itself; a quick (1s) refresh is never used twice in a row.
    private void scheduleRefreshTimer(boolean quick) {
        // Keeps every other action free of both the countdown and the visible refresh bar; the
        // null check runs before equals so the guard itself cannot throw.
        if (action == null || !action.equals(Action.DISPLAY_FORWARDED_CRON)) return;
        refreshProgressBar.setVisibility(View.VISIBLE);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // The bar is reset to empty so each cycle animates up from 0 rather than continuing from
        // the previous cycle's 100.
        animateProgressToValue(0);
        final int thisRefreshTime;
        // Example: quick=true with the flag clear gives 1000 ms and sets the flag; a second
        // quick=true then gives 15000 ms and clears it; any quick=false call gives 15000 ms and
        // also clears the flag.
        if (quick && !usedQuickRefresh) {
            thisRefreshTime = 1000;
            usedQuickRefresh = true;
        } else {
            thisRefreshTime = 15000;
            usedQuickRefresh = false;
        }

        // onFinish does not restart the timer. A new countdown starts only from onResume, the
        // claim dialog's "no" button, or a list response or error for GET_FORWARDED_CRON_ORDERS.
        countDownTimer = new CountDownTimer(thisRefreshTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks come every 1000 ms; the float division keeps the fraction from truncating
                // to 0. Example: with 15000 ms total and 12000 ms left, 12000/15000 = 0.8, which
                // rounds to 80, and 100 - 80 gives 20 percent progress.
                animateProgressToValue(100 - Math.round(((float) millisUntilFinished / (float) thisRefreshTime) * 100f));
            }

            @Override
            public void onFinish() {
                // The last onTick still reports time left, so the bar is filled to 100 here when
                // the countdown actually ends.
                animateProgressToValue(100);
                // Only the forwarded-cron case exists, matching the guard at the top of
                // scheduleRefreshTimer; this background refresh does not show the progress
                // spinner, only the refresh bar.
                switch (action) {
                    case Action.DISPLAY_FORWARDED_CRON:
                        AtosService.getInstance(OpenOrdersActivity.this).getForwardedCronOrders(OpenOrdersActivity.this);
                        break;
                }
            }
        };
        // The CountDownTimer is built on the main thread, so onTick and onFinish run there too and
        // may touch the views directly.
        countDownTimer.start();
    }

    /**
     * ObjectAnimator with a single target value starts from the bar's current progress and drives
     * ProgressBar.setProgress through the "progress" property over 500 ms, easing in and out.
     */
    private void animateProgressToValue(int value) {
        ObjectAnimator animation = ObjectAnimator.ofInt(refreshProgressBar, "progress", value);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_orders);
        UIUtils.applyGoogleInsets(findViewById(R.id.clOpenOrders));
        setSupportActionBar(findViewById(R.id.toolbar));

        progress = findViewById(R.id.progress);
        refreshProgressBar = findViewById(R.id.refreshProgressBar);
        LinearLayout llstats = findViewById(R.id.llOpenOrdersStats);

        tvOrderSum = findViewById(R.id.tvOrderSum);
        tvOrderAmount = findViewById(R.id.tvOrderAmount);
        tvCardSum = findViewById(R.id.tvCardSum);
        tvCardAmount = findViewById(R.id.tvCardAmount);
        tvCashSum = findViewById(R.id.tvCashSum);
        tvCashAmount = findViewById(R.id.tvCashAmount);
        tvOtherSum = findViewById(R.id.tvOtherSum);
        tvOtherAmount = findViewById(R.id.tvOtherAmount);
        tvPrepaidSum = findViewById(R.id.tvPrepaidSum);
        tvPrepaidAmount = findViewById(R.id.tvPrepaidAmount);

        action = getIntent().getAction();
        if (action == null || action.isEmpty()) action = Action.DISPLAY_ONLY;

        // The stats panel is shown only for DISPLAY_HISTORY_STATS; its text views are filled by
        // processStats when the history reply arrives, and stay untouched for every other action.
        if (action.equals(Action.DISPLAY_HISTORY_STATS)) {
            llstats.setVisibility(View.VISIBLE);
        } else {
            llstats.setVisibility(View.GONE);
        }

        // Titles for CALL_CUSTOMER, CONFIRM_ORDER_PRICE, COMPLETE_ORDER_BLACKLIST and
        // FORWARD_CRON_ZONES have no case here, so those screens keep the default activity title.
        switch (action) {
            case Action.DISPLAY_ONLY:
                setTitle("Otwarte zlecenia");
                break;
            case Action.DISPLAY_PLANNED:
                setTitle("Zlecenia zaplanowane");
                break;
            case Action.PLAN_ORDER:
                setTitle(getString(R.string.plan_order));
                break;
            case Action.CONFIRM_ORDER:
                setTitle(getString(R.string.order_confirm));
                break;
            case Action.DISPLAY_HISTORY:
            case Action.DISPLAY_HISTORY_STATS:
                setTitle("Historia zleceń");
                break;
            case Action.CLIENT_ONMYWAY:
                setTitle(getString(R.string.client_onmyway));
                break;
            case Action.NAV_TO_CLIENT:
                setTitle(getString(R.string.menu_order_nav_to_client));
                break;
            case Action.CLOSE_ORDER_PARAGON:
                setTitle(getString(R.string.menu_order_complete_paragon));
                break;
            case Action.CLIENT_SUMMARY:
                setTitle(getString(R.string.menu_order_client_summary));
                break;
            case Action.CANCEL_ORDER_BLACKLIST:
                setTitle(getString(R.string.menu_order_cancel_blacklist));
                break;
            case Action.CLIENT_PICKUP:
                setTitle("Pod adresem");
                break;
            case Action.CLOSE_ORDER:
                setTitle("Zamknięcie zlecenia");
                break;
            case Action.CANCEL_ORDER:
                setTitle("Anulowanie zlecenia");
                break;
            case Action.FORWARD_TO_ZONE:
                setTitle("Przekazanie na strefę");
                break;
            case Action.PLAYBACK_ORDER:
                setTitle("Odtwarzanie nagrania");
                break;
            case Action.DISPLAY_FORWARDED_TO:
                setTitle("Zlecenia przekazane do mnie");
                break;
            case Action.DISPLAY_FORWARDED_FROM:
                setTitle("Zlecenia które przekazałem");
                break;
            case Action.DISPLAY_ALL_OPEN:
                setTitle("Otwarte zlecenia firmy");
                break;
            case Action.FORWARD_QUICK:
                setTitle("Przekazanie zlecenia");
                break;
            case Action.FORWARD_CRON:
                setTitle("Przekazanie wolnemu");
                break;
            case Action.DISPLAY_FORWARDED_CRON:
                setTitle("Zlecenia przekazane wolnemu");
                break;
            case Action.SET_PRICE:
                setTitle(getString(R.string.set_price));
                break;
            case Action.CASHLESS:
                setTitle(getString(R.string.cashless_action));
                break;
        }

        rv_orders = findViewById(R.id.orders_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(OpenOrdersActivity.this);
        rv_orders.setLayoutManager(linearLayoutManager);

        // Each list view fetches its own list, the two history views need a date range, the two
        // confirm actions fetch waiting orders, and every remaining per-order operation falls to
        // the default, which fetches the driver's open orders to choose from.
        switch (action) {
            case Action.DISPLAY_PLANNED:
                AtosService.getInstance(OpenOrdersActivity.this).getPlannedOrders(OpenOrdersActivity.this);
                progress.setVisibility(View.VISIBLE);
                break;
            case Action.DISPLAY_ALL_OPEN:
                AtosService.getInstance(OpenOrdersActivity.this).getAllOpenOrders(OpenOrdersActivity.this);
                progress.setVisibility(View.VISIBLE);
                break;
            case Action.DISPLAY_FORWARDED_TO:
                AtosService.getInstance(OpenOrdersActivity.this).getForwardedToOrders(OpenOrdersActivity.this);
                progress.setVisibility(View.VISIBLE);
                break;
            case Action.DISPLAY_FORWARDED_FROM:
                AtosService.getInstance(OpenOrdersActivity.this).getForwardedFromOrders(OpenOrdersActivity.this);
                progress.setVisibility(View.VISIBLE);
                break;
            case Action.DISPLAY_FORWARDED_CRON:
                AtosService.getInstance(OpenOrdersActivity.this).getForwardedCronOrders(OpenOrdersActivity.this);
                progress.setVisibility(View.VISIBLE);
                break;
            case Action.DISPLAY_HISTORY:
            case Action.DISPLAY_HISTORY_STATS:
                try {
                    // With no extras at all, no request is sent and the spinner stays hidden,
                    // leaving an empty list; missing date keys give null strings that are passed
                    // on to getAllOrders unchanged.
                    if (getIntent().getExtras() != null) {
                        String dateStart = getIntent().getExtras().getString("dateStart");
                        String dateEnd = getIntent().getExtras().getString("dateEnd");
                        AtosService.getInstance(OpenOrdersActivity.this).getAllOrders(dateStart, dateEnd, OpenOrdersActivity.this);
                        progress.setVisibility(View.VISIBLE);
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG, "No dates set");
                }
                break;
            case Action.CONFIRM_ORDER:
                AtosService.getInstance(OpenOrdersActivity.this).getWaitingOrders(OpenOrdersActivity.this);
                progress.setVisibility(View.VISIBLE);
                break;
            case Action.CONFIRM_ORDER_PRICE:
                AtosService.getInstance(OpenOrdersActivity.this).getWaitingPriceOrders(OpenOrdersActivity.this);
                progress.setVisibility(View.VISIBLE);
                break;
            default:
                // Per-order operations such as pickup, close, cancel, forwarding, blacklisting and
                // CASHLESS all pick their target from this open-orders list.
                AtosService.getInstance(OpenOrdersActivity.this).getOpenOrders(OpenOrdersActivity.this);
                progress.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelRefreshTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scheduleRefreshTimer(false);
    }

    /**
     * Only orders whose status equals the literal "Zakończone" are counted or summed; each of them
     * goes into exactly one payment bucket by paymentType, with any value other than "card",
     * "cash" or "prepaid" landing in other. Example: completed orders paying card 20.00, cash
     * 15.50 and "voucher" 10.00 give total 3 and 45.50, card 1 and 20.00, cash 1 and 15.50, other
     * 1 and 10.00, prepaid 0 and 0.00.
     */
    public void processStats(List<TaxiOrderDTO> orders) {
        int orderSum = 0;
        int cardSum = 0;
        int cashSum = 0;
        int otherSum = 0;
        int prepaidSum = 0;
        double orderAmount = 0;
        double cardAmount = 0;
        double cashAmount = 0;
        double otherAmount = 0;
        double prepaidAmount = 0;
        for (TaxiOrderDTO order : orders) {
            if (order.status.equals("Zakończone")) {
                orderSum++;
                // The amount is read once per order and added to both the overall total and its
                // payment bucket, so the bucket sums always add up to orderAmount.
                final double itemAmount = order.getPaymentAmount();
                orderAmount += itemAmount;
                switch (order.paymentType) {
                    case "card":
                        cardSum++;
                        cardAmount += itemAmount;
                        break;
                    case "cash":
                        cashSum++;
                        cashAmount += itemAmount;
                        break;
                    case "prepaid":
                        prepaidSum++;
                        prepaidAmount += itemAmount;
                        break;
                    default:
                        otherSum++;
                        otherAmount += itemAmount;
                        break;
                }
            }
        }
        tvOrderSum.setText(String.valueOf(orderSum));
        tvCardSum.setText(String.valueOf(cardSum));
        tvCashSum.setText(String.valueOf(cashSum));
        tvOtherSum.setText(String.valueOf(otherSum));
        tvPrepaidSum.setText(String.valueOf(prepaidSum));

        // Amounts use two decimals with the device locale's separator and a "zł" suffix, so 45.5
        // shows as 45,50zł under a Polish locale and 45.50zł under an English one.
        tvOrderAmount.setText(String.format(Locale.getDefault(), "%.2fzł", orderAmount));
        tvCardAmount.setText(String.format(Locale.getDefault(), "%.2fzł", cardAmount));
        tvCashAmount.setText(String.format(Locale.getDefault(), "%.2fzł", cashAmount));
        tvOtherAmount.setText(String.format(Locale.getDefault(), "%.2fzł", otherAmount));
        tvPrepaidAmount.setText(String.format(Locale.getDefault(), "%.2fzł", prepaidAmount));
    }

    @Override
    public void onOrderSelected(final TaxiOrderDTO order) {
        switch (action) {
            case Action.DISPLAY_ONLY:
            case Action.FORWARD_TO_ZONE:
            case Action.FORWARD_QUICK:
            case Action.FORWARD_CRON:
            case Action.DISPLAY_HISTORY:
            case Action.CALL_CUSTOMER:
            case Action.PLAYBACK_ORDER:
            case Action.PLAN_ORDER:
            case Action.NAV_TO_CLIENT:
            case Action.DISPLAY_HISTORY_STATS:
            case Action.CLIENT_SUMMARY:
            case Action.CONFIRM_ORDER_PRICE:
            case Action.SET_PRICE:
                executeAction(order);
                break;
            case Action.FORWARD_CRON_ZONES:
                executeAction(order);
                break;
            case Action.CLIENT_PICKUP:
                confirmAction(getString(R.string.client_pickup), getString(R.string.confirm_client_pickup), order);
                break;
            case Action.CLIENT_ONMYWAY:
                confirmAction(getString(R.string.client_onmyway), getString(R.string.confirm_client_onmyway), order);
                break;
            case Action.CLOSE_ORDER:
                // Cashless orders skip the confirmation and the completeOrder request;
                // CashlessCloseActivity takes over the close, and the break inside the if keeps
                // the confirm dialog below from also opening.
                if (order.cashless) {
                    CashlessCloseActivity.start(this, order.id);
                    finish();
                    break;
                }
                confirmAction(getString(R.string.order_close), getString(R.string.confirm_order_close), order);
                break;
            case Action.CANCEL_ORDER:
                confirmAction(getString(R.string.order_cancel), getString(R.string.confirm_order_cancel), order);
                break;
            case Action.CANCEL_ORDER_BLACKLIST:
                blackListStage1(order.id, true);
                break;
            case Action.CLOSE_ORDER_PARAGON:
                // Same cashless detour as CLOSE_ORDER; otherwise CloseOrderParagon receives the id
                // under the key "orderId" and this screen finishes without any request of its own.
                if (order.cashless) {
                    CashlessCloseActivity.start(this, order.id);
                    finish();
                    break;
                }
                Intent intent = new Intent(OpenOrdersActivity.this, CloseOrderParagon.class);
                intent.putExtra("orderId", order.id);
                startActivity(intent);
                finish();
                break;
            case Action.COMPLETE_ORDER_BLACKLIST:
                // Stored before the dialogs open because the stage-two button callbacks need it
                // later and are given only the order id.
                completeBlacklistCashless = order.cashless;
                blackListStage1(order.id, false);
                break;
            case Action.DISPLAY_PLANNED:
                // When planned editing is disabled in AtosState, tapping a planned order does
                // nothing.
                if (AtosState.isPlannedEditEnabled(getApplicationContext())) {
                    final DialogConfirm dialogEnter = new DialogConfirm(OpenOrdersActivity.this, getLayoutInflater());
                    final AlertDialog confirmDialog = dialogEnter.getDialog();
                    dialogEnter.setTitle(getString(R.string.planned_edit));
                    dialogEnter.setMessage(getString(R.string.planned_edit_enter_question));
                    // Editing opens PlanOrderActivity in existing mode without finishing this
                    // screen, so back returns to the planned list.
                    dialogEnter.setPositiveButton(true, getString(R.string.planned_edit), view -> {
                        Intent intent2 = new Intent(OpenOrdersActivity.this, PlanOrderActivity.class);
                        intent2.putExtra("order", order.id);
                        intent2.putExtra("existingMode", true);
                        startActivity(intent2);
                        confirmDialog.dismiss();
                    });
                    // The negative button leads to a second confirmation, and only its "yes" sends
                    // cancelPlanned; the reply arrives under CANCEL_PLANNED, which finishes the
                    // screen on every outcome it handles.
                    dialogEnter.setNegativeButton(true, getString(R.string.order_cancel), view -> {
                        confirmDialog.dismiss();
                        final DialogConfirm dialogCancel = new DialogConfirm(OpenOrdersActivity.this, getLayoutInflater());
                        final AlertDialog confirmDialogCancel = dialogCancel.getDialog();
                        dialogCancel.setTitle(getString(R.string.planned_cancel));
                        dialogCancel.setMessage(getString(R.string.planned_cancel_question));
                        dialogCancel.setPositiveButton(true, getString(R.string.yes), view12 -> {
                            AtosService.getInstance(getApplicationContext()).cancelPlanned(order.id, OpenOrdersActivity.this);
                            confirmDialogCancel.dismiss();
                        });
                        dialogCancel.setNegativeButton(false, null, null);
                        dialogCancel.setNeutralButton(true, getString(R.string.no), null);
                        confirmDialogCancel.show();
                    });
                    dialogEnter.setNeutralButton(true, getString(R.string.no), null);
                    confirmDialog.show();
                }
                break;
            case Action.CONFIRM_ORDER:
                // Confirming opens ConfirmOrderActivity and finishes this screen; rejecting sends
                // orderExpire without dismissing the dialog in this callback, and the ORDER_EXPIRE
                // reply decides whether the screen closes.
                final DialogConfirm dialog2 = new DialogConfirm(OpenOrdersActivity.this, getLayoutInflater());
                final AlertDialog confirmDialog2 = dialog2.getDialog();
                dialog2.setTitle(getString(R.string.order_confirm));
                dialog2.setMessage(getString(R.string.confirm_order_confirm));
                dialog2.setPositiveButton(true, getString(R.string.confirm), view -> {
                    Intent confirmIntent = new Intent(OpenOrdersActivity.this, ConfirmOrderActivity.class);
                    confirmIntent.putExtra("order", order.id);
                    startActivity(confirmIntent);
                    confirmDialog2.dismiss();
                    finish();
                });
                dialog2.setNegativeButton(true, getString(R.string.reject), view -> {
                    AtosService.getInstance(OpenOrdersActivity.this).orderExpire(order.id, OpenOrdersActivity.this);
                });
                confirmDialog2.show();
                break;
            case Action.CASHLESS: {
                // The checks run in order: an assignable order goes to CashlessVerifyActivity and
                // the screen finishes, a releasable one gets a code prompt whose code is sent
                // through cashlessRelease and answered under CASHLESS_RELEASE, and otherwise a
                // toast explains why, chosen by cashlessLocked.
                if (order.canAssignCashless()) {
                    startActivity(CashlessVerifyActivity.forOrder(this, order));
                    finish();
                    break;
                }
                if (order.canReleaseCashless()) {
                    CashlessUtils.showReleaseDialog(this, code -> AtosService.getInstance(this).cashlessRelease(order.id, code, OpenOrdersActivity.this));
                    break;
                }
                Toast.makeText(this, getString(order.cashlessLocked ? R.string.cashless_locked : R.string.cashless_order_prepaid), Toast.LENGTH_LONG).show();
                break;
            }
            case Action.DISPLAY_FORWARDED_CRON:
                // The countdown is stopped so the list cannot refresh under the open dialog; only
                // the "no" button re-arms it, while claiming relies on the CLAIM_ORDER reply,
                // which closes the screen on both outcomes.
                if (countDownTimer != null) countDownTimer.cancel();
                final DialogConfirm dialogClaimConfirm = new DialogConfirm(OpenOrdersActivity.this, getLayoutInflater());
                final AlertDialog confirmDialogClaimConfirm = dialogClaimConfirm.getDialog();
                dialogClaimConfirm.setTitle(getString(R.string.claim_order));
                dialogClaimConfirm.setMessage(getString(R.string.claim_order_question));
                dialogClaimConfirm.setPositiveButton(true, getString(R.string.claim_order), view -> {
                    AtosService.getInstance(getApplicationContext()).claimOrder(order.id, OpenOrdersActivity.this);
                    confirmDialogClaimConfirm.dismiss();
                });
                dialogClaimConfirm.setNeutralButton(true, getString(R.string.no), view -> {
                    scheduleRefreshTimer(false);
                    confirmDialogClaimConfirm.dismiss();
                });
                confirmDialogClaimConfirm.show();
                break;
        }
    }

    /**
     * Shared yes/no prompt for pickup, on-my-way, close and cancel; yes runs executeAction, which
     * for these actions sends the matching service request, and no finishes the screen without
     * sending anything.
     */
    private void confirmAction(String title, String text, TaxiOrderDTO order) {
        final DialogConfirm dialog = new DialogConfirm(OpenOrdersActivity.this, getLayoutInflater());
        final AlertDialog confirmDialog = dialog.getDialog();
        dialog.setTitle(title);
        dialog.setMessage(text);
        dialog.setPositiveButton(true, null, view -> {
            confirmDialog.dismiss();
            executeAction(order);
        });
        dialog.setNegativeButton(true, null, view -> {
            confirmDialog.dismiss();
            finish();
        });
        dialog.setNeutralButton(false, null, null);
        confirmDialog.show();
    }

    /**
     * Performs the operation for the current action. Reached directly from onOrderSelected or
     * after confirmAction. Service calls leave the screen open until the reply is handled;
     * activity launches finish this screen, except the display ones, PLAN_ORDER and
     * CLIENT_SUMMARY, which keep the list on the back stack.
     */
    private void executeAction(TaxiOrderDTO order) {
        switch (action) {
            case Action.DISPLAY_ONLY:
            case Action.DISPLAY_HISTORY:
            case Action.NAV_TO_CLIENT:
            case Action.DISPLAY_HISTORY_STATS:
                // The order id goes under the key "order" and the list stays open beneath
                // ShowOrderActivity.
                Intent intent = new Intent(OpenOrdersActivity.this, ShowOrderActivity.class);
                intent.putExtra("order", order.id);
                startActivity(intent);
                break;
            case Action.CLIENT_PICKUP:
                AtosService.getInstance(OpenOrdersActivity.this).pickupOrder(order.id, OpenOrdersActivity.this);
                break;
            case Action.CLIENT_ONMYWAY:
                AtosService.getInstance(OpenOrdersActivity.this).onMyWay(order.id, OpenOrdersActivity.this);
                break;
            case Action.CLOSE_ORDER:
                AtosService.getInstance(OpenOrdersActivity.this).completeOrder(order.id, OpenOrdersActivity.this);
                break;
            case Action.CANCEL_ORDER:
                AtosService.getInstance(OpenOrdersActivity.this).cancelOrder(order.id, OpenOrdersActivity.this);
                break;
            case Action.FORWARD_TO_ZONE:
                // The mode strings "normal", "quick", "cron_zones" and "cron_quick" are passed
                // unchanged to ForwardToZoneActivity as forwardOrderMode.
                forwardToZone(order, "normal");
                break;
            case Action.FORWARD_QUICK:
                forwardToZone(order, "quick");
                break;
            case Action.PLAYBACK_ORDER:
                Intent intentPlayback = new Intent(OpenOrdersActivity.this, PlaybackActivity.class);
                intentPlayback.putExtra("orderId", order.id);
                startActivity(intentPlayback);
                finish();
                break;
            case Action.CALL_CUSTOMER:
                AtosService.getInstance(OpenOrdersActivity.this).callCustomer(order.id, OpenOrdersActivity.this);
                break;
            case Action.PLAN_ORDER:
                final Intent intentPlanOrder = new Intent(OpenOrdersActivity.this, PlanOrderActivity.class);
                intentPlanOrder.putExtra("order", order.id);
                startActivity(intentPlanOrder);
                break;
            case Action.CLIENT_SUMMARY:
                Intent intentSummary = new Intent(OpenOrdersActivity.this, ClientSummaryActivity.class);
                intentSummary.putExtra("orderId", order.id);
                startActivity(intentSummary);
                break;
            case Action.CONFIRM_ORDER_PRICE:
                final Intent intentConfirmOrderPrice = new Intent(OpenOrdersActivity.this, ConfirmOrderPriceActivity.class);
                intentConfirmOrderPrice.putExtra("order", order.id);
                startActivity(intentConfirmOrderPrice);
                finish();
                break;
            case Action.SET_PRICE:
                final Intent intentSetPrice = new Intent(OpenOrdersActivity.this, OrderPriceActivity.class);
                intentSetPrice.putExtra("order", order.id);
                startActivity(intentSetPrice);
                finish();
                break;
            case Action.FORWARD_CRON:
                final DialogConfirm dialogCron = new DialogConfirm(OpenOrdersActivity.this, getLayoutInflater());
                final AlertDialog confirmDialogCron = dialogCron.getDialog();
                // Back and outside touches cannot dismiss this three-way choice: positive forwards
                // in "cron_zones" mode, negative in "cron_quick" mode, and neutral finishes
                // without forwarding.
                confirmDialogCron.setCancelable(false);
                dialogCron.setTitle(getString(R.string.menu_order_forward_cron));
                dialogCron.setMessage(getString(R.string.menu_order_forward_cron_options));
                dialogCron.setPositiveButton(true, getString(R.string.set_tags_forward), view -> {
                    confirmDialogCron.dismiss();
                    forwardToZone(order, "cron_zones");
                });
                dialogCron.setNegativeButton(true, getString(R.string.no_set_tags_forward), view -> {
                    confirmDialogCron.dismiss();
                    forwardToZone(order, "cron_quick");

                });
                dialogCron.setNeutralButton(true, getString(R.string.cancel), view -> {
                    confirmDialogCron.dismiss();
                    finish();
                });
                confirmDialogCron.show();
                break;
            case Action.FORWARD_CRON_ZONES:
                // Goes straight to "cron_zones" mode without the choice that FORWARD_CRON shows
                // first.
                forwardToZone(order, "cron_zones");
                break;
        }
    }

    /**
     * Always ends in ForwardToZoneActivity with the same order id and mode, differing only in
     * forceAddress. A pickup street that is empty after trimming, such as "  ", prompts the
     * driver: yes sends true, no sends false, and cancel dismisses and stays on the list. A
     * non-blank street goes through directly with false.
     */
    private void forwardToZone(TaxiOrderDTO order, String mode) {
        if (order.plannedPickupStreet.trim().isEmpty()) {
            DialogConfirm dialog = new DialogConfirm(OpenOrdersActivity.this, getLayoutInflater());
            AlertDialog confirmDialog = dialog.getDialog();
            dialog.setTitle(getString(R.string.force_address));
            dialog.setMessage(getString(R.string.force_address_question));
            dialog.setPositiveButton(true, getString(R.string.yes), view -> {
                Intent intent = new Intent(OpenOrdersActivity.this, ForwardToZoneActivity.class);
                intent.putExtra("order", order.id);
                intent.putExtra("forwardOrderMode", mode);
                intent.putExtra("forceAddress", true);
                startActivity(intent);
                confirmDialog.dismiss();
                finish();
            });
            dialog.setNegativeButton(true, getString(R.string.no), view -> {
                Intent intent = new Intent(OpenOrdersActivity.this, ForwardToZoneActivity.class);
                intent.putExtra("order", order.id);
                intent.putExtra("forwardOrderMode", mode);
                intent.putExtra("forceAddress", false);
                startActivity(intent);
                confirmDialog.dismiss();
                finish();
            });
            dialog.setNeutralButton(true, getString(R.string.cancel), view -> confirmDialog.dismiss());
            confirmDialog.show();
        } else {
            Intent intent = new Intent(OpenOrdersActivity.this, ForwardToZoneActivity.class);
            intent.putExtra("order", order.id);
            intent.putExtra("forwardOrderMode", mode);
            intent.putExtra("forceAddress", false);
            startActivity(intent);
            finish();
        }
    }

    /**
     * First of two non-cancelable dialogs; it picks the scope. The positive button passes
     * isAll=false, the aux button passes true and appears only when AtosState allows blacklisting
     * for all, and the neutral button finishes the screen; isCancel only switches the title and
     * message between the cancel and complete flavours.
     */
    private void blackListStage1(final String orderId, final boolean isCancel) {
        final DialogConfirm dialog = new DialogConfirm(OpenOrdersActivity.this, getLayoutInflater());
        final AlertDialog confirmDialog1 = dialog.getDialog();
        confirmDialog1.setCancelable(false);
        dialog.setTitle(getString(isCancel ? R.string.menu_order_cancel_blacklist : R.string.menu_order_complete_blacklist));
        dialog.setMessage(getString(isCancel ? R.string.confirm_order_cancel_blacklist : R.string.confirm_order_complete_blacklist));
        dialog.setPositiveButton(true, getString(R.string.blacklist_me), view -> {
            confirmDialog1.dismiss();
            blackListStage2(orderId, isCancel, false);
        });
        if (AtosState.getAllBlacklistEnabled(getApplicationContext())) {
            dialog.setAuxButton(true, getString(R.string.blacklist_all), view -> {
                confirmDialog1.dismiss();
                blackListStage2(orderId, isCancel, true);
            });
        } else {
            dialog.setAuxButton(false, null, null);
        }
        dialog.setNeutralButton(true, getString(R.string.cancel), view -> {
            confirmDialog1.dismiss();
            finish();
        });
        dialog.setNegativeButton(false, null, null);
        confirmDialog1.show();
    }

    /**
     * Second dialog; it picks the term, standard or permanent, with permanent offered only when
     * AtosState allows it. The scope reaches the service inverted, so "me" with standard becomes
     * cancelOrderAndBlacklist(orderId, true, false, ...). Completing a cashless order goes to
     * CashlessCloseActivity.startBlacklist with the same two flags and finishes instead.
     */
    private void blackListStage2(final String orderId, final boolean isCancel, final boolean isAll) {
        final DialogConfirm dialog = new DialogConfirm(OpenOrdersActivity.this, getLayoutInflater());
        final AlertDialog confirmDialog1 = dialog.getDialog();
        confirmDialog1.setCancelable(false);
        dialog.setTitle(getString(isCancel ? R.string.menu_order_cancel_blacklist : R.string.menu_order_complete_blacklist));
        dialog.setMessage(getString(R.string.confirm_order_blacklist_term));
        dialog.setPositiveButton(true, getString(R.string.blacklist_term_standard), view -> {
            confirmDialog1.dismiss();
            if (isCancel) {
                AtosService.getInstance(OpenOrdersActivity.this).cancelOrderAndBlacklist(orderId, !isAll, false, OpenOrdersActivity.this);
            } else {
                if (completeBlacklistCashless) {
                    // Inside a lambda this still means the activity, because lambdas do not
                    // introduce their own this.
                    CashlessCloseActivity.startBlacklist(this, orderId, !isAll, false);
                    finish();
                } else {
                    // No finish here; the reply is handled in the close/cancel branch of
                    // handleServiceResponse, which lists the blacklist request codes together with
                    // the plain close and cancel ones.
                    AtosService.getInstance(OpenOrdersActivity.this).completeOrderAndBlacklist(orderId, !isAll, false, OpenOrdersActivity.this);
                }
            }
        });
        if (AtosState.getPermanentBlacklistEnabled(getApplicationContext())) {
            dialog.setAuxButton(true, getString(R.string.blacklist_term_permanent), view -> {
                confirmDialog1.dismiss();
                if (isCancel) {
                    AtosService.getInstance(OpenOrdersActivity.this).cancelOrderAndBlacklist(orderId, !isAll, true, OpenOrdersActivity.this);
                } else {
                    if (completeBlacklistCashless) {
                        CashlessCloseActivity.startBlacklist(this, orderId, !isAll, true);
                        finish();
                    } else {
                        AtosService.getInstance(OpenOrdersActivity.this).completeOrderAndBlacklist(orderId, !isAll, true, OpenOrdersActivity.this);
                    }
                }
            });
        } else {
            dialog.setAuxButton(false, null, null);
        }
        dialog.setNeutralButton(true, getString(R.string.cancel), view -> {
            confirmDialog1.dismiss();
            finish();
        });
        dialog.setNegativeButton(false, null, null);
        confirmDialog1.show();
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject response) {
        progress.setVisibility(View.GONE);
        try {
            // On success the screen finishes; on failure a dialog with only an OK button is shown,
            // and OK also finishes.
            if (requestCode == AtosService.Action.CLAIM_ORDER) {
                if (response.getBoolean("success")) {
                    Toast.makeText(OpenOrdersActivity.this, "Zlecenie zostało przypisane do Ciebie!", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    final DialogConfirm dialogClaimConfirm = new DialogConfirm(OpenOrdersActivity.this, getLayoutInflater());
                    final AlertDialog confirmDialogClaimConfirm = dialogClaimConfirm.getDialog();
                    dialogClaimConfirm.setTitle(getString(R.string.claim_order));
                    dialogClaimConfirm.setMessage(getString(R.string.claim_order_failed));
                    dialogClaimConfirm.setPositiveButton(true, getString(R.string.ok), view -> {
                        confirmDialogClaimConfirm.dismiss();
                        finish();
                    });
                    dialogClaimConfirm.setNegativeButton(false, null, null);
                    dialogClaimConfirm.setNeutralButton(false, null, null);
                    dialogClaimConfirm.setAuxButton(false, null, null);
                    confirmDialogClaimConfirm.show();
                }
            } else if (requestCode == AtosService.Action.GET_WAITING_PRICE_ORDERS) {
                // GET_WAITING_PRICE_ORDERS and GET_WAITING_ORDERS are handled identically, and both
                // expect the array nested under message.orders.
                if (response.getBoolean("success")) {
                    List<TaxiOrderDTO> taxiOrders = new ArrayList<>();
                    // Both waiting-order replies keep the array under message.orders, unlike the
                    // plain lists further down.
                    JSONArray jsonArray = response.getJSONObject("message").getJSONArray("orders");
                    // The empty-list toast does not skip the adapter step, so an empty adapter
                    // still replaces any rows shown earlier.
                    if (jsonArray.length() == 0) {
                        Toast.makeText(OpenOrdersActivity.this, "Brak zleceń do potwierdzenia", Toast.LENGTH_LONG).show();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        taxiOrders.add(TaxiOrderDTO.fromJSONObject(jsonArray.getJSONObject(i)));
                    }
                    // The adapter gets the hide-caller-id setting and the driver's own id from
                    // AtosState, and this activity as its click handler.
                    OrderAdapter adapter = new OrderAdapter(taxiOrders, OpenOrdersActivity.this, AtosState.getHideCallerId(getApplicationContext()), AtosState.getMyId(OpenOrdersActivity.this));
                    rv_orders.setAdapter(adapter);
                } else {
                    Toast.makeText(OpenOrdersActivity.this, "Nie udało się wykonać polecenia", Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == AtosService.Action.GET_WAITING_ORDERS) {
                if (response.getBoolean("success")) {
                    List<TaxiOrderDTO> taxiOrders = new ArrayList<>();
                    JSONArray jsonArray = response.getJSONObject("message").getJSONArray("orders");
                    if (jsonArray.length() == 0) {
                        Toast.makeText(OpenOrdersActivity.this, "Brak zleceń do potwierdzenia", Toast.LENGTH_LONG).show();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        taxiOrders.add(TaxiOrderDTO.fromJSONObject(jsonArray.getJSONObject(i)));
                    }
                    OrderAdapter adapter = new OrderAdapter(taxiOrders, OpenOrdersActivity.this, AtosState.getHideCallerId(getApplicationContext()), AtosState.getMyId(OpenOrdersActivity.this));
                    rv_orders.setAdapter(adapter);
                } else {
                    Toast.makeText(OpenOrdersActivity.this, "Nie udało się wykonać polecenia", Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == AtosService.Action.GET_OPEN_ORDERS ||
                    requestCode == AtosService.Action.GET_ALL_ORDERS ||
                    requestCode == AtosService.Action.GET_PLANNED_ORDERS ||
                    requestCode == AtosService.Action.GET_ALL_OPEN_ORDERS ||
                    requestCode == AtosService.Action.GET_FORWARDED_FROM_ORDERS ||
                    requestCode == AtosService.Action.GET_FORWARDED_CRON_ORDERS ||
                    requestCode == AtosService.Action.GET_FORWARDED_TO_ORDERS) {
                if (response.getBoolean("success")) {
                    List<TaxiOrderDTO> taxiOrders = new ArrayList<>();
                    // These list replies carry the array directly under message; a reply shaped
                    // like the waiting lists would throw here and reach the outer catch.
                    JSONArray jsonArray = response.getJSONArray("message");
                    if (jsonArray.length() == 0) {
                        Toast.makeText(OpenOrdersActivity.this, "Brak zleceń", Toast.LENGTH_LONG).show();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        taxiOrders.add(TaxiOrderDTO.fromJSONObject(jsonArray.getJSONObject(i)));
                    }
                    // Stats are computed from the same parsed list just before it is displayed,
                    // and only for the stats view.
                    if (action.equals(Action.DISPLAY_HISTORY_STATS)) {
                        processStats(taxiOrders);
                    }
                    // A new adapter per reply replaces the previous one wholesale, so each timed
                    // refresh redraws the whole list.
                    OrderAdapter adapter = new OrderAdapter(taxiOrders, OpenOrdersActivity.this, AtosState.getHideCallerId(getApplicationContext()), AtosState.getMyId(OpenOrdersActivity.this));
                    rv_orders.setAdapter(adapter);
                    // Only GET_FORWARDED_CRON_ORDERS re-arms the refresh countdown, only while the
                    // screen is shown (onResume starts it again), and only the forwarded-cron
                    // action passes the guard in scheduleRefreshTimer.
                    if (requestCode == AtosService.Action.GET_FORWARDED_CRON_ORDERS && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) scheduleRefreshTimer(false);
                } else {
                    Toast.makeText(OpenOrdersActivity.this, "Nie udało się wykonać polecenia", Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == AtosService.Action.ORDER_PICKUP ||
                    requestCode == AtosService.Action.ORDER_ONMYWAY ||
                    requestCode == AtosService.Action.ORDER_CLOSE_CANCEL ||
                    requestCode == AtosService.Action.ORDER_CLOSE_CANCEL_BLACKLIST ||
                    requestCode == AtosService.Action.ORDER_CLOSE_CANCEL_BLACKLIST_ME ||
                    requestCode == AtosService.Action.ORDER_CLOSE_COMPLETE ||
                    requestCode == AtosService.Action.ORDER_CLOSE_COMPLETE_BLACKLIST ||
                    requestCode == AtosService.Action.ORDER_CLOSE_COMPLETE_BLACKLIST_ME ||
                    requestCode == AtosService.Action.ORDER_CLOSE_COMPLETE_PARAGON) {
                if (response.getBoolean("success")) {
                    Toast.makeText(OpenOrdersActivity.this, "OK!", Toast.LENGTH_LONG).show();
                    // ORDER_PICKUP and ORDER_ONMYWAY never reset the distance or ask about it. For
                    // the others, automatic reset wins over the fiscal prompt, and the screen
                    // finishes on every success path.
                    if (AtosState.meterAutoResetOnClose(getApplicationContext()) && requestCode != AtosService.Action.ORDER_PICKUP && requestCode != AtosService.Action.ORDER_ONMYWAY) {
                        // Automatic reset clears the distance without asking and closes the
                        // screen.
                        AtosState.ResetDistance(getApplicationContext());
                        finish();
                    } else if (AtosState.isFiscalEnabled(getApplicationContext()) && requestCode != AtosService.Action.ORDER_PICKUP && requestCode != AtosService.Action.ORDER_ONMYWAY) {
                        DialogConfirm dialog = new DialogConfirm(OpenOrdersActivity.this, getLayoutInflater());
                        AlertDialog confirmDialog = dialog.getDialog();
                        dialog.setTitle(getString(R.string.distance_reset));
                        dialog.setMessage(getString(R.string.distance_reset_message));
                        // Positive resets the distance and neutral skips the reset; both buttons
                        // close the screen.
                        dialog.setPositiveButton(true, null, view -> {
                            AtosState.ResetDistance(getApplicationContext());
                            confirmDialog.dismiss();
                            finish();
                        });
                        dialog.setNeutralButton(true, null, view -> {
                            confirmDialog.dismiss();
                            finish();
                        });
                        dialog.setNegativeButton(false, null, null);
                        dialog.setAuxButton(false, null, null);
                        confirmDialog.show();
                    } else {
                        finish();
                    }
                } else {
                    // The failure text comes from the message field: "cannot_close_unconfirmed"
                    // gets its own string, cashless errors get text built by CashlessUtils from
                    // the whole response, and anything else gets the generic toast. The screen
                    // stays open on every failure.
                    String message = response.getString("message");
                    if (message.equals("cannot_close_unconfirmed")) {
                        Toast.makeText(OpenOrdersActivity.this, getString(R.string.confirmed_price_unable_to_close), Toast.LENGTH_LONG).show();
                    } else if (CashlessUtils.isCashlessError(message)) {
                        Toast.makeText(OpenOrdersActivity.this, CashlessUtils.getErrorMessage(this, response), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(OpenOrdersActivity.this, "Nie udało się wykonać polecenia", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (requestCode == AtosService.Action.CASHLESS_RELEASE) {
                // Success finishes the screen; on failure the screen stays open, so the release
                // can be tried again.
                if (response.getBoolean("success")) {
                    Toast.makeText(OpenOrdersActivity.this, getString(R.string.cashless_released), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(OpenOrdersActivity.this, CashlessUtils.getErrorMessage(this, response), Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == AtosService.Action.CALL_CUSTOMER) {
                if (response.getBoolean("success")) {
                    Toast.makeText(OpenOrdersActivity.this, "OK!", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(OpenOrdersActivity.this, "Nie udało się wykonać polecenia", Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == AtosService.Action.ORDER_CONFIRM) {
                // The screen finishes on both outcomes; a failed confirm is reported as already
                // expired.
                if (response.getBoolean("success")) {
                    Toast.makeText(OpenOrdersActivity.this, "OK!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(OpenOrdersActivity.this, getString(R.string.order_confirm_already_expired), Toast.LENGTH_LONG).show();
                }
                finish();
            } else if (requestCode == AtosService.Action.ORDER_EXPIRE) {
                // The status is read from message.message before success is checked, so a reply
                // without that nested object throws to the outer catch even when it succeeded. On
                // success, "same_driver" only shows a toast and "ok" finishes; on failure,
                // "no_driver_available" keeps the screen open, the two others finish, and any
                // other status does nothing.
                boolean success = response.getBoolean("success");
                String status = response.getJSONObject("message").getString("message");
                if (success) {
                    if (status.equals("same_driver")) {
                        Toast.makeText(OpenOrdersActivity.this, R.string.order_expire_no_other_drivers, Toast.LENGTH_LONG).show();
                    } else if (status.equals("ok")) {
                        Toast.makeText(OpenOrdersActivity.this, "OK!", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    switch (status) {
                        case "no_driver_available":
                            Toast.makeText(OpenOrdersActivity.this, R.string.order_expire_no_other_drivers, Toast.LENGTH_LONG).show();
                            break;
                        case "already_confirmed":
                            Toast.makeText(OpenOrdersActivity.this, R.string.order_expire_already_confirmed, Toast.LENGTH_LONG).show();
                            finish();
                            break;
                        case "not_your_order":
                            Toast.makeText(OpenOrdersActivity.this, "OK!", Toast.LENGTH_LONG).show();
                            finish();
                            break;
                    }
                }
            } else if (requestCode == AtosService.Action.CANCEL_PLANNED) {
                // The message is read before success is checked, so a reply without it throws to
                // the outer catch; every handled outcome finishes, and unknown failure codes are
                // shown as the raw server text.
                String message = response.getString("message");
                if (response.getBoolean("success")) {
                    Toast.makeText(OpenOrdersActivity.this, "OK!", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    if (message.equals("not_your_order")) {
                        Toast.makeText(OpenOrdersActivity.this, getString(R.string.not_your_order), Toast.LENGTH_LONG).show();
                        finish();
                    } else if (message.equals("not_planned")) {
                        Toast.makeText(OpenOrdersActivity.this, getString(R.string.not_planned), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(OpenOrdersActivity.this, message, Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            } else if (requestCode == AtosService.Action.ORDER_FORWARD_SIMPLE_ASTERISK) {
                // This inner catch only logs, so a malformed forwarding reply shows no toast,
                // unlike the outer catch.
                try {
                    if (response.getBoolean("success")) {
                        final DialogConfirm dialog = new DialogConfirm(OpenOrdersActivity.this, getLayoutInflater());
                        final AlertDialog confirmDialog = dialog.getDialog();
                        dialog.setTitle(getString(R.string.menu_order_forward_simple));
                        dialog.setMessage(getString(R.string.order_forwarded_to_asterisk));
                        dialog.setPositiveButton(true, getString(R.string.ok), view -> {
                            confirmDialog.dismiss();
                            finish();
                        });
                        dialog.setNegativeButton(false, null, null);
                        dialog.setNeutralButton(false, null, null);
                        // Not cancelable, so OK must be pressed; on success OK finishes the
                        // screen.
                        confirmDialog.setCancelable(false);
                        confirmDialog.show();
                    } else {
                        final DialogConfirm dialog = new DialogConfirm(OpenOrdersActivity.this, getLayoutInflater());
                        final AlertDialog confirmDialog = dialog.getDialog();
                        dialog.setTitle(getString(R.string.menu_order_forward_simple));
                        // Failure shows the server's message as is, and OK only dismisses, leaving
                        // the list open.
                        dialog.setMessage(response.getString("message"));
                        dialog.setNeutralButton(true, getString(R.string.ok), view -> confirmDialog.dismiss());
                        dialog.setNegativeButton(false, null, null);
                        dialog.setPositiveButton(false, null, null);
                        confirmDialog.setCancelable(false);
                        confirmDialog.show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException: " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            Toast.makeText(OpenOrdersActivity.this, "Nie udało się wykonać polecenia", Toast.LENGTH_LONG).show();
            Log.e(TAG, "IOException: " + e.getMessage());
        }
    }

    @Override
    public void handleResponseError(int requestCode, int errorCode, String responseMessage) {
        progress.setVisibility(View.GONE);
        Toast.makeText(OpenOrdersActivity.this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        // A failed forwarded-cron refresh re-arms the countdown as a list reply does.
        if (requestCode == AtosService.Action.GET_FORWARDED_CRON_ORDERS && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) scheduleRefreshTimer(false);
    }
}
