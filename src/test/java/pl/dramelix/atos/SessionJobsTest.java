/*
 * Covers a driver's session from login to logout against the server. It checks login by phone and
 * PIN, the local checks that stop a login before any request, server refusals and update prompts,
 * confirming a new device by SMS code, the hidden PINs that switch servers, and logout. Stored
 * preferences carry the login between screens, so tests seed them before opening LoginActivity,
 * which logs in by itself when a login is stored. Requests are checked in the server's log, read
 * from a size recorded before the action so only that action's lines count.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pl.dramelix.atos.service.AtosService;

public class SessionJobsTest extends DriverSessionTest {
    /**
     * Waits until the login screen has stored atos_service_url, so typing and clicking happen only
     * after its setup.
     */
    private LoginActivity openLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> prefs().contains("atos_service_url"));
        return login;
    }

    private static void type(LoginActivity login, String phone, String pin) {
        ((EditText) login.findViewById(R.id.editTextPhone)).setText(phone);
        ((EditText) login.findViewById(R.id.editTextPin)).setText(pin);
    }

    @Test
    public void loginWithPhoneAndPinStoresSessionAndOpensMain() {
        // The device key is seeded, so this login skips device confirmation.
        appPrefs().put(LoginActivity.PREFERENCE_DEVICE_KEY, DEVICE_KEY);
        LoginActivity login = openLogin();
        type(login, PHONE, PIN);
        login.findViewById(R.id.buttonLogin).performClick();

        // photo_expired defaults to true here, so reading false proves the extra was set to false.
        Intent main = waitForStarted(MainActivity.class);
        assertFalse(main.getBooleanExtra("photo_expired", true));
        // Login also starts the GPS service with the START action.
        Intent gps = shadowOf(app).getNextStartedService();
        assertEquals(AtosGpsService.class.getName(), gps.getComponent().getClassName());
        assertEquals("START", gps.getAction());
        assertEquals(PHONE, prefs().getString(LoginActivity.PREFERENCE_LOGIN, null));
        assertEquals(PIN, prefs().getString(LoginActivity.PREFERENCE_PIN, null));
        // After login the token and the server's session data are stored: driver id, zone, flags
        // and the car price-list value.
        assertNotNull(prefs().getString("atos_token", null));
        assertEquals("1", AtosState.getMyId(app));
        assertEquals("Centrum", AtosState.currentZone.zoneName);
        assertTrue(AtosState.getCbEnabled(app));
        assertTrue(AtosState.isFiscalEnabled(app));
        assertEquals(8f, AtosState.getPriceListCarInitial(app), 0);
    }

    @Test
    public void loginGatesStopBeforeTheServer() throws Exception {
        // Log size recorded first, so the final loop sees only requests made by these clicks.
        int log = serverLogSize();
        appPrefs().put(LoginActivity.PREFERENCE_DEVICE_KEY, DEVICE_KEY);
        LoginActivity login = openLogin();
        View button = login.findViewById(R.id.buttonLogin);

        // Empty fields are refused with a toast.
        button.performClick();
        assertEquals(app.getString(R.string.no_phone_or_pin), ShadowToast.getTextOfLatestToast());

        // Each gate is opened before the next is closed, so every click meets exactly one refusal.
        // Confirming that refusal requests the missing permission.
        type(login, PHONE, PIN);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        button.performClick();
        assertEquals(app.getString(R.string.phone_permission_required), dialogMessage());
        click(R.id.btnDialogConfirmPositive);
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        button.performClick();
        assertEquals(app.getString(R.string.gps_permission_required_30_background), dialogMessage());
        click(R.id.btnDialogConfirmPositive);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // With permissions granted but GPS off, confirming the dialog opens the location settings.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        button.performClick();
        assertEquals(app.getString(R.string.gps_must_be_enabled), dialogMessage());
        click(R.id.btnDialogConfirmPositive);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // None of the refused clicks reached the login endpoint.
        for (String line : serverLog(log)) {
            assertFalse(line, line.contains("/driver/login"));
        }
    }

    @Test
    public void serverRefusesWrongPinAndOldVersion() {
        // A stored wrong PIN triggers the automatic login. The refusal clears the PIN but keeps
        // the phone number.
        storeLogin(PHONE, "9999", DEVICE_KEY);
        openLogin();
        assertEquals(app.getString(R.string.login_error_invalid_phone_pin), dialogMessage());
        assertNull(prefs().getString(LoginActivity.PREFERENCE_PIN, null));
        assertEquals(PHONE, prefs().getString(LoginActivity.PREFERENCE_LOGIN, null));
        click(R.id.btnDialogConfirmPositive);

        // A seeded account that the server refuses as an old version; the main screen must never
        // start.
        appPrefs().put(LoginActivity.PREFERENCE_DEVICE_KEY, "device-key-400");
        LoginActivity login = openLogin();
        type(login, "600100400", "4000");
        login.findViewById(R.id.buttonLogin).performClick();
        assertEquals(app.getString(R.string.login_error_old_version), dialogMessage());
        assertTrue(startedActivities().stream().noneMatch(i -> i.getComponent() != null
                && MainActivity.class.getName().equals(i.getComponent().getClassName())));
    }

    @Test
    public void updatePromptWhenServerNamesNewerVersion() {
        // This account's login succeeds, but the server names version 1.0.99. Confirming opens the
        // APK address and still reaches the main screen and the GPS start.
        storeLogin("600100401", "4010", "device-key-401");
        openLogin();
        assertTrue(dialogMessage().contains("1.0.99"));
        click(R.id.btnDialogConfirmPositive);

        List<Intent> started = startedActivities();
        assertTrue(started.stream().anyMatch(i -> i.getComponent() != null
                && MainActivity.class.getName().equals(i.getComponent().getClassName())));
        assertTrue(started.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())
                && "https://primary.dispatch.example/atos_1.0.99.apk".equals(i.getDataString())));
        assertEquals("START", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void newDeviceIsConfirmedWithSmsCode() throws Exception {
        // An empty device key sends the stored login to device confirmation, and the login screen
        // finishes.
        storeLogin(PHONE, PIN, "");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Intent confirmIntent = waitForStarted(ConfirmDeviceActivity.class);
        assertTrue(login.get().isFinishing());
        ConfirmDeviceActivity confirm = Robolectric.buildActivity(ConfirmDeviceActivity.class, confirmIntent).setup().get();
        EditText code = confirm.findViewById(R.id.etSmsCode);
        // The confirm button is taken as the second child of the code field's parent, so it
        // depends on that layout order.
        View button = ((ViewGroup) code.getParent()).getChildAt(1);

        String sms = smsCode(PHONE);
        // The wrong code must differ from the one sent: if the SMS code is 0000, 0001 is typed,
        // otherwise 0000.
        code.setText(sms.equals("0000") ? "0001" : "0000");
        button.performClick();
        assertEquals(app.getString(R.string.code_incorrect), dialogMessage());
        click(R.id.btnDialogConfirmPositive);

        code.setText(sms);
        button.performClick();
        // A correct code stores a new device key, keeps the PIN, and restarts login. That
        // restarted login then reaches the main screen.
        Intent again = waitForStarted(LoginActivity.class);
        assertTrue(confirm.isFinishing());
        String key = prefs().getString(LoginActivity.PREFERENCE_DEVICE_KEY, "");
        assertFalse(key.isEmpty());
        assertEquals(PIN, prefs().getString(LoginActivity.PREFERENCE_PIN, null));

        Robolectric.buildActivity(LoginActivity.class, again).setup();
        assertNotNull(waitForStarted(MainActivity.class));
    }

    @Test
    public void hiddenPinSwitchesServerAndShowsDevelBadge() throws Exception {
        LoginActivity login = openLogin();
        View badge = login.findViewById(R.id.tvDevelBadge);

        // An unknown PIN on the logo only shows a toast.
        enterLogoPin(login, "1111");
        assertEquals(app.getString(R.string.no_pin), ShadowToast.getTextOfLatestToast());

        // 471249 with aux switches to the backup address and leaves the badge hidden.
        enterLogoPin(login, "471249");
        click(R.id.btnDialogConfirmAux);
        assertEquals("https://backup-n.dispatch.example", prefs().getString("atos_service_url", null));
        assertEquals(View.GONE, badge.getVisibility());

        // 94834 with aux shows the devel badge, and the next login goes to the devel host, as the
        // log shows.
        enterLogoPin(login, "94834");
        click(R.id.btnDialogConfirmAux);
        assertEquals(View.VISIBLE, badge.getVisibility());

        int log = serverLogSize();
        appPrefs().put(LoginActivity.PREFERENCE_DEVICE_KEY, DEVICE_KEY);
        type(login, PHONE, PIN);
        login.findViewById(R.id.buttonLogin).performClick();
        MainActivity main = track(Robolectric.buildActivity(MainActivity.class, waitForStarted(MainActivity.class)).setup());
        assertTrue(serverLog(log).contains("POST devel.devserver.example/driver/login"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvDevelBadge).getVisibility());

        // 94834 with positive restores the primary address and hides the badge. The switch runs
        // while pbLogin shows, so the checks wait for it to hide.
        enterLogoPin(login, "94834");
        click(R.id.btnDialogConfirmPositive);
        waitFor(() -> !login.findViewById(R.id.pbLogin).isShown());
        assertEquals("https://primary.dispatch.example", prefs().getString("atos_service_url", null));
        assertEquals(View.GONE, badge.getVisibility());
    }

    /** A stored address in plain http is not used; requests go to the default address. */
    @Test
    public void plainHttpServiceAddressFallsBackToDefault() throws Exception {
        appPrefs().put(LoginActivity.PREFERENCE_DEVICE_KEY, DEVICE_KEY);
        LoginActivity login = openLogin();
        // Set after openLogin, so this address overrides the one the login screen stored.
        AtosService.getInstance(app).setAtosServiceUrl("http://primary.dispatch.example");
        int log = serverLogSize();
        type(login, PHONE, PIN);
        login.findViewById(R.id.buttonLogin).performClick();
        assertNotNull(waitForStarted(MainActivity.class));
        assertTrue(serverLog(log).contains("POST atos.taxi-operator.example/driver/login"));
    }

    /**
     * A long press on the logo opens a decimal entry dialog. The PIN is typed there and confirmed.
     */
    private static void enterLogoPin(LoginActivity login, String pin) {
        login.findViewById(R.id.ivLoginLogo).performLongClick();
        ((EditText) dialog().findViewById(R.id.etDialogEnterDecimal)).setText(pin);
        click(R.id.btnDialogEnterPositive);
    }

    @Test
    public void logoutFromMainScreen() throws Exception {
        MainActivity main = openMain(FREE_PHONE, FREE_PIN, FREE_KEY).get();
        waitForStatus(main);
        String token = prefs().getString("atos_token", null);
        // Clears the START from login, so the next service intent read is the one logout sends.
        shadowOf(app).clearStartedServices();

        // Back on the main screen asks before logging out.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(app.getString(R.string.logout_question), dialogMessage());
        click(R.id.btnDialogConfirmPositive);

        assertNotNull(waitForStarted(LoginActivity.class));
        assertTrue(main.isFinishing());
        // Logout stops the GPS service, clears the PIN and token, and returns to login.
        assertEquals("STOP", shadowOf(app).getNextStartedService().getAction());
        assertNull(prefs().getString(LoginActivity.PREFERENCE_PIN, null));
        assertNull(prefs().getString("atos_token", null));
        // The server no longer accepts the old token.
        assertEquals(401, request("GET", "/driver/fullstatus", token, null));
    }

    @Test
    public void logoutRefusedWhileOrdersAreOpen() {
        // This account has open orders, so a confirmed logout only shows a toast. The screen and
        // token stay.
        MainActivity main = openMain(BUSY_PHONE, BUSY_PIN, BUSY_KEY).get();
        waitForStatus(main);

        main.getOnBackPressedDispatcher().onBackPressed();
        click(R.id.btnDialogConfirmPositive);
        waitFor(() -> app.getString(R.string.you_have_open_orders).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isFinishing());
        assertNotNull(prefs().getString("atos_token", null));
    }
}
