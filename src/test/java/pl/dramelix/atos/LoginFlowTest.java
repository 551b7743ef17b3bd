/*
 * Tests LoginActivity's login against the server set up by ServerTest. With a phone, PIN and
 * device key already stored, start alone logs in, opens MainActivity, starts the GPS service and
 * stores the token and service URL in the app's preferences. A second tap on Login while a login
 * is running must not open a second main screen.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginFlowTest extends ServerTest {
    @Test
    public void startLogsInWithStoredLoginAndOpensMain() {
        storeLogin(PHONE, PIN, DEVICE_KEY);
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent main = waitForStarted(MainActivity.class);
        assertNotNull(main);
        // The GPS service is started with the START action alongside the main screen.
        Intent gps = shadowOf(app).getNextStartedService();
        assertEquals("START", gps.getAction());
        assertNotNull(app.getSharedPreferences(app.getString(R.string.atos_preferences), Context.MODE_PRIVATE)
                .getString("atos_token", null));
        assertEquals("https://primary.dispatch.example", app.getSharedPreferences(app.getString(R.string.atos_preferences),
                Context.MODE_PRIVATE).getString("atos_service_url", null));
    }

    @Test
    public void secondTapWhileLoggingInIsIgnored() {
        appPrefs().put(LoginActivity.PREFERENCE_DEVICE_KEY, DEVICE_KEY);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The test types and taps only after the service URL is stored, so the tap starts a login
        // against a known server.
        waitFor(() -> app.getSharedPreferences(app.getString(R.string.atos_preferences), Context.MODE_PRIVATE)
                .contains("atos_service_url"));
        ((EditText) login.findViewById(R.id.editTextPhone)).setText(PHONE);
        ((EditText) login.findViewById(R.id.editTextPin)).setText(PIN);
        Button button = login.findViewById(R.id.buttonLogin);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button is disabled as soon as the first tap is handled, so the second tap below must
        // have no effect.
        assertFalse(button.isEnabled());
        button.performClick();
        // Every main screen the replies open within two seconds.
        int[] mains = new int[1];
        // Started activities are drained for two seconds of wall-clock time, so a late second
        // reply would still be counted; exactly one main screen must appear.
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    mains[0]++;
                }
            }
            return System.currentTimeMillis() > end;
        });
        assertEquals(1, mains[0]);
    }
}
