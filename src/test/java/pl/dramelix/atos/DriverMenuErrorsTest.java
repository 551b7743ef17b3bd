/*
 * Drives the driver menu through failures: a repeated priority request is refused by the server,
 * and after the same driver logs in from elsewhere, a menu action, the driver-data screen and the
 * queue each end on an error. Each step checks that the screen shows a toast or closes itself.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import pl.dramelix.atos.menu.MenuDriverActivity;

public class DriverMenuErrorsTest extends DriverMenuBase {
    /** The same driver logs in on another phone, which ends this phone's session on the server. */
    private static void loginElsewhere() throws IOException {
        HttpURLConnection other = (HttpURLConnection) new URL("https://primary.dispatch.example/driver/login").openConnection();
        other.setRequestMethod("POST");
        other.setDoOutput(true);
        // The stream is closed before getResponseCode is read, which ends the form body.
        try (OutputStream out = other.getOutputStream()) {
            out.write(("phone=" + PHONE + "&pin=" + PIN + "&deviceKey=" + DEVICE_KEY).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, other.getResponseCode());
    }

    @Test
    public void refusalsAndALostSessionCloseTheMenuScreens() throws IOException {
        login();
        // Priority is granted once; the server's refusal is shown as it comes.
        tapAndConfirm(driverMenu(), R.string.menu_driver_use_priority);
        waitForToast("OK!");
        MenuDriverActivity menu = driverMenu();
        tapAndConfirm(menu, R.string.menu_driver_use_priority);
        waitForToast("Priorytet został już wykorzystany.");
        assertTrue(menu.isFinishing());

        // The menu is opened while the session still holds, so only the tile's request meets the
        // lost session.
        menu = driverMenu();
        loginElsewhere();
        tapAndConfirm(menu, R.string.menu_driver_switch_class_reserve);
        waitForToast(R.string.result_json_exception);
        assertTrue(menu.isFinishing());

        // Driver data loads as the screen starts; with the session gone, the screen closes and
        // reports a response error.
        tile(driverMenu(), R.string.driver_data).performClick();
        DriverDataActivity data = started(DriverDataActivity.class);
        waitFor(data::isFinishing);
        waitForToast(R.string.result_response_error);

        QueueActivity queue = openQueue();
        waitFor(queue::isFinishing);
    }
}
