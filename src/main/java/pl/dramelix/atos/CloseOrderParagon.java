/*
 * Closes a taxi order with a fiscal receipt: it loads the order, optionally a discount and the
 * driver data from AtosService, works out price, distance and payment type, registers the course
 * on the Novitus printer and then completes the order on the server. Each network step is an
 * asynchronous request whose reply comes back through the listener methods: onResume starts
 * getOrder, the order reply starts the discount and driver status lookups, and processOrderDetails
 * with SetOrderValues fills the screen. Printing chains registerCourse, saving the printer's
 * transaction id and closeOrder. Fields such as finalPrice, paymentType, transactionId and
 * printSuccess carry state between these callbacks.
 */
package pl.dramelix.atos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dialog.DialogEnter;
import pl.dramelix.atos.dto.DiscountDTO;
import pl.dramelix.atos.dto.TaxiOrderDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.service.NovitusResponseListener;
import pl.dramelix.atos.service.NovitusService;
import pl.dramelix.atos.utils.CashlessUtils;
import pl.dramelix.atos.utils.UIUtils;

/**
 * The activity is the listener for the requests it starts with this as callback, so their results
 * arrive in handleServiceResponse, handleResponseError, handleNovitusResponse or
 * handleNovitusError and are told apart by their action value.
 */
public class CloseOrderParagon extends AppCompatActivity implements AtosServiceResponseListener, NovitusResponseListener {
    /**
     * Intent extra holding a cashless amount as text; SetOrderValues parses it with
     * CashlessUtils.parseAmount and uses it as the price of a cashless order only when the parsed
     * value is above zero.
     */
    public static final String EXTRA_CASHLESS_PRICE = "cashlessPrice";
    private static final String TAG = "ATOS/CloseOrderParagon";
    private static final String PAYMENT_TYPE_CASHLESS = "cashless";
    /**
     * Printer payment type sent for cashless orders; getNovitusPaymentType returns it when
     * paymentType holds PAYMENT_TYPE_CASHLESS.
     */
    private static final NovitusService.PaymentType CASHLESS_RECEIPT_PAYMENT = NovitusService.PaymentType.PAYMENT_TRANSFER;
    /**
     * Set only by the discount replies, parsed from the reply on success and null on failure; only
     * the last, meter-cost branch of SetOrderValues reads it.
     */
    private DiscountDTO discountDTO;
    /**
     * Order from the latest GET_ORDER reply; it is null until the first reply arrives, which is
     * why the click handlers that read its fields check for null first.
     */
    private TaxiOrderDTO orderDTO;
    private ProgressBar progressBar;

    private Button btnCloseParagonPhoneEdit;
    private Button btnCloseParagonTaxIdEdit;
    private Button btnCloseParagonUseCalculated;
    private Button btnCloseParagonUseManual;
    private Button btnCloseParagonCancel;
    private Button btnCloseParagonPrint;
    private Button btnCloseClientSummary;
    private Button btnCloseChangeDiscount;
    private Button btnCloseApplyCardNumber;
    private Button btnCloseParagonPaymentCard;
    private Button btnCloseParagonPaymentCash;
    private EditText etCloseCardNumber;
    private TextView tvCustomerPhone;
    private TextView tvCustomerTaxId;
    private TextView tvInitialCost;
    private TextView tvDistanceCost;
    private TextView tvStopTime;
    private TextView tvStopTimeCost;
    private TextView tvFinalPrice;
    private TextView tvFinalDistance;
    private LinearLayout llCloseParagonPaymentType;
    private TextView tvCloseParagonHeaderPaymentType;

    /**
     * Order id from the launching intent; onCreate finishes the screen when it is absent or empty,
     * and the order, discount, phone, save and close requests all use it.
     */
    private String orderId;
    /**
     * Receipt id returned by the printer for REGISTER_COURSE. Once set, onClosePrint skips
     * registration and only retries saving it, and closeOrder sends it with the completed order.
     */
    private String transactionId;
    /**
     * Both times are text in dd-MM-yyyy HH:mm form, filled by processOrderDetails and passed to
     * registerCourse; the start time stays null if the order date cannot be parsed on the first
     * load.
     */
    private String orderStartTime;
    private String orderEndTime;
    /**
     * Driver id, car registration and side number come from the DRIVER_STATUS reply and are sent
     * to the printer with the course.
     */
    private String driverId;
    /**
     * Driver tax id for the receipt. processOrderDetails sets it from the order's nipOverride when
     * that is non-empty, and DRIVER_STATUS fills it from the driver data only while it is still
     * empty, so a non-empty override wins whichever reply comes first.
     */
    private String driverNip = "";
    private String carReg;
    private String carSideNumber;
    /**
     * Price produced by SetOrderValues, kept so onUseCalculated can restore it after a manual
     * entry; both it and finalPrice are sent when the order is completed.
     */
    private String calculatedPrice = "0,00";
    /**
     * Price that will be printed and sent, as text with a comma separator such as 45,50. The
     * default 0,00 makes onClosePrint refuse to print before an order has been loaded.
     */
    private String finalPrice = "0,00";
    /**
     * Distance text with three decimals such as 12,345; onClosePrint multiplies it by 1000 and
     * rounds, giving 12345 for the printer.
     */
    private String finalDistance = "0,000";
    /**
     * Set only after the server confirms a phone update; otherwise completeOrderParagon receives
     * an empty string here.
     */
    private String finalPhone = "";
    /**
     * Customer tax id from the order or the tax id dialog; empty means none, and the value goes
     * both to the printer and to the close request.
     */
    private String finalTaxId = "";
    /**
     * Holds empty for a prepaid order, card, cash, cashless, or the default method from settings;
     * getNovitusPaymentType maps anything that is not cashless or card to cash.
     */
    private String paymentType = "";

    /**
     * Becomes true only after the server has stored the printer's transaction id; from then on
     * onClosePrint goes straight to closeOrder.
     */
    private boolean printSuccess = false;

