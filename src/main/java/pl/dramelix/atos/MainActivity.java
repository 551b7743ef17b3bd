/*
 * Runs the main screen of the app around a Google map and keeps it in step with the server through
 * AtosService. In onResume and onMapReady, scheduleUpdateTimer starts two polls: driver full
 * status every 15 s and the heatmap every 60 s. Every reply, and every order request started by a
 * button, comes back through handleServiceResponse or handleResponseError, which redraw the map,
 * the zone labels and the option buttons from AtosState. Order buttons record their intent in
 * mainAction, fetch the open orders, and the reply is sent to the matching order handler. A
 * push-to-talk channel from the VoicePing SDK is set up here too, with its own reconnect loop in
 * onFailed and onDisconnected, and logout is completed only after that channel is closed.
 */
package pl.dramelix.atos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapColorScheme;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.heatmaps.Gradient;
import com.google.maps.android.heatmaps.HeatmapTileProvider;
import com.zenretro.voicepingsdk.ConnectionState;
import com.zenretro.voicepingsdk.VoicePing;
import com.zenretro.voicepingsdk.callback.ConnectCallback;
import com.zenretro.voicepingsdk.callback.DisconnectCallback;
import com.zenretro.voicepingsdk.exception.VoicePingException;
import com.zenretro.voicepingsdk.listener.AudioRecorder;
import com.zenretro.voicepingsdk.listener.OutgoingTalkCallback;
import com.zenretro.voicepingsdk.model.AudioParam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.broadcast.VoicePingMainActivityReceiver;
import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.DriverDTO;
import pl.dramelix.atos.dto.ZoneDTO;
import pl.dramelix.atos.dto.ZoneGroupDTO;
import pl.dramelix.atos.menu.MenuDriverActivity;
import pl.dramelix.atos.menu.MenuOrderActivity;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.CashlessUtils;
import pl.dramelix.atos.utils.DriverZoneMapHelper;
import pl.dramelix.atos.utils.UIUtils;

/**
 * The activity is its own callback for the map fragment, GPS updates, AtosService replies and the
 * VoicePing connect, talk and disconnect events, so all of those results land in the methods of
 * this class.
 */
