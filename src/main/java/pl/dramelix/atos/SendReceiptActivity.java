/*
 * Sends the receipt of one order by SMS or e-mail: to the order's own phone, to a typed phone
 * number or to a typed e-mail address. onCreate reads orderId, phone, phoneMasked and email from
 * the intent, prefills the e-mail field, and shows the order-phone row only when the phone is
 * usable. The three public send methods take a View and share the requestInProgress flag, so one
 * sendReceipt call runs at a time. Both service callbacks clear the flag. Known server error keys
 * are mapped to string resources and shown in a dialog that may close the screen.
 */
package pl.dramelix.atos;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class SendReceiptActivity extends AppCompatActivity implements AtosServiceResponseListener {
    private static final String TAG = "ATOS/SendReceipt";

    /**
     * These come from intent extras, so any of them may be null if the caller left the extra out.
     */
    String orderId;
    String orderPhone;
    String orderPhoneMasked;
    EditText etTargetEmail;
    EditText etTargetPhone;
    LinearLayout llOrderPhone;
    TextView tvOrderPhoneNumber;

    /**
     * Set by each send method and cleared by both callbacks, so repeated taps are ignored while a
     * request is outstanding.
     */
    boolean requestInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_receipt);
        UIUtils.applyGoogleInsets(findViewById(R.id.clSendReceipt));

        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.receipt_send);

        llOrderPhone = findViewById(R.id.llSendOrderPhone);
        tvOrderPhoneNumber = findViewById(R.id.tvOrderPhoneNumber);
        etTargetEmail = findViewById(R.id.etTargetEmail);
        etTargetPhone = findViewById(R.id.etTargetPhone);

        if (getIntent() != null) {
            orderId = getIntent().getStringExtra("orderId");
            // finish() only schedules closing, so the rest of onCreate still runs with the missing
            // id.
            if (orderId == null || orderId.isEmpty()) {
                Log.e(TAG, "Empty orderId");
                this.finish();
            }
            orderPhone = getIntent().getStringExtra("phone");
            orderPhoneMasked = getIntent().getStringExtra("phoneMasked");

            etTargetEmail.setText(getIntent().getStringExtra("email"));

            // The row appears only when the phone is non-null, not blank after trimming and not
            // the literal "000000000". The masked form is displayed, while the full number is kept
            // for sending.
            if (orderPhone != null && !orderPhone.trim().isEmpty() && !orderPhone.equals("000000000")) {
                llOrderPhone.setVisibility(View.VISIBLE);
                tvOrderPhoneNumber.setText(orderPhoneMasked);
            } else {
                llOrderPhone.setVisibility(View.GONE);
            }

        } else {
            Log.e(TAG, "No intent");
            this.finish();
        }
    }

    public void sendReceiptOrderPhone(View v) {
        // Repeats the emptiness and "000000000" checks on the untrimmed value, then sends the full
        // number, not the masked one, in sms mode.
        if (requestInProgress || orderPhone.isEmpty() || orderPhone.equals("000000000")) {
            return;
        }
        requestInProgress = true;
        AtosService.getInstance(getApplicationContext()).sendReceipt(orderId, orderPhone, "sms", this);
    }

    public void sendReceiptPhone(View v) {
        if (requestInProgress) {
            return;
        }

        // The typed number is trimmed, and if it is empty or "000000000" the tap is ignored
        // without any message. The order's own phone is left unchanged.
        String targetPhone = etTargetPhone.getText().toString().trim();
        if (targetPhone.isEmpty() || targetPhone.equals("000000000")) {
            return;
        }

        requestInProgress = true;
        // Sends the trimmed text, so " 600 " with spaces becomes "600".
        AtosService.getInstance(getApplicationContext()).sendReceipt(orderId, targetPhone, "sms", this);
    }

    public void sendReceiptEmail(View v) {
        if (requestInProgress) {
            return;
        }

        requestInProgress = true;
        // Unlike the phone paths, the e-mail text is sent untrimmed and unchecked, so any
        // rejection arrives as an error key in handleServiceResponse.
        AtosService.getInstance(getApplicationContext()).sendReceipt(orderId, etTargetEmail.getText().toString(), "email", this);
    }


    @Override
    public void handleServiceResponse(int code, JSONObject response) {
        // Cleared before parsing, so a new tap is possible even if the reply turns out malformed.
        requestInProgress = false;
        try {
            // The code is not checked, because every request here is a sendReceipt call.
            if (response.getBoolean("success")) {
                DialogConfirm dlg = new DialogConfirm(SendReceiptActivity.this, getLayoutInflater());
                final AlertDialog dialog = dlg.getDialog();

                dlg.setTitle(getString(R.string.receipt_send));
                dlg.setMessage(getString(R.string.receipt_send_success));
                // Acknowledging success closes the screen.
                dlg.setPositiveButton(true, getString(R.string.ok), (v1) -> {
                    dialog.dismiss();
                    SendReceiptActivity.this.finish();
                });
                dlg.setAuxButton(false, null, null);
                dlg.setNegativeButton(false, null, null);
                dlg.setNeutralButton(false, null, null);
                dialog.show();
            } else {
                // Starts as the server's key. Known keys are replaced by localized text below, and
                // unknown keys are shown raw.
                String errorId = response.getString("message");
                // Example: "invalid_target" leaves this false, so after OK the user can correct
                // the target and retry. "no_receipt" sets it true, so OK closes the screen.
                boolean finishNow = false;

                switch (errorId) {
                    case "not_your_order":
                        errorId = getString(R.string.order_not_found);
                        finishNow = true;
                        break;
                    case "invalid_target":
                        errorId = getString(R.string.invalid_target);
                        break;
                    case "no_receipt":
                        errorId = getString(R.string.no_receipt);
                        finishNow = true;
                        break;
                    case "invalid_mode":
                        errorId = getString(R.string.order_not_found);
                        finishNow = true;
                        break;
                    case "send_error":
                        errorId = getString(R.string.send_error);
                        break;
                }

                DialogConfirm dlg = new DialogConfirm(SendReceiptActivity.this, getLayoutInflater());
                final AlertDialog dialog = dlg.getDialog();

                dlg.setTitle(getString(R.string.error));
                dlg.setMessage(errorId);
                // finishNow is reassigned in the switch and so is not effectively final, which the
                // lambda requires; this copy is.
                final boolean finishOnClose = finishNow;
                dlg.setPositiveButton(true, getString(R.string.ok), (v) -> {
                    dialog.dismiss();
                    if (finishOnClose) {
                        SendReceiptActivity.this.finish();
                    }
                });
                dlg.setAuxButton(false, null, null);
                dlg.setNegativeButton(false, null, null);
                dlg.setNeutralButton(false, null, null);
                dialog.show();
            }
        } catch (JSONException e) {
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Exception: " + e.getMessage());
            // A malformed reply closes the screen, unlike a transport error.
            this.finish();
        }
    }

    @Override
    public void handleResponseError(int code, int subCode, String errorMessage) {
        // A transport error frees the flag and keeps the screen open for another attempt.
        requestInProgress = false;
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        Log.e(TAG, errorMessage);
    }
}
