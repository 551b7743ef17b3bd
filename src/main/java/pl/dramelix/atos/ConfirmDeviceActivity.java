/*
 * Confirms a device during login with an SMS code. onCreate reads the phone and PIN from the
 * intent, and confirmDevice sends the phone with the entered code to AtosService.
 * handleServiceResponse then either stores the phone, PIN and returned device key in the app
 * preferences and reopens LoginActivity, or reports a wrong code. Pressing back asks for
 * confirmation before returning to the login screen. requestInProgress stops a second request from
 * being sent until a response or error arrives.
 */
package pl.dramelix.atos;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;

import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class ConfirmDeviceActivity extends AppCompatActivity implements AtosServiceResponseListener {

    private static final String TAG = "ATOS/ConfirmDevice";
    EditText etSmsCode;
    String phone;
    /**
     * Taken from the intent but not sent with the confirmation; it is only stored after the server
     * accepts the code.
     */
    String pin;
    /**
     * Set just before a request goes out and cleared at the start of both callbacks.
     */
    private boolean requestInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_device);
        UIUtils.applyGoogleInsets(findViewById(R.id.clConfirmDevice));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.confirm_device);

        etSmsCode = findViewById(R.id.etSmsCode);

        phone = getIntent().getStringExtra("phone");
        pin = getIntent().getStringExtra("pin");

        // Registered as enabled, so it replaces the default back action. Only the positive button
        // leaves the screen, by starting LoginActivity and finishing this one.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                DialogConfirm dialogConfirm = new DialogConfirm(ConfirmDeviceActivity.this, getLayoutInflater());
                AlertDialog dialog = dialogConfirm.getDialog();
                dialogConfirm.setTitle(getString(R.string.back));
                dialogConfirm.setMessage(getString(R.string.confirm_return_to_login));
                dialogConfirm.setPositiveButton(true, null, view -> {
                    dialog.dismiss();

                    Intent intent = new Intent(ConfirmDeviceActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                });
                dialogConfirm.setNegativeButton(true, null, null);
                dialogConfirm.setNeutralButton(false, null, null);
                dialogConfirm.setAuxButton(false, null, null);
                dialog.show();
            }
        };
        getOnBackPressedDispatcher().addCallback(callback);
    }

    public void confirmDevice(View view) {
        if (requestInProgress) {
            return;
        }

        String smsCode = etSmsCode.getText().toString().trim();
        // A blank or whitespace-only code is ignored silently: no request is sent and the flag
        // stays false.
        if (smsCode.isEmpty()) {
            return;
        }

        // Set before the call, so taps made while waiting return at the guard above.
        requestInProgress = true;

        AtosService.getInstance(getApplicationContext()).confirmDevice(phone, smsCode,this);
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject response) {
        // Cleared before parsing, so a retry is possible after any outcome, including the
        // exception path below.
        requestInProgress = false;

        try {
            if (response.getBoolean("success")) {
                // On success the "message" field carries the device key.
                String deviceKey = response.getString("message");

                // Three separate edits on the private preferences file named by atos_preferences.
                // Each apply commits its own key.
                getApplicationContext().getSharedPreferences(getString(R.string.atos_preferences), MODE_PRIVATE).edit()
                        .putString("atos_login", phone).apply();
                getApplicationContext().getSharedPreferences(getString(R.string.atos_preferences), MODE_PRIVATE).edit()
                        .putString("atos_pin", pin).apply();
                getApplicationContext().getSharedPreferences(getString(R.string.atos_preferences), MODE_PRIVATE).edit()
                        .putString("atos_device_key", deviceKey).apply();

                // The flow continues in a new LoginActivity instead of returning a result to the
                // caller.
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else {
                // A rejected code keeps the screen open so the user can enter another code.
                DialogConfirm dialogConfirm = new DialogConfirm(ConfirmDeviceActivity.this, getLayoutInflater());
                AlertDialog dialog = dialogConfirm.getDialog();
                dialogConfirm.setTitle(getString(R.string.login_error));
                dialogConfirm.setMessage(getString(R.string.code_incorrect));
                dialogConfirm.setPositiveButton(true, getString(R.string.ok), view -> dialog.dismiss());
                dialogConfirm.setNegativeButton(false, null, null);
                dialogConfirm.setNeutralButton(false, null, null);
                dialogConfirm.setAuxButton(false, null, null);
                dialog.show();
            }
        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Exception: " + ex.getMessage());
            finish();
        }
    }

    @Override
    public void handleResponseError(int requestCode, int errorCode, String message) {
        // Unlike a malformed response, a request error leaves the screen open and the code field
        // intact, so the user can send it again.
        requestInProgress = false;
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        Log.e(TAG, message);
    }
}
