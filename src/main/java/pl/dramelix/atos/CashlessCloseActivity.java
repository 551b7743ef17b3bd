/*
 * Closes a cashless taxi order at a final price the driver enters, or releases the order from
 * cashless payment. start and startBlacklist put the order id, and optionally blacklist flags,
 * into the intent. Each onResume fetches the order. The GET_ORDER reply checks that the order is
 * cashless and can be closed, then fills the client badge and the price field. onClose and
 * onRelease send their requests after a dialog, and every reply is routed by request code through
 * handleServiceResponse. setBusy keeps requestInProgress and the enabled state of both buttons in
 * step. If the server demands a receipt, the price is passed on to CloseOrderParagon.
 */
package pl.dramelix.atos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.TaxiOrderDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.CashlessUtils;
import pl.dramelix.atos.utils.UIUtils;

public class CashlessCloseActivity extends AppCompatActivity implements AtosServiceResponseListener {
    private static final String TAG = "ATOS/CashlessClose";

    /**
     * Intent extra keys; the order id key is also used when passing the order on to
     * CloseOrderParagon.
     */
    public static final String EXTRA_ORDER_ID = "orderId";
    public static final String EXTRA_BLACKLIST = "blacklist";
    public static final String EXTRA_BLACKLIST_ONLY_ME = "blacklistOnlyMe";
    public static final String EXTRA_BLACKLIST_PERMANENT = "blacklistPermanent";

    private TextView tvBadge;
    private EditText etPrice;
    private Button btnClose;
    private Button btnRelease;
    private ProgressBar progress;

    private String orderId;
    private TaxiOrderDTO order;

    /**
     * True from setBusy(true) until the matching reply or error; onResume, onClose and onRelease
     * check it so that no second request is sent.
     */
    private boolean requestInProgress = false;
    /**
     * Makes the price field pre-fill only once, so a fetch on a later resume does not overwrite
     * what the driver typed.
     */
    private boolean priceInitialized = false;

    public static void start(Context context, String orderId) {
        Intent intent = new Intent(context, CashlessCloseActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        context.startActivity(intent);
    }

    /**
     * The flags are read only when the close is confirmed; if an extra is absent, onClose uses
     * only-me true and permanent false.
     */
    public static void startBlacklist(Context context, String orderId, boolean onlyThisDriver, boolean permanent) {
        Intent intent = new Intent(context, CashlessCloseActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        intent.putExtra(EXTRA_BLACKLIST, true);
        intent.putExtra(EXTRA_BLACKLIST_ONLY_ME, onlyThisDriver);
        intent.putExtra(EXTRA_BLACKLIST_PERMANENT, permanent);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashless_close);
        UIUtils.applyGoogleInsets(findViewById(R.id.clCashlessClose));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.cashless_close_title);

        tvBadge = findViewById(R.id.tvCashlessCloseBadge);
        etPrice = findViewById(R.id.etCashlessClosePrice);
        btnClose = findViewById(R.id.btnCashlessClose);
        btnRelease = findViewById(R.id.btnCashlessCloseRelease);
        progress = findViewById(R.id.pbCashlessClose);

        orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        // Without an order id nothing can be loaded; finishing inside onCreate ends the activity
        // before onResume runs.
        if(orderId == null || orderId.isEmpty()) {
            finish();
            return;
        }
        // Both buttons stay off until the first order reply calls setBusy(false).
        btnClose.setEnabled(false);
        btnRelease.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A close or release still pending keeps the screen busy until its own answer arrives.
        if(requestInProgress) return;
        setBusy(true);
        AtosService.getInstance(this).getOrder(orderId, this);
    }

    /**
     * Close needs an idle screen and a loaded order; release also needs the order to allow a
     * cashless release.
     */
    private void setBusy(boolean busy) {
        requestInProgress = busy;
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnClose.setEnabled(!busy && order != null);
        btnRelease.setEnabled(!busy && order != null && order.canReleaseCashless());
    }

