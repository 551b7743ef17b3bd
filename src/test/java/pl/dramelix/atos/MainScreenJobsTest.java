/*
 * Exercises MainActivity's background work against the server: status polling that draws zones,
 * other drivers and order state, logout on a 401 reply, the long press on the queue button that
 * toggles the alarm, the GPS service and distance meter, and the radio's talk and mute buttons.
 * openMain, inherited from DriverSessionTest, logs in with a phone, PIN and device key and returns
 * the activity controller, and tests wait for the first status before asserting. The touch and
 * drive helpers advance the looper clock and wait out the wall clock together, so timers on either
 * clock see the time pass. drive feeds a GPS fix that the service started by startGps sends and
 * the meter counts. Results are read from AtosState, the views and the server log.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenretro.voicepingsdk.ConnectionState;
import com.zenretro.voicepingsdk.VoicePing;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Locale;

public class MainScreenJobsTest extends DriverSessionTest {
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static int visibility(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void pollingDrawsZonesDriversAndStatus() throws Exception {
        MainActivity main = openMain(PHONE, PIN, DEVICE_KEY).get();
        GoogleMap map = map(main);
        waitForStatus(main);
        // The zone count comes from the seed data, and the map is drawn once it has that many
        // polygons plus one tile overlay.
        int zones = seed().getJSONArray("zones").length();
        waitFor(() -> map.getPolygons().size() == zones && map.getTileOverlays().size() == 1);

        assertEquals(new LatLng(51.24, 22.55), map.getPolygons().get(0).getPoints().get(0));
        // There is one ground overlay per zone polygon.
        assertEquals(zones, map.getGroundOverlays().size());
        // Markers are keyed by their tag, so each driver's marker is found whatever the drawing
        // order; a repeated tag would keep only the last marker.
        Map<Object, Marker> others = new HashMap<>();
        for (Marker marker : map.getMarkers()) {
            others.put(marker.getTag(), marker);
        }
        assertFalse(others.containsKey("1"));
        assertTrue(others.get("2").getSnippet().startsWith(app.getString(R.string.driver_busy)));
        assertEquals("103", others.get("3").getTitle());
        assertEquals(new LatLng(51.265, 22.57), others.get("3").getPosition());
        // A free driver outside the city gets both states joined by a comma and a space.
        assertEquals(app.getString(R.string.driver_free) + ", " + app.getString(R.string.driver_out_city),
                others.get("3").getSnippet());

        assertEquals("ATOS - LU 12345 (101)", main.getSupportActionBar().getTitle().toString());
        assertEquals("#1 Centrum/Lublin", text(main, R.id.tv_main_current_zone));
        // The cron-order label shows the number of seeded cron orders.
        assertEquals(String.valueOf(seededOrders("cron")), text(main, R.id.tv_main_cron_orders));
        assertEquals(View.VISIBLE, visibility(main, R.id.tv_main_cron_orders));
        assertEquals(View.GONE, visibility(main, R.id.tv_main_dest_zone));
    }

    @Test
    public void pollingShowsOrdersBreaksAndTheirButtons() {
        MainActivity main = openMain(BUSY_PHONE, BUSY_PIN, BUSY_KEY).get();
        waitForStatus(main);

        assertEquals("#2 Północ/Lublin", text(main, R.id.tv_main_current_zone));
        assertEquals("\u2192 Południe", text(main, R.id.tv_main_dest_zone));
        assertEquals("1", text(main, R.id.tv_main_active_orders));
        assertEquals(View.VISIBLE, visibility(main, R.id.tv_main_client_notes));
        assertEquals(View.VISIBLE, visibility(main, R.id.btnOrderStop));
        assertEquals(View.VISIBLE, visibility(main, R.id.break_info));
        assertEquals(View.VISIBLE, visibility(main, R.id.finishing_up_info));
        assertEquals(View.GONE, visibility(main, R.id.out_city_info));

        // Reads off the activities started so far, so the intents read next belong to the clicks
        // below.
        startedActivities();
        main.findViewById(R.id.button_waiting_confirm).performClick();
        assertEquals("8", shadowOf(app).getNextStartedActivity().getAction());
        main.findViewById(R.id.button_waiting_confirm_price).performClick();
        assertEquals("15", shadowOf(app).getNextStartedActivity().getAction());
        main.findViewById(R.id.tv_main_active_orders).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenOrdersActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the active-orders count opens OpenOrdersActivity with action "0".
        assertEquals("0", open.getAction());
    }

    @Test
    public void pollAnswered401LogsOut() throws Exception {
        ActivityController<MainActivity> controller = openMain(PHONE, PIN, DEVICE_KEY);
        MainActivity main = controller.get();
        waitForStatus(main);

        // Logging in again from the test starts a new session, so the app's next poll with its old
        // token gets the 401 this test expects.
        assertEquals(200, request("POST", "/driver/login", null, "phone=" + PHONE + "&pin=" + PIN + "&deviceKey=" + DEVICE_KEY));
        // Started services are cleared so that the next one read is the forced stop.
        shadowOf(app).clearStartedServices();
        // Pausing and resuming triggers a poll, which is answered 401.
        controller.pause().resume();

        assertNotNull(waitForStarted(LoginActivity.class));
        assertTrue(main.isFinishing());
        assertEquals("STOP_FORCE", shadowOf(app).getNextStartedService().getAction());
        assertNull(prefs().getString(LoginActivity.PREFERENCE_PIN, null));
        assertNull(prefs().getString("atos_token", null));

        // The finished screen takes no more GPS fixes once it is gone.
        LocationManager gps = app.getSystemService(LocationManager.class);
        // The main activity registers itself as the location listener and must unregister when it
        // is destroyed.
        assertTrue(shadowOf(gps).getLocationUpdateListeners().contains(main));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(gps).getLocationUpdateListeners().contains(main));
    }

    /** Touches the view for {@code millis}; both the looper clock and the wall clock move on. */
    private static void touch(View view, long millis, Runnable whileDown) {
        // The down event is stamped at uptime t and the up event at t plus millis. Between them,
        // the looper clock is advanced by millis and the wall clock is waited out in 20 ms sleeps.
        // whileDown runs while the view is held, for example to wait for a reply. A millis of 0
        // makes a plain tap.
        long t = SystemClock.uptimeMillis();
        long end = System.currentTimeMillis() + millis;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        whileDown.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The helper declares no checked exception, so an interrupt fails the test
                // instead.
                throw new AssertionError(e);
            }
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void holdingQueueButtonSetsAndClearsAlarm() throws Exception {
        MainActivity main = openMain(PHONE, PIN, DEVICE_KEY).get();
        waitForStatus(main);
        View queue = main.findViewById(R.id.button_queue);
        View toolbar = main.findViewById(R.id.toolbar);
        // The log position limits the searches below to the requests made by the holds.
        int log = serverLogSize();

        // A 3100 ms hold turns the alarm on and the toolbar red; waiting inside the hold lets the
        // enable reply arrive before release.
        touch(queue, 3100, () -> waitFor(() -> AtosState.isAlarmEnabled(app)));
        assertEquals(app.getColor(R.color.menuItemRed), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertTrue(serverLog(log).contains("GET primary.dispatch.example/driver/alarm/enable"));

        // A second hold of the same length turns it off and restores the primary color.
        touch(queue, 3100, () -> waitFor(() -> !AtosState.isAlarmEnabled(app)));
        assertEquals(app.getColor(R.color.colorPrimary), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertTrue(serverLog(log).contains("GET primary.dispatch.example/driver/alarm/disable"));

        // Neither long hold opened a screen, while a zero-length tap opens QueueActivity.
        assertTrue(startedActivities().isEmpty());
        touch(queue, 0, () -> { });
        assertEquals(QueueActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private ServiceController<AtosGpsService> startGps() {
        // Takes the START intent queued at login and runs the service with it, as start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("START", start.getAction());
        return Robolectric.buildService(AtosGpsService.class, start).create().startCommand(0, 1);
    }

    /** The next GPS fix, some seconds after the last one. */
    private void drive(double lat, double lng) {
        // Each fix comes six looper seconds after the previous one; accuracy 5 and current
        // timestamps make it a fresh, precise fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsServiceSendsPositionsUntilStopped() {
        ActivityController<MainActivity> controller = openMain(PHONE, PIN, DEVICE_KEY);
        waitForStatus(controller.get());
        ServiceController<AtosGpsService> gps = startGps();
        int sent = AtosState.locationUpdatesSuccess;

        // One fix gives one successful upload, stored as both the last and the last valid
        // position.
        drive(51.265, 22.56);
        waitFor(() -> AtosState.locationUpdatesSuccess == sent + 1);
        assertEquals(51.265, AtosState.lastLocationLat, 0);
        assertEquals(51.265, AtosState.lastValidLocationLat, 0);
        // After the position is sent, a resumed poll reports zone #2.
        controller.pause().resume();
        waitFor(() -> "#2 Północ/Lublin".equals(text(controller.get(), R.id.tv_main_current_zone)));

        // A STOP intent with start id 2 stops the service, and a later fix no longer raises the
        // update count.
        gps.withIntent(new Intent(app, AtosGpsService.class).setAction("STOP")).startCommand(0, 2);
        assertTrue(shadowOf(gps.get()).isStoppedBySelf());
        int updates = AtosState.locationUpdates;
        drive(51.25, 22.56);
        assertEquals(updates, AtosState.locationUpdates);
    }

    /** On a fresh install (no meter stored yet), the first login's meter starts at the login's initial fare. */
    @Test
    public void distanceMeterCountsStopsResetsAndSwitchesTariff() throws Exception {
        MainActivity main = openMain(BUSY_PHONE, BUSY_PIN, BUSY_KEY).get();
        waitForStatus(main);
        startGps();
        main.findViewById(R.id.btnMore).performClick();
        View meter = main.findViewById(R.id.btnDistanceMeter);
        assertEquals(View.VISIBLE, meter.getVisibility());
        double initial = seed().getJSONObject("price_list").getDouble("carInitial");
        // A fresh meter shows the initial fare with two decimals in the default locale.
        assertEquals(String.format(Locale.getDefault(), "%.2f PLN", initial), text(main, R.id.tvCurrentCost));

        // Two fixes 0.009 degrees of latitude apart are about 1.0 km (0.009 × about 111 km), and
        // the check allows 0.01.
        drive(51.26, 22.57);
        drive(51.269, 22.57);
        assertEquals(1.0, AtosState.getCurrentOrderDistance(app), 0.01);
        // cityKm is the cost that kilometre added under the starting tariff.
        double cityKm = AtosState.getCurrentOrderCost(app) - initial;
        assertTrue(cityKm > 0);

        // The negative answer switches the meter off; the screen keeps the distance and cost, and
        // the next fix adds no distance.
        meter.performClick();
        click(R.id.btnDialogConfirmNegative);
        assertFalse(AtosState.getDistanceMeterEnabled(app));
        assertEquals(String.format(Locale.getDefault(), "%.2f km", AtosState.getCurrentOrderDistance(app)),
                text(main, R.id.tvCurrentDistance));
        assertEquals(String.format(Locale.getDefault(), "%.2f PLN", initial + cityKm), text(main, R.id.tvCurrentCost));
        drive(51.278, 22.57);
        assertEquals(1.0, AtosState.getCurrentOrderDistance(app), 0.01);

        // The meter is switched back on and the tariff set to outside the city, which its label
        // then shows.
        meter.performClick();
        click(R.id.btnDialogConfirmPositive);
        main.findViewById(R.id.btnTaryfa).performClick();
        click(R.id.btnDialogConfirmPositive);
        assertEquals(app.getString(R.string.menu_driver_switch_outside), text(main, R.id.tvCurrentOutside));
        double before = AtosState.getCurrentOrderCost(app);
        // Another 0.009-degree step brings the total to 2.0 km within 0.02, and the larger cost
        // added shows the outside tariff charges more per kilometre.
        drive(51.28, 22.57);
        drive(51.289, 22.57);
        assertEquals(2.0, AtosState.getCurrentOrderDistance(app), 0.02);
        assertTrue(AtosState.getCurrentOrderCost(app) - before > cityKm);

        // The Aux answer on the tariff returns to the city tariff; on the meter it resets the
        // distance to 0 and the cost to the stored initial fare.
        main.findViewById(R.id.btnTaryfa).performClick();
        click(R.id.btnDialogConfirmAux);
        assertFalse(AtosState.getCurrentOrderOutsideCity(app));
        meter.performClick();
        click(R.id.btnDialogConfirmAux);
        assertEquals(0, AtosState.getCurrentOrderDistance(app), 0);
        assertEquals(AtosState.getPriceListCarInitial(app), AtosState.getCurrentOrderCost(app), 0.001);
        assertEquals(String.format(Locale.getDefault(), "%.2f km", 0d), text(main, R.id.tvCurrentDistance));
    }

    /**
     * Gives the resource id the button's drawable was made from, which tells which icon is
     * showing.
     */
    private static int image(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cbRadioTalksMutesAndResets() {
        MainActivity main = openMain(PHONE, PIN, DEVICE_KEY).get();
        ImageButton speak = main.findViewById(R.id.btnSpeak);
        ImageButton mute = main.findViewById(R.id.btnMute);
        // The radio is checked only once a phone-state receiver is registered; by then the SDK
        // reports itself connected.
        waitFor(() -> shadowOf(app).hasReceiverForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
        assertTrue(speak.isEnabled());
        assertEquals(View.VISIBLE, speak.getVisibility());
        assertEquals(ConnectionState.CONNECTED, VoicePing.INSTANCE.getConnectionState());

        // The button is disabled while talking toggles, so each press waits for it to be enabled
        // again with the matching icon.
        speak.performClick();
        waitFor(() -> speak.isEnabled() && image(speak) == R.mipmap.speak_on);
        speak.performClick();
        waitFor(() -> speak.isEnabled() && image(speak) == R.mipmap.speak_off);

        // A plain tap mutes; a 1600 ms hold brings up a dialog whose positive answer unmutes and
        // reconnects.
        touch(mute, 0, () -> { });
        assertTrue(AtosState.muted);
        assertEquals(R.mipmap.mute_on, image(mute));

        touch(mute, 1600, () -> { });
        click(R.id.btnDialogConfirmPositive);
        waitFor(() -> !AtosState.muted && speak.isEnabled());
        assertEquals(ConnectionState.CONNECTED, VoicePing.INSTANCE.getConnectionState());
        assertEquals(R.mipmap.mute_off, image(mute));
    }
}
