package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginFlowTest extends ServerTest {
    @Test
    public void startLogsInWithStoredLoginAndOpensMain() {
        storeLogin(PHONE, PIN, DEVICE_KEY);
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent main = waitForStarted(MainActivity.class);
        assertNotNull(main);
        Intent gps = shadowOf(app).getNextStartedService();
        assertEquals("START", gps.getAction());
        assertNotNull(app.getSharedPreferences(app.getString(R.string.atos_preferences), Context.MODE_PRIVATE)
                .getString("atos_token", null));
        assertEquals("https://primary.dispatch.example", app.getSharedPreferences(app.getString(R.string.atos_preferences),
                Context.MODE_PRIVATE).getString("atos_service_url", null));
    }
}