    private void showOrder() {
        tvBadge.setText(getString(R.string.cashless_badge_client, order.getCashlessClientLabel()));

        if(!priceInitialized) {
            priceInitialized = true;
            // When the order requires the driver to set the price, the field starts from the meter
            // cost held in AtosState; otherwise it starts from the order's payment amount.
            double initial = order.cashlessPriceRequired
                    ? AtosState.getCurrentOrderCost(getApplicationContext())
                    : order.getPaymentAmount();
            // A zero or negative starting amount leaves the field empty for the driver to fill in.
            if(initial > 0.0) {
                // The API-format amount has its dot swapped for a comma for display, so a value
                // returned as "25.50" is shown as "25,50".
                etPrice.setText(CashlessUtils.toApiAmount(initial).replace(".", ","));
            }
        }
        // Release stays hidden for orders that do not allow it, not just disabled.
        btnRelease.setVisibility(order.canReleaseCashless() ? View.VISIBLE : View.GONE);
    }

    private String getPriceFinal() {
        double value = CashlessUtils.parseAmount(etPrice.getText().toString());
        // Any amount that is not above zero counts as no price and gives null, which onClose turns
        // into an error dialog.
        if(value > 0.0) return CashlessUtils.toApiAmount(value);
        return null;
    }

    public void onClose(View view) {
        if(requestInProgress || order == null) return;
        final String priceFinal = getPriceFinal();
        if(priceFinal == null) {
            DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(),
                    getString(R.string.error), getString(R.string.cashless_final_price_required));
            dlg.getDialog().show();
            return;
        }