    /**
     * Binds the views, shows or hides the discount section and reads the order id. Loading happens
     * in onResume, so nothing here waits on the network.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_order_paragon);
        UIUtils.applyGoogleInsets(findViewById(R.id.clCloseOrderParagon));

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.order_complete_paragon);

        progressBar = findViewById(R.id.pbElzabComm);
        progressBar.setVisibility(View.GONE);

        btnCloseParagonPhoneEdit = findViewById(R.id.btnCloseParagonPhoneEdit);
        btnCloseParagonTaxIdEdit = findViewById(R.id.btnCloseParagonTaxIdEdit);
        btnCloseParagonUseCalculated = findViewById(R.id.btnCloseParagonUseCalculated);
        btnCloseParagonUseManual = findViewById(R.id.btnCloseParagonUseManual);
        btnCloseParagonCancel = findViewById(R.id.btnCloseParagonCancel);
        btnCloseParagonPrint = findViewById(R.id.btnCloseParagonPrint);
        btnCloseClientSummary = findViewById(R.id.btnCloseClientSummary);
        btnCloseChangeDiscount = findViewById(R.id.btnCloseChangeDiscount);
        btnCloseApplyCardNumber = findViewById(R.id.btnCloseApplyCardNumber);
        btnCloseParagonPaymentCard = findViewById(R.id.btnCloseParagonPaymentCard);
        btnCloseParagonPaymentCash = findViewById(R.id.btnCloseParagonPaymentCash);
        etCloseCardNumber = findViewById(R.id.etCloseCardNumber);
        tvCustomerPhone = findViewById(R.id.tvCloseParagonCustomerPhone);
        tvCustomerTaxId = findViewById(R.id.tvCloseParagonCustomerTaxId);
        tvInitialCost = findViewById(R.id.tvInitialCost);
        tvDistanceCost = findViewById(R.id.tvDistanceCost);
        tvStopTime = findViewById(R.id.tvStopTime);
        tvStopTimeCost = findViewById(R.id.tvStopTimeCost);
        tvFinalPrice = findViewById(R.id.tvCloseParagonPriceFinal);
        tvFinalDistance = findViewById(R.id.tvDistanceSincePickup);
        tvCloseParagonHeaderPaymentType = findViewById(R.id.tvCloseParagonHeaderPaymentType);
        llCloseParagonPaymentType = findViewById(R.id.llCloseParagonPaymentType);

        // Discount details are shown only when discounts are enabled in settings; SetOrderValues
        // hides them again for cashless orders.
        if (AtosState.getDiscountsEnabled(getApplicationContext())) {
            findViewById(R.id.llCloseParagonDiscountDetails).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.llCloseParagonDiscountDetails).setVisibility(View.GONE);
        }

        try {
            // requireNonNull throws when the intent has no extras at all, and the catch treats
            // that like a missing id.
            orderId = Objects.requireNonNull(getIntent().getExtras()).getString("orderId", "");
            if (orderId == null || orderId.isEmpty()) throw new Exception("No orderId in intent!");
        } catch (Exception e) {
            Log.e(TAG, "OrderID exception: " + e.getMessage());
            Toast.makeText(this, getString(R.string.close_paragon_invalid_order), Toast.LENGTH_LONG).show();
            // Calling finish from onCreate makes Android skip onStart and onResume, so getOrder is
            // not sent with an empty id.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so coming back from the client summary or discount
        // screen restarts the whole load chain and recomputes the price.
        AtosService.getInstance(this).getOrder(orderId, this);
    }

    /**
     * Fills the cost breakdown and works out calculatedPrice, finalPrice, paymentType and
     * finalDistance. It takes the first matching case: cashless, prepaid, a positive payment
     * amount on the order, and otherwise the meter cost with an optional discount. It needs
     * orderDTO set and, for the last case, discountDTO refreshed, which the call from
     * processOrderDetails after the discount reply provides.
     */
    private void SetOrderValues() {
        // Each amount is formatted to two decimals in the default locale and any dot replaced with
        // a comma, so the text uses a comma either way: 12.5 becomes 12,50.
        tvInitialCost.setText(String.format(Locale.getDefault(), "%.2f", AtosState.getCurrentOrderInitialCost(getApplicationContext())).replace(".", ","));
        tvDistanceCost.setText(String.format(Locale.getDefault(), "%.2f", AtosState.getCurrentOrderDistanceCost(getApplicationContext())).replace(".", ","));
        // formatTime turns the stop time in seconds into hh:mm:ss for display.
        tvStopTime.setText(formatTime(AtosState.getCurrentOrderStopTime(getApplicationContext())));
        tvStopTimeCost.setText(String.format(Locale.getDefault(), "%.2f", AtosState.getCurrentOrderStopTimeCost(getApplicationContext())).replace(".", ","));

        if (orderDTO.cashless) {
            final double cashlessPrice = CashlessUtils.parseAmount(getIntent().getStringExtra(EXTRA_CASHLESS_PRICE));
            // A positive cashless extra wins; otherwise the meter cost is used when the order
            // requires a cashless price, else the order's payment amount. With no extra and
            // cashlessPriceRequired false, a payment amount of 35 gives 35,00.
            final double targetPrice = cashlessPrice > 0 ? cashlessPrice
                    : orderDTO.cashlessPriceRequired
                    ? AtosState.getCurrentOrderCost(getApplicationContext())
                    : orderDTO.getPaymentAmount();

            ((TextView) findViewById(R.id.tvClosePreDiscount))
                    .setText(String.format(Locale.getDefault(), "%.2f", targetPrice).replace(".", ","));
            ((TextView) findViewById(R.id.tvCloseDiscountDetail)).setText(R.string.no_discount);

            finalPrice = String.format(Locale.getDefault(), "%.2f", targetPrice).replace(".", ",");
            // Cashless orders hide the payment chooser and show a badge with the client label
            // instead; paymentType is fixed to cashless, and onPaymentCard and onPaymentCash
            // refuse to change it.
            llCloseParagonPaymentType.setVisibility(View.GONE);
            tvCloseParagonHeaderPaymentType.setVisibility(View.VISIBLE);
            tvCloseParagonHeaderPaymentType.setText(getString(R.string.cashless_badge_client, orderDTO.getCashlessClientLabel())
                    + "\n" + getString(R.string.cashless_dont_charge));
            findViewById(R.id.llCloseParagonDiscountDetails).setVisibility(View.GONE);
            paymentType = PAYMENT_TYPE_CASHLESS;
        } else if (orderDTO.isOrderPaid()) {
            ((TextView) findViewById(R.id.tvClosePreDiscount))
                    .setText(String.format(Locale.getDefault(), "%.2f", orderDTO.getPaymentAmount()).replace(".", ","));
            ((TextView) findViewById(R.id.tvCloseDiscountDetail)).setText(R.string.no_discount_app);

            // A prepaid order shows its paid amount unchanged with no discount, and paymentType
            // stays empty, which getNovitusPaymentType sends to the printer as cash.
            finalPrice = String.format(Locale.getDefault(), "%.2f", orderDTO.getPaymentAmount()).replace(".", ",");
            llCloseParagonPaymentType.setVisibility(View.GONE);
            tvCloseParagonHeaderPaymentType.setVisibility(View.GONE);
            paymentType = "";
        } else if (orderDTO.getPaymentAmount() > 0) {
            ((TextView) findViewById(R.id.tvClosePreDiscount))
                    .setText(String.format(Locale.getDefault(), "%.2f", orderDTO.getPaymentAmount()).replace(".", ","));
            ((TextView) findViewById(R.id.tvCloseDiscountDetail)).setText(R.string.no_discount_calculated);

            // A positive payment amount from the order is used as it is, without the discount, but
            // the payment method may still be chosen.
            finalPrice = String.format(Locale.getDefault(), "%.2f", orderDTO.getPaymentAmount()).replace(".", ",");
            if (AtosState.isChoosePaymentMethodEnabled(getApplicationContext())) {
                llCloseParagonPaymentType.setVisibility(View.VISIBLE);
                tvCloseParagonHeaderPaymentType.setVisibility(View.VISIBLE);
                // callOnClick runs the card button's click handler, if one is set, rather than
                // writing paymentType here; with the chooser off, the default method from settings
                // is used instead.
                this.btnCloseParagonPaymentCard.callOnClick();
            } else {
                llCloseParagonPaymentType.setVisibility(View.GONE);
                tvCloseParagonHeaderPaymentType.setVisibility(View.GONE);
                paymentType = AtosState.getDefaultPaymentMethod(getApplicationContext());
            }
        } else {
            if (AtosState.isChoosePaymentMethodEnabled(getApplicationContext())) {
                llCloseParagonPaymentType.setVisibility(View.VISIBLE);
                tvCloseParagonHeaderPaymentType.setVisibility(View.VISIBLE);
                this.btnCloseParagonPaymentCard.callOnClick();
            } else {
                llCloseParagonPaymentType.setVisibility(View.GONE);
                tvCloseParagonHeaderPaymentType.setVisibility(View.GONE);
                paymentType = AtosState.getDefaultPaymentMethod(getApplicationContext());
            }

            // Last case: no prepaid, cashless or order amount, so the meter cost is the base price
            // before any discount.
            double price = AtosState.getCurrentOrderCost(getApplicationContext());
            ((TextView) findViewById(R.id.tvClosePreDiscount))
                    .setText(String.format(Locale.getDefault(), "%.2f", price).replace(".", ","));
            if (discountDTO != null) {
                ((TextView) findViewById(R.id.tvCloseDiscountDetail)).setText(discountDTO.discountString);
                // The discount applies only when the price reaches minimumAmount; a minimum of 30
                // leaves a price of 25 at 25,00.
                if (Double.parseDouble(discountDTO.minimumAmount) > price) {
                    // price below minimum amount - no discount applied
                    finalPrice = String.format(Locale.getDefault(), "%.2f", price).replace(".", ",");
                } else {
                    double discountValue = Double.parseDouble(discountDTO.amount);
                    if (discountValue <= 0) {
                        // no positive discount value - no discount applied
                        finalPrice = String.format(Locale.getDefault(), "%.2f", price).replace(".", ",");
                    } else {
                        // price >= minimumAmount and discountValue > 0, calculate discounted price
                        if (discountDTO.discountType.equals("percent")) {
                            // A percent amount is divided by 100: 10 on a price of 50 gives 0.1
                            // and 50 - 5 = 45,00. An amount of 100 or more gives 1 or above and a
                            // price of 0,00.
                            discountValue = Double.parseDouble(discountDTO.amount) / 100;
                            if (discountValue >= 1) {
                                // showing discount price == 0 if discountValue >= 1 (100%)
                                finalPrice = String.format(Locale.getDefault(), "%.2f", 0D).replace(".", ",");
                            } else {
                                finalPrice = String.format(Locale.getDefault(), "%.2f", price - (price * discountValue)).replace(".", ",");
                            }

                        } else if (discountDTO.discountType.equals("amount")) {
                            // A fixed amount is subtracted and the result floored at zero: 50
                            // minus 60 gives -10, shown as 0,00, while 50 minus 20 gives 30,00.
                            discountValue = price - discountValue;
                            if (discountValue > 0) {
                                finalPrice = String.format(Locale.getDefault(), "%.2f", discountValue).replace(".", ",");
                            } else {
                                // showing discount price == 0 if discountValue <= 0
                                finalPrice = String.format(Locale.getDefault(), "%.2f", 0D).replace(".", ",");
                            }
                        } else {
                            // unknown discount type - showing non discounted price
                            finalPrice = String.format(Locale.getDefault(), "%.2f", price).replace(".", ",");
                        }
                    }
                }
            } else {
                ((TextView) findViewById(R.id.tvCloseDiscountDetail)).setText(R.string.no_discount);
                finalPrice = String.format(Locale.getDefault(), "%.2f", price).replace(".", ",");
            }
        }

        // Both prices are overwritten on each recomputation, so any reload discards a manual price
        // and returns to the computed one.
        calculatedPrice = finalPrice;
        // The use-calculated button shows the exact value it will restore.
        btnCloseParagonUseCalculated.setText(getString(R.string.close_paragon_use_calculated_with_value, calculatedPrice));
        tvFinalPrice.setText(finalPrice);
        ((TextView) findViewById(R.id.tvClosePostDiscount)).setText(finalPrice);
        // The order's own distance is used when positive; otherwise the meter distance from the
        // app state, formatted to three decimals with a comma.
        if (orderDTO.getDistance() > 0) {
            finalDistance = orderDTO.getDistanceString(false);
            tvFinalDistance.setText(finalDistance);
        } else {
            finalDistance = String.format(Locale.getDefault(), "%.3f", AtosState.getCurrentOrderDistance(getApplicationContext())).replace(".", ",");
            tvFinalDistance.setText(finalDistance);
        }
    }

