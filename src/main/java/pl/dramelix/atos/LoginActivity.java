/*
 * Runs the driver login screen. On create it binds the views, seeds default-on preferences and
 * asks AtosService for the backup status. The reply, or its error, goes to handleBackupStatus,
 * which sets the service URL, prefills any saved phone and PIN, and taps login itself when both
 * are stored. onEnterClick checks permissions, the GPS provider and the Play services location
 * settings in a fixed order, and returns early with a dialog at the first one that fails. Only
 * then does it call driverLogin. A successful DRIVER_LOGIN reply copies the company, driver,
 * feature, price and fiscal data into AtosState, then starts the GPS service and MainActivity. The
 * requestInProgress flag locks the UI while a request is outstanding.
 */
package pl.dramelix.atos;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dialog.DialogEnter;
import pl.dramelix.atos.dto.CompanyDTO;
import pl.dramelix.atos.dto.DriverDTO;
import pl.dramelix.atos.dto.ZoneDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.service.NovitusService;
import pl.dramelix.atos.utils.UIUtils;
import pl.dramelix.atos.utils.Version;

/**
 * Login screen. On create it asks the service for the backup status first, and the reply picks the
 * server URL and may trigger auto-login. Service replies arrive with request type BACKUPAPI_CHECK
 * for backup status and DRIVER_LOGIN for driver login.
 */
public class LoginActivity extends AppCompatActivity implements AtosServiceResponseListener {
    /**
     * Keys in the private preferences file named by R.string.atos_preferences. Login and PIN are
     * written after a successful login and read back by handleBackupStatus for auto-login. The PIN
     * key alone is removed after a rejected login, so a bad PIN is not resent on the next launch.
     */
    public static final String PREFERENCE_LOGIN = "atos_login";
    public static final String PREFERENCE_PIN = "atos_pin";
    /**
     * onEnterClick reads this key with an empty-string default and passes it to driverLogin
     * unchanged.
     */
    public static final String PREFERENCE_DEVICE_KEY = "atos_device_key";

    private static final String TAG = "ATOS/Login";

    /**
     * True from the moment a login or server-refresh request is sent until its reply is handled.
     * onEnterClick and onPrivacyPolicyClick return at once while it is set, so a second tap cannot
     * send a duplicate login. Change it only through requestInProgress(boolean), which also
     * updates the widgets.
     */
    private boolean requestInProgress = false;

    private EditText editTextPhone;
    private EditText editTextPin;
    private Button buttonLogin;
    private ImageView ivLoginLogo;
    private Button buttonPrivacyPolicy;
    private ProgressBar progressBar;
    private TextView tvDevelBadge;
    /**
     * Set only by the debug server dialog before it re-runs the backup check. handleBackupStatus
     * clears it, shows a toast and skips auto-login for that one reply.
     */
    private boolean serverRefreshInProgress = false;

    /**
     * The non-final codes are pre-incremented before each request, so every request gets a new
     * code; the first GPS request uses 45101. REQUEST_CODE_GPS_30 stays fixed and is used only for
     * the separate background-location request. REQUEST_CODE_GPS is still incremented when
     * REQUEST_CODE_GPS_30 is the one sent.
     */
    private int REQUEST_CODE_GPS = 45100;
    private final int REQUEST_CODE_GPS_30 = 45130;
    private int REQUEST_CHECK_SETTINGS = 41415;
    private int REQUEST_CODE_CAMERA = 31787472;
    private int REQUEST_CODE_MIC = 41787472;
    private int REQUEST_CODE_PHONE = 51787472;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or the lookups return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Applies window insets to the outer container so the content is not drawn under the
        // system bars.
        UIUtils.applyGoogleInsets(findViewById(R.id.clLoginOuter));

        ivLoginLogo = findViewById(R.id.ivLoginLogo);
        editTextPhone = findViewById(R.id.editTextPhone);
        editTextPin = findViewById(R.id.editTextPin);
        buttonLogin = findViewById(R.id.buttonLogin);
        buttonPrivacyPolicy = findViewById(R.id.btnPrivacyPolicy);
        progressBar = findViewById(R.id.pbLogin);
        tvDevelBadge = findViewById(R.id.tvDevelBadge);
        TextView tvVersion = findViewById(R.id.tvVersionNumber);

        // A long press on the logo opens a hidden code prompt. One fixed code opens changeServer
        // with the devel option and the other opens it with the backup options; any other input
        // only shows a toast. Returning true consumes the long press so no normal click follows
        // it.
        ivLoginLogo.setOnLongClickListener(v -> {
            DialogEnter dialog = new DialogEnter(this, getLayoutInflater());
            AlertDialog d = dialog.getDialog();

            dialog.setTitle(getString(R.string.debug_enter_pin));
            dialog.setMessage(getString(R.string.debug_enter_pin_desc));

            dialog.setPositiveButton(true, getString(R.string.ok), v1 ->
            {
                // Commas are turned into dots before comparing, so the entered text is normalised
                // the same way whatever decimal separator the keyboard produced.
                String pin = ((EditText) d.findViewById(R.id.etDialogEnterDecimal)).getText().toString().replace(",", ".");

                // Only exact matches count; leading or trailing spaces make the input fall through
                // to the "no pin" toast.
                if( pin.equals("471249")) changeServer(false);
                else if( pin.equals("94834")) changeServer(true);
                else Toast.makeText(getApplicationContext(), getString(R.string.no_pin), Toast.LENGTH_LONG).show();

                // The dialog is dismissed in every branch, including after changeServer has opened
                // its own dialog.
                d.dismiss();
            });
            d.show();

            return true;
        });

