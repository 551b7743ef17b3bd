/*
 * Lets the user find a cashless client account by phone number or card number and either attach
 * the chosen account to an existing order or hand the choice back to the calling screen. A search
 * is started from onCreate or the search button and goes through AtosService with this activity as
 * listener. The results fill the shared candidates list that the adapter draws. A tap on a
 * candidate comes back through onCandidateSelected, which either sends an assign request or
 * finishes with the client data in the result intent. The requestInProgress flag, set by setBusy,
 * blocks a second search or selection until handleServiceResponse or handleResponseError clears
 * it.
 */
package pl.dramelix.atos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

import pl.dramelix.atos.adapter.CashlessCandidateAdapter;
import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.CashlessCandidateDTO;
import pl.dramelix.atos.dto.TaxiOrderDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.CashlessUtils;
import pl.dramelix.atos.utils.UIUtils;

public class CashlessVerifyActivity extends AppCompatActivity implements AtosServiceResponseListener, CashlessCandidateAdapter.CandidateSelectHandler
{
    private static final String TAG = "ATOS/CashlessVerify";
    /**
     * A phone value equal to this constant is treated as no number: it is not prefilled, not
     * searched, and an order carrying it counts as having no number.
     */
    private static final String NO_NUMBER = "000000000";

    public static final String EXTRA_ORDER_ID = "orderId";
    public static final String EXTRA_USE_ORDER_PHONE = "useOrderPhone";
    public static final String EXTRA_PHONE = "phone";
    public static final String EXTRA_CARD = "card";
    public static final String EXTRA_CLIENT_ID = "clientId";
    public static final String EXTRA_CLIENT_LABEL = "clientLabel";

    private String orderId;
    private boolean useOrderPhone = false;

    private EditText etPhone;
    private EditText etCard;
    private Button btnSearch;
    private TextView tvEmpty;
    private ProgressBar progress;

    private CashlessCandidateAdapter adapter;
    /**
     * Owned by this activity and shared by reference with the adapter, so every change here must
     * be followed by the matching notify call.
     */
    private final List<CashlessCandidateDTO> candidates = new ArrayList<>();

