/*
 * Creates an order for a phone number, with an optional cashless client who must be verified
 * first. createOrder opens CashlessVerifyActivity when the cashless box is ticked but no client is
 * set yet. That activity's result stores the client and calls createOrder again, which then sends
 * the order through AtosService with this activity as listener. requestInProgress blocks repeat
 * submits and is cleared on every failure path. A successful order closes the screen.
 */
package pl.dramelix.atos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.CashlessUtils;
import pl.dramelix.atos.utils.UIUtils;

public class NewOrderActivity extends AppCompatActivity implements AtosServiceResponseListener
{
    public static final String TAG = "ATOS/NewOrder";

    /**
     * The cashless box is hidden when cashless is off in AtosState, and unticking it clears the
     * chosen client.
     */
    private CheckBox cbCashless;
    private TextView tvCashlessClient;

    /**
     * Both values are set together by setCashlessClient; a null client id means none is verified.
     */
    private String cashlessClientId;
    private String cashlessCard;

    private ActivityResultLauncher<Intent> cashlessVerifyLauncher;

    /**
     * This flag stays true after a success because the screen then finishes; only failure paths
     * set it back to false.
     */
    private boolean requestInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order);

        UIUtils.applyGoogleInsets(findViewById(R.id.clNewOrder));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle(getString(R.string.new_order));

        requestInProgress = false;

        cbCashless = findViewById(R.id.cbNewOrderCashless);
        tvCashlessClient = findViewById(R.id.tvNewOrderCashlessClient);

        cbCashless.setVisibility(AtosState.isCashlessEnabled(getApplicationContext()) ? View.VISIBLE : View.GONE);

        cbCashless.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked)
                setCashlessClient(null, null, null);
        });

        // Launcher do odebrania wyniku z CashlessVerifyActivity
        cashlessVerifyLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Intent data = result.getData();
                // A cancelled or empty result changes nothing, so the client stays null and the
                // next tap opens verification again.
                if (result.getResultCode() == Activity.RESULT_OK && data != null)
                {
                    setCashlessClient(
                        data.getStringExtra("clientId"),
                        data.getStringExtra("clientLabel"),
                        data.getStringExtra("card")
                    );

                    // Wywołaj createOrder ponownie po weryfikacji
                    createOrder(null);
                }
            }
        );
    }

    private void setCashlessClient(String clientId, String clientLabel, String card)
    {
        this.cashlessClientId = clientId;
        this.cashlessCard = card;

        // A null client id hides the label; otherwise the label shows clientLabel as the chosen
        // client.
        if (clientId == null)
        {
            tvCashlessClient.setVisibility(View.GONE);
        }
        else
        {
            tvCashlessClient.setText(getString(R.string.cashless_selected_client, clientLabel));
            tvCashlessClient.setVisibility(View.VISIBLE);
        }
    }

    private String getNumber()
    {
        String number = ((EditText) findViewById(R.id.etNewOrderPhone)).getText().toString().trim()
            .replace(" ", "")
            .replace("-", "");

        // Only a 9-character result is kept, and digits are not checked: "600 123-456" becomes
        // "600123456", while "+48600123456" has 12 characters and becomes "000000000".
        if (number.length() != 9)
            return "000000000";

        return number;
    }

    public void createOrder(View v)
    {
        // The busy check comes first, so a tap during a request can neither open verification nor
        // send a second order.
        if (requestInProgress)
            return;

        if (cbCashless.isChecked() && cashlessClientId == null)
        {
            // Otwórz ekran weryfikacji klienta
            Intent intent = new Intent(this, CashlessVerifyActivity.class);
            intent.putExtra("phone", getNumber());
            cashlessVerifyLauncher.launch(intent);
            return;
        }

        requestInProgress = true;

        // The client id is sent only while the box is ticked; v may be null when the launcher
        // callback calls this method.
        AtosService.getInstance(getApplicationContext()).createOrder(getNumber(), cbCashless.isChecked() ? cashlessClientId : null, cashlessCard, this);
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject result)
    {
        // Only ORDER_CREATE is handled here; answers to any other request code are ignored.
        switch(requestCode)
        {
            case AtosService.Action.ORDER_CREATE:
            {
                try
                {
                    if (result.getBoolean("success"))
                    {
                        // On success the "message" key is read as a number; the value 1, together
                        // with the auto-reset setting, zeroes the stored distance.
                        if (result.getInt("message") == 1 && AtosState.meterAutoResetOnStart(getApplicationContext()))
                            AtosState.ResetDistance(getApplicationContext());

                        Toast.makeText(getApplicationContext(), getString(R.string.order_created), Toast.LENGTH_LONG).show();

                        finish();
                    }
                    else
                    {
                        requestInProgress = false;

                        // On failure the same key holds a string code, which picks the toast or
                        // dialog shown.
                        String message = result.getString("message");
                        if (message.equals("photo_expired"))
                            Toast.makeText(getApplicationContext(), getString(R.string.photo_expired), Toast.LENGTH_LONG).show();
                        else if (message.equals("function_not_available"))
                            Toast.makeText(getApplicationContext(), getString(R.string.function_not_available), Toast.LENGTH_LONG).show();
                        else if (CashlessUtils.isCashlessError(message))
                        {
                            // Clearing the client after a cashless error means the next
                            // createOrder runs verification again.
                            setCashlessClient(null, null, null);

                            DialogConfirm cd = DialogConfirm.getMessageDialog(NewOrderActivity.this, getLayoutInflater(), getString(R.string.error), CashlessUtils.getErrorMessage(NewOrderActivity.this, result));
                            cd.getDialog().show();
                        }
                        else
                            Toast.makeText(getApplicationContext(), getString(R.string.result_success_false), Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e)
                {
                    // A missing or wrongly typed key in the result ends up here, and the flag is
                    // cleared so the user can retry.
                    requestInProgress = false;
                    Log.e(TAG, "JSONException: " + e.getMessage());
                    Toast.makeText(getApplicationContext(), getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public void handleResponseError(int requestCode, int errorType, String error)
    {
        // A transport-level error also frees the button; the raw error text goes only to the log.
        requestInProgress = false;
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        Log.e(TAG, error);
    }
}