        // The Done action on the PIN field runs the same path as the login button. onEnterClick
        // never reads its View argument, so null is fine; returning true marks the action as
        // handled.
        editTextPin.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onEnterClick(null);
                return true;
            }
            return false;
        });

        // The callback is enabled from construction, so Back never closes the screen directly and
        // always asks for confirmation first.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                DialogConfirm dialog = new DialogConfirm(LoginActivity.this, getLayoutInflater());
                AlertDialog d = dialog.getDialog();
                dialog.setTitle(getString(R.string.exit));
                dialog.setMessage(getString(R.string.confirm_exit));
                dialog.setPositiveButton(true, null, v -> {
                    d.dismiss();
                    // finishAffinity closes every activity in this task with the same affinity;
                    // the finish call after it also ends this one.
                    finishAffinity();
                    finish();
                });
                dialog.setNegativeButton(true, null, null);
                dialog.setNeutralButton(false, null, null);
                dialog.setAuxButton(false, null, null);
                d.show();
            }
        };
        // Registered with the activity as owner, so the dispatcher removes the callback when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(callback);

        // The version label falls back to a string resource if the package manager cannot find
        // this app's own package.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvVersion.setText(info.versionName);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            tvVersion.setText(getString(R.string.unknown_version));
        }

        // Each block writes true only when the key is absent, so a value the user has switched off
        // stays false. apply() writes asynchronously, so later reads in this process still see the
        // new value at once.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (!sharedPref.contains("queue_first_notification")) {
            sharedPref.edit().putBoolean("queue_first_notification", true).apply();
        }

        if (!sharedPref.contains("queue_change_notification")) {
            sharedPref.edit().putBoolean("queue_change_notification", true).apply();
        }

        if (!sharedPref.contains("no_internet_notification")) {
            sharedPref.edit().putBoolean("no_internet_notification", true).apply();
        }

        if (!sharedPref.contains("new_app_order_notification")) {
            sharedPref.edit().putBoolean("new_app_order_notification", true).apply();
        }

        if (!sharedPref.contains("meter_auto_reset_on_close")) {
            sharedPref.edit().putBoolean("meter_auto_reset_on_close", true).apply();
        }

        if (!sharedPref.contains("meter_auto_start_on_reset")) {
            sharedPref.edit().putBoolean("meter_auto_start_on_reset", true).apply();
        }

        if (!sharedPref.contains("meter_auto_reset_on_start")) {
            sharedPref.edit().putBoolean("meter_auto_reset_on_start", true).apply();
        }

        // Starts with the UI unlocked. The login button is therefore usable even before the
        // backup-status reply arrives.
        requestInProgress(false);

        // Runs last, after every view is bound, because both reply handlers reach
        // handleBackupStatus, which writes to these views. The reply comes back tagged
        // BACKUPAPI_CHECK.
        AtosService.getInstance(getApplicationContext()).checkBackupStatus(this);
    }

    @Override
    protected void onResume() {
        // Refreshes the badge on every return to the screen, so a server switch made elsewhere
        // shows up here too.
        super.onResume();
        updateDevelBadge();
    }

    /**
     * The badge is visible exactly when AtosService reports the devel server.
     */
    private void updateDevelBadge() {
        boolean devel = AtosService.getInstance(getApplicationContext()).isDevelServer();
        tvDevelBadge.setVisibility(devel ? View.VISIBLE : View.GONE);
    }

    /**
     * The single place that both sets the flag and enables or disables the inputs, the login and
     * policy buttons, and the progress bar. Keep the two in step by calling only this.
     */
    public void requestInProgress(boolean inProgress) {
        requestInProgress = inProgress;
        buttonLogin.setEnabled(!inProgress);
        buttonPrivacyPolicy.setEnabled(!inProgress);
        editTextPhone.setEnabled(!inProgress);
        editTextPin.setEnabled(!inProgress);
        progressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the hidden server chooser. The positive button always selects the primary URL. When
     * useDebugServer is true it then re-runs the backup check, the aux button selects devel, and
     * negative is hidden. When it is false, aux and negative select the two backup URLs and the
     * primary choice only shows a toast. Neutral cancels.
     */
    public void changeServer( boolean useDebugServer )
    {
        DialogConfirm dialog = new DialogConfirm(this, getLayoutInflater());
        AlertDialog d = dialog.getDialog();
        dialog.setTitle( getString( R.string.debug_server_change ) );
        dialog.setMessage( getString( R.string.debug_server_change_desc ) );

        dialog.setPositiveButton( true, getString(R.string.debug_server_0),
                v ->
                {
                    // The badge is refreshed straight after the URL changes so it hides when
                    // leaving devel.
                    AtosService.getInstance( getApplicationContext() ).setAtosServiceUrl( "https://primary.dispatch.example" );
                    updateDevelBadge();
                    d.dismiss();
                    if( useDebugServer )
                    {
                        // The flag must be set before the request is sent so the reply sees it.
                        // The UI stays locked until handleBackupStatus clears both.
                        serverRefreshInProgress = true;
                        requestInProgress( true );
                        // The lambda's this is the activity, which is the response listener. The
                        // reply may replace the primary URL just set, because primary is not
                        // devel.
                        AtosService.getInstance( getApplicationContext() ).checkBackupStatus( this );
                    }
                    else Toast.makeText( getApplicationContext(), getString(R.string.server_changed_to) + "https://primary.dispatch.example", Toast.LENGTH_LONG).show();
                } );
        // The devel variant shows only the aux and neutral buttons next to positive.
        if( useDebugServer )
        {
            dialog.setAuxButton( true, getString(R.string.devel_server), v ->
            {
                AtosService.getInstance(getApplicationContext()).setAtosServiceUrl("https://devel.devserver.example");
                Toast.makeText(getApplicationContext(), getString(R.string.server_changed_to) + "https://devel.devserver.example", Toast.LENGTH_LONG).show();
                updateDevelBadge();
                d.dismiss();
            });
            // Hides the negative button, so only three choices remain.
            dialog.setNegativeButton( false, null, null );
        }
        else
        {
            dialog.setAuxButton( true, getString(R.string.debug_server_1), v ->
            {
                AtosService.getInstance(getApplicationContext()).setAtosServiceUrl( "https://backup-n.dispatch.example" );
                Toast.makeText(getApplicationContext(), getString(R.string.server_changed_to) + "https://backup-n.dispatch.example", Toast.LENGTH_LONG).show();
                updateDevelBadge();
                d.dismiss();
            });
            dialog.setNegativeButton( true, getString(R.string.debug_server_2), v ->
            {
                AtosService.getInstance(getApplicationContext()).setAtosServiceUrl( "https://backup-t.dispatch.example" );
                Toast.makeText(getApplicationContext(), getString(R.string.server_changed_to) + "https://backup-t.dispatch.example", Toast.LENGTH_LONG).show();
                updateDevelBadge();
                d.dismiss();
            });
        }

        // Neutral only dismisses and leaves the current URL unchanged.
        dialog.setNeutralButton( true, getString(R.string.cancel), v -> d.dismiss() );

        d.show();
    }

    /**
     * Runs the login preconditions in a fixed order: input, notifications, phone state,
     * microphone, camera, location permission, GPS provider and finally the Play services
     * settings. Each failed step shows its dialog and returns, so the user must tap again after
     * fixing it. Any auto-login from handleBackupStatus passes through the same chain.
     */
    public void onEnterClick(View view) {

        if (requestInProgress) return;

        // Phone and PIN are trimmed for validation and for the request, but the success handler
        // stores the untrimmed field text.
        String phoneNumber = editTextPhone.getText().toString().trim();
        String pin = editTextPin.getText().toString().trim();
        // A missing device key is sent as an empty string.
        String deviceKey = getSharedPreferences(getString(R.string.atos_preferences), Context.MODE_PRIVATE)
                .getString(PREFERENCE_DEVICE_KEY, "");

        // An input made only of whitespace counts as empty after trimming.
        if (phoneNumber.isEmpty() || pin.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_phone_or_pin), Toast.LENGTH_LONG).show();
            return;
        }

        // checkNotificationPermission is false only on API 33 and above, so the inner SDK test
        // holds whenever it is reached. Login stops after the request and needs another tap.
        if (!checkNotificationPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 45184);
                return;
            }
        }

        // The pattern for each runtime permission: "understand" requests it with a new code, "go
        // to settings" opens this app's details page, and "decline" just dismisses. Every path
        // returns without logging in.
        if (!checkPhoneStatePermission()) {
            DialogConfirm dialog = new DialogConfirm(this, getLayoutInflater());
            AlertDialog d = dialog.getDialog();
            dialog.setTitle(getString(R.string.phone_settings_incorrect));
            dialog.setMessage(getString(R.string.phone_permission_required));
            dialog.setPositiveButton(true, getString(R.string.understand), v -> {
                d.dismiss();
                // Bumped before use, so the first phone-state request uses 51787473.
                ++REQUEST_CODE_PHONE;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        REQUEST_CODE_PHONE);
            });
            // A null listener on decline means the button only closes the dialog.
            dialog.setNegativeButton(true, getString(R.string.decline), null);
            // Opens the system app details page for this package, where the user can grant the
            // permission by hand.
            dialog.setNeutralButton(true, getString(R.string.go_to_settings), v -> {
                d.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            });
            d.show();
            return;
        }

        // Same dialog pattern for the microphone, checked only after phone state is granted.
        if (!checkMicPermission()) {
            DialogConfirm dialog = new DialogConfirm(this, getLayoutInflater());
            AlertDialog d = dialog.getDialog();
            dialog.setTitle(getString(R.string.mic_settings_incorrect_title));
            dialog.setMessage(getString(R.string.mic_permission_required));
            dialog.setPositiveButton(true, getString(R.string.understand), v -> {
                d.dismiss();
                ++REQUEST_CODE_MIC;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_CODE_MIC);
            });
            dialog.setNegativeButton(true, getString(R.string.decline), null);
            dialog.setNeutralButton(true, getString(R.string.go_to_settings), v -> {
                d.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            });
            d.show();
            return;
        }

        // Same dialog pattern for the camera, checked only after the microphone is granted.
        if (!checkCameraPermission()) {
            DialogConfirm dialog = new DialogConfirm(this, getLayoutInflater());
            AlertDialog d = dialog.getDialog();
            dialog.setTitle(getString(R.string.camera_settings_incorrect_title));
            dialog.setMessage(getString(R.string.camera_permission_required));
            dialog.setPositiveButton(true, getString(R.string.understand), v -> {
                d.dismiss();
                ++REQUEST_CODE_CAMERA;
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.CAMERA},
                        REQUEST_CODE_CAMERA);
            });
            dialog.setNegativeButton(true, getString(R.string.decline), null);
            dialog.setNeutralButton(true, getString(R.string.go_to_settings), v -> {
                d.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            });
            d.show();
            return;
        }

        // checkGpsPermission fails when fine location is missing or, from API 29, background
        // location is missing. On API 30 and above exactly one of the two messages is chosen,
        // foreground first. API 29 uses a combined message and lower levels the plain one.
        if (!checkGpsPermission()) {
            DialogConfirm dialog = new DialogConfirm(this, getLayoutInflater());
            AlertDialog d = dialog.getDialog();
            dialog.setTitle(getString(R.string.gps_settings_incorrect_title));
            // From API 30 the platform refuses background location asked together with foreground,
            // so the two are asked for in separate steps.
            if (Build.VERSION.SDK_INT >= 30) {
                if (isForegroundLocationDisabled())
                    dialog.setMessage(getString(R.string.gps_permission_required_30_foreground));
                else if (!isBackgroundLocationEnabled())
                    dialog.setMessage(getString(R.string.gps_permission_required_30_background));
            } else if (Build.VERSION.SDK_INT == 29)
                dialog.setMessage(getString(R.string.gps_permission_required_29));
            else dialog.setMessage(getString(R.string.gps_permission_required));

            // Mirrors the message choice. On 30 and above it asks for fine location first, or
            // background alone once fine is held. On 29 it asks for both together; below that only
            // fine, since background counts as granted there.
            dialog.setPositiveButton(true, getString(R.string.understand), v -> {
                d.dismiss();
                // Incremented even when the background-only branch sends REQUEST_CODE_GPS_30
                // instead.
                ++REQUEST_CODE_GPS;
                if (Build.VERSION.SDK_INT >= 30) {
                    if (isForegroundLocationDisabled()) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{ACCESS_FINE_LOCATION},
                                REQUEST_CODE_GPS);
                    } else if (!isBackgroundLocationEnabled()) {
                        // Reached only when fine is already held, so this request asks for
                        // background location by itself.
                        ActivityCompat.requestPermissions(this,
                                new String[]{ACCESS_BACKGROUND_LOCATION},
                                REQUEST_CODE_GPS_30);
                    }
                } else if (Build.VERSION.SDK_INT == 29) {
                    // API 29 still allows foreground and background location in one request.
                    ActivityCompat.requestPermissions(this,
                            new String[]{ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION},
                            REQUEST_CODE_GPS);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{ACCESS_FINE_LOCATION},
                            REQUEST_CODE_GPS);
                }
            });
            dialog.setNegativeButton(true, getString(R.string.decline), null);
            dialog.setNeutralButton(false, null, null);
            d.show();
            return;
        }

        // Checked only after all permissions are held. The GPS provider must be switched on; a
        // network-only location mode fails this check.
        if (!checkLocationProviderEnabled()) {

            DialogConfirm dialog = new DialogConfirm(this, getLayoutInflater());
            AlertDialog d = dialog.getDialog();
            dialog.setTitle(getString(R.string.gps_settings_incorrect_title));
            dialog.setMessage(getString(R.string.gps_must_be_enabled));
            // Opens the system location settings; the user must return and tap login again.
            dialog.setPositiveButton(true, null, v -> {
                d.dismiss();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            });
            dialog.setNegativeButton(true, null, null);
            dialog.setNeutralButton(false, null, null);
            d.show();
            return;
        }

        // This one phone number turns on the global AtosState debug flag before login; nothing in
        // this method turns it back off.
        if (phoneNumber.equals("500100200")) AtosState.enableDebug = true;

        // High accuracy with a 15 s interval and a 10 s fastest interval. Play services checks
        // whether the device settings can meet this request before login is sent.
        LocationRequest.Builder builder = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 15000);
        builder.setMinUpdateIntervalMillis(10000);
        LocationRequest locationRequest = builder.build();
        LocationSettingsRequest.Builder builder2 = new LocationSettingsRequest.Builder();
        builder2.addLocationRequest(locationRequest);

        // The check is asynchronous; the listeners below run later and capture the phone, PIN and
        // device key read above.
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder2.build());

        // Only the success path, or the general-error dialog, actually sends driverLogin. Locking
        // the UI first stops onEnterClick from sending a duplicate while the request is open.
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                Log.d(TAG, "Location settings OK!");

                // The UI is locked only here, so while the settings check itself is pending a
                // second tap can start another check.
                requestInProgress(true);
                AtosService.getInstance(LoginActivity.this).driverLogin(phoneNumber, pin, getVersionNumber(), deviceKey, LoginActivity.this);
            }
        });

        // The UI was never locked on this path, so every outcome below leaves it usable.
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

                Log.e(TAG, "Location settings incorrect: " + e.getMessage());

                // Non-ApiException failures cannot be resolved, so they go to the general-error
                // dialog, which still offers to log in.
                ApiException ex;
                try {
                    ex = (ApiException) e;

                } catch (ClassCastException cce) {
                    Log.e(TAG, "Location exception cast error: " + cce.getMessage());
                    // Passes the captured values so that dialog can send the same login.
                    showGpsGeneralError( phoneNumber, pin, deviceKey );
                    return;
                }

                // Status codes other than the two handled here are only logged, and no dialog
                // appears.
                switch (ex.getStatusCode()) {

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                        DialogConfirm dialog = new DialogConfirm(LoginActivity.this, getLayoutInflater());
                        AlertDialog d = dialog.getDialog();
                        dialog.setTitle(getString(R.string.gps));
                        dialog.setMessage(getString(R.string.gps_settings_incorrect));

                        // Starts the system resolution flow for the location settings. Login is
                        // not sent from here; the user taps login again after the system dialog
                        // closes.
                        dialog.setPositiveButton(true, null, v -> {
                            d.dismiss();

                            try {
                                // RESOLUTION_REQUIRED failures are expected to be
                                // ResolvableApiException; any other type is only logged by the
                                // catch below.
                                ResolvableApiException resolvable = (ResolvableApiException) ex;

                                // A new request code for each attempt, starting at 41416.
                                ++REQUEST_CHECK_SETTINGS;
                                resolvable.startResolutionForResult(LoginActivity.this, REQUEST_CHECK_SETTINGS);
                                Log.d(TAG, "Resolve GPS - startResolution...");

                            } catch (IntentSender.SendIntentException sie) {
                                Log.e(TAG, "Resolve GPS - SendIntentException: " + sie.getMessage());
                            } catch (ClassCastException cce) {
                                Log.e(TAG, "Resolve GPS - ClassCastException: " + cce.getMessage());
                            }
                        });

                        // A null negative listener just closes the dialog with login not sent.
                        dialog.setNegativeButton(true, null, null);
                        dialog.setNeutralButton(false, null, null);
                        d.show();
                        break;

                    // Settings cannot be changed on this device, so the user is offered to log in
                    // anyway.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.e(TAG, "Can't change location settings. GPS unavailable");
                        showGpsGeneralError( phoneNumber, pin, deviceKey );
                        break;
                }
            }
        });
    }

    /**
     * Ignored while a request is running, matching the disabled button.
     */
    public void onPrivacyPolicyClick(View view) {
        if (requestInProgress) return;

        goPrivacyPolicy();
    }

    /**
     * Opens the policy URL from resources in an external viewer.
     */
    private void goPrivacyPolicy() {
        Uri uri = Uri.parse(getString(R.string.privacy_policy_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Starts the viewer only if some activity can handle the intent; otherwise the tap does
        // nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Opens the given URL with ACTION_VIEW; the login flow passes in the Android download URL for
     * the available version.
     */
    private void goDownloadApk(String uri) {
        Uri u = Uri.parse(uri);
        Log.d(TAG, "Open url:" + u.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, u);
        startActivity(intent);
    }

    /**
     * Warns that location settings could not be confirmed. The positive button still locks the UI
     * and sends driverLogin with the captured values, while negative abandons this attempt.
     */
    private void showGpsGeneralError( String phoneNumber, String pin, String deviceKey )
    {
        DialogConfirm dialog = new DialogConfirm(LoginActivity.this, getLayoutInflater());
        AlertDialog d = dialog.getDialog();
        dialog.setTitle(getString(R.string.gps_settings_incorrect_title));
        dialog.setMessage(getString(R.string.gps_settings_incorrect_unresolvable));
        dialog.setPositiveButton(true, null, v -> {
            d.dismiss();
            // The UI is locked before sending, as on the normal success path.
            requestInProgress(true);
            AtosService.getInstance(LoginActivity.this).driverLogin(phoneNumber, pin, getVersionNumber(), deviceKey, LoginActivity.this);
        });
        dialog.setNegativeButton(true, null, null);
        dialog.setNeutralButton(false, null, null);
        d.show();
    }

    /**
     * Returns the installed versionName for the login request.
     */
    private String getVersionNumber() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (Exception ex) {
            Log.e(TAG, "Unable to get version number!");
            // On failure the login request carries null as the version.
            return null;
        }
    }

    /***********************************************************************************************
     * Service interface
     **********************************************************************************************/
    @Override
    public void handleServiceResponse(int requestType, JSONObject response) {
        // BACKUPAPI_CHECK: backup server status, DRIVER_LOGIN: driver login
        if (requestType == AtosService.Action.BACKUPAPI_CHECK) {
            // Defaults to empty; any parse failure or rejected URL also ends as empty, and empty
            // means the primary URL. Example: {"backup_url":"","message":"0"} fails isServiceUrl,
            // becomes empty, and the primary URL is passed on.
            String backupUrl = "";
            try {
                // A missing key throws JSONException, which the catch turns into the primary
                // fallback.
                backupUrl = response.getString("backup_url");
                Log.d(TAG, "Backup service URL received: " + backupUrl);
                Log.d(TAG, "Backup service URL valid: " + (isServiceUrl(backupUrl) ? "YES" : "NO"));

                Log.d(TAG, "Backup service STATE received: " + response.getString("message"));
                // "message" is only logged, with "0" shown as not in backup. It is never used to
                // pick the URL, and a missing key throws into the catch.
                Log.d(TAG, "Backup service STATE is backup: " + (response.getString("message").equals("0") ? "NO" : "YES"));

                // Only URLs whose host ends with the service domain suffix are accepted.
                if (!isServiceUrl(backupUrl))
                    backupUrl = "";
            } catch (Exception ex) {
                Log.e(TAG, "Backup service error: " + ex.getMessage());
                backupUrl = "";
            }

            // Every path reaches handleBackupStatus with a non-empty URL, so the backup check
            // always finishes with auto-login or the refresh toast.
            if (backupUrl.isEmpty()) backupUrl = "https://primary.dispatch.example";
            handleBackupStatus(backupUrl);

        } else if (requestType == AtosService.Action.DRIVER_LOGIN) {

            // Unlocks before parsing, so every outcome below, including the generic catch, leaves
            // the UI usable.
            requestInProgress(false);
            try {
                // A reply without "success" throws and ends in the generic error toast.
                boolean loginSuccess = response.getBoolean("success");

                // Parsing runs in order: token, company, driver and zone, then the feature flags.
                // A missing required object or flag throws into the outer catch, which shows a
                // toast and leaves the values stored so far in place.
                if (loginSuccess) {

                    // Saves the raw field text, which is read back on the next launch for
                    // auto-login.
                    getSharedPreferences(getString(R.string.atos_preferences), Context.MODE_PRIVATE)
                            .edit()
                            .putString(PREFERENCE_LOGIN, editTextPhone.getText().toString())
                            .apply();

                    getSharedPreferences(getString(R.string.atos_preferences), Context.MODE_PRIVATE)
                            .edit()
                            .putString(PREFERENCE_PIN, editTextPin.getText().toString())
                            .apply();

                    Context context = getApplicationContext();

                    // The token is stored before the company, driver and zone are parsed, so it
                    // stays set even if a later step throws.
                    AtosService.getInstance(this).setToken(
                            response.getJSONObject("message").getString("token"));

                    // company and driver are parsed once here and read below for many AtosState
                    // settings.
                    CompanyDTO company = CompanyDTO.fromJSONObject(
                            response.getJSONObject("message").getJSONObject("company")
                    );

                    DriverDTO driver = DriverDTO.fromJSONObject(
                            response.getJSONObject("message").getJSONObject("driver")
                    );

                    AtosState.currentZone = ZoneDTO.fromJSONObject(
                            response.getJSONObject("message").getJSONObject("zone")
                    );

                    // Service mode is on only when the company id equals the string "4"; a null id
                    // throws into the outer catch.
                    AtosState.setServiceMode(context, company.id.equals("4"));

                    // The driver and company ids are stored with the activity as context; the
                    // settings below use the application context.
                    AtosState.setMyId(driver.id, this);
                    AtosState.setMyCompanyId(company.id, this);

                    AtosState.setCbEnabled(company.cbEnabled, context);
                    AtosState.setCbUrl(company.cbUrl, context);
                    AtosState.setCbId(driver.cbId, context);
                    AtosState.setCbGroup(company.cbGroup, context);
                    AtosState.setCbSecret(company.cbSecret, context);

                    AtosState.setCarType(driver.carType, context);

                    AtosState.setNovitusToken( driver.novitusToken, context );

                    AtosState.setManualKey(context, driver.manualKey);
                    AtosState.setManualURL(context, driver.manualUrl);

                    AtosState.setCalendarAvailable(context, company.calendarAvailable);

                    AtosState.setDefaultPaymentMethod(company.defaultPaymentMethod, context);

                    AtosState.setHideCallerId(context, company.maskClientCallerId);

                    AtosState.setAutoZoneSwitch(context, company.autoZoneSwitch);
                    AtosState.setAutoTariffSwitch(context, company.autoTariffSwitch);

                    AtosState.setAutoOutCityEnabled(company.autoOutcitySwitch, context);

                    AtosState.setUseDriverClassEnabled(company.useDriverClass, context);
                    AtosState.setDriverSwitchClassEnabled(company.driverSwitchClass, context);
                    AtosState.setDriverClass(driver.driverClass, context);

                    AtosState.setMeterCountNoOrdersOverride(context, company.meterCountNoOrdersOverride);

                    AtosState.setNoCallConfirm(context, company.noCallConfirm);

                    // An override of 1 forces the count-with-no-orders preference on and 0 forces
                    // it off. Any other value leaves the user's own setting.
                    if (company.meterCountNoOrdersOverride == 1)
                        PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext())
                                .edit()
                                .putBoolean("meter_count_with_no_orders", true)
                                .apply();
                    else if (company.meterCountNoOrdersOverride == 0)
                        PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext())
                                .edit()
                                .putBoolean("meter_count_with_no_orders", false)
                                .apply();

                    // The debug logs read each value back right after storing it, confirming what
                    // AtosState holds.
                    AtosState.setMeterPerStep(getApplicationContext(), company.metersPerStep);
                    Log.d(TAG, "Meters per step: " + AtosState.getMeterPerStep(context));

                    AtosState.setInitialChargeSteps(getApplicationContext(), company.initialChargeSteps);
                    Log.d(TAG, "Initial charge steps: " + AtosState.getInitialChargeSteps(context));

                    AtosState.setConfirmedPriceMode(context, company.confirmedPriceMode);
                    Log.d(TAG, "Confirmed price mode: " + AtosState.getConfirmedPriceMode(context));

                    // Every flag read with getBoolean is required, so a missing one aborts the
                    // rest of the success handler at that point. The last two use optBoolean and
                    // default to false when absent.
                    JSONObject features = response.getJSONObject("message").getJSONObject("features");

                    AtosState.setManualOrderEnabled(features.getBoolean("manualOrderEnabled"), context);
                    AtosState.setForwardEnabled(features.getBoolean("forwardEnabled"), context);
                    AtosState.setForwardCronEnabled(features.getBoolean("cronForwardEnabled"), context);
                    AtosState.setPlannedEnabled(features.getBoolean("plannedEnabled"), context);
                    AtosState.setNotifyEnabled(features.getBoolean("notifyEnabled"), context);
                    AtosState.setCancelEnabled(features.getBoolean("cancelEnabled"), context);
                    AtosState.setPlaybackEnabled(features.getBoolean("playbackEnabled"), context);
                    AtosState.setCallbackEnabled(features.getBoolean("callbackEnabled"), context);
                    AtosState.setPriorityEnabled(features.getBoolean("priorityEnabled"), context);
                    AtosState.setBreakEnabled(features.getBoolean("breakEnabled"), context);
                    AtosState.setBreakOutCityEnabled(features.getBoolean("breakOutCityEnabled"), context);
                    AtosState.setGoToZoneEnabled(features.getBoolean("goToZoneEnabled"), context);
                    AtosState.setBlacklistAddEnabled(features.getBoolean("blacklistAddEnabled"), context);
                    AtosState.setDisplayAllOpenEnabled(features.getBoolean("displayAllOpenEnabled"), context);
                    AtosState.setDisplayPlannedEnabled(features.getBoolean("displayPlannedEnabled"), context);
                    AtosState.setDisplayOutsideQueueEnabled(features.getBoolean("displayOutsideQueueEnabled"), context);
                    AtosState.setBreakTaxiStopEnabled(features.getBoolean("breakTaxiStopEnabled"), context);
                    AtosState.setPlannedEditEnabled(features.getBoolean("plannedEditEnabled"), context);
                    AtosState.setRevealCallerIdEnabled(features.getBoolean("revealCallerIdEnabled"), context);
                    AtosState.setFiscalEnabled(features.getBoolean("fiscalEnabled"), context);
                    AtosState.setModifyPriceEnabled(features.getBoolean("modifyPriceEnabled"), context);
                    AtosState.setChoosePaymentMethodEnabled(features.getBoolean("choosePaymentMethodEnabled"), context);
                    AtosState.setDiscountsEnabled(features.getBoolean("discountsEnabled"), context);
                    AtosState.setCloseNoReceiptEnabled(features.getBoolean("closeNoReceiptEnabled"), context);
                    AtosState.setFinishingUpEnabled(features.getBoolean("finishingUpEnabled"), context);
                    AtosState.setPermanentBlacklistEnabled(features.getBoolean("permBlacklistEnabled"), context);
                    AtosState.setAllBlacklistEnabled(features.getBoolean("allBlacklistEnabled"), context);
                    // The cashless and client-notes flags may be missing from the reply without
                    // failing the login.
                    AtosState.setCashlessEnabled(features.optBoolean("cashlessEnabled", false), context);
                    AtosState.setClientNotesEnabled(features.optBoolean("clientNotesEnabled", false), context);

                    // Each optional block below has its own try, so a missing NovitusService key
                    // or URL, holiday list or price list is only logged and login continues.
                    try {
                        String key = response.getJSONObject("message").getString("novitus_key");
                        String url = response.getJSONObject("message").getString("novitus_url");
                        NovitusService nvs = NovitusService.getInstance(context);
                        nvs.setToken(key);
                        nvs.setUrl(url);
                    } catch (JSONException ex) {
                        Log.e(TAG, "Novitus key/url error: " + ex.getMessage());
                    }

                    // Stores the holiday list as received; a missing or non-array value is only
                    // logged.
                    try {
                        AtosState.saveHolidayList(context, response.getJSONObject("message").getJSONArray("holiday_list"));
                    } catch (JSONException ex) {
                        Log.e(TAG, "Holiday list error: " + ex.getMessage());
                    }

                    // The price fields are stored one by one, so a missing key keeps the ones
                    // before it and skips the rest.
                    try {
                        JSONObject priceList = response.getJSONObject("message").getJSONObject("price_list");

                        // getDouble values are narrowed to float before storing, which can lose
                        // precision beyond about seven significant digits.
                        AtosState.setPriceListStopTime((float) priceList.getDouble("stopTime"), context);
                        AtosState.setPriceListCarInitial((float) priceList.getDouble("carInitial"), context);
                        AtosState.setPriceListCarT1((float) priceList.getDouble("carT1"), context);
                        AtosState.setPriceListCarT2((float) priceList.getDouble("carT2"), context);
                        AtosState.setPriceListCarT3((float) priceList.getDouble("carT3"), context);
                        AtosState.setPriceListCarT4((float) priceList.getDouble("carT4"), context);
                        AtosState.setPriceListVanInitial((float) priceList.getDouble("vanInitial"), context);
                        AtosState.setPriceListVanT1((float) priceList.getDouble("vanT1"), context);
                        AtosState.setPriceListVanT2((float) priceList.getDouble("vanT2"), context);
                        AtosState.setPriceListVanT3((float) priceList.getDouble("vanT3"), context);
                        AtosState.setPriceListVanT4((float) priceList.getDouble("vanT4"), context);
                        AtosState.setPriceListCargoInitial((float) priceList.getDouble("cargoInitial"), context);
                        AtosState.setPriceListCargoT1((float) priceList.getDouble("cargoT1"), context);
                        AtosState.setPriceListCargoT2((float) priceList.getDouble("cargoT2"), context);
                        AtosState.setPriceListCargoT3((float) priceList.getDouble("cargoT3"), context);
                        AtosState.setPriceListCargoT4((float) priceList.getDouble("cargoT4"), context);

                    } catch (JSONException ex) {
                        Log.e(TAG, "PriceList error: " + ex.getMessage());
                    }

                    // The distance counter is reset once, on the first successful login that finds
                    // the initialized flag unset. After that the flag keeps later logins from
                    // resetting it.
                    if (!AtosState.getWasCounterInitialized(context)) {
                        AtosState.ResetDistance(context);
                        AtosState.setWasCounterInitialized(context, true);
                    }

                    // Delay before opening the main screen, so the navigation app can start first
                    int mainScreenDelay = 0;
                    // The launch-on-start preference defaults to off. When it is on and the
                    // navigation package has a launch intent, that app is started and the main
                    // screen waits 5000 ms.
                    if (PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext())
                            .getBoolean("launch_yanosik_on_start", false)) {

                        Intent launch = getPackageManager()
                                .getLaunchIntentForPackage("pl.neptis.yanosik.mobi.android");
                        // If the package is not installed, only an error is logged and the delay
                        // stays 0.
                        if (launch != null) {
                            startActivity(launch);
                            mainScreenDelay = 5000;
                        } else Log.e(TAG, "Yanosik not found!");
                    }

                    // The no-argument Handler posts to the Looper of the thread running this
                    // handler. With a 0 ms delay the block still runs on a later loop turn, not
                    // inline.
                    new Handler().postDelayed(() -> {
                        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                        // Battery saver and optimisation states are read when the delayed block
                        // runs, not when the reply arrived.
                        mainIntent.putExtra("photo_expired", driver.photoExpired);
                        mainIntent.putExtra("battery_saver", isBatterySaverOn());
                        mainIntent.putExtra("battery_optimized", isBatteryOptimized());

                        // The update check runs only for installs not made through the store;
                        // store installs go straight to the GPS service and main screen.
                        if (!isInstalledFromPlayStore(getApplicationContext())) {
                            try {

                                // Both keys are required here; a missing one throws into the
                                // JSONException catch below, where neither the GPS service nor the
                                // main screen is started.
                                boolean showUpdatePopup = response.getJSONObject("message").getBoolean("android_update_notify");
                                String updateVersion = response.getJSONObject("message").getString("android_ver");
                                boolean showPrompt = false;

                                // When the server does not ask for a prompt, the else branch
                                // starts normally without comparing versions.
                                if (showUpdatePopup) {
                                    try {
                                        PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                                        // Compares the server version with the installed one. Only
                                        // a strictly newer available version sets showPrompt.
                                        Version v1 = new Version(updateVersion);
                                        Version v2 = new Version(pkgInfo.versionName);

                                        // Example: available "2.4.1" against installed "2.4.0"
                                        // gives a positive result and the prompt; equal versions
                                        // start normally.
                                        if (v1.compareTo(v2) > 0) {
                                            showPrompt = true;
                                            Log.d(TAG, String.format("[UPDATE] New version found. Installed [%s] Available [%s]",
                                                    pkgInfo.versionName,
                                                    updateVersion));
                                        } else
                                            showPrompt = false;
                                    } catch (Exception ex) {
                                        // A version that cannot be parsed leaves showPrompt false,
                                        // so startup continues without a prompt.
                                        Log.e(TAG, "[UPDATE] Unable to compare versions!");
                                    }

                                    // startGpsService always runs before startActivity(mainIntent)
                                    // on every path, so the service is already requested when
                                    // MainActivity opens.
                                    if (showPrompt) {
                                        DialogConfirm dialog = new DialogConfirm(this, getLayoutInflater());
                                        AlertDialog d = dialog.getDialog();
                                        dialog.setTitle(getString(R.string.update_found));
                                        dialog.setMessage(String.format("%s: %s. %s",
                                                getString(R.string.update_found_message),
                                                updateVersion,
                                                getString(R.string.update_download_question)));

                                        // Accepting the update still opens the main screen, then
                                        // opens the download page on top of it.
                                        dialog.setPositiveButton(true, null, v -> {
                                            startGpsService();
                                            startActivity(mainIntent);
                                            goDownloadApk(AtosService.getInstance(this).getDownloadUrlAndroid(updateVersion));
                                            d.dismiss();
                                        });

                                        // Declining goes on exactly as if no update was found.
                                        dialog.setNegativeButton(true, getString(R.string.no), v -> {
                                            startGpsService();
                                            startActivity(mainIntent);
                                            d.dismiss();
                                        });

                                        dialog.setNeutralButton(false, null, null);
                                        d.show();
                                    } else {
                                        startGpsService();
                                        startActivity(mainIntent);
                                    }
                                } else {
                                    startGpsService();
                                    startActivity(mainIntent);
                                }
                            } catch (JSONException jex) {
                                // This screen stays open, unlocked, with only the toast shown.
                                Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                                Log.e(TAG, "Exception: " + jex.getMessage());
                            }
                        } else {
                            // Store installs skip all update handling.
                            startGpsService();
                            startActivity(mainIntent);
                        }
                    }, mainScreenDelay);

                } else if (response.getString("message").equals("old_version")) {

                    // The "old_version" rejection only informs the user; the stored credentials
                    // are left untouched.
                    DialogConfirm dialog = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog d = dialog.getDialog();
                    dialog.setTitle(getString(R.string.old_version));
                    dialog.setMessage(getString(R.string.login_error_old_version));

                    dialog.setPositiveButton(true, getString(R.string.ok), v -> d.dismiss());
                    dialog.setNegativeButton(false, null, null);
                    dialog.setNeutralButton(false, null, null);
                    dialog.setAuxButton(false, null, null);

                    d.show();
                } else if (response.getString("message").equals("device_unconfirmed")) {

                    // Re-reads and trims the current field text, which is the same input that was
                    // sent.
                    String phoneNumber = editTextPhone.getText().toString().trim();
                    String pin = editTextPin.getText().toString().trim();

                    Intent intent = new Intent(this, ConfirmDeviceActivity.class);
                    intent.putExtra("phone", phoneNumber);
                    intent.putExtra("pin", pin);
                    startActivity(intent);

                    // Finishes so that Back from ConfirmDeviceActivity does not return to this
                    // screen.
                    finish();
                } else {

                    // Any other rejection removes only the stored PIN. The phone number stays
                    // prefilled and auto-login stops until a login succeeds again.
                    getSharedPreferences(getString(R.string.atos_preferences), Context.MODE_PRIVATE)
                            .edit()
                            .remove(PREFERENCE_PIN)
                            .apply();

                    DialogConfirm dialog = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog d = dialog.getDialog();
                    dialog.setTitle(getString(R.string.login_error));
                    dialog.setMessage(getString(R.string.login_error_invalid_phone_pin));
                    dialog.setPositiveButton(true, getString(R.string.ok), v -> d.dismiss());
                    dialog.setNegativeButton(false, null, null);
                    dialog.setNeutralButton(false, null, null);
                    dialog.setAuxButton(false, null, null);
                    d.show();
                }
            } catch (Exception ex) {
                Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, "Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Returns true only for a non-empty URL whose parsed host ends with the service domain suffix.
     * A string without a scheme, such as "abc", has a null host and returns false.
     */
    private boolean isServiceUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        // The suffix test runs on the host alone, so paths and query strings are ignored.
        String host = Uri.parse(url).getHost();
        return host != null && host.endsWith(".dispatch.example");
    }

    /**
     * Ends both the startup backup check and a debug refresh. It applies the URL unless devel is
     * selected. A refresh stops after a toast; at startup it enables login, prefills the saved
     * credentials and auto-submits when both exist.
     */
    private void handleBackupStatus(String url) {
        AtosService srv = AtosService.getInstance(getApplicationContext());

        // While the devel server is selected, the backup reply is ignored so it cannot override
        // it.
        if( srv.isDevelServer() )
            Log.d( TAG, "ATOS Service URL: devel server selected, ignoring " + url);
        else
        {
            Log.d(TAG, "ATOS Service URL: " + url);
            srv.setAtosServiceUrl(url);
        }

        // Refresh mode is one-shot: it clears the flag, unlocks the UI and returns before the
        // saved credentials are read.
        if( serverRefreshInProgress )
        {
            serverRefreshInProgress = false;
            requestInProgress( false );
            updateDevelBadge();
            Toast.makeText( getApplicationContext(), getString(R.string.server_changed_to) + url, Toast.LENGTH_LONG).show();
            return;
        }

        // Login is enabled explicitly here in case it was still locked.
        buttonLogin.setEnabled(true);

        SharedPreferences preferences = getSharedPreferences(getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        String login = preferences.getString(PREFERENCE_LOGIN, "");
        String pin = preferences.getString(PREFERENCE_PIN, "");

        if (!login.isEmpty()) {
            editTextPhone.setText(login);
        }

        if (!pin.isEmpty()) {
            editTextPin.setText(pin);
        }

        // Auto-login needs both values. Tapping the button runs the full onEnterClick chain, so a
        // missing permission still stops it with a dialog.
        if (!login.isEmpty() && !pin.isEmpty()) {
            buttonLogin.callOnClick();
        }
    }

    @Override
    public void handleResponseError(int requestType, int errorCode, String errorMessage) {
        // A failed backup check falls back to the primary URL through the same path, so auto-login
        // still runs.
        if (requestType == AtosService.Action.BACKUPAPI_CHECK) {
            Log.e(TAG, "Backup service error: " + errorMessage);
            handleBackupStatus("https://primary.dispatch.example");
        } else {
            // Any other failed request, including login, unlocks the UI and shows the generic
            // error.
            requestInProgress(false);
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when the system power-save mode is on, and false if the PowerManager is
     * unavailable.
     */
    private boolean isBatterySaverOn() {
        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        if (pm != null && pm.isPowerSaveMode()) {
            // The location power-save mode can only be read from API 28, so older levels log
            // without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                Log.w(TAG, "Battery saver ON, location power save mode: " + pm.getLocationPowerSaveMode());
            else Log.w(TAG, "Battery saver ON");
            return true;
        }
        return false;
    }

    /**
     * Returns true when the app is not on the battery-optimisation whitelist, and false if the
     * PowerManager is unavailable.
     */
    private boolean isBatteryOptimized() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager == null)
            return false;
        // The result is the inverse of isIgnoringBatteryOptimizations.
        boolean ignoringOptimizations = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        boolean isOptimized = !ignoringOptimizations;

        if (!ignoringOptimizations)
            Log.w(TAG, "App is subject to battery optimisation");

        return isOptimized;
    }

    /**
     * Starts AtosGpsService with the "START" action.
     */
    private void startGpsService() {
        Intent gpsService = new Intent(getApplicationContext(), AtosGpsService.class);
        gpsService.setAction("START");

        // From API 26 a foreground start is used, and the platform then requires the service to
        // call startForeground within a short time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(gpsService);
        else startService(gpsService);
    }

    /**
     * These three checks read the plain grant state and do not ask for anything.
     */
    private boolean checkCameraPermission() {
        int r = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        return r == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkPhoneStatePermission() {
        int r = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        return r == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkMicPermission() {
        int r = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        return r == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 33 notifications need no runtime permission, so the check counts as granted.
     */
    private boolean checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int r = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.POST_NOTIFICATIONS);
            return r == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Needs fine location plus background location; the background part is always true below API
     * 29.
     */
    private boolean checkGpsPermission() {
        int fine = ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_FINE_LOCATION);

        return (fine == PackageManager.PERMISSION_GRANTED) && isBackgroundLocationEnabled();
    }

    private boolean isForegroundLocationDisabled() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Background location became a separate runtime permission in API 29; below that it counts as
     * granted.
     */
    private boolean isBackgroundLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return ContextCompat.checkSelfPermission(getApplicationContext(),
                    ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return true;
    }

    /**
     * Returns false when the LocationManager is unavailable, which makes onEnterClick show the
     * enable-GPS dialog.
     */
    private boolean checkLocationProviderEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null)
            return false;

        // Only the GPS provider counts; a network-only location mode returns false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns true only when the installer is one of the two store packages in the list. A null
     * context or package manager returns false, which sends the login flow into the update check.
     */
    private boolean isInstalledFromPlayStore(Context context) {
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));

        if (context == null || context.getPackageManager() == null) {
            Log.d(TAG, "Unable to check installation source!");
            return false;
        }

        // Apps installed without a recorded installer, such as sideloaded builds, get null here
        // and are treated as outside the store.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        boolean result = installer != null && validInstallers.contains(installer);

        Log.d(TAG, "Installer package name: " + installer);
        Log.d(TAG, "Installed from Play Store: " + result);

        return result;
    }
}