    // criteria of the last search — reused when assigning a chosen position
    private String searchedPhone = "";
    /**
     * These are sent again, and returned, on selection, so edits made to the fields after a search
     * do not affect the assignment.
     */
    private String searchedCard = "";
    private boolean requestInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window's contents out of screenshots and non-secure displays,
        // since phone and card numbers are shown here.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_cashless_verify);
        UIUtils.applyGoogleInsets(findViewById(R.id.clCashlessVerify));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.cashless_verify_title);

        etPhone = findViewById(R.id.etCashlessVerifyPhone);
        etCard = findViewById(R.id.etCashlessVerifyCard);
        btnSearch = findViewById(R.id.btnCashlessVerifySearch);
        tvEmpty = findViewById(R.id.tvCashlessVerifyEmpty);
        progress = findViewById(R.id.pbCashlessVerify);

        RecyclerView recyclerView = findViewById(R.id.rvCashlessCandidates);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new CashlessCandidateAdapter(candidates, this);
        recyclerView.setAdapter(adapter);

        orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        // useOrderPhone can only be true when an order id came with the intent; without an order
        // there is no order phone to fall back on.
        useOrderPhone = orderId != null && getIntent().getBooleanExtra(EXTRA_USE_ORDER_PHONE, false);

        String phone = getIntent().getStringExtra(EXTRA_PHONE);
        if (phone != null && !phone.isEmpty() && !phone.equals(NO_NUMBER))
            etPhone.setText(phone);

        // start searching immediately when a criterion is known; otherwise fill by hand
        if (!etPhone.getText().toString().isEmpty() || useOrderPhone)
            search();
    }

    // helper used by the activities to create the verification intent
    public static Intent forOrder(Context context, TaxiOrderDTO order)
    {
        Intent intent = new Intent(context, CashlessVerifyActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, order.id);
        // order.number must be non-null here; an empty value or NO_NUMBER counts as no number.
        boolean hasNumber = !order.number.isEmpty() && !order.number.equals(NO_NUMBER);
        // When caller id is hidden, the number is never put into the intent; only the flag is
        // sent, so the search can use the order's phone without showing it in the field.
        if (AtosState.getHideCallerId(context))
        {
            // the caller's phone is hidden — only ask to use the order's phone
            intent.putExtra(EXTRA_USE_ORDER_PHONE, hasNumber);
        }
        else if (hasNumber)
        {
            intent.putExtra(EXTRA_PHONE, order.number);
        }

        return intent;
    }

    @Override
    protected void onDestroy()
    {
        clearCandidates();
        super.onDestroy();
    }

    /**
     * Click handler that is public and takes a View, which suggests it is wired from the layout.
     */
    public void onSearch(View v)
    {
        search();
    }

    public void onCancel(View v)
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void search()
    {
        // Ignores repeated taps and the automatic search while a request is still running.
        if (requestInProgress)
            return;

        // Strips formatting: a phone typed as "(12) 345-678" becomes "12345678", and "+" is kept;
        // a card "1234 5678" becomes "12345678".
        String phone = etPhone.getText().toString().replaceAll("[^0-9+]", "");
        String card = etCard.getText().toString().replaceAll("[^0-9]", "");
        if (phone.equals(NO_NUMBER))
            phone = "";

        // at least one search criterion is required
        if (phone.isEmpty() && card.isEmpty() && !useOrderPhone)
        {
            showMessage(getString(R.string.cashless_missing_criterion));
            return;
        }

        // the card takes precedence over the phone
        searchedPhone = card.isEmpty() ? phone : "";
        searchedCard = card;

        // The list is emptied before the request so that the response can insert its items
        // starting at position 0.
        clearCandidates();
        setBusy(true);
        AtosService.getInstance(getApplicationContext()).cashlessCandidates(searchedPhone, searchedCard, orderId, this);
    }

    private void clearCandidates()
    {
        // The size is read before clear() so that the adapter is told how many rows were removed.
        int count = candidates.size();
        candidates.clear();
        // The null checks let this run safely if onDestroy happens before onCreate has set the
        // views.
        if (adapter != null && count > 0)
            adapter.notifyItemRangeRemoved(0, count);

        if (tvEmpty != null)
            tvEmpty.setVisibility(View.GONE);
    }

    private void setBusy(boolean busy)
    {
        requestInProgress = busy;
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnSearch.setEnabled(!busy);
    }

    private void showMessage(String message)
    {
        DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.cashless_verify_title), message).getDialog().show();
    }

    @Override
    public void onCandidateSelected(CashlessCandidateDTO candidate)
    {
        if (requestInProgress)
            return;

        // Builds "name (group)", or just the name when the group is empty; the label is only used
        // in the no-order branch.
        String label = candidate.groupName.isEmpty() ? candidate.name : candidate.name + " (" + candidate.groupName + ")";

        // With an order, the assignment is done on the server, and the activity finishes only when
        // handleServiceResponse gets a successful CASHLESS_ASSIGN reply.
        if (orderId != null && !orderId.isEmpty())
        {
            setBusy(true);
            AtosService.getInstance(getApplicationContext()).cashlessAssign(orderId, candidate.clientId, searchedPhone, searchedCard, this);
            return;
        }

        // no order yet — only return the choice to the caller
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CLIENT_ID, candidate.clientId);
        intent.putExtra(EXTRA_CLIENT_LABEL, label);
        intent.putExtra(EXTRA_PHONE, searchedPhone);
        intent.putExtra(EXTRA_CARD, searchedCard);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject responseObject)
    {
        // The busy state is cleared first for every reply, including failures and parse errors, so
        // the buttons become usable again.
        setBusy(false);

        try
        {
            if (requestCode == AtosService.Action.CASHLESS_CANDIDATES)
            {
                if (!responseObject.getBoolean("success"))
                {
                    showMessage(CashlessUtils.getErrorMessage(this, responseObject));
                    return;
                }

                // On success "message" holds an array of candidate objects; a missing or wrong
                // field throws JSONException and ends in the catch below.
                JSONArray array = responseObject.getJSONArray("message");
                for (int i = 0; i < array.length(); i++)
                    candidates.add(CashlessCandidateDTO.fromJSONObject(array.getJSONObject(i)));

                // Because the list was cleared before the request, the new items occupy positions
                // 0 to size-1.
                adapter.notifyItemRangeInserted(0, candidates.size());

                if (candidates.isEmpty())
                {
                    tvEmpty.setText(R.string.cashless_empty);
                    tvEmpty.setVisibility(View.VISIBLE);
                }
            }
            else if (requestCode == AtosService.Action.CASHLESS_ASSIGN)
            {
                if (responseObject.getBoolean("success"))
                {
                    // On success "message" carries the updated order, and only its cashless label
                    // is used for the confirmation toast.
                    TaxiOrderDTO order = TaxiOrderDTO.fromJSONObject(responseObject.getJSONObject("message"));
                    Toast.makeText(this, getString(R.string.cashless_assigned, order.getCashlessClientLabel()), Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    showMessage(CashlessUtils.getErrorMessage(this, responseObject));
                }
            }
        }
        catch (JSONException je)
        {
            Log.e(TAG, je.getMessage() == null ? "No exception message" : je.getMessage());
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void handleResponseError(int requestCode, int responseCode, String message)
    {
        // Transport or HTTP errors only show a generic toast; the activity stays open so the user
        // can retry.
        setBusy(false);
        Log.e(TAG, message == null ? "No error message" : message);
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
    }
}