    /**
     * Locks or unlocks the editing, discount and print controls around printer and server requests
     * and shows the progress bar while locked. Posting to the UI thread lets callbacks that are
     * not on the UI thread call it.
     */
    private void setControls(boolean unlock) {
        runOnUiThread(() -> {
            if (unlock) {
                Log.d(TAG, "Unlock controls");
                progressBar.setVisibility(View.GONE);
            } else {
                Log.d(TAG, "Lock controls");
                progressBar.setVisibility(View.VISIBLE);
            }

            btnCloseParagonPhoneEdit.setEnabled(unlock);
            btnCloseParagonTaxIdEdit.setEnabled(unlock);
            btnCloseParagonUseCalculated.setEnabled(unlock);
            btnCloseParagonUseManual.setEnabled(unlock);
            btnCloseParagonCancel.setEnabled(unlock);
            btnCloseParagonPrint.setEnabled(unlock);
            tvFinalPrice.setEnabled(unlock);
            tvFinalDistance.setEnabled(unlock);
            btnCloseClientSummary.setEnabled(unlock);
            btnCloseChangeDiscount.setEnabled(unlock);
            btnCloseApplyCardNumber.setEnabled(unlock);
            etCloseCardNumber.setEnabled(unlock);
        });
    }

    /**
     * Toggles the price breakdown table and switches the button label to match its new state.
     */
    public void showParagonDetails(View v) {
        // TOGGLE DETAILS VIEW
        if (findViewById(R.id.tabCloseParagonOrderDetails).getVisibility() == View.VISIBLE) {
            ((Button) findViewById(R.id.btnCloseParagonShowDetails)).setText(R.string.close_paragon_show_price_details);
            findViewById(R.id.tabCloseParagonOrderDetails).setVisibility(View.GONE);
        } else {
            ((Button) findViewById(R.id.btnCloseParagonShowDetails)).setText(R.string.close_paragon_hide_price_details);
            findViewById(R.id.tabCloseParagonOrderDetails).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the price from the last SetOrderValues run, undoing a manual entry.
     */
    public void onUseCalculated(View v) {
        // CLICK TO USE CALCULATED PRICE
        finalPrice = calculatedPrice;
        tvFinalPrice.setText(finalPrice);
    }

    /**
     * A prepaid or cashless order always rejects a manual price. An order with a
     * server-calculated price rejects it unless price modification is enabled.
     */
    public void onUseManual(View v) {
        // Nothing happens until the first GET_ORDER reply has set orderDTO.
        if (orderDTO == null)
            return;

        if (orderDTO.isOrderPaid()) {
            // CLICK TO USE MANUAL PRICE, BUT ORDER WAS MARKET PREPAID
            DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                    getString(R.string.order_was_market_prepaid));
            dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                dlg.getDialog().dismiss();
            });
            dlg.getDialog().show();
        } else if (orderDTO.cashless) {
            DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                    getString(R.string.cashless_payment_fixed)).getDialog().show();
        } else if (orderDTO.calculatedPrice > 0 && !AtosState.isModifyPriceEnabled(getApplicationContext())) {
            DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                    getString(R.string.price_modify_disabled));
            dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                dlg.getDialog().dismiss();
            });
            dlg.getDialog().show();
        } else {
            // CLICK TO USE MANUAL PRICE
            DialogEnter dlg = new DialogEnter(this, getLayoutInflater());
            final AlertDialog dialog = dlg.getDialog();
            dlg.setTitle(getString(R.string.close_paragon_use_manual));
            dlg.setMessage(getString(R.string.close_paragon_use_manual_message));
            dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                // Commas are turned into dots so both 45,50 and 45.50 parse to 45.5; text that is
                // not a number goes to the catch and shows the invalid value dialog, as do zero
                // and negative values.
                EditText editText = dialog.findViewById(R.id.etDialogEnterDecimal);
                String strPrice = editText.getText().toString().replace(",", ".");
                try {
                    float newPrice = Float.parseFloat(strPrice);
                    if (newPrice > 0) {
                        // Unlike SetOrderValues this keeps the default locale's separator;
                        // onClosePrint turns commas back into dots before parsing, so either form
                        // parses there.
                        finalPrice = String.format(Locale.getDefault(), "%.2f", newPrice);
                        tvFinalPrice.setText(finalPrice);
                    } else {
                        // NEW PRICE <= 0
                        DialogConfirm dlg2 = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                                getString(R.string.close_paragon_invalid_value));
                        dlg2.setPositiveButton(true, getString(R.string.ok), v2 -> {
                            dlg2.getDialog().dismiss();
                        });
                        dlg2.getDialog().show();
                    }
                } catch (NumberFormatException e) {
                    // NEW PRICE FORMAT ISSUE
                    DialogConfirm dlg2 = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                            getString(R.string.close_paragon_invalid_value));
                    dlg2.setPositiveButton(true, getString(R.string.ok), v2 -> {
                        dlg2.getDialog().dismiss();
                    });
                    dlg2.getDialog().show();
                }
                // The entry dialog closes in every case, including after an error is shown.
                dialog.dismiss();
            });
            dialog.show();
        }
    }

    /**
     * Opens the client summary for this order; on return, onResume reloads the order.
     */
    public void onClientSummary(View v) {
        // OPEN CLIENT SUMMARY SCREEN
        Intent intent = new Intent(this, ClientSummaryActivity.class);
        intent.putExtra("orderId", this.orderId);
        startActivity(intent);
    }

    /**
     * Discounts cannot be changed for prepaid or cashless orders; otherwise the discount screen
     * opens with the id under the key order, and onResume recalculates on return.
     */
    public void onChangeDiscount(View v) {
        // OPEN DISCOUNT ASSIGN SCREEN
        if (orderDTO == null)
            return;

        if (orderDTO.isOrderPaid()) {
            // ORDER WAS MARKET PREPAID
            DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                    getString(R.string.order_was_market_prepaid));
            dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                dlg.getDialog().dismiss();
            });
            dlg.getDialog().show();
        } else if (orderDTO.cashless) {
            DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                    getString(R.string.cashless_payment_fixed)).getDialog().show();
        } else {
            Intent intent = new Intent(this, AssignDiscountActivity.class);
            intent.putExtra("order", this.orderId);
            startActivity(intent);
        }
    }

    public void onApplyCard(View v) {
        // Reloads the order; the GET_ORDER handler reads the card number field and, when it is not
        // empty, asks for the discount tied to that card.
        AtosService.getInstance(this).getOrder(orderId, this);
    }

    /**
     * Marks card as selected by recolouring both buttons and sets paymentType; ignored for
     * cashless orders so their fixed type is kept.
     */
    public void onPaymentCard(View v) {
        if (orderDTO != null && orderDTO.cashless) return;
        Log.d(TAG, "pCard");
        btnCloseParagonPaymentCard.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.menu_item_background_green));
        btnCloseParagonPaymentCard.setTextColor(Color.WHITE);
        btnCloseParagonPaymentCash.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.menu_item_background_grey));
        btnCloseParagonPaymentCash.setTextColor(Color.LTGRAY);
        this.paymentType = "card";
    }

    /**
     * Mirror of onPaymentCard that selects cash.
     */
    public void onPaymentCash(View v) {
        if (orderDTO != null && orderDTO.cashless) return;
        Log.d(TAG, "pCash");
        btnCloseParagonPaymentCard.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.menu_item_background_grey));
        btnCloseParagonPaymentCard.setTextColor(Color.LTGRAY);
        btnCloseParagonPaymentCash.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.menu_item_background_green));
        btnCloseParagonPaymentCash.setTextColor(Color.WHITE);
        this.paymentType = "cash";
    }

    /**
     * Only finishes the screen: a course already registered on the printer or a transaction id
     * already saved is not reverted.
     */
    public void onCancel(View v) {
        // CLOSE WINDOW - WITHOUT DOING ANYTHING
        finish();
    }

    /**
     * Printing and closing happen in two phases. The first press sends the course to the fiscal
     * printer through registerCourse. Once the printer has answered with a transaction id, a later
     * press only retries saving it, and once printSuccess is set, only closeOrder, so a failed
     * save or close never registers the course a second time.
     */
    public void onClosePrint(View v) {
        if (printSuccess) {
            closeOrder();
        } else if (transactionId != null) {
            // The printer already returned an id but saving it failed, so only the save is
            // repeated, with controls locked until its reply or error.
            setControls(false);
            AtosService.getInstance(getApplicationContext()).novitusSaveTransactionId(orderId, transactionId, this);
        } else {
            // check if values are set correctly
            float closingCost = Float.parseFloat(finalPrice.replace(",", "."));
            // The amount sent to the printer must be positive; with no loaded order finalPrice is
            // still 0,00 and printing is refused here.
            if (closingCost <= 0) {
                DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                        getString(R.string.close_paragon_invalid_values));
                dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                    dlg.getDialog().dismiss();
                });
                dlg.getDialog().show();
                return;
            }
            // Both values become integers for the printer: distance 12,345 gives 12345 and price
            // 19,99 gives 1999, where Math.round absorbs the float product 1998.9999.
            int closingDistance = Math.round(Float.parseFloat(finalDistance.replace(",", ".")) * 1000);
            int closingCostInt = Math.round(closingCost * 100);
            // Prices above 2000 need an extra confirmation; cancelling only closes the dialog, so
            // the price can be corrected and printing retried.
            if (closingCost > 2000) {
                // display warning if price is too high
                DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.confirm),
                        "Wprowadzona kwota za kurs (" + finalPrice + ") przekracza 2000zł. Czy potwierdzasz zamknięcie zlecenia z paragonem na taką kwotę?");
                dlg.setPositiveButton(true, getString(R.string.yes), v1 -> {
                    setControls(false);
                    try {
                        // Controls are locked before the asynchronous printer call and unlocked
                        // again by the error paths or after the transaction id has been saved.
                        NovitusService.getInstance(getApplicationContext()).registerCourse(driverId, carReg, carSideNumber,
                                orderStartTime, orderEndTime, closingDistance, closingCostInt, finalTaxId, driverNip,
                                getNovitusPaymentType(), orderId, this);
                    } catch (JSONException e) {
                        Log.e(TAG, "Register course exception: " + e.getMessage());
                        setControls(true);
                    }
                    // The dialog closes whether or not the request could be built.
                    dlg.getDialog().dismiss();
                });
                dlg.setNegativeButton(true, getString(R.string.cancel), v1 -> {
                    dlg.getDialog().dismiss();
                });
                dlg.getDialog().show();
            } else {
                // normal state - values are correct
                setControls(false);
                try {
                    NovitusService.getInstance(getApplicationContext()).registerCourse(driverId, carReg, carSideNumber,
                            orderStartTime, orderEndTime, closingDistance, closingCostInt, finalTaxId, driverNip,
                            getNovitusPaymentType(), orderId, this);
                } catch (JSONException e) {
                    Log.e(TAG, "Register course exception: " + e.getMessage());
                    setControls(true);
                }
            }
        }
    }

    /**
     * Maps paymentType to the printer's payment type: cashless to CASHLESS_RECEIPT_PAYMENT, card
     * to card, and every other value, including the empty type of prepaid orders, to cash.
     */
    private NovitusService.PaymentType getNovitusPaymentType() {
        if (PAYMENT_TYPE_CASHLESS.equals(this.paymentType))
            return CASHLESS_RECEIPT_PAYMENT;
        if (this.paymentType.equals("card"))
            return NovitusService.PaymentType.PAYMENT_CARD;
        else
            return NovitusService.PaymentType.PAYMENT_CASH;
    }

    /**
     * Last step: asks whether the receipt should be sent, then submits the completed order with
     * both prices, distance, transaction id, phone, tax id and payment type. Yes and No send the
     * same data and differ only in the final flag, true or false. The reply arrives as
     * ORDER_CLOSE_COMPLETE_PARAGON.
     */
    private void closeOrder() {
        // Stops completion of an order whose receipt id has not been stored yet.
        if (!this.printSuccess)
            return;

        Log.d(TAG, "Receipt print OK. Closing order!");
        DialogConfirm dlg = new DialogConfirm(this, getLayoutInflater());
        final AlertDialog dialog = dlg.getDialog();
        dlg.setTitle(getString(R.string.receipt_send));
        dlg.setMessage(getString(R.string.receipt_send_msg));
        dlg.setPositiveButton(true, getString(R.string.yes), v1 -> {
            AtosService.getInstance(this).completeOrderParagon(this.orderId, "",
                    "", calculatedPrice, finalPrice, "", "", "",
                    finalDistance, transactionId, this.finalPhone, this.finalTaxId, this.paymentType, true, this);
            dialog.dismiss();
        });
        dlg.setNegativeButton(true, getString(R.string.no), v1 -> {
            AtosService.getInstance(this).completeOrderParagon(this.orderId, "",
                    "", calculatedPrice, finalPrice, "", "", "",
                    finalDistance, transactionId, this.finalPhone, this.finalTaxId, this.paymentType, false, this);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Fills customer and timing details, runs SetOrderValues and attaches the tax id and phone
     * edit handlers. It is reached from the GET_ORDER reply when no discount lookup is made and
     * from the discount reply otherwise, so it runs again after each reload and replaces both
     * listeners each time.
     */
    private void processOrderDetails(TaxiOrderDTO order) {
        // Order total time
        ((TextView) findViewById(R.id.tvCloseParagonTotalTime)).setText(order.timeSinceStart);

        // Driver NIP
        if (!order.nipOverride.isEmpty())
            driverNip = order.nipOverride;

        // Order start time
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            // convert string to date
            Date date = sdfSource.parse(order.plannedPickupDate.isEmpty() ? order.dateCreated : order.plannedPickupDate);
            if (null != date) {
                // parse date to our output format
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat outFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
                orderStartTime = outFormat.format(date);
            }
        } catch (ParseException e) {
            // log exception
            Log.e(TAG, "SimpleTimeFormat exception: " + e.getMessage());
        }

        // Order end time
        try {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat outFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
            // The end time is the moment the details are processed, so each reload moves it to the
            // current time.
            orderEndTime = outFormat.format(new Date());
        } catch (Exception e) {
            Log.e(TAG, "SimpleDateFormat exception: " + e.getMessage());
        }

        // Customer phone
        if (!(order.number.isEmpty()) && !(order.number.equals("000000000"))) {
            // With caller id hiding on, the number keeps its first two and last three digits:
            // 123456789 becomes 12****789. Empty numbers and nine zeros are shown as they are.
            if (AtosState.getHideCallerId(getApplicationContext())) {
                tvCustomerPhone.setText(order.number.replaceAll("\\b(\\d{2})[\\d ]+(\\d{3})", "$1****$2"));
            } else {
                tvCustomerPhone.setText(order.number);
            }
        } else {
            tvCustomerPhone.setText(order.number);
        }

        // Customer tax ID
        if (!order.customerTaxId.isEmpty() && !order.customerTaxId.equals("null")) {
            // A tax id equal to the text null is treated as absent, leaving finalTaxId as it was.
            finalTaxId = order.customerTaxId;
            tvCustomerTaxId.setText(order.customerTaxId);
        }

        // Price computation runs after the details above, and its caller has already refreshed
        // discountDTO when a discount lookup was made.
        SetOrderValues();

        // Bottom bar button actions
        btnCloseParagonTaxIdEdit.setOnClickListener(v1 -> {
            DialogEnter dlg = new DialogEnter(this, getLayoutInflater());
            AlertDialog dialog = dlg.getDialog();
            dlg.setTitle(getString(R.string.close_paragon_update_tax_id));
            dlg.setMessage(getString(R.string.close_paragon_update_tax_id_message));
            dlg.setPositiveButton(true, getString(R.string.ok), v2 -> {
                EditText editText = dialog.findViewById(R.id.etDialogEnterDecimal);
                // Any trimmed entry of up to 16 characters is accepted and stored only on this
                // screen, including an empty one, which clears the tax id; longer entries show an
                // error.
                String newTaxId = editText.getText().toString().trim();
                // Update Tax ID for the order if it is correct
                if (newTaxId.length() <= 16) {
                    tvCustomerTaxId.setText(newTaxId);
                    finalTaxId = newTaxId;
                } else {
                    // Invalid tax id!
                    DialogConfirm dlg2 = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                            getString(R.string.close_paragon_invalid_tax_id));
                    dlg2.setPositiveButton(true, getString(R.string.ok), v3 -> {
                        dlg2.getDialog().dismiss();
                    });
                    dlg2.getDialog().show();
                }
                dialog.dismiss();
            });
            dialog.show();
        });
        btnCloseParagonPhoneEdit.setOnClickListener(v2 -> {
            DialogEnter dlg = new DialogEnter(this, getLayoutInflater());
            AlertDialog dialog = dlg.getDialog();
            dlg.setTitle(getString(R.string.close_paragon_update_number));
            dlg.setMessage(getString(R.string.close_paragon_update_number_message));
            dlg.setPositiveButton(true, getString(R.string.ok), v3 -> {
                EditText editText = dialog.findViewById(R.id.etDialogEnterDecimal);
                // Dots and commas are stripped because the entry field is the decimal input; the
                // number needs at least nine characters and must not be nine zeros, and it is sent
                // to the server rather than stored directly.
                String newPhoneNumber = editText.getText().toString().replace(".", "").replace(",", "").trim();
                // Update phone for order if it is correct
                if ((newPhoneNumber.length() >= 9) && !(newPhoneNumber.equals("000000000"))) {
                    AtosService.getInstance(getApplicationContext()).orderUpdatePhone(orderId, newPhoneNumber, this);
                } else {
                    // Invalid phone number format
                    DialogConfirm dlg2 = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                            getString(R.string.close_paragon_invalid_phone));
                    dlg2.setPositiveButton(true, getString(R.string.ok), v4 -> {
                        dlg2.getDialog().dismiss();
                    });
                    dlg2.getDialog().show();
                }
                dialog.dismiss();
            });
            dialog.show();
        });
    }

    /**
     * Dispatches AtosService replies by action. Most branches read a success flag; a missing or
     * mistyped field raises JSONException, which shows a generic error dialog and keeps the screen
     * open.
     */
    @Override
    public void handleServiceResponse(int action, JSONObject response) {
        switch (action) {
            // All three discount lookups share this handling: the card number field is set from
            // the reply, with empty, null or false text clearing it so the next reload asks for
            // the plain discount instead of a card discount.
            case AtosService.Action.DISCOUNT_ORDER:
            case AtosService.Action.DISCOUNT_ORDER_CARD:
            case AtosService.Action.DISCOUNT_ORDER_PHONE:
                // Order discount information
                try {
                    if (response.getBoolean("success")) {
                        String cardNumber = response.getJSONObject("message").getString("cardNumber");
                        if (cardNumber.isEmpty() || cardNumber.equals("null") || cardNumber.equals("false")) {
                            ((EditText) findViewById(R.id.etCloseCardNumber)).setText("");
                        } else {
                            ((EditText) findViewById(R.id.etCloseCardNumber)).setText(cardNumber);
                        }
                        discountDTO = DiscountDTO.fromJSONObject(response.getJSONObject("message").getJSONObject("discount"));
                    } else {
                        ((EditText) findViewById(R.id.etCloseCardNumber)).setText("");
                        // A failed lookup clears the discount, so SetOrderValues falls back to the
                        // undiscounted meter price.
                        discountDTO = null;
                    }
                    // Details are processed only now, once discountDTO matches this reply.
                    processOrderDetails(orderDTO);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() == null ? "No exception message" : e.getMessage());
                    DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                            getString(R.string.result_response_error));
                    dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                        dlg.getDialog().dismiss();
                    });
                    dlg.getDialog().show();
                }
                break;
            case AtosService.Action.GET_ORDER:
                // Get order data
                try {
                    if (response.getBoolean("success")) {
                        orderDTO = TaxiOrderDTO.fromJSONObject(response.getJSONObject("message"));

                        // An order flagged confirmedPriceCannotClose cannot be closed here; the
                        // screen finishes once the message is acknowledged, and no discount or
                        // driver request is sent.
                        if (orderDTO.confirmedPriceCannotClose) {
                            DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                                    getString(R.string.confirmed_price_unable_to_close));
                            dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                                dlg.getDialog().dismiss();
                                finish();
                            });
                            dlg.getDialog().show();
                        } else {
                            // get order discount information if discounts are enabled and order was not market prepaid
                            if (orderDTO.isOrderPaid() || orderDTO.cashless) {
                                // Prepaid and cashless orders ignore discounts and are processed
                                // at once; with discounts on, processing waits for the discount
                                // reply, and with them off it happens right away.
                                processOrderDetails(orderDTO);
                            } else if (AtosState.getDiscountsEnabled(getApplicationContext())) {
                                String cardNumber = ((EditText) findViewById(R.id.etCloseCardNumber)).getText().toString().trim();
                                if (cardNumber.isEmpty())
                                    AtosService.getInstance(this).getOrderDiscount(orderDTO.id, this);
                                else
                                    AtosService.getInstance(this).getOrderDiscountCard(orderDTO.id, cardNumber, this);
                            } else
                                processOrderDetails(orderDTO);
                            // Driver status is requested alongside the discount lookup; its reply
                            // may arrive before or after the details are processed, and it is what
                            // enables printing.
                            AtosService.getInstance(this).driverStatus(this);
                        }
                    } else {
                        // INVALID ORDER!
                        DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                                getString(R.string.close_paragon_invalid_order));
                        dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                            dlg.getDialog().dismiss();
                            finish();
                        });
                        dlg.getDialog().show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() == null ? "No exception message" : e.getMessage());
                    DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                            getString(R.string.result_response_error));
                    dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                        dlg.getDialog().dismiss();
                    });
                    dlg.getDialog().show();
                }
                break;
            case AtosService.Action.DISCOUNT_UPDATE_PHONE:
                // Get response for order phone update, and update value on the screen
                try {
                    if (response.getBoolean("success")) {
                        // The screen shows the number as the server returns it, which is also what
                        // completeOrderParagon will send; the order is then reloaded so discount
                        // and price are recomputed.
                        tvCustomerPhone.setText(response.getString("message"));
                        finalPhone = response.getString("message");
                        AtosService.getInstance(getApplicationContext()).getOrder(orderId, this);
                    } else {
                        // Invalid phone number format
                        DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                                getString(R.string.close_paragon_invalid_phone));
                        dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                            dlg.getDialog().dismiss();
                        });
                        dlg.getDialog().show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() == null ? "No exception message" : e.getMessage());
                    DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                            getString(R.string.result_response_error));
                    dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                        dlg.getDialog().dismiss();
                    });
                    dlg.getDialog().show();
                }
                break;
            case AtosService.Action.DRIVER_STATUS:
                // Get current driver ID, CAR REG and SIDE #
                try {
                    if (response.getBoolean("success")) {
                        JSONObject driverData = response.getJSONObject("message").getJSONObject("driver");
                        this.driverId = driverData.getString("id");
                        // driverNip is taken from the driver data only when the order gave no
                        // override.
                        if (this.driverNip.isEmpty())
                            this.driverNip = driverData.getString("nip");
                        this.carReg = driverData.getString("carRegNumber");
                        this.carSideNumber = driverData.getString("sideNumber");
                        // Printing needs the car registration, side number and driver NIP; if any
                        // is empty, or the request failed, the screen closes after the message,
                        // otherwise the print button is enabled.
                        if (this.carReg.isEmpty() || this.carSideNumber.isEmpty() || this.driverNip.isEmpty()) {
                            // INVALID DRIVER DATA - CANT CLOSE ORDER
                            DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                                    getString(R.string.close_paragon_invalid_driver_data));
                            dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                                dlg.getDialog().dismiss();
                                finish();
                            });
                            dlg.getDialog().show();
                        } else {
                            // DRIVER DATA VALID - CAN CLOSE ORDER
                            btnCloseParagonPrint.setEnabled(true);
                        }
                    } else {
                        // INVALID DRIVER DATA - CANT CLOSE ORDER
                        DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                                getString(R.string.close_paragon_invalid_driver_data));
                        dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                            dlg.getDialog().dismiss();
                            finish();
                        });
                        dlg.getDialog().show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() == null ? "No exception message" : e.getMessage());
                    DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                            getString(R.string.result_response_error));
                    dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                        dlg.getDialog().dismiss();
                    });
                    dlg.getDialog().show();
                }
                break;
            case AtosService.Action.ORDER_CLOSE_COMPLETE_PARAGON:
                // Check status
                try {
                    if (response.getBoolean("success")) {
                        // On success the meter distance is reset when the auto reset setting is
                        // on, and the screen closes.
                        if (AtosState.meterAutoResetOnClose(getApplicationContext())) {
                            AtosState.ResetDistance(getApplicationContext());
                        }
                        Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // CHECK FOR "already_closed" VALUE IN MESSAGE
                        String message = response.getString("message");
                        // An order already closed elsewhere ends the screen; other failures keep
                        // it open with printSuccess still true, so pressing print again goes
                        // straight back to closeOrder without printing again.
                        if (message.equals("already_closed")) {
                            DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                                    getString(R.string.close_paragon_already_closed));
                            dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                                dlg.getDialog().dismiss();
                                finish();
                            });
                            dlg.getDialog().show();
                        } else if (CashlessUtils.isCashlessError(response.getString("message"))) {
                            // Cashless failures are shown with the text CashlessUtils builds from
                            // the reply.
                            DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                                    CashlessUtils.getErrorMessage(this, response)).getDialog().show();
                        } else {
                            // SMTHN ELSE WITH ORDER
                            DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                                    getString(R.string.close_paragon_close_failed));
                            dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                                dlg.getDialog().dismiss();
                            });
                            dlg.getDialog().show();
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() == null ? "No exception message" : e.getMessage());
                    DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                            getString(R.string.result_response_error));
                    dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                        dlg.getDialog().dismiss();
                    });
                    dlg.getDialog().show();
                }
                break;
            case AtosService.Action.NOVITUS_SAVE_TRANSACTION_ID:
                // The transaction id is stored on the server: controls unlock, the print is marked
                // done and closing starts. This branch does not read the reply content.
                setControls(true);
                // PRINT SUCCESS - CAN CLOSE
                this.printSuccess = true;
                closeOrder();
                break;
        }
    }

    /**
     * Transport or server errors for any request. Controls are unlocked only for the transaction
     * id save, the only AtosService request sent while locked, and because transactionId is kept,
     * the next print press retries the save.
     */
    @Override
    public void handleResponseError(int action, int error, String errorMessage) {
        Log.e(TAG, errorMessage);
        // on exception - unlock controls if atos error happened when print is launched
        if (action == AtosService.Action.NOVITUS_SAVE_TRANSACTION_ID) setControls(true);
        DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                getString(R.string.result_response_error));
        dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
            dlg.getDialog().dismiss();
        });
        dlg.getDialog().show();
    }

    /**
     * Handles the printer reply. For REGISTER_COURSE the TransactionID is stored before the save
     * request, so a failed save can be retried without printing again; controls stay locked until
     * the save answers.
     */
    @Override
    public void handleNovitusResponse(NovitusService.Action action, JSONObject response) {
        try {
            switch (action) {
                case REGISTER_COURSE:
                    // printed successfully
                    transactionId = response.getString("TransactionID");
                    AtosService.getInstance(getApplicationContext()).novitusSaveTransactionId(orderId, transactionId, this);
                    break;
            }
        } catch (JSONException e) {
            // Without a readable TransactionID the course counts as not registered: controls
            // unlock, transactionId stays as it was, and the reply text goes into a remote log
            // entry.
            setControls(true);
            Log.e(TAG, e.getMessage() == null ? "No exception message" : e.getMessage());
            AtosService.getInstance(getApplicationContext()).remoteLog("novitusResponse/JSON:" + e.getMessage() + ", response: " + response, this);
            DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                    getString(R.string.novitus_response_error));
            dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
                dlg.getDialog().dismiss();
            });
            dlg.getDialog().show();
        }
    }

    @Override
    public void handleNovitusError(NovitusService.Action action, NovitusService.Error errorCode, String errorMessage) {
        // A printer error unlocks the controls and logs the error remotely; transactionId is
        // unchanged, so the next press repeats whichever phase had been reached.
        setControls(true);
        Log.e(TAG, errorMessage);
        AtosService.getInstance(getApplicationContext()).remoteLog("novitusError:" + errorMessage + ", errorType: " + errorCode.toString(), this);
        DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error),
                getString(R.string.novitus_response_error));
        dlg.setPositiveButton(true, getString(R.string.ok), v1 -> {
            dlg.getDialog().dismiss();
        });
        dlg.getDialog().show();
    }

    // Utils
    public static String formatTime(long totalSeconds) {
        // Splits whole seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5, shown as
        // 01:02:05; hours do not wrap at 24, so 90000 gives 25:00:00.
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }
}
