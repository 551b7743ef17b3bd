/*
 * Shows the settlement for one calendar month, with cashless and prepaid summaries and an invoice
 * list, and offers the month's note or any invoice as a PDF download. The month Calendar is the
 * shared state: onCreate sets it to the first day of the previous month, the month buttons shift
 * it, and load formats it as yyyy-MM for the settlements request. JSON replies go to
 * handleServiceResponse, which renders through showSettlement. PDF bytes go to handleFileResponse,
 * which names the file from the month or from selectedInvoice. requestInProgress, set through
 * setBusy, blocks new requests until a callback arrives.
 */
package pl.dramelix.atos;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.adapter.InvoiceAdapter;
import pl.dramelix.atos.dto.InvoiceDTO;
import pl.dramelix.atos.service.AtosFileResponseListener;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.CashlessUtils;
import pl.dramelix.atos.utils.PdfUtils;
import pl.dramelix.atos.utils.UIUtils;

public class SettlementsActivity extends AppCompatActivity implements AtosServiceResponseListener, AtosFileResponseListener {
    private static final String TAG = "ATOS/Settlements";

    /**
     * Locale.ROOT keeps the digits ASCII on any device locale, so the string passed to the service
     * is always in the form "2024-05".
     */
    private final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.ROOT);
    /**
     * Always pinned to day 1 of the shown month, and mutated in place by the month buttons.
     */
    private final Calendar month = Calendar.getInstance();

    private boolean requestInProgress = false;
    private InvoiceDTO selectedInvoice;

    private TextView tvMonth;
    private Button btnNextMonth;
    private LinearLayout llContent;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settlements);
        UIUtils.applyGoogleInsets(findViewById(R.id.clSettlements));

        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.settlements_title);

        tvMonth = findViewById(R.id.tvSettlementMonth);
        btnNextMonth = findViewById(R.id.btnSettlementNextMonth);
        llContent = findViewById(R.id.llSettlementContent);
        progress = findViewById(R.id.pbSettlements);

        // Pinning day 1 first avoids day clamping: on 31 March, subtracting a month directly gives
        // 28 or 29 February, and later steps would then drift. With day 1 it gives 1 February.
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, -1);
        load();
    }

    private String getMonth() {
        return monthFormat.format(month.getTime());
    }

    private void load() {
        tvMonth.setText(getMonth());
        // The next month's first day is compared with now. For example, on 15 May with April
        // shown, 1 May is not after now, so the button is enabled. With May shown, 1 June is after
        // now, so it is disabled.
        Calendar nextMonth = (Calendar) month.clone();
        nextMonth.add(Calendar.MONTH, 1);
        btnNextMonth.setEnabled(!nextMonth.after(Calendar.getInstance()));
        // Old content is hidden until the new month's reply has been rendered.
        llContent.setVisibility(View.GONE);
        setBusy(true);
        AtosService.getInstance(getApplicationContext()).settlements(getMonth(), this);
    }

    private void setBusy(boolean busy) {
        requestInProgress = busy;
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    public void onPrevMonth(View view) {
        if (requestInProgress) {
            return;
        }
        // No lower bound, so the user can step back indefinitely.
        month.add(Calendar.MONTH, -1);
        load();
    }

    public void onNextMonth(View view) {
        if (requestInProgress) {
            return;
        }
        // Does not check the upper bound itself and relies on load having disabled the button.
        month.add(Calendar.MONTH, 1);
        load();
    }

    public void onDownloadNote(View view) {
        if (requestInProgress) {
            return;
        }
        // Clears any earlier invoice selection before requesting the month's note.
        selectedInvoice = null;
        setBusy(true);
        AtosService.getInstance(getApplicationContext()).settlementNotePdf(getMonth(), this);
    }

    /**
     * Throws JSONException when "cashless" or "prepaid" is missing, because those are read with
     * getJSONObject. The caller catches it, and the content then stays hidden.
     */
    private void showSettlement(JSONObject data) throws JSONException {
        TextView tvBalance = findViewById(R.id.tvSettlementBalance);
        TextView tvDetails = findViewById(R.id.tvSettlementDetails);
        Button btnNote = findViewById(R.id.btnSettlementNote);

        // A missing settlement means it is not ready yet: details and the note button are hidden,
        // but cashless, prepaid and invoices are still rendered.
        JSONObject settlement = data.optJSONObject("settlement");
        if (settlement == null) {
            tvBalance.setText(R.string.settlement_not_ready);
            tvDetails.setVisibility(View.GONE);
            btnNote.setVisibility(View.GONE);
        } else {
            // The sign selects the wording. A balance parsed as -12.5 goes to the pay-in text and
            // is formatted as 12.5, while zero shows the balanced text.
            double balance = CashlessUtils.parseAmount(settlement.optString("balance"));
            if (balance > 0) {
                tvBalance.setText(getString(R.string.settlement_to_pay_out, CashlessUtils.formatAmount(balance)));
            } else if (balance < 0) {
                tvBalance.setText(getString(R.string.settlement_to_pay_in, CashlessUtils.formatAmount(-balance)));
            } else {
                tvBalance.setText(R.string.settlement_balanced);
            }

            StringBuilder details = new StringBuilder(getString(R.string.settlement_receivable_fees,
                    CashlessUtils.formatAmount(CashlessUtils.parseAmount(settlement.optString("receivable"))),
                    CashlessUtils.formatAmount(CashlessUtils.parseAmount(settlement.optString("fees")))));
            details.append("\n").append(getString(R.string.settlement_status, settlement.optString("statusString")));
            // isNull is true both when the key is absent and when it holds JSON null, so these
            // lines appear only for real values.
            if (!settlement.isNull("settledAt")) {
                details.append("\n").append(getString(R.string.settlement_settled_at, settlement.optString("settledAt")));
            }
            if (!settlement.isNull("noteNumber")) {
                details.append("\n").append(getString(R.string.settlement_note, settlement.optString("noteNumber")));
            }

            tvDetails.setText(details.toString());
            tvDetails.setVisibility(View.VISIBLE);
            // && binds tighter than ||, so the button shows when hasNote is true, or when both
            // invoice ids are non-null.
            btnNote.setVisibility(data.optBoolean("hasNote", false)
                    || !settlement.isNull("driverInvoiceId") && !settlement.isNull("feeInvoiceId")
                    ? View.VISIBLE : View.GONE);
        }

        LayoutInflater inflater = getLayoutInflater();
        JSONObject cashless = data.getJSONObject("cashless");
        ((TextView) findViewById(R.id.tvSettlementCashlessSummary)).setText(
                getString(R.string.settlement_count_sum, cashless.optInt("count"),
                        CashlessUtils.formatAmount(cashless.optDouble("sum", 0))));
        LinearLayout llOrders = findViewById(R.id.llSettlementCashlessOrders);
        // Cleared first so that switching months replaces the rows instead of appending to them.
        llOrders.removeAllViews();
        JSONArray orders = cashless.optJSONArray("orders");
        if (orders == null || orders.length() == 0) {
            llOrders.addView(createInfoText(getString(R.string.settlement_no_orders)));
        } else {
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                View row = inflater.inflate(R.layout.settlement_order_row, llOrders, false);
                ((TextView) row.findViewById(R.id.tvSettlementOrderDate)).setText(order.optString("date"));
                ((TextView) row.findViewById(R.id.tvSettlementOrderAmount)).setText(
                        CashlessUtils.formatAmount(order.optDouble("amount", 0)));
                String group = order.optString("group");
                // isNull is checked before optString so that a JSON null client gives an empty
                // name. Client "X" with group "G" shows "X (G)", and with an empty group it shows
                // just "X".
                String clientName = order.isNull("client") ? "" : order.optString("client");
                ((TextView) row.findViewById(R.id.tvSettlementOrderClient)).setText(
                        group.isEmpty() ? clientName : clientName + " (" + group + ")");
                ((TextView) row.findViewById(R.id.tvSettlementOrderStatus)).setText(order.optString("settlementStatusString"));
                llOrders.addView(row);
            }
        }

        JSONObject prepaid = data.getJSONObject("prepaid");
        ((TextView) findViewById(R.id.tvSettlementPrepaidSummary)).setText(
                getString(R.string.settlement_count_sum, prepaid.optInt("count"),
                        CashlessUtils.formatAmount(prepaid.optDouble("sum", 0))));
        LinearLayout invoices = findViewById(R.id.llSettlementInvoices);
        invoices.removeAllViews();
        JSONArray invoicesArray = data.optJSONArray("invoices");
        if (invoicesArray == null || invoicesArray.length() == 0) {
            invoices.addView(createInfoText(getString(R.string.settlement_no_invoices)));
        } else {
            for (int i = 0; i < invoicesArray.length(); i++) {
                InvoiceDTO invoice = InvoiceDTO.fromJSONObject(invoicesArray.getJSONObject(i));
                View row = inflater.inflate(R.layout.invoice_view_holder, invoices, false);
                InvoiceAdapter.bind(row, invoice);
                // Each row's lambda captures its own invoice, so tapping a row downloads that
                // row's PDF.
                row.setOnClickListener(v -> downloadInvoice(invoice));
                invoices.addView(row);
            }
        }

        llContent.setVisibility(View.VISIBLE);
    }

    private TextView createInfoText(String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(getColor(R.color.colorWhite));
        // The plain setTextSize(float) overload uses scaled pixels, so 16 follows the user's font
        // size.
        textView.setTextSize(16);
        return textView;
    }

    private void downloadInvoice(InvoiceDTO invoice) {
        if (requestInProgress) {
            return;
        }
        // Remembered so that handleFileResponse can name the saved file after this invoice's
        // number.
        selectedInvoice = invoice;
        setBusy(true);
        AtosService.getInstance(getApplicationContext()).invoicePdf(invoice.id, this);
    }

    @Override
    public void handleServiceResponse(int code, JSONObject response) {
        // Busy is cleared for every code before the filter below, so the flag is released even for
        // replies this method ignores.
        setBusy(false);
        if (code != AtosService.Action.SETTLEMENTS) {
            return;
        }
        try {
            if (response.getBoolean("success")) {
                showSettlement(response.getJSONObject("message"));
            } else {
                Toast.makeText(this, CashlessUtils.getErrorMessage(this, response), Toast.LENGTH_LONG).show();
                // After the toast, only "function_not_available" closes the screen. Other errors
                // keep it open so another month can be tried.
                if (response.getString("message").equals("function_not_available")) {
                    finish();
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage() == null ? "No exception message" : e.getMessage());
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void handleFileResponse(int code, byte[] fileData) {
        setBusy(false);
        if (code == AtosService.Action.SETTLEMENT_NOTE) {
            // The month cannot change while the download runs, because both month buttons check
            // requestInProgress, so getMonth still names the requested note, for example
            // "nota_2024-04.pdf".
            PdfUtils.saveAndOffer(this, "nota_" + getMonth() + ".pdf", fileData, getString(R.string.settlement_note, getMonth()));
        } else if (code == AtosService.Action.INVOICE_PDF && selectedInvoice != null) {
            // The null check ignores an invoice PDF that arrives with no invoice selected.
            PdfUtils.saveAndOffer(this, "faktura_" + selectedInvoice.number + ".pdf", fileData, selectedInvoice.number);
        }
    }

    @Override
    public void handleResponseError(int code, int subCode, String errorMessage) {
        setBusy(false);
        Log.e(TAG, errorMessage == null ? "No error message" : errorMessage);
        // An application error on either PDF action is reported as a missing PDF. A failed
        // settlements load only gets the generic toast and leaves the content hidden.
        if ((code == AtosService.Action.SETTLEMENT_NOTE || code == AtosService.Action.INVOICE_PDF) && subCode == AtosService.Error.APPLICATION_ERROR) {
            Toast.makeText(this, getString(R.string.pdf_not_found), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        }
    }
}
