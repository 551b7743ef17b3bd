/*
 * Lets the user enter a new street for an order, sends it through AtosService.updateOrderAddress
 * and, on success, returns to ForwardToZoneActivity with the same order id and forward mode.
 * Cancel goes to MainActivity instead. The service answers through handleServiceResponse or
 * handleResponseError.
 */
package pl.dramelix.atos;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class ForwardUpdateAddress extends AppCompatActivity implements AtosServiceResponseListener {

    private static final String TAG = "ATOS/UpdateAddress";
    private EditText etUpdateAddressStreet;

    private String orderId;

    private String forwardOrderMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_update_address);

        View mainView = findViewById(R.id.clForwardUpdateAddress);
        UIUtils.applyGoogleInsets(mainView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.setTitle(getString(R.string.forward_update_address));

        etUpdateAddressStreet = findViewById(R.id.etUpdateAddressStreet);

        // Without extras both fields stay null; a missing order id closes the activity at once,
        // and a missing mode falls back to the literal normal.
        if(getIntent() != null && getIntent().getExtras() != null) {
            orderId = getIntent().getExtras().getString("order", null);
            forwardOrderMode = getIntent().getExtras().getString("forwardOrderMode", "normal");
        }

        if(orderId == null) finish();
    }

    public void updateConfirm(View view) {
        if(orderId == null) finish();

        // Trimmed, so an entry of only spaces counts as empty and marks the field with an error
        // instead of being sent.
        String street = etUpdateAddressStreet.getText().toString().trim();
        if(TextUtils.isEmpty(street)) {
            etUpdateAddressStreet.setError(getString(R.string.missing_value));
            return;
        }

        AtosService atosService = AtosService.getInstance(this);
        // Only the street is sent; the other two address arguments are empty strings.
        atosService.updateOrderAddress(orderId, street, "", "", this);
    }

    public void updateCancel(View view) {
        Intent backIntent = new Intent(this, MainActivity.class);
        startActivity(backIntent);
        finish();
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject jsonObj) {
        if(requestCode == AtosService.Action.UPDATE_ORDER_ADDRESS) {
            try {
                // Success hands orderId and the mode back under the same extra keys this activity
                // reads, order and forwardOrderMode.
                if(jsonObj.getBoolean("success")) {
                    Intent backIntent = new Intent(this, ForwardToZoneActivity.class);
                    backIntent.putExtra("order", orderId);
                    backIntent.putExtra("forwardOrderMode", forwardOrderMode);
                    startActivity(backIntent);
                    finish();
                } else {
                    // A rejection clears the field and shows the server's message, and the user
                    // stays here to try again.
                    etUpdateAddressStreet.setText("");
                    Toast.makeText(this, jsonObj.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                Log.d(TAG, "JSON Exception: " + e.getMessage());
            }
        }
    }

    @Override
    public void handleResponseError(int requestCode, int responseCode, String errorMessage) {
        // The typed street is kept, so after a transport error the same entry can be sent again.
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        Log.e(TAG, errorMessage);
    }
}
