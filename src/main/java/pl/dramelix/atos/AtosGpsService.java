package pl.dramelix.atos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.PriceCalculator;

/**
 * Usługa pierwszoplanowa śledząca pozycję GPS kierowcy przez cały dyżur. Polecenie przychodzi
 * jako akcja intencji: "START" (po zalogowaniu), "STOP" (po wylogowaniu) lub "STOP_FORCE" (po
 * odrzuceniu tokenu przez serwer). Każda pozycja aktualizuje AtosState, jest wysyłana na serwer
 * i nalicza licznik aktualnego zlecenia.
 */
public class AtosGpsService extends Service implements LocationListener {

    private static final String TAG = "ATOS/AtosGpsService";

    private static final String CHANNEL_ID = "atos_gps";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Same as MainActivity's own request: at most every 5 s or 10 m.
     */
    private static final long LOCATION_INTERVAL = 5000;
    private static final float LOCATION_DISTANCE = 10f;

    private LocationManager locationManager;

    /**
     * elapsedRealtime of the last point added to AtosState.currentOrderPoints by this instance;
     * 0 when there is none, so the next counted point starts a new segment.
     */
    private long lastMeterPointTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID, getString(R.string.gps), NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        Log.d(TAG, "Command: " + action);

        // STOP comes through startForegroundService as well, so every command calls
        // startForeground first, as Android requires, before anything else is done.
        startForeground(NOTIFICATION_ID, buildNotification());

        if ("START".equals(action)) {
            startLocationUpdates();
        } else if ("STOP".equals(action) || "STOP_FORCE".equals(action)) {
            // Both are sent right before the token is cleared (after a logout, or after the server
            // rejected the token), so neither sends anything to the server here. STOP_FORCE only
            // differs in arriving through startService.
            stopLocationUpdates();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
        } else {
            Log.w(TAG, "Unknown command: " + action);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("ATOS")
                .setContentText(getString(R.string.gps))
                .setOngoing(true)
                .build();
    }

    /**
     * Requesting again with the same listener replaces the previous request, so a repeated START
     * does not register twice. Callbacks arrive on the main looper, the same thread that changes
     * the meter from the screens.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (locationManager == null) {
            Log.e(TAG, "LocationManager not available");
            return;
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "No location permission");
            return;
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, this, Looper.getMainLooper());
    }

    private void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();

        AtosState.locationLastUpdate = new Date();
        AtosState.locationUpdates++;
        AtosState.lastLocationLat = latitude;
        AtosState.lastLocationLong = longitude;

        updateDistanceMeter(latitude, longitude);

        AtosService.getInstance(getApplicationContext()).driverPositionUpdate(
                Double.toString(latitude),
                Double.toString(longitude),
                new AtosServiceResponseListener() {
                    @Override
                    public void handleServiceResponse(int action, JSONObject jsonObject) {
                        boolean success = false;
                        try {
                            success = jsonObject.getBoolean("success");
                        } catch (JSONException e) {
                            Log.e(TAG, "Position update response error: " + e.getMessage());
                        }

                        if (success) {
                            // The last position the server accepted.
                            AtosState.locationLastSuccess = new Date();
                            AtosState.locationUpdatesSuccess++;
                            AtosState.lastValidLocationLat = latitude;
                            AtosState.lastValidLocationLong = longitude;
                        } else {
                            AtosState.locationLastFail = new Date();
                            AtosState.locationUpdatesFail++;
                        }
                    }

                    @Override
                    public void handleResponseError(int action, int errorCode, String errorMessage) {
                        Log.e(TAG, "Position update failed: " + errorCode + " " + errorMessage);
                        AtosState.locationLastFail = new Date();
                        AtosState.locationUpdatesFail++;
                    }
                });
    }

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
     * Licznik aktualnego zlecenia. Counts only while the meter is on and meterCountEnabled allows
     * it. The first point after a reset (the list is empty), after a (re)start of this service or
     * after a pause of the meter only opens a new segment, so distance driven while the meter was
     * not counting is never added.
     */
    private void updateDistanceMeter(double latitude, double longitude) {
        final Context context = getApplicationContext();

        if (!AtosState.getDistanceMeterEnabled(context) || !AtosState.meterCountEnabled(context)) {
            lastMeterPointTime = 0;
            return;
        }

        final long now = SystemClock.elapsedRealtime();

        if (!AtosState.currentOrderPoints.isEmpty() && lastMeterPointTime != 0) {
            LatLng previous = AtosState.currentOrderPoints.get(AtosState.currentOrderPoints.size() - 1);
            float[] results = new float[1];
            Location.distanceBetween(previous.latitude, previous.longitude, latitude, longitude, results);

            addDistance(context, results[0]);
            addStopTime(context, results[0], now - lastMeterPointTime);
        }

        AtosState.currentOrderPoints.add(new LatLng(latitude, longitude));
        lastMeterPointTime = now;
    }

    /**
     * The distance is kept in km. The steps stored are the charged ones: steps started beyond the
     * getInitialChargeSteps covered by the initial cost. Each newly charged step is priced at the
     * tariff in force when it is charged (city/outside, night/holiday), and added to the cost.
     */
    private void addDistance(Context context, float meters) {
        AtosState.setCurrentOrderDistance(context, AtosState.getCurrentOrderDistance(context) + meters / 1000d);

        int chargedSteps = Math.max(0, AtosState.getCurrentOrderStartedSteps(context) - AtosState.getInitialChargeSteps(context));
        int countedSteps = AtosState.getCurrentOrderDistanceSteps(context);
        if (chargedSteps > countedSteps) {
            AtosState.setCurrentOrderDistanceCost(context, AtosState.getCurrentOrderDistanceCost(context)
                    + PriceCalculator.calculateCurrentTravelCostKm(chargedSteps - countedSteps, context));
            AtosState.setCurrentOrderDistanceSteps(context, chargedSteps);
        }
    }

    /**
     * A segment counts as stop time when charging its time at the stop price would cost more than
     * its distance at the current tariff, i.e. the car went slower than the speed at which both
     * prices are equal. With no updates while standing (10 m minimum), the waiting shows up as one
     * long segment at the next point. The stop time is kept in seconds; every full
     * getPriceListStopTimePeriod (minutes) adds one period at the stop price to the cost.
     */
    private void addStopTime(Context context, float meters, long elapsedMillis) {
        final long seconds = Math.round(elapsedMillis / 1000d);
        final int periodSeconds = AtosState.getPriceListStopTimePeriod(context) * 60;

        double timeCost = AtosState.getPriceListStopTime(context) * seconds / (double) periodSeconds;
        double distanceCost = PriceCalculator.calculateCurrentTravelCost(Math.round(meters), context);
        if (seconds <= 0 || timeCost <= distanceCost)
            return;

        long stopTime = AtosState.getCurrentOrderStopTime(context) + seconds;
        AtosState.setCurrentOrderStopTime(context, stopTime);

        int periods = (int) (stopTime / periodSeconds);
        int countedPeriods = AtosState.getCurrentOrderStopTimePeriods(context);
        if (periods > countedPeriods) {
            AtosState.setCurrentOrderStopTimeCost(context, AtosState.getCurrentOrderStopTimeCost(context)
                    + PriceCalculator.calculateCurrentStopTimeCostPeriods(periods - countedPeriods, context));
            AtosState.setCurrentOrderStopTimePeriods(context, periods);
        }
    }
}
