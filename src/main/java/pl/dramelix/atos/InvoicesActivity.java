/*
 * Lists the driver's invoices from the server and downloads the PDF of one the user taps, passing
 * the bytes to PdfUtils to save and offer. onCreate starts the list request. A tap starts a PDF
 * request only when no request is running, and selectedInvoice carries the tapped invoice to the
 * file callback, which uses it to build the file name. Each callback first clears the busy state,
 * so the progress bar hides and taps are accepted again whatever the outcome.
 */
package pl.dramelix.atos;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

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

public class InvoicesActivity extends AppCompatActivity implements AtosServiceResponseListener,
        AtosFileResponseListener, InvoiceAdapter.InvoiceClickHandler {

    private static final String TAG = "ATOS/Invoices";

    private RecyclerView rvInvoices;
    private TextView tvNoInvoices;
    private ProgressBar progress;

    /**
     * Set on each accepted tap and read in handleFileResponse; a tap during a running request
     * leaves it unchanged.
     */
    private InvoiceDTO selectedInvoice;

    /**
     * True from the moment a request is sent until one of the three callbacks runs;
     * onInvoiceSelected drops taps while it is true.
     */
    private boolean requestInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoices);
        UIUtils.applyGoogleInsets(findViewById(R.id.clInvoices));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.invoices_title);

        rvInvoices = findViewById(R.id.rvInvoices);
        rvInvoices.setLayoutManager(new LinearLayoutManager(this));
        tvNoInvoices = findViewById(R.id.tvNoInvoices);
        progress = findViewById(R.id.pbInvoices);

        setBusy(true);
        // Setting busy first also blocks taps on invoices until the list request has been
        // answered.
        AtosService.getInstance(getApplicationContext()).invoices(null, this);
    }

    private void setBusy(boolean busy){
        requestInProgress = busy;
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onInvoiceSelected(InvoiceDTO invoiceDTO) {
        if(requestInProgress) return;

        this.selectedInvoice = invoiceDTO;
        setBusy(true);
        AtosService.getInstance(getApplicationContext()).invoicePdf(invoiceDTO.id, this);
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject result) {
        setBusy(false);
        switch(requestCode) {
            case AtosService.Action.INVOICES: // invoice list
                try{
                    if(result.getBoolean("success")){
                        List<InvoiceDTO> invoiceList = new ArrayList<>();
                        JSONArray jsonInvoiceArray = result.getJSONArray("message");

                        for(int i = 0; i < jsonInvoiceArray.length(); i++){
                            invoiceList.add(InvoiceDTO.fromJSONObject(jsonInvoiceArray.getJSONObject(i)));
                        }

                        // An empty "message" array still sets an adapter, and the no-invoices text
                        // is shown.
                        rvInvoices.setAdapter(new InvoiceAdapter(invoiceList, this));
                        tvNoInvoices.setVisibility(invoiceList.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        // A reply with success false closes the screen after showing the server's
                        // error text.
                        Toast.makeText(this, CashlessUtils.getErrorMessage(this, result), Toast.LENGTH_LONG).show();
                        this.finish();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage() == null ? "No exception message" : e.getMessage());
                    Toast.makeText(this, this.getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                    this.finish();
                }
                break;
        }
    }

    @Override
    public void handleFileResponse(int requestCode, byte[] result) {
        setBusy(false);
        if(requestCode == AtosService.Action.INVOICE_PDF && selectedInvoice != null) {
            // For an invoice numbered 123 this gives "faktura_123.pdf".
            String fileName = "faktura_" + selectedInvoice.number + ".pdf";
            PdfUtils.saveAndOffer(this, fileName, result, selectedInvoice.number);
        }
    }

    @Override
    public void handleResponseError(int requestCode, int errorCode, String message) {
        setBusy(false);
        Log.e(TAG, (message == null ? "No error message" : message));
        // An APPLICATION_ERROR on a PDF request is treated as a missing file and keeps the list
        // open. Any other error closes the screen only when it belongs to the list request; for a
        // PDF request it just shows the generic message.
        if(requestCode == AtosService.Action.INVOICE_PDF && errorCode == AtosService.Error.APPLICATION_ERROR) { // File not found
            Toast.makeText(this, getString(R.string.pdf_not_found), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, this.getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            if (requestCode == AtosService.Action.INVOICES) this.finish();
        }
    }
}