public class MainActivity
    extends AppCompatActivity
    implements
        OnMapReadyCallback,
        LocationListener,
        AtosServiceResponseListener,
        ConnectCallback,
        OutgoingTalkCallback,
        DisconnectCallback {
    /**
     * Intent extra keys read only in onCreate, and only when savedInstanceState is null; they
     * choose which battery dialogs are shown on first creation.
     */
    public static final String EXTRA_BATTERY_SAVER = "battery_saver";
    public static final String EXTRA_BATTERY_OPTIMIZED = "battery_optimized";

    private static final String TAG = "ATOS/Main";
    private Toolbar toolbar;
    private TextView currentOrderKm;
    private TextView currentOrderCost;
    private TextView currentOrderOutside;
    private TextView tvCronOrderCount;
    private GoogleMap map;
    TileOverlay tileOverlay;
    /**
     * Each of the three timers is replaced, not reused, when it is scheduled again, because a
     * cancelled java.util.Timer cannot take new tasks; onPause cancels all three.
     */
    private Timer locationRefreshTimer;
    private Timer btnQueueAlarmTimer;
    private Timer heatMapTimer;
    private ImageButton btnSpeak;
    private ImageButton btnMute;
    /**
     * Touch-down timestamps in milliseconds, compared with the time at ACTION_UP to tell a short
     * press from a long one.
     */
    private Long btnMuteTouchTime = 0L;
    private Long btnQueueTouchTime = 0L;
    /**
     * One marker per other driver, tagged with that driver's id; the full-status handler adds,
     * moves and removes entries so the list matches the latest "others" array.
     */
    private final List<Marker> markers = new ArrayList<>();
    private DriverZoneMapHelper mapHelper;
    /**
     * Set only from the VoicePing talk and connection callbacks on the UI thread; it picks the red
     * or green speak button and decides whether stopTalking must be called before a disconnect.
     */
    private boolean talking = false;
    /**
     * Set just before the disconnect that follows a successful logout, so onDisconnected or
     * onFailed opens the login screen instead of reconnecting.
     */
    private boolean voicepingQuit = false;
    /**
     * Set by a manual channel reset; the next onDisconnected or onFailed consumes it and
     * reconnects at once, without touching the auto-reset counter.
     */
    private boolean voicepingReset = false;
    /**
     * Listens for phone-state broadcasts while the channel is connected; it is registered in
     * onConnected and removed on disconnect, failure and onDestroy.
     */
    private VoicePingMainActivityReceiver voicepingReceiver = new VoicePingMainActivityReceiver();
    /**
     * True from the moment a full-status request is sent until its reply or error is handled, so
     * the 15 s poll never has two of these requests open.
     */
    private boolean requestFullStatusInProgress = false;
    private boolean heatMapInProgress = false;
    /**
     * Values stored in mainAction to say which handler should get the next open-orders reply.
     */
    private static final int MAIN_ORDER_CLOSE = 4;
    private static final int MAIN_ORDER_CANCEL = 5;
    private static final int MAIN_ORDER_CLOSE_PARAGON = 12;
    private static final int MAIN_ORDER_CLIENT_SUMMARY = 13;
    private static final int MAIN_ORDER_NAV = 14;
    private static final int MAIN_ORDER_DETAILS = 15;
    private static final int MAIN_ORDER_SET_PRICE = 16;
    /**
     * -1 means no open-orders action is pending. Each order button stores one MAIN_ORDER_* value
     * before fetching open orders, and refuses further taps with a "wait" toast until the value is
     * back at -1. It is reset by a parsed REQUEST_FIRE response, by a parsed complete or cancel
     * response, by an error on those requests, and in onCreate and onResume.
     */
    private int mainAction = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The guards start released so the first poll tick and the first order tap are not
        // refused.
        requestFullStatusInProgress = false;
        mainAction = -1;
        voicepingQuit = false;

        setContentView(R.layout.activity_main);

        UIUtils.applyGoogleInsets(findViewById(R.id.clMainActivity));

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        currentOrderKm = findViewById(R.id.tvCurrentDistance);
        currentOrderCost = findViewById(R.id.tvCurrentCost);
        currentOrderOutside = findViewById(R.id.tvCurrentOutside);
        tvCronOrderCount = findViewById(R.id.tv_main_cron_orders);
        btnSpeak = findViewById(R.id.btnSpeak);
        btnMute = findViewById(R.id.btnMute);
        // Returning true on ACTION_DOWN keeps this view receiving the rest of the gesture,
        // including ACTION_UP; other actions return false and are left to the view.
        btnMute.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Log.d(TAG, "Mute touch DOWN...");

                view.setPressed(true);
                btnMuteTouchTime = System.currentTimeMillis();

                return true;
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                Log.d(TAG, "Mute touch UP...");

                view.setPressed(false);

                // A hold shorter than 1500 ms toggles mute, a longer one opens the reset dialog;
                // for example a 2000 ms hold goes to clickMuteLong.
                Long dur = (System.currentTimeMillis() - btnMuteTouchTime);

                if (dur < 1500) {
                    Log.d(TAG, "Mute SHORT");
                    clickMute(view);
                } else {
                    Log.d(TAG, "Mute LONG");
                    clickMuteLong(view);
                }

                return true;
            }

            return false;
        });

        // Back does not leave the screen; it asks to log out, and the screen only finishes once
        // the logout reply arrives in handleServiceResponse.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                DialogConfirm logoutDialog = new DialogConfirm(MainActivity.this, getLayoutInflater());
                AlertDialog dialog = logoutDialog.getDialog();
                logoutDialog.setTitle(MainActivity.this.getString(R.string.menu_driver_logout));
                logoutDialog.setMessage(MainActivity.this.getString(R.string.logout_question));
                logoutDialog.setPositiveButton(true, null, view -> {
                    dialog.dismiss();
                    // The result of this call comes back as REQUEST_LOGOUT, where the GPS service
                    // is stopped and the login screen is opened.
                    AtosService.getInstance(MainActivity.this.getApplicationContext()).driverLogout(MainActivity.this);
                });
                logoutDialog.setNegativeButton(true, null, null);
                logoutDialog.setNeutralButton(false, null, null);
                dialog.show();
            }
        };
        getOnBackPressedDispatcher().addCallback(onBackPressedCallback);

        Button btnQueue = findViewById(R.id.button_queue);
        // Holding the queue button toggles the alarm and a short tap opens the queue. On
        // touch-down a one-shot timer of 3000 ms, or 5000 ms with the longer-press setting, is
        // armed. Releasing before it fires cancels it and starts QueueActivity. For example, a
        // 3200 ms hold with the 3000 ms setting lets the timer fire at 3000 ms, and the release
        // only logs LONG.
        btnQueue.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Log.d(TAG, "Queue button touch DOWN...");

                view.setPressed(true);
                btnQueueTouchTime = System.currentTimeMillis();
                // scheduleAlarmTimer drops any timer left from an earlier press before arming a
                // new one.
                scheduleAlarmTimer(AtosState.alarmLongerPress(getApplicationContext()) ? 5000 : 3000);

                return true;
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                Log.d(TAG, "Queue button touch UP...");

                view.setPressed(false);

                Long dur = (System.currentTimeMillis() - btnQueueTouchTime);

                // The threshold is read again from the setting, so it matches the delay armed on
                // touch-down as long as the setting did not change during the press.
                if (dur < (AtosState.alarmLongerPress(getApplicationContext()) ? 5000 : 3000)) {
                    Log.d(TAG, "Queue button SHORT");
                    // Cancelling here is what stops a short tap from also toggling the alarm.
                    if (btnQueueAlarmTimer != null) {
                        btnQueueAlarmTimer.cancel();
                        btnQueueAlarmTimer = null;
                    }
                    Intent queueIntent = new Intent(this, QueueActivity.class);
                    startActivity(queueIntent);
                } else {
                    Log.d(TAG, "Queue button LONG");
                }

                return true;
            }

            return false;
        });

        // Fills the panels from the values already in AtosState before the first status reply
        // arrives; a null zone shows the empty placeholder string.
        updateDistanceMeterDisplay();
        updateMainOptionsDisplay();
        updateCurrentZoneDisplay(null, null);

        // GPS updates are requested at most every 5000 ms or 10 m, and only when the GPS provider
        // is on and both location permissions are granted. The map fragment is only bound when the
        // location service is available.
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (
                        (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                ) {
                    // Each update goes to onLocationChanged, which moves the camera to the new
                    // position.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10f, this);
                }
            }

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map);
            if (mapFragment != null) {
                // The map arrives later in onMapReady, which also starts the polls and loads the
                // zones.
                mapFragment.getMapAsync(this);
            }
        }

        // A photo_expired extra offers to open the photo screen straight away.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            boolean photoExpired = extras.getBoolean("photo_expired", false);
            if (photoExpired) {
                DialogConfirm photoDialog = new DialogConfirm(this, getLayoutInflater());
                AlertDialog dialog = photoDialog.getDialog();
                photoDialog.setTitle(getString(R.string.menu_driver_photo));
                photoDialog.setMessage(getString(R.string.photo_question));

                photoDialog.setPositiveButton(true, null, view -> {
                    dialog.dismiss();
                    startActivity(new Intent(this, DriverPhotoActivity.class));
                });
                photoDialog.setNegativeButton(true, null, null);
                photoDialog.setNeutralButton(false, null, null);
                dialog.show();
            }
        }

        // Checking savedInstanceState means the battery dialogs appear on a fresh start, not again
        // after a rotation or a recreate.
        if (savedInstanceState == null) {
            boolean batterySaverEnabled = extras != null && extras.getBoolean(EXTRA_BATTERY_SAVER, false);
            boolean notIgnoringBatteryOptimizations = extras != null && extras.getBoolean(EXTRA_BATTERY_OPTIMIZED, false);

            // With both flags set, the optimization request is chained to the dismissal of the
            // saver warning so the two dialogs do not stack; with only the second flag set it is
            // shown directly.
            if (batterySaverEnabled) {
                AlertDialog saverDialog = showBatterySaverWarning();
                if (notIgnoringBatteryOptimizations) {
                    saverDialog.setOnDismissListener(dialog -> showBatteryOptimizationRequest());
                }
            } else if (notIgnoringBatteryOptimizations) {
                showBatteryOptimizationRequest();
            }
        }

        // Called last, because VoicePingSetup uses btnSpeak and btnMute, which are only looked up
        // above.
        VoicePingSetup();
    }

    /**
     * Returns the dialog so onCreate can attach a dismiss listener to it; the neutral button opens
     * the battery saver settings.
     */
    private AlertDialog showBatterySaverWarning() {
        DialogConfirm dialog = new DialogConfirm(this, getLayoutInflater());
        AlertDialog alertDialog = dialog.getDialog();
        dialog.setTitle(getString(R.string.battery_saver_title));
        dialog.setMessage(getString(R.string.battery_saver_message));
        dialog.setPositiveButton(true, getString(R.string.understand), null);
        dialog.setNeutralButton(true, getString(R.string.go_to_settings), view -> {
            alertDialog.dismiss();

            try {
                Intent batteryIntent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                startActivity(batteryIntent);
            } catch (ActivityNotFoundException e) {
                Intent fallbackIntent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(fallbackIntent);
            }
        });
        dialog.setNegativeButton(false, null, null);
        alertDialog.show();

        return alertDialog;
    }

    private void showBatteryOptimizationRequest() {
        // This method can run from a dismiss listener, so it returns if the activity is already
        // finishing or destroyed instead of showing a dialog on a dead window.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        DialogConfirm dialog = new DialogConfirm(this, getLayoutInflater());
        AlertDialog alertDialog = dialog.getDialog();
        dialog.setTitle(getString(R.string.battery_optimization_title));
        dialog.setMessage(getString(R.string.battery_optimization_message));
        dialog.setPositiveButton(true, getString(R.string.battery_optimization_continue), view -> {
            alertDialog.dismiss();
            requestIgnoreBatteryOptimizations();
        });
        dialog.setNegativeButton(true, getString(R.string.battery_optimization_later), null);
        dialog.setNeutralButton(false, null, null);
        alertDialog.show();
    }

    /**
     * Tries three screens in turn: the per-app exemption request, then the optimization settings
     * list, then the general settings, moving on each time no activity handles the intent.
     */
    private void requestIgnoreBatteryOptimizations() {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The package: URI names this app as the one asking for the exemption.
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (ActivityNotFoundException fallback) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        }
    }

    /**
     * With the channel disabled, the speak and mute buttons are reset and hidden and nothing
     * connects. Otherwise the SDK is set up for mono Opus at 16000 Hz with 960-sample frames,
     * which is 60 ms of audio per frame (960 / 16000 = 0.06 s). It then connects, and the result
     * comes back in onConnected or onFailed.
     */
    public void VoicePingSetup() {
        if (!AtosState.getCbEnabled(getApplicationContext())) {
            // The speak button stays disabled until onConnected enables it.
            updateSpeakButton(false);
            updateMuteButton();
            btnSpeak.setVisibility(View.GONE);
            btnMute.setVisibility(View.GONE);

            return;
        }

        AudioParam.Builder audioParamBuilder = new AudioParam.Builder();
        audioParamBuilder.setAudioSource(MediaRecorder.AudioSource.MIC);
        audioParamBuilder.setUsingOpusCodec(true);
        audioParamBuilder.setSampleRate(16000);
        audioParamBuilder.setFrameSize(960);
        audioParamBuilder.setChannelSize(1);
        VoicePing.INSTANCE.init(getApplicationContext(), AtosState.getCbUrl(getApplicationContext()), audioParamBuilder.build());
        // The connection is asynchronous; this activity gets the result as the ConnectCallback.
        VoicePing.INSTANCE.connect(AtosState.getCbId(getApplicationContext()), AtosState.getCbCompany(getApplicationContext()), this);
    }

    /**
     * Manual reset: the flag is set before disconnecting so that onDisconnected, or onFailed,
     * reconnects at once through VoicePingSetup instead of counting an auto reset.
     */
    public void VoicePingReset() {
        if (!AtosState.getCbEnabled(getApplicationContext())) {
            return;
        }

        Log.d(TAG, "VoicePing reset!");
        voicepingReset = true;

        // Any outgoing talk is stopped before the disconnect.
        if (talking) {
            VoicePing.INSTANCE.stopTalking();
        }

        VoicePing.INSTANCE.disconnect(this);
    }

    /**
     * Unregisters from the application context, the same context used for registration. The
     * exception is caught because this runs from several paths; for example onDestroy after
     * onDisconnected has already removed the receiver.
     */
    private void removeBroadcastReceiver() {
        if (!AtosState.getCbEnabled(getApplicationContext())) {
            return;
        }

        Log.d(TAG, "Remove receiver!");

        try {
            getApplicationContext().unregisterReceiver(voicepingReceiver);
        } catch (Exception e) {
            Log.d(TAG, "Unable to unregister voiceping receiver (not previously registered?)!");
        }
    }

    /**
     * The receiver is registered on the application context, with ContextCompat supplying the
     * export flag that newer Android versions require for runtime receivers. onConnected calls
     * this each time the channel connects.
     */
    private void setupBroadcastReceiver() {
        if (!AtosState.getCbEnabled(getApplicationContext())) {
            return;
        }

        Log.d(TAG, "Register receiver!");

        ContextCompat.registerReceiver(
                getApplicationContext(),
                voicepingReceiver,
                new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
                ContextCompat.RECEIVER_EXPORTED
        );
    }

    /**
     * The speak button is disabled until a talk callback (started, stopped or error) enables it
     * again. talking itself is only changed by those callbacks. Starting a talk also clears the
     * mute state, both in AtosState and in the SDK.
     */
    public void clickCb(View v) {
        updateSpeakButton(false);

        if (!talking) {
            AtosState.muted = false;
            VoicePing.INSTANCE.unmuteAll();
            VoicePing.INSTANCE.startTalking(AtosState.getCbGroup(getApplicationContext()), 0, this);
        } else {
            VoicePing.INSTANCE.stopTalking();
        }
    }

    /**
     * AtosState.muted and the SDK mute are flipped together, so the button icon drawn by
     * updateMuteButton matches what the SDK does.
     */
    public void clickMute(View v) {
        btnMute.setEnabled(false);

        if (AtosState.muted) {
            AtosState.muted = false;
            VoicePing.INSTANCE.unmuteAll();
        } else {
            AtosState.muted = true;
            VoicePing.INSTANCE.muteAll();
        }

        btnMute.setEnabled(true);
        updateMuteButton();
    }

    /**
     * Does nothing when the channel is disabled; otherwise asks before calling VoicePingReset.
     */
    public void clickMuteLong(View v) {
        if (!AtosState.getCbEnabled(getApplicationContext())) {
            return;
        }

        DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
        AlertDialog dialog = dialogConfirm.getDialog();
        dialogConfirm.setTitle(getString(R.string.resetCB));
        dialogConfirm.setMessage(getString(R.string.resetCB_question));
        dialogConfirm.setPositiveButton(true, getString(R.string.yes), view -> {
            VoicePingReset();
            dialog.dismiss();
        });
        dialogConfirm.setAuxButton(false, null, null);
        dialogConfirm.setNegativeButton(false, null, null);
        dialogConfirm.setNeutralButton(true, getString(R.string.cancel), view -> dialog.dismiss());
        dialog.show();
    }


    public void updateMuteButton() {
        // Posted with runOnUiThread so the icon can be refreshed from any thread.
        runOnUiThread(() -> {
            if (AtosState.muted) {
                btnMute.setImageResource(R.mipmap.mute_on);
            } else {
                btnMute.setImageResource(R.mipmap.mute_off);
            }
        });
    }

    /**
     * Touches views directly, so callers on other threads, such as the VoicePing callbacks, wrap
     * it in runOnUiThread. Red with the speak_on icon while talking, green with speak_off
     * otherwise.
     */
    public void updateSpeakButton(boolean enabled) {
        btnSpeak.setEnabled(enabled);

        if (talking) {
            btnSpeak.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.menu_item_background_red, getTheme()));
            btnSpeak.setImageResource(R.mipmap.speak_on);
        } else {
            btnSpeak.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.menu_item_background_green, getTheme()));
            btnSpeak.setImageResource(R.mipmap.speak_off);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen is kept on only while this activity is in the foreground; onResume sets the
        // flag again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stops the status and heatmap polls and any pending alarm toggle while the screen is not
        // visible; onResume restarts the two polls but not the alarm timer, so a press held across
        // a pause does not toggle the alarm.
        if (locationRefreshTimer != null) {
            Log.d(TAG, "Canceling location timer");
            locationRefreshTimer.cancel();
        }
        if (heatMapTimer != null) {
            Log.d(TAG, "Canceling heatmap timer");
            heatMapTimer.cancel();
        }
        if (btnQueueAlarmTimer != null) {
            Log.d(TAG, "Canceling alarm timer");
            btnQueueAlarmTimer.cancel();
        }

        voicepingQuit = false;
    }

    /**
     * The GPS updates requested in onCreate and the phone-state receiver end with this screen, so
     * a screen left after a logout or a rotation is not kept alive by them.
     */
    @Override
    protected void onDestroy() {
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        removeBroadcastReceiver();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both order and status guards are released because a request sent before the pause may
        // never have got a reply, and a flag left true would block every later poll and order tap.
        requestFullStatusInProgress = false;
        mainAction = -1;
        // onMapReady also calls this; whichever runs later replaces the timers made by the other.
        scheduleUpdateTimer();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        updateDistanceMeterDisplay();

        // Red toolbar while the alarm is on, matching what the alarm replies set.
        if (AtosState.isAlarmEnabled(getApplicationContext())) {
            toolbar.setBackgroundColor(getColor(R.color.menuItemRed));
        } else {
            toolbar.setBackgroundColor(getColor(R.color.colorPrimary));
        }

        findViewById(R.id.tvDevelBadge).setVisibility(
                AtosService.getInstance(getApplicationContext()).isDevelServer()
                        ? View.VISIBLE
                        : View.GONE
        );

        voicepingQuit = false;

        updateMuteButton();

        // quitApp is a one-shot request in AtosState: it is cleared first, then a logout is sent,
        // whose reply finishes this screen.
        if (AtosState.quitApp) {
            AtosState.quitApp = false;
            AtosService.getInstance(getApplicationContext()).driverLogout(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.main_menu_debug) {
            Intent debugIntent = new Intent(this, DebugActivity.class);
            startActivity(debugIntent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Provider changes need no action here; the empty bodies only satisfy LocationListener.
     */
    @Override
    public void onProviderDisabled(@NonNull String provider) {

    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Runs once the map fragment has its map. Until then map and mapHelper are null, and the
     * handlers skip marker, zone and heatmap work.
     */
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        this.map = googleMap;
        this.map.setMapColorScheme(MapColorScheme.FOLLOW_SYSTEM);
        this.mapHelper = new DriverZoneMapHelper(this, this.map);

        // Shows the blue location dot, then starts polling; a status reply can now place markers
        // because map is set.
        showMyLocation();
        scheduleUpdateTimer();

        // Zones are fetched once per map; the reply in handleServiceResponse draws each zone
        // polygon and its label.
        AtosService.getInstance(getApplicationContext()).getZones(this, false);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Each GPS fix recentres the map at zoom 12; fixes that arrive before the map is ready are
        // dropped.
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.getLatitude(), location.getLongitude()), 12));
        }
    }

    /**
     * The lint warning is suppressed because the two permission checks are made by hand just
     * below.
     */
    @SuppressLint("MissingPermission")
    private void showMyLocation() {
        if (
                map != null &&
                (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        ) {
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * Sends a STOP action to the GPS service; on Android O and later it is delivered with
     * startForegroundService, and with startService before that.
     */
    private void stopGpsService() {
        Intent stopService = new Intent(getApplicationContext(), AtosGpsService.class);
        stopService.setAction("STOP");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(stopService);
        } else {
            startService(stopService);
        }
    }

    /**
     * One-shot timer: after the delay it toggles the alarm based on the stored state at that
     * moment. The toolbar colour and stored state only change when the alarm reply arrives. It
     * runs on the Timer thread, so only service calls are made there.
     */
    private void scheduleAlarmTimer(long delay) {
        if (btnQueueAlarmTimer != null) {
            btnQueueAlarmTimer.cancel();
        }

        btnQueueAlarmTimer = new Timer();
        btnQueueAlarmTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!AtosState.isAlarmEnabled(getApplicationContext())) {
                    enableAlarm();
                } else {
                    cancelAlarm();
                }
            }
        }, delay);
    }

    private void enableAlarm() {
        Log.d(TAG, "ALARM EXECUTE!");
        AtosService.getInstance(this).alarmEnable(this);
    }

    private void cancelAlarm() {
        Log.d(TAG, "ALARM CANCEL!");
        AtosService.getInstance(this).alarmDisable(this);
    }

    /**
     * Status is polled every 15 s, first after 1 s, and the heatmap every 60 s, first after 1.5 s.
     * Scheduled at t = 0, status goes out at 1, 16, 31 s and so on, and the heatmap at 1.5, 61.5
     * s. Each poll is skipped while its previous request is still open.
     */
    private void scheduleUpdateTimer() {
        if (locationRefreshTimer != null) {
            // The guard is released along with the old timer, so the new timer's first tick can
            // send a request.
            requestFullStatusInProgress = false;
            locationRefreshTimer.cancel();
        }

        Log.d(TAG, "Scheduling location timer");
        locationRefreshTimer = new Timer();
        locationRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The flag is read and set on the Timer thread and cleared on the reply path; only
                // one request is sent while it stays true.
                if (!requestFullStatusInProgress) {
                    requestFullStatusInProgress = true;
                    AtosService.getInstance(MainActivity.this).driverFullStatus(MainActivity.this);
                }

                if (AtosState.isFiscalEnabled(getApplicationContext())) {
                    // The meter panel is redrawn every tick while fiscal mode is on, so the shown
                    // distance and cost follow AtosState between status replies; the redraw is
                    // posted to the UI thread because this runs on the Timer thread.
                    runOnUiThread(() -> updateDistanceMeterDisplay());
                }
            }
        }, 1000, 15 * 1000);

        if (heatMapTimer != null) {
            heatMapInProgress = false;
            heatMapTimer.cancel();
        }

        Log.d(TAG, "Scheduling heatmap timer");
        heatMapTimer = new Timer();
        heatMapTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Same single-request guard for the heatmap. The flag is cleared when the
                // REQUEST_HEATMAP response or error is handled, and when the timer is rescheduled.
                if (!heatMapInProgress) {
                    heatMapInProgress = true;
                    AtosService.getInstance(MainActivity.this).heatMap(MainActivity.this);
                }
            }
        }, 1500, 60 * 1000);
    }

    /**
     * Shows each break and finishing-up banner from its own AtosState flag. Those flags are
     * written by the full-status handler and, for onBreak, by the forced-break reply.
     */
    private void updateBreakInfoDisplay() {
        if (AtosState.onBreak) {
            findViewById(R.id.break_info).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.break_info).setVisibility(View.GONE);
        }

        if (AtosState.onBreakOutCity) {
            findViewById(R.id.out_city_info).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.out_city_info).setVisibility(View.GONE);
        }

        if (AtosState.onBreakTaxiStop) {
            findViewById(R.id.taxi_stop_info).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.taxi_stop_info).setVisibility(View.GONE);
        }

        if (AtosState.finishingUp) {
            findViewById(R.id.finishing_up_info).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.finishing_up_info).setVisibility(View.GONE);
        }
    }

    /**
     * Driven by the "waiting" count in each full-status reply; a count of zero hides the button.
     */
    private void updateConfirmDisplay(boolean show) {
        Button buttonConfirm = findViewById(R.id.button_waiting_confirm);

        if (show) {
            buttonConfirm.setVisibility(View.VISIBLE);
        } else {
            buttonConfirm.setVisibility(View.GONE);
        }
    }

    /**
     * Driven by the "waiting_price" count in each full-status reply.
     */
    private void updateConfirmPriceDisplay(boolean show) {
        Button buttonConfirmPrice = findViewById(R.id.button_waiting_confirm_price);

        if (show) {
            buttonConfirmPrice.setVisibility(View.VISIBLE);
        } else {
            buttonConfirmPrice.setVisibility(View.GONE);
        }
    }

    /**
     * Distance and cost are printed with two decimals in the device locale, so 3.456 km shows as
     * "3.46 km", or "3,46 km" in a Polish locale. Their background turns red while the meter is
     * off. With fiscal mode off all three fields are hidden. With it on, the city or outside label
     * always shows, while distance and cost show only when meter counting is enabled.
     */
    private void updateDistanceMeterDisplay() {
        boolean displayFiscal = AtosState.isFiscalEnabled(getApplicationContext());
        boolean displayEnabled = AtosState.getDistanceMeterEnabled(getApplicationContext());

        currentOrderKm.setText(String.format(Locale.getDefault(), "%.2f km", AtosState.getCurrentOrderDistance(getApplicationContext())));
        currentOrderKm.setBackground(displayEnabled
                ? ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_corner, getTheme())
                : ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_corner_red, getTheme())
        );

        currentOrderCost.setText(String.format(Locale.getDefault(), "%.2f PLN", AtosState.getCurrentOrderCost(getApplicationContext())));
        currentOrderCost.setBackground(displayEnabled
                ? ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_corner, getTheme())
                : ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_corner_red, getTheme())
        );

        if (AtosState.getCurrentOrderOutsideCity(getApplicationContext())) {
            currentOrderOutside.setText(getString(R.string.menu_driver_switch_outside));
         } else {
             currentOrderOutside.setText(getString(R.string.menu_driver_switch_inside));
        }

        if (displayFiscal) {
            if (AtosState.meterCountEnabled(getApplicationContext())) {
                findViewById(R.id.tvCurrentDistance).setVisibility(View.VISIBLE);
                findViewById(R.id.tvCurrentCost).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.tvCurrentDistance).setVisibility(View.GONE);
                findViewById(R.id.tvCurrentCost).setVisibility(View.GONE);
            }

            findViewById(R.id.tvCurrentOutside).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tvCurrentDistance).setVisibility(View.GONE);
            findViewById(R.id.tvCurrentCost).setVisibility(View.GONE);
            findViewById(R.id.tvCurrentOutside).setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes which option buttons are visible from the order count and the fiscal and discount
     * settings, so the status handler updates AtosState before calling this. Example: fiscal off,
     * discounts on, one active order shows btnMore and btnClient and hides btnSetPrice, btnTaryfa
     * and the meter button.
     */
    private void updateMainOptionsDisplay() {
        TextView tvCurrentOrders = findViewById(R.id.tv_main_active_orders);
        tvCurrentOrders.setText(String.valueOf(AtosState.currentOrderCount));

        // The notes badge needs the setting on, at least one active order and at least one order
        // with notes.
        boolean clientNotesEnabled = AtosState.isClientNotesEnabled(getApplicationContext()) &&
                AtosState.currentOrderCount > 0 &&
                AtosState.currentOrdersWithNotesCount > 0;
        findViewById(R.id.tv_main_client_notes).setVisibility(clientNotesEnabled ? View.VISIBLE : View.GONE);

        boolean fiscalEnabled = AtosState.isFiscalEnabled(getApplicationContext());
        boolean discountsEnabled = AtosState.getDiscountsEnabled(getApplicationContext());
        boolean meterCountWithNoOrders = AtosState.meterCountWithNoOrders(getApplicationContext());

        findViewById(R.id.tv_main_reserve).setVisibility(AtosState.getDriverClass(getApplicationContext()) > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnSetPrice).setVisibility(fiscalEnabled && AtosState.currentOrderCount > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnOrderStop).setVisibility(AtosState.currentOrderCount > 0 ? View.VISIBLE : View.GONE);
        Button meterButton = findViewById(R.id.btnDistanceMeter);
        // The meter button is hidden without fiscal mode; with it, the button shows during an
        // order or, when the setting allows, with no orders.
        if (!fiscalEnabled) {
            meterButton.setVisibility(View.GONE);
        } else if (AtosState.currentOrderCount > 0) {
            meterButton.setVisibility(View.VISIBLE);
        } else if (meterCountWithNoOrders) {
            meterButton.setVisibility(View.VISIBLE);
        } else {
            meterButton.setVisibility(View.GONE);
        }
        findViewById(R.id.btnOrderStart).setVisibility(View.VISIBLE);
        findViewById(R.id.btnOrderDetails).setVisibility(AtosState.currentOrderCount > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnMore).setVisibility(fiscalEnabled || (discountsEnabled && AtosState.currentOrderCount > 0) ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnTaryfa).setVisibility(fiscalEnabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnClient).setVisibility((fiscalEnabled || discountsEnabled) && AtosState.currentOrderCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds "#number name" and appends "/group" when a group is given; zone 5 named North in
     * group City shows "#5 North/City". A null zone keeps the placeholder string, and a null group
     * adds nothing.
     */
    private void updateCurrentZoneDisplay(ZoneDTO zone, ZoneGroupDTO group) {
        String zoneName = getString(R.string.empty_string);
        String groupName = "";

        if (zone != null) {
            zoneName = String.format("#%s %s", zone.zoneNumber, zone.zoneName);
        }

        if (group != null) {
            groupName = String.format("/" + group.zoneGroupName);
        }

        final TextView currentZone = findViewById(R.id.tv_main_current_zone);
        currentZone.setText(String.format("%s%s", zoneName, groupName));
    }

    private void updateDestZoneDisplay(DriverDTO driver) {
        TextView destZone = findViewById(R.id.tv_main_dest_zone);
        // Hidden first, so a reply without a destination clears a destination shown earlier.
        destZone.setVisibility(View.GONE);

        if (driver == null || driver.destZoneId.isEmpty()) {
            return;
        }

        // An arrow followed by the destination zone name.
        destZone.setText(String.format("\u2192 %s", driver.destZoneName));
        destZone.setVisibility(View.VISIBLE);
    }

    /**
     * Toolbar title in the form "ATOS - registration (side number)", refreshed on each status
     * reply.
     */
    private void updateCarDisplay(String regNumber, String sideNumber) {
        toolbar.setTitle(String.format("ATOS - %s (%s)", regNumber, sideNumber));
    }

    /**
     * Break labels and questions are added only for the break types active now, so the driver menu
     * can offer to end them.
     */
    public void buttonDriverClick(View v) {
        Intent driverIntent = new Intent(getApplicationContext(), MenuDriverActivity.class);
        if (AtosState.onBreak) {
            driverIntent.putExtra("break_text", getString(R.string.menu_driver_break_off));
            driverIntent.putExtra("break_question", getString(R.string.break_off_question));
        }
        if (AtosState.onBreakOutCity) {
            driverIntent.putExtra("out_city_text", getString(R.string.menu_driver_break_out_city_off));
            driverIntent.putExtra("out_city_question", getString(R.string.menu_driver_break_out_city_off_question));
        }
        if (AtosState.onBreakTaxiStop) {
            driverIntent.putExtra("taxi_stop_text", getString(R.string.menu_driver_break_taxi_stop_off));
            driverIntent.putExtra("taxi_stop_question", getString(R.string.menu_driver_break_taxi_stop_off_question));
        }
        startActivity(driverIntent);
    }

    public void buttonQueueClick(View v) {
        Log.d(TAG, "Button queue click suppressed!");
    }

    /**
     * Order menu is refused while onBreak is set; the other break types do not block it.
     */
    public void buttonOrderClick(View v) {
        if (AtosState.onBreak) {
            Toast.makeText(this, getString(R.string.on_break), Toast.LENGTH_LONG).show();
        } else {
            Intent orderIntent = new Intent(getApplicationContext(), MenuOrderActivity.class);
            startActivity(orderIntent);
        }
    }

    public void buttonConfirmClick(View v) {
        // OpenOrdersActivity receives "8" as its intent action.
        Intent confirmIntent = new Intent(this, OpenOrdersActivity.class);
        confirmIntent.setAction("8");
        startActivity(confirmIntent);
    }

    public void buttonConfirmPriceClick(View v) {
        // Same screen as above with "15" as its intent action.
        Intent confirmIntent = new Intent(this, OpenOrdersActivity.class);
        confirmIntent.setAction("15");
        startActivity(confirmIntent);
    }

    public void btnUpdatePhotoClick(View v) {
        // Disabled so a second tap cannot open a second photo screen; the next status reply that
        // still reports an expired photo enables it again.
        v.setEnabled(false);
        startActivity(new Intent(this, DriverPhotoActivity.class));
    }

    /**
     * Asks before resetting; only the positive button resets the distance.
     */
    public void resetDistanceCounter(View v) {
        DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
        AlertDialog dialog = dialogConfirm.getDialog();

        dialogConfirm.setTitle(getString(R.string.distance_reset));
        dialogConfirm.setMessage(getString(R.string.distance_reset_message));
        dialogConfirm.setPositiveButton(true, null, view -> {
            resetDistanceCounterActual();
            dialog.dismiss();
        });
        dialogConfirm.setNeutralButton(true, null, null);
        dialogConfirm.setNegativeButton(false, null, null);
        dialogConfirm.setAuxButton(false, null, null);
        dialog.show();
    }

    /**
     * Each of these three persists the change in AtosState and redraws the meter panel right away,
     * without waiting for the next poll.
     */
    private void startDistanceCounterActual() {
        AtosState.setDistanceMeterEnabled(getApplicationContext(), true);
        updateDistanceMeterDisplay();
    }

    private void stopDistanceCounterActual() {
        AtosState.setDistanceMeterEnabled(getApplicationContext(), false);
        updateDistanceMeterDisplay();
    }

    private void resetDistanceCounterActual() {
        AtosState.ResetDistance(getApplicationContext());
        updateDistanceMeterDisplay();
    }

    /**
     * The dialog offers stop when the meter runs and start when it does not; reset is always
     * offered.
     */
    public void distanceMeterClick(View v) {
        boolean meterEnabled = AtosState.getDistanceMeterEnabled(getApplicationContext());

        DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
        AlertDialog dialog = dialogConfirm.getDialog();

        dialogConfirm.setTitle(getString(R.string.distance_meter));
        dialogConfirm.setMessage(meterEnabled
                ? getString(R.string.enabled)
                : getString(R.string.disabled)
        );
        if (meterEnabled) {
            dialogConfirm.setPositiveButton(false, null, null);
            dialogConfirm.setNegativeButton(true, getString(R.string.distance_meter_stop), view -> {
                stopDistanceCounterActual();
                dialog.dismiss();
            });
        } else {
            dialogConfirm.setNegativeButton(false, null, null);
            dialogConfirm.setPositiveButton(true, getString(R.string.distance_meter_start), view -> {
                startDistanceCounterActual();
                dialog.dismiss();
            });
        }
        dialogConfirm.setAuxButton(true, getString(R.string.distance_meter_reset), view -> {
            resetDistanceCounterActual();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * With orders already active, the driver must confirm before a new order is started. In both
     * paths an out-of-city break shows a toast instead. Confirmed-price mode opens
     * OrderPriceActivity instead of NewOrderActivity.
     */
    public void orderStartClick(View v) {
        if (AtosState.currentOrderCount > 0) {
            //
            // Order already in progress, show info/warning:
            DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
            AlertDialog dialog = dialogConfirm.getDialog();

            dialogConfirm.setTitle(getString(R.string.main_start_order));
            dialogConfirm.setMessage(getString(R.string.main_start_order_message_no_fiscal));
            dialogConfirm.setPositiveButton(true, getString(R.string.distance_reset_new_order), view -> {
                if(AtosState.onBreakOutCity) {
                    Toast.makeText(this, getString(R.string.out_city), Toast.LENGTH_LONG).show();
                } else {
                    Intent newOrderIntent = new Intent(this, NewOrderActivity.class);
                    startActivity(AtosState.getConfirmedPriceMode(getApplicationContext())
                            ? new Intent(this, OrderPriceActivity.class)
                            : newOrderIntent
                    );
                }

                dialog.dismiss();
            });
            dialogConfirm.setAuxButton(false, null, null);
            dialogConfirm.setNegativeButton(false, null, null);
            dialogConfirm.setNeutralButton(true, getString(R.string.cancel), view -> dialog.dismiss());
            dialog.show();
        } else {
            if(AtosState.onBreakOutCity) {
                Toast.makeText(this, getString(R.string.out_city), Toast.LENGTH_LONG).show();
            } else {
                Intent newOrderIntent = new Intent(this, NewOrderActivity.class);
                startActivity(AtosState.getConfirmedPriceMode(getApplicationContext())
                        ? new Intent(this, OrderPriceActivity.class)
                        : newOrderIntent
                );
            }
        }
    }

    public void setPriceClick(View v) {
        // Nothing happens without an active order. Otherwise the open orders are fetched once
        // mainAction is free, and the reply goes to setPrice.
        if (AtosState.currentOrderCount > 0) {
            if (mainAction == -1) {
                mainAction = MAIN_ORDER_SET_PRICE;
                AtosService.getInstance(this).getOpenOrders(this);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.main_wait_for_complete), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Which buttons appear depends on the settings: receipt close needs fiscal mode, plain close
     * needs the no-receipt setting, cancel needs the cancel setting. Each sets mainAction and
     * fetches the open orders, and handleServiceResponse passes the list to the matching handler.
     * The plain close button dismisses the dialog whether or not the guard accepted the tap.
     */
    public void orderStopClick(View v) {
        if (AtosState.currentOrderCount > 0) {
            //
            // We have active orders to complete.
            DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
            AlertDialog dialog = dialogConfirm.getDialog();

            dialogConfirm.setTitle(getString(R.string.main_end_order));
            dialogConfirm.setMessage(getString(R.string.main_end_order_message));
            if (AtosState.isFiscalEnabled(getApplicationContext())) {
                dialogConfirm.setPositiveButton(true, getString(R.string.menu_order_complete_paragon), view -> {
                    // A refused tap leaves the dialog open and only shows the wait toast.
                    if (mainAction == -1) {
                        mainAction = MAIN_ORDER_CLOSE_PARAGON;
                        AtosService.getInstance(this).getOpenOrders(this); // complete with paragon...
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.main_wait_for_complete), Toast.LENGTH_SHORT).show();
                    }
                }, R.drawable.menu_item_background_green);
            } else {
                dialogConfirm.setPositiveButton(false, null, null);
            }
            if (AtosState.getCloseNoReceiptEnabled(getApplicationContext())) {
                dialogConfirm.setAuxButton(true, getString(R.string.menu_order_complete), view -> {
                    if (mainAction == -1) {
                        mainAction = MAIN_ORDER_CLOSE;
                        AtosService.getInstance(this).getOpenOrders(this); // complete without paragon...
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.main_wait_for_complete), Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }, R.drawable.menu_item_background_green);
            } else {
                dialogConfirm.setAuxButton(false, null, null);
            }
            if (AtosState.isCancelEnabled(getApplicationContext())) {
                dialogConfirm.setNegativeButton(true, getString(R.string.menu_order_cancel), view -> {
                    if (mainAction == -1) {
                        mainAction = MAIN_ORDER_CANCEL;
                        AtosService.getInstance(this).getOpenOrders(this); // cancel order...
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.main_wait_for_complete), Toast.LENGTH_SHORT).show();
                    }
                }, R.drawable.menu_item_background_red);
            } else {
                dialogConfirm.setNegativeButton(false, null, null);
            }
            dialogConfirm.setNeutralButton(true, getString(R.string.cancel), view -> dialog.dismiss(), R.drawable.menu_item_background_grey);
            dialog.show();
        }
    }

    /**
     * Chooses by open-order count. With one order, a cashless order goes to CashlessCloseActivity
     * and any other order is completed after a confirmation. With several, OpenOrdersActivity is
     * opened with action "2". With none, a toast is shown. The completeOrder result returns
     * through the complete branch of handleServiceResponse.
     */
    private void orderComplete(JSONArray message) {
        if (message.length() == 1) {
            //
            // Only one order, close it:
            try {
                final String orderId = message.getJSONObject(0).getString("id");
                if (message.getJSONObject(0).optBoolean("cashless", false)) {
                    CashlessCloseActivity.start(this, orderId);
                    return;
                }

                DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
                AlertDialog dialog = dialogConfirm.getDialog();
                dialogConfirm.setTitle(getString(R.string.order_close));
                dialogConfirm.setMessage(getString(R.string.confirm_order_close));
                dialogConfirm.setPositiveButton(true, null, view -> {
                    dialog.dismiss();
                    AtosService.getInstance(this).completeOrder(orderId, this);
                });
                dialogConfirm.setNegativeButton(true, null, view -> dialog.dismiss());
                dialogConfirm.setNeutralButton(false, null, null);
                dialogConfirm.setAuxButton(false, null, null);
                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, "OrderComplete exception: " + e.getMessage());
            }
        } else if (message.length() > 1) {
            //
            // We have more than one order, open OpenOrders screen:
            final Intent openOrdersIntent = new Intent(this, OpenOrdersActivity.class);
            openOrdersIntent.setAction("2");
            startActivity(openOrdersIntent);
        } else {
            // No open orders,  don't do nothing...
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same count-based choice as orderComplete. A single non-cashless order goes straight to the
     * receipt screen with its id, with no extra confirmation; several open the list with action
     * "11".
     */
    private void orderCompleteParagon(JSONArray message) {
        if (message.length() == 1) {
            //
            // Only one order, open orders screen with paragon activity:
            try {
                final String orderId = message.getJSONObject(0).getString("id");
                if (message.getJSONObject(0).optBoolean("cashless", false)) {
                    CashlessCloseActivity.start(this, orderId);
                    return;
                }
                Intent paragonIntent = new Intent(this, CloseOrderParagon.class);
                paragonIntent.putExtra("orderId", orderId);
                startActivity(paragonIntent);
            } catch (JSONException e) {
                // No open orders... Don't do nothing...
                Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
            }
        } else if (message.length() > 1) {
            //
            // We have more than one order, open OpenOrders screen:
            final Intent openOrdersIntent = new Intent(this, OpenOrdersActivity.class);
            openOrdersIntent.setAction("11");
            startActivity(openOrdersIntent);
        } else {
            // No open orders, don't do nothing
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The confirmation cannot be dismissed by back or an outside tap, so only its buttons close
     * it. The cancelOrder reply returns through the cancel branch of handleServiceResponse.
     */
    private void orderCancel(JSONArray message) {
        if (message.length() == 1) {
            //
            // Only one order, show confirmation dialog:
            try {
                final String orderId = message.getJSONObject(0).getString("id");

                DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
                AlertDialog dialog = dialogConfirm.getDialog();
                dialog.setCancelable(false);
                dialogConfirm.setTitle(getString(R.string.order_cancel));
                dialogConfirm.setMessage(getString(R.string.confirm_order_cancel));
                dialogConfirm.setPositiveButton(true, null, view -> {
                    dialog.dismiss();
                    AtosService.getInstance(this).cancelOrder(orderId, this);
                });
                dialogConfirm.setNegativeButton(true, null, view -> dialog.dismiss());
                dialogConfirm.setNeutralButton(false, null, null);
                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, "OrderCancel exception: " + e.getMessage());
            }
        } else if (message.length() > 1) {
            //
            // We have more than one order, open OpenOrders screen:
            final Intent openOrders = new Intent(this, OpenOrdersActivity.class);
            openOrders.setAction("3");
            startActivity(openOrders);
        } else {
            // No open orders, don't do nothing:
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One order opens its client summary by id; several open the list with action "12"; none shows
     * a toast.
     */
    private void clientSummary(JSONArray message) {
        if (message.length() == 1) {
            //
            // Only one order, show client summary:
            try {
                final String orderId = message.getJSONObject(0).getString("id");
                final Intent clientSummary = new Intent(this, ClientSummaryActivity.class);
                clientSummary.putExtra("orderId", orderId);
                startActivity(clientSummary);
            } catch (Exception e) {
                Log.e(TAG, "ClientSummary exception: " + e.getMessage());
            }
        } else if (message.length() > 1) {
            //
            // We have more than one order, open OpenOrders screen:
            final Intent openOrders = new Intent(this, OpenOrdersActivity.class);
            openOrders.setAction("12");
            startActivity(openOrders);
        } else {
            // No open orders, don't do nothing:
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One order opens ShowOrderActivity with the id under "order"; several open the list with
     * action "13".
     */
    private void orderNav(JSONArray message) {
        if (message.length() == 1) {
            try {
                final String orderId = message.getJSONObject(0).getString("id");
                final Intent showOrder = new Intent(this, ShowOrderActivity.class);
                showOrder.putExtra("order", orderId);
                startActivity(showOrder);
            } catch (Exception e) {
                Log.e(TAG, "OrderNav exception: " + e.getMessage());
            }
        } else if (message.length() > 1) {
            //
            // We have more than one order, open OpenOrders screen:
            final Intent openOrders = new Intent(this, OpenOrdersActivity.class);
            openOrders.setAction("13");
            startActivity(openOrders);
        } else {
            // No open orders, don't do nothing:
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as orderNav except that several orders open the list with action "0".
     */
    private void orderDetails(JSONArray message) {
        if (message.length() == 1) {
            try {
                final String orderId = message.getJSONObject(0).getString("id");
                final Intent orderDetails = new Intent(this, ShowOrderActivity.class);
                orderDetails.putExtra("order", orderId);
                startActivity(orderDetails);
            } catch (Exception e) {
                Log.e(TAG, "OrderDetails exception: " + e.getMessage());
            }
        } else if (message.length() > 1) {
            //
            // We have more than one order, open OpenOrders screen:
            final Intent openOrders = new Intent(this, OpenOrdersActivity.class);
            openOrders.setAction("0");
            startActivity(openOrders);
        } else {
            // No open orders, don't do nothing:
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One order opens OrderPriceActivity with its id under "order"; several open the list with
     * action "20".
     */
    private void setPrice(JSONArray message) {
        if (message.length() == 1) {

            try {
                final String orderId = message.getJSONObject(0).getString("id");
                final Intent orderPrice = new Intent(this, OrderPriceActivity.class);
                orderPrice.putExtra("order", orderId);
                startActivity(orderPrice);
            } catch (Exception e) {
                Log.e(TAG, "OrderDetails exception: " + e.getMessage());
            }
        } else if (message.length() > 1) {
            //
            // We have more than one order, open OpenOrders screen:
            final Intent openOrders = new Intent(this, OpenOrdersActivity.class);
            openOrders.setAction("20");
            startActivity(openOrders);
        } else {
            // No open orders, don't do nothing:
            Toast.makeText(this, getString(R.string.no_open_orders), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike the other order buttons there is no order-count check; an empty reply ends in the
     * no-open-orders toast from clientSummary.
     */
    public void clientClick(View v) {
        if (mainAction == -1) {
            mainAction = MAIN_ORDER_CLIENT_SUMMARY;
            AtosService.getInstance(this).getOpenOrders(this); // client summary...
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.main_wait_for_complete), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The tariff dialog's message names the current tariff; either switch button persists the new
     * flag and redraws the meter panel.
     */
    public void taryfaClick(View v) {
        DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
        AlertDialog dialog = dialogConfirm.getDialog();

        dialogConfirm.setTitle(getString(R.string.main_taryfa));

        if (AtosState.getCurrentOrderOutsideCity(getApplicationContext())) {
            dialogConfirm.setMessage(getString(R.string.main_taryfa_message_outside));
        } else {
            dialogConfirm.setMessage(getString(R.string.main_taryfa_message_city));
        }

        dialogConfirm.setPositiveButton(true, getString(R.string.main_taryfa_switch_outside), view -> {
            AtosState.setCurrentOrderOutsideCity(getApplicationContext(), true);
            updateDistanceMeterDisplay();
            dialog.dismiss();
        }, R.drawable.menu_item_background_green);

        dialogConfirm.setAuxButton(true, getString(R.string.main_taryfa_switch_city), view -> {
            AtosState.setCurrentOrderOutsideCity(getApplicationContext(), false);
            updateDistanceMeterDisplay();
            dialog.dismiss();
        }, R.drawable.menu_item_background_green);

        dialogConfirm.setNegativeButton(false, null, null);
        dialogConfirm.setNeutralButton(true, getString(R.string.cancel), view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Shows or hides the extra controls, and the button text shows plus when they are hidden and
     * minus when they are shown.
     */
    public void moreClick(View v) {
        LinearLayout llExtraControls = findViewById(R.id.llMainExtras);
        Button btnMore = (Button)v;

        if (llExtraControls.getVisibility() == View.VISIBLE) {
            llExtraControls.setVisibility(View.GONE);
            btnMore.setText(getString(R.string.plus));
        } else {
            llExtraControls.setVisibility(View.VISIBLE);
            btnMore.setText(getString(R.string.minus));
        }
    }

    public void orderDetailsClick(View v) {
        if (AtosState.currentOrderCount > 0) {
            if (mainAction == -1) {
                mainAction = MAIN_ORDER_DETAILS;
                AtosService.getInstance(this).getOpenOrders(this); // order details...
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.main_wait_for_complete), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The notes badge opens the open-orders list with action "0", as openOrdersClick does.
     */
    public void clientNotesIndicatorClick(View v) {
        final Intent openOrdersIntent = new Intent(this, OpenOrdersActivity.class);
        openOrdersIntent.setAction("0");
        startActivity(openOrdersIntent);
    }

    public void openOrdersClick(View v) {
        // Only opens the list when AtosState counts an active order.
        if (AtosState.currentOrderCount > 0) {
            final Intent openOrdersIntent = new Intent(this, OpenOrdersActivity.class);
            openOrdersIntent.setAction("0");
            startActivity(openOrdersIntent);
        }
    }

    public void plannedOrdersClick(View v) {
        final Intent openOrdersIntent = new Intent(this, OpenOrdersActivity.class);
        // OpenOrdersActivity receives "-2" as its intent action.
        openOrdersIntent.setAction("-2");
        startActivity(openOrdersIntent);
    }

    /**
     * Local names for the AtosService action codes; the request argument in handleServiceResponse
     * and handleResponseError is compared with these.
     */
    private static final int REQUEST_LOGOUT = AtosService.Action.DRIVER_LOGOUT;
    private static final int REQUEST_ZONES = AtosService.Action.GET_ZONES;
    private static final int REQUEST_FIRE = AtosService.Action.GET_OPEN_ORDERS;
    private static final int REQUEST_COMPLETE = AtosService.Action.ORDER_CLOSE_COMPLETE;
    private static final int REQUEST_CANCEL = AtosService.Action.ORDER_CLOSE_CANCEL;
    private static final int REQUEST_STATUS = AtosService.Action.DRIVER_STATUS;
    private static final int REQUEST_FULL_STATUS = AtosService.Action.DRIVER_FULL_STATUS;
    private static final int REQUEST_ENABLE_ALARM = AtosService.Action.ALARM_ENABLE;
    private static final int REQUEST_CANCEL_ALARM = AtosService.Action.ALARM_DISABLE;
    private static final int REQUEST_HEATMAP = AtosService.Action.HEATMAP;
    private static final int REQUEST_BREAK = AtosService.Action.DRIVER_PHOTO_FORCEBREAK;

    /**
     * Called with the parsed JSON reply for every request this activity sends. Most replies carry
     * "success" and "message", with the payload under "message". The open-orders branch dispatches
     * on mainAction, and the full-status branch redraws most of the screen. Logout, zones, forced
     * break and heatmap each have their own branch. Any JSONException in the first half ends in
     * the generic error toast.
     */
    @Override
    public void handleServiceResponse(int request, JSONObject message) {
        // Complete and cancel responses take the separate branch at the end; every
        // other request code is handled here.
        if (request != REQUEST_CANCEL &&
            request != REQUEST_COMPLETE) {
            try {
                JSONArray orders = null;
                boolean success;
                String msg;
                if (request == REQUEST_FIRE) {
                    // On failure the server's text is shown as a toast and orders stays null, so
                    // no handler runs.
                    msg = message.getString("message");
                    success = message.getBoolean("success");
                    if (success) {
                        orders = message.getJSONArray("message");
                    } else {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }

                    // Which handler runs is chosen by the button that set mainAction before the
                    // fetch.
                    if (orders != null) {
                        if (mainAction == MAIN_ORDER_CLOSE) {
                            orderComplete(orders);
                        } else if (mainAction == MAIN_ORDER_CANCEL) {
                            orderCancel(orders);
                        } else if (mainAction == MAIN_ORDER_CLOSE_PARAGON) {
                            orderCompleteParagon(orders);
                        } else if (mainAction == MAIN_ORDER_CLIENT_SUMMARY) {
                            clientSummary(orders);
                        } else if (mainAction == MAIN_ORDER_NAV) {
                            orderNav(orders);
                        } else if (mainAction == MAIN_ORDER_DETAILS) {
                            orderDetails(orders);
                        } else if (mainAction == MAIN_ORDER_SET_PRICE) {
                            setPrice(orders);
                        }
                    }

                    // mainAction is released once the reply is parsed, on success or failure, so
                    // the next order tap is accepted.
                    mainAction = -1;
                } else {
                    JSONObject status;
                    if (request == REQUEST_FULL_STATUS) {
                        // The poll guard is released before parsing, so a malformed reply does not
                        // stop later polls.
                        requestFullStatusInProgress = false;

                        success = message.getBoolean("success");
                        if (success) {
                            status = message.getJSONObject("message");
                            // Number of forwarded planned orders; the badge is hidden at zero.
                            int planned = status.getInt("forwarded_cron");
                            tvCronOrderCount.setText(String.format(Locale.getDefault(), "%d", planned));
                            tvCronOrderCount.setVisibility(planned > 0 ? View.VISIBLE : View.GONE);

                            updateConfirmDisplay(status.getInt("waiting") > 0);
                            updateConfirmPriceDisplay(status.getInt("waiting_price") > 0);

                            JSONObject marker;
                            // Reconciles the markers with the "others" array in two passes. The
                            // first finds each driver's marker by tag or adds a new one, then sets
                            // its position and style. The second removes markers whose tag is not
                            // in the array. For example, markers for A and B and a reply with A
                            // and C move A, add C and remove B.
                            JSONArray otherDrivers = status.getJSONArray("others");
                            // Without a map the markers are left as they are until a later reply.
                            if (map != null) {
                                for(int i = 0; i < otherDrivers.length(); ++i) {
                                    marker = otherDrivers.getJSONObject(i);

                                    Marker existingMarker = null;
                                    for (Marker drvMarker: markers) {
                                        if (drvMarker.getTag() == null) {
                                            continue;
                                        }
                                        if (drvMarker.getTag().toString().equals(marker.getString("id"))) {
                                            existingMarker = drvMarker;
                                            break;
                                        }
                                    }

                                    if (existingMarker == null) {
                                        existingMarker = map.addMarker(
                                            new MarkerOptions().position(
                                                new LatLng(marker.getDouble("locationLat"), marker.getDouble("locationLong"))
                                            )
                                        );
                                        markers.add(existingMarker);
                                    }
                                    // addMarker can return null, so only a real marker is tagged,
                                    // moved and styled by the helper.
                                    if (existingMarker != null) {
                                        existingMarker.setTag(marker.getString("id"));
                                        existingMarker.setPosition(new LatLng(marker.getDouble("locationLat"), marker.getDouble("locationLong")));

                                        mapHelper.updateDriverMarker(existingMarker, marker);
                                    }
                                }

                                Iterator<Marker> markerIter = markers.iterator();

                                while(markerIter.hasNext()) {
                                    Marker existingMarker = markerIter.next();
                                    boolean isActive = false;

                                    for(int i = 0; i < otherDrivers.length(); ++i) {
                                        if (
                                            existingMarker.getTag() != null &&
                                                existingMarker.getTag().toString().equals(
                                                otherDrivers.getJSONObject(i).getString("id"))
                                        ) {
                                            isActive = true;
                                            break;
                                        }
                                    }

                                    if (!isActive) {
                                        existingMarker.remove();
                                        markerIter.remove();
                                    }
                                }
                            }

                            // From here the nested "status" object takes the place of the outer
                            // message.
                            status = status.getJSONObject("status");

                            final JSONObject driver = status.getJSONObject("driver");
                            ZoneDTO currentZone = null;
                            // A missing or null zone is only logged; the zone text is then left as
                            // it was, since it is updated only when a zone was read.
                            try {
                                currentZone = ZoneDTO.fromJSONObject(status.getJSONObject("current_zone"));
                            } catch (JSONException e) {
                                Log.e(TAG, "Null zone in status");
                            }
                            ZoneGroupDTO currentCity = null;
                            try {
                                currentCity = ZoneGroupDTO.fromJSONObject(status.getJSONObject("current_city"));
                            } catch (JSONException e) {
                                Log.d(TAG, "No current city");
                            }
                            // The counts go into AtosState before the redraw calls, because
                            // updateMainOptionsDisplay and updateDistanceMeterDisplay read them
                            // from there.
                            AtosState.currentOrderCount = status.getInt("active_orders");
                            AtosState.currentOrdersWithNotesCount = status.optInt("active_orders_with_notes", 0);
                            AtosState.setDriverClass(driver.getInt("driverClass"), getApplicationContext());

                            updateMainOptionsDisplay();
                            updateDistanceMeterDisplay();

                            if (currentZone != null) {
                                updateCurrentZoneDisplay(currentZone, currentCity);
                            }

                            final DriverDTO driverDTO = DriverDTO.fromJSONObject(driver);
                            updateDestZoneDisplay(driverDTO);

                            String currentState = driver.getString("state");
                            String breakType = driver.getString("breakType");
                            // In state BREAK exactly one break flag is set: OUT_CITY and TAXI_STOP
                            // set their own flag, and any other type sets onBreak. In any other
                            // state all three are cleared. For example, BREAK with TAXI_STOP
                            // leaves only onBreakTaxiStop true.
                            if (currentState.equals("BREAK")){
                                AtosState.onBreak = false;
                                AtosState.onBreakOutCity = false;
                                AtosState.onBreakTaxiStop = false;

                                if (breakType.equals("OUT_CITY")) {
                                    AtosState.onBreakOutCity = true;
                                } else if (breakType.equals("TAXI_STOP")) {
                                    AtosState.onBreakTaxiStop = true;
                                } else {
                                    AtosState.onBreak = true;
                                }
                            } else {
                                AtosState.onBreak = false;
                                AtosState.onBreakOutCity = false;
                                AtosState.onBreakTaxiStop = false;
                            }
                            AtosState.finishingUp = driver.getBoolean("finishingUp");
                            updateBreakInfoDisplay();
                            updateCarDisplay(driver.getString("carRegNumber"), driver.getString("sideNumber"));

                            // While the server reports an expired photo, each status reply shows
                            // the update button, sends a message and requests a forced break; the
                            // break reply sets onBreak.
                            if (driver.getBoolean("photoExpired")) {
                                findViewById(R.id.btnUpdatePhoto).setEnabled(true);
                                findViewById(R.id.btnUpdatePhoto).setVisibility(View.VISIBLE);
                                AtosService.getInstance(getApplicationContext()).sendMessage(
                                        driver.getString("id"),
                                        "[FOTO] " + getString(R.string.photo_expired),
                                        this
                                );
                                AtosService.getInstance(getApplicationContext()).driverPhotoForceBreak(this);
                            } else {
                                findViewById(R.id.btnUpdatePhoto).setVisibility(View.GONE);
                            }
                        }
                    } else if (request == REQUEST_ENABLE_ALARM) {
                        // The alarm replies set the toolbar colour and the stored alarm flag
                        // without reading "success".
                        toolbar.setBackgroundColor(getColor(R.color.menuItemRed));
                        AtosState.setAlarmEnabled(true, getApplicationContext());
                    } else if (request == REQUEST_CANCEL_ALARM) {
                        toolbar.setBackgroundColor(getColor(R.color.colorPrimary));
                        AtosState.setAlarmEnabled(false, getApplicationContext());
                    } else {
                        if (request == REQUEST_LOGOUT) {
                            // On success the GPS service is stopped and the stored PIN and token
                            // are dropped. If the channel is still connected, voicepingQuit is set
                            // and a disconnect is started; the login screen then opens from
                            // onDisconnected or onFailed. Otherwise it opens here. A failed logout
                            // shows the open-orders toast.
                            success = message.getBoolean("success");
                            if (success) {
                                stopGpsService();
                                SharedPreferences prefs = getSharedPreferences(this.getString(R.string.atos_preferences), Context.MODE_PRIVATE);
                                prefs.edit().remove("atos_pin").apply();
                                AtosService.getInstance(getApplicationContext()).clearToken();
                                if (AtosState.getCbEnabled(getApplicationContext())) {
                                    if (VoicePing.INSTANCE.getConnectionState() != ConnectionState.DISCONNECTED) {
                                        Log.d(TAG, "VoicePing disconnect!");
                                        voicepingQuit = true;
                                        if (talking) {
                                            VoicePing.INSTANCE.stopTalking();
                                        }
                                        // The group is left before the disconnect.
                                        VoicePing.INSTANCE.leaveGroup(AtosState.getCbGroup(getApplicationContext()));
                                        VoicePing.INSTANCE.disconnect(this);
                                    } else {
                                        Log.d(TAG, "VoicePing was not connected!");
                                        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                                        finish();
                                    }
                                } else {
                                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                                    finish();
                                }
                            } else {
                                Toast.makeText(this, getString(R.string.you_have_open_orders), Toast.LENGTH_LONG).show();
                            }
                        } else if (request == REQUEST_ZONES) {
                            success = message.getBoolean("success");
                            if (!success) {
                                return;
                            }

                            JSONArray zones = message.getJSONArray("message");
                            for (int i = 0; i < zones.length(); ++i) {
                                JSONObject zone = zones.getJSONObject(i);
                                // A missing or empty zoneColor falls back to white; otherwise the
                                // string goes to Color.parseColor.
                                int zoneColor = !zone.isNull("zoneColor") && !zone.getString("zoneColor").isEmpty()
                                        ? Color.parseColor(zone.getString("zoneColor"))
                                        : Color.WHITE;

                                // Zones without a polyline are skipped, but only after the colour
                                // is read.
                                if (zone.isNull("polyline")) {
                                    continue;
                                }

                                PolygonOptions polygon = new PolygonOptions();
                                // Lowers the alpha of an opaque zone colour to 0x33
                                int fillColor = zoneColor - 0xCC000000;
                                // For example, opaque red 0xFFFF0000 minus 0xCC000000 gives
                                // 0x33FF0000, used here for both fill and outline.
                                polygon.fillColor(fillColor);
                                polygon.strokeColor(fillColor);
                                polygon.clickable(false);

                                // The polyline is itself a JSON string holding an array of {lat,
                                // lng} objects, so it is parsed again here.
                                JSONArray points = new JSONArray(zone.getString("polyline"));
                                for (int p = 0; p < points.length(); ++p) {
                                    JSONObject point = points.getJSONObject(p);
                                    polygon.add(new LatLng(point.getDouble("lat"), point.getDouble("lng")));
                                }

                                map.addPolygon(polygon);
                                // The helper places the zone's name label using the polygon's
                                // points.
                                mapHelper.addZoneLabel(zone.optString("name"), polygon.getPoints());
                            }
                        } else if (request == REQUEST_BREAK) {
                            success = message.getBoolean("success");
                            if (success) {
                                AtosState.onBreak = true;
                                updateBreakInfoDisplay();
                            }
                        } else if (request == REQUEST_HEATMAP) {
                            // The guard is released as soon as a heatmap reply arrives, before
                            // parsing.
                            heatMapInProgress = false;

                            success = message.getBoolean("success");
                            if (success && this.map != null) {
                                List<LatLng> heatPoints = new ArrayList<>();

                                // Each point's lat and lng arrive as strings and are parsed with
                                // Double.parseDouble.
                                JSONArray result = message.getJSONArray("message");
                                for(int p = 0; p < result.length(); ++p) {
                                    JSONObject point = result.getJSONObject(p);
                                    heatPoints.add(new LatLng(
                                        Double.parseDouble(point.getString("lat")),
                                        Double.parseDouble(point.getString("lng"))
                                    ));
                                }

                                // The old overlay is removed before a new one is built, so an
                                // empty point list leaves the map with no heatmap.
                                if (this.tileOverlay != null) {
                                    this.tileOverlay.remove();
                                    this.tileOverlay = null;
                                }

                                if (!heatPoints.isEmpty()) {
                                    Log.w(TAG, "Creating new heatmap, point count: " + heatPoints.size());

                                    // A single blue stop at 1.0, with 80% opacity and a 50-pixel
                                    // radius.
                                    int[] colours = new int[] { Color.rgb(0, 0, 255) };
                                    float[] startPoints = new float[] { 1.0f };
                                    Gradient gradient = new Gradient(colours, startPoints);

                                    HeatmapTileProvider provider = new HeatmapTileProvider.Builder()
                                        .data(heatPoints)
                                        .gradient(gradient)
                                        .opacity(0.8)
                                        .radius(50)
                                        .build();

                                    TileOverlayOptions overlayOptions = new TileOverlayOptions();
                                    overlayOptions.tileProvider(provider);

                                    this.tileOverlay = this.map.addTileOverlay(overlayOptions);
                                } else {
                                    Log.w(TAG, "No heatmap points!");
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSON error shows the generic toast and logs the exception text, or a fixed
                // text when it has none.
                Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();

                final String exName = e.getMessage() == null ? "No exception message" : e.getMessage();
                Log.e(TAG, exName);
            }
        } else {
            // Response to a complete or cancel. On success the meter is optionally
            // reset, and it is auto-started only if that reset happened.
            // "cannot_close_unconfirmed" and cashless error codes get their own texts; any other
            // failure shows the server's message as is.
            try {
                final boolean success = message.getBoolean("success");
                if (success) {
                    // Auto reset clears the distance, and auto start then turns the meter on; with
                    // auto start off, the meter keeps its previous on or off state.
                    if (AtosState.meterAutoResetOnClose(getApplicationContext())) {
                        resetDistanceCounterActual();

                        if (AtosState.meterAutoStartOnReset(getApplicationContext())) {
                            startDistanceCounterActual();
                        }
                    }
                    Toast.makeText(this, "OK!", Toast.LENGTH_LONG).show();
                } else {
                    if (message.getString("message").equals("cannot_close_unconfirmed")) {
                        Toast.makeText(this, getString(R.string.confirmed_price_unable_to_close), Toast.LENGTH_LONG).show();
                    } else if (CashlessUtils.isCashlessError(message.getString("message"))) {
                        Toast.makeText(this, CashlessUtils.getErrorMessage(this, message), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, message.getString("message"), Toast.LENGTH_LONG).show();
                    }
                }

                // Released only once the reply is parsed.
                mainAction = -1;
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();

                final String exName = e.getMessage() == null ? "No exception message" : e.getMessage();
                Log.e(TAG, exName);
            }
        }
    }

    @Override
    public void handleResponseError(int request, int code, String error) {
        // A failed heatmap request releases its guard, so the next heatmap poll is sent.
        if (request == REQUEST_HEATMAP) {
            // Runs before the branches below, so the heatmap request also falls through to the
            // generic toast.
            heatMapInProgress = false;
        }

        // For open-orders, complete and cancel requests, an error only releases mainAction and
        // shows no toast.
        if (request == REQUEST_FIRE ||
            request == REQUEST_CANCEL ||
            request == REQUEST_COMPLETE) {
            mainAction = -1;
        } else {
            // An INVALID_AUTH code on a status request forces a local logout. The GPS service is
            // stopped with STOP_FORCE, the PIN and token are dropped, and the login screen opens.
            // INVALID_AUTH on any other request is only logged. Every other error shows the generic toast.
            if (request == REQUEST_STATUS || request == REQUEST_FULL_STATUS) {
                // The poll guard is released on any status error, so the next tick tries again.
                requestFullStatusInProgress = false;
                if (code == AtosService.Error.INVALID_AUTH) {
                    Intent gpsIntent = new Intent(this, AtosGpsService.class);
                    gpsIntent.setAction("STOP_FORCE");
                    // The service is told to stop with the STOP_FORCE action instead of the STOP
                    // action used after a normal logout.
                    this.startService(gpsIntent);

                    SharedPreferences prefs = getSharedPreferences(this.getString(R.string.atos_preferences), Context.MODE_PRIVATE);
                    prefs.edit().remove("atos_pin").apply();
                    AtosService.getInstance(getApplicationContext()).clearToken();

                    startActivity(new Intent(this, LoginActivity.class));
                    this.finish();
                    return;
                }
            } else if (code == AtosService.Error.INVALID_AUTH) {
                Log.e(TAG, "Request failed, invalid auth");
                return;
            }

            // Any remaining error, including ones for zones, logout and alarm requests, shows the
            // generic toast and logs the error text.
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, error);
        }
    }

    /**
     * A successful connection resets the auto-reset counter and registers the phone-state
     * receiver. It then joins the configured group and unmutes. The button updates are posted with
     * runOnUiThread.
     */
    @Override
    public void onConnected() {
        Log.d(TAG, "VoicePing connected!");
        AtosState.cbResetCount = 0;
        setupBroadcastReceiver();

        VoicePing.INSTANCE.joinGroup(AtosState.getCbGroup(getApplicationContext()));
        VoicePing.INSTANCE.unmuteAll();

        runOnUiThread(() -> {
            talking = false;
            updateSpeakButton(true);

            AtosState.muted = false;
            updateMuteButton();
        });
    }

    /**
     * Decides what follows a failed connection. With voicepingQuit set, the login screen opens and
     * the activity ends. A manual reset reconnects at once. Otherwise up to 10 automatic retries
     * run 1 s apart, one at a time because of cbAutoResetting. The counter goes back to 0 only in
     * onConnected. For example, after ten failures in a row without a connect, the eleventh shows
     * the error dialog instead of retrying.
     */
    @Override
    public void onFailed(@NonNull VoicePingException e) {
        Log.d(TAG, "VoicePing exception: " + e.getMessage());
        // The receiver is removed here and registered again on the next onConnected.
        removeBroadcastReceiver();

        runOnUiThread(() -> {
            talking = false;
            updateSpeakButton(false);
        });

        if (voicepingQuit) {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();

            return;
        }

        if (voicepingReset) {
            Log.d(TAG, "VoicePing restarting (manual reset)...");
            voicepingReset = false;
            VoicePingSetup();
        } else if (AtosState.cbResetCount < 10) {
            // While a retry is pending, further failures do not queue another one or raise the
            // count.
            if (!AtosState.cbAutoResetting) {
                AtosState.cbAutoResetting = true;
                AtosState.cbResetCount++;

                Handler handler = new Handler(Looper.getMainLooper());
                // On the main looper after 1 s: any talk still running is stopped first, then the
                // connection is set up again and the pending flag is cleared.
                handler.postDelayed(() -> {
                    Log.d(TAG, "VoicePing restarting (auto reset)...");
                    if (talking) {
                        VoicePing.INSTANCE.stopTalking();
                        runOnUiThread(() -> {
                            talking = false;
                            updateSpeakButton(true);
                        });
                    }
                    VoicePingSetup();
                    AtosState.cbAutoResetting = false;
                }, 1000);
            }
        } else if (!AtosState.cbAutoResetting && AtosState.getCbEnabled(getApplicationContext())) {
            runOnUiThread(() -> {
                DialogConfirm cbMaxReset = new DialogConfirm(this, getLayoutInflater());
                AlertDialog dialog = cbMaxReset.getDialog();
                cbMaxReset.setTitle(getString(R.string.cb_error));
                cbMaxReset.setMessage(getString(R.string.cb_error_info));
                cbMaxReset.setPositiveButton(true, getString(R.string.ok), view -> dialog.dismiss());
                cbMaxReset.setNegativeButton(false, null, null);
                cbMaxReset.setNeutralButton(false, null, null);
                cbMaxReset.setAuxButton(false, null, null);
                dialog.show();
            });
        }
    }

    /**
     * Follows the same decision as onFailed: quit after logout, reconnect at once after a manual
     * reset, otherwise up to 10 automatic retries 1 s apart, then the error dialog.
     */
    @Override
    public void onDisconnected() {
        Log.d(TAG, "VoicePing disconnect!");
        removeBroadcastReceiver();

        runOnUiThread(() -> {
            talking = false;
            updateSpeakButton(false);
        });

        // After a logout the disconnect is the last step, so this is where the login screen opens.
        if (voicepingQuit) {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();

            return;
        }

        if (voicepingReset) {
            Log.d(TAG, "VoicePing restarting (manual reset)...");
            voicepingReset = false;
            VoicePingSetup();
        } else if (AtosState.cbResetCount < 10) {
            if (!AtosState.cbAutoResetting) {
                AtosState.cbAutoResetting = true;
                AtosState.cbResetCount++;

                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    Log.d(TAG, "VoicePing restarting (auto reset)...");
                    if (talking) {
                        VoicePing.INSTANCE.stopTalking();
                        runOnUiThread(() -> {
                            talking = false;
                            updateSpeakButton(true);
                        });
                    }
                    VoicePingSetup();
                    AtosState.cbAutoResetting = false;
                }, 1000);
            }
        } else if (!AtosState.cbAutoResetting && AtosState.getCbEnabled(getApplicationContext())) {
            runOnUiThread(() -> {
                DialogConfirm cbMaxReset = new DialogConfirm(this, getLayoutInflater());
                AlertDialog dialog = cbMaxReset.getDialog();
                cbMaxReset.setTitle(getString(R.string.cb_error));
                cbMaxReset.setMessage(getString(R.string.cb_error_info));
                cbMaxReset.setPositiveButton(true, getString(R.string.ok), view -> dialog.dismiss());
                cbMaxReset.setNegativeButton(false, null, null);
                cbMaxReset.setNeutralButton(false, null, null);
                cbMaxReset.setAuxButton(false, null, null);
                dialog.show();
            });
        }
    }

    /**
     * The SDK's log download link is not used on this screen.
     */
    @Override
    public void onDownloadUrlReceived(@NonNull String logDownloadUrl) {
        // just ignore...
    }

    /**
     * The talk callbacks are what set talking and enable the speak button again after clickCb
     * disabled it; the UI work is posted with runOnUiThread.
     */
    @Override
    public void onOutgoingTalkStarted(@NonNull AudioRecorder audioRecorderOutgoing) {
        Log.d(TAG, "VoicePing talk started!");

        runOnUiThread(() -> {
            talking = true;
            updateSpeakButton(true);
        });
    }

    @Override
    public void onOutgoingTalkStopped(boolean isSoundDetected, boolean isSoundLoudEnough) {
        Log.d(TAG, "VoicePing talk stopped!");

        runOnUiThread(() -> {
            talking = false;
            updateSpeakButton(true);
        });
    }

    /**
     * A talk error clears talking, enables the button again and shows a short toast.
     */
    @Override public void onOutgoingTalkError(@NonNull VoicePingException exception) {
        Log.d(TAG, "VoicePing talk error: " + exception.getMessage());

        runOnUiThread(() -> {
            talking = false;
            updateSpeakButton(true);

            Toast.makeText(this, getString(R.string.voiceping_talk_error), Toast.LENGTH_SHORT).show();
        });
    }
}