        DialogConfirm dlg = new DialogConfirm(this, getLayoutInflater());
        AlertDialog ad = dlg.getDialog();
        dlg.setTitle(getString(R.string.order_close));
        // The confirmation shows the amount parsed back from the API string, so the driver sees
        // the same value that will be sent.
        dlg.setMessage(getString(R.string.cashless_badge_client, order.getCashlessClientLabel())
                + "\n" + getString(R.string.cashless_final_price) + ": "
                + CashlessUtils.formatAmount(CashlessUtils.parseAmount(priceFinal)));
        dlg.setPositiveButton(true, null, v1 -> {
            ad.dismiss();
            // Marked busy before the request goes out, so repeated taps or a resume cannot send a
            // second close.
            setBusy(true);
            // The blacklist variant is chosen by the launching intent, not by anything on this
            // screen.
            if(getIntent().getBooleanExtra(EXTRA_BLACKLIST, false)) {
                AtosService.getInstance(this).completeOrderAndBlacklist(orderId,
                        getIntent().getBooleanExtra(EXTRA_BLACKLIST_ONLY_ME, true),
                        getIntent().getBooleanExtra(EXTRA_BLACKLIST_PERMANENT, false),
                        priceFinal, this);
            } else {
                AtosService.getInstance(this).completeOrder(orderId, priceFinal, this);
            }
        });
        dlg.setNegativeButton(true, null, v0 -> ad.dismiss());
        dlg.setNeutralButton(false, null, null);
        ad.show();
    }

    public void onRelease(View view) {
        if(requestInProgress || order == null) return;
        // The request is sent only after the release dialog hands back a reason.
        CashlessUtils.showReleaseDialog(this, reason -> {
            setBusy(true);
            AtosService.getInstance(this).cashlessRelease(orderId, reason, this);
        });
    }

    public void onCancel(View view) {
        finish();
    }

    private void openReceiptPath() {
        Intent intent = new Intent(this, CloseOrderParagon.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        // The price is read again from the field as it is at this moment.
        intent.putExtra(CloseOrderParagon.EXTRA_CASHLESS_PRICE, getPriceFinal());
        startActivity(intent);
        // Finishing means that going back from the receipt screen does not return to this closed
        // order.
        finish();
    }

    private void onClosed() {
        Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_LONG).show();
        Context ctx = getApplicationContext();
        // With auto-reset on, the distance is reset without asking. Otherwise fiscal mode asks the
        // driver first, and with neither setting the screen just closes.
        if(AtosState.meterAutoResetOnClose(ctx)) {
            AtosState.ResetDistance(ctx);
            finish();
        } else if(AtosState.isFiscalEnabled(ctx)) {
            DialogConfirm dlg = new DialogConfirm(this, getLayoutInflater());
            AlertDialog dialog = dlg.getDialog();
            dlg.setTitle(getString(R.string.distance_reset));
            dlg.setMessage(getString(R.string.distance_reset_message));
            dlg.setPositiveButton(true, null, v -> {
                AtosState.ResetDistance(ctx);
                dialog.dismiss();
                finish();
            });
            // The neutral button closes the screen and keeps the distance meter as it is.
            dlg.setNeutralButton(true, null, v -> {
                dialog.dismiss();
                finish();
            });
            dlg.setNegativeButton(false, null, null);
            dlg.setAuxButton(false, null, null);
            dialog.show();
        } else {
            finish();
        }
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject response) {
        try {
            switch (requestCode) {
                case AtosService.Action.GET_ORDER: // order details
                    if(response.getBoolean("success")) {
                        order = TaxiOrderDTO.fromJSONObject(response.getJSONObject("message"));
                        // Cleared before the checks below, so the buttons reflect the loaded order
                        // even if a dialog follows.
                        setBusy(false);
                        // A non-cashless order cannot be closed here, so the driver is told and
                        // the screen closes.
                        if(!order.cashless) {
                            Toast.makeText(this, getString(R.string.cashless_not_cashless), Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                        // The dialog closes the screen only when the driver presses OK; the order
                        // is never shown.
                        if(order.confirmedPriceCannotClose) {
                            DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(),
                                    getString(R.string.error), getString(R.string.confirmed_price_unable_to_close));
                            dlg.setPositiveButton(true, getString(R.string.ok), v -> {
                                dlg.getDialog().dismiss();
                                finish();
                            });
                            dlg.getDialog().show();
                            return;
                        }
                        showOrder();
                    } else {
                        setBusy(false);
                        Toast.makeText(this, getString(R.string.close_paragon_invalid_order), Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;

                case AtosService.Action.ORDER_CLOSE_COMPLETE: // order completion, with or without blacklisting
                case AtosService.Action.ORDER_CLOSE_COMPLETE_BLACKLIST:
                    // Busy is cleared first, so after any error dialog the driver can change the
                    // price and try again.
                    setBusy(false);
                    if(response.getBoolean("success")) {
                        onClosed();
                    } else {
                        // On failure "message" carries a code; two codes get their own handling,
                        // and anything else is turned into text by CashlessUtils.
                        String code = response.getString("message");
                        if("cashless_receipt_required".equals(code)) {
                            showReceiptRequired();
                        } else if("cannot_close_unconfirmed".equals(code)) {
                            DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(),
                                    getString(R.string.error), getString(R.string.confirmed_price_unable_to_close));
                            dlg.getDialog().show();
                        } else {
                            DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(),
                                    getString(R.string.error), CashlessUtils.getErrorMessage(this, response));
                            dlg.getDialog().show();
                        }
                    }
                    break;

                case AtosService.Action.CASHLESS_RELEASE:
                    // A successful release ends this screen; a failure keeps it open for another
                    // attempt.
                    setBusy(false);
                    if(response.getBoolean("success")) {
                        Toast.makeText(this, getString(R.string.cashless_released), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(),
                                getString(R.string.error), CashlessUtils.getErrorMessage(this, response));
                        dlg.getDialog().show();
                    }
                    break;
            }
        } catch(JSONException e) {
            setBusy(false);
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "No exception message");
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        }
    }

    private void showReceiptRequired() {
        // Without fiscal mode no receipt can be printed, so only an explanation is shown; with it
        // the driver can go on to the receipt screen.
        if(!AtosState.isFiscalEnabled(getApplicationContext())) {
            DialogConfirm dlg = DialogConfirm.getMessageDialog(this, getLayoutInflater(),
                    getString(R.string.error), getString(R.string.cashless_receipt_required_no_fiscal));
            dlg.getDialog().show();
            return;
        }
        DialogConfirm dlg = new DialogConfirm(this, getLayoutInflater());
        AlertDialog ad = dlg.getDialog();
        dlg.setTitle(getString(R.string.cashless_close_title));
        dlg.setMessage(getString(R.string.cashless_receipt_required));
        dlg.setPositiveButton(true, getString(R.string.cashless_print_receipt), v -> {
            ad.dismiss();
            openReceiptPath();
        });
        dlg.setNeutralButton(true, getString(R.string.cancel), v -> ad.dismiss());
        dlg.setNegativeButton(false, null, null);
        ad.show();
    }

    @Override
    public void handleResponseError(int requestCode, int errorCode, String errorMessage) {
        // Any failure clears busy. Only a failed order fetch closes the screen, since there is
        // nothing to show; failed close or release requests leave it open for a retry.
        setBusy(false);
        Log.e(TAG, errorMessage != null ? errorMessage : "No error message");
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        if(requestCode == AtosService.Action.GET_ORDER) {
            finish();
        }
    }
}
