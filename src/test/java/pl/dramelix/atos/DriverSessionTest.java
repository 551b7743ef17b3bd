package pl.dramelix.atos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the session and main-screen tests: logs seeded drivers in through the login screen, keeps
 * the main screens it opened and pauses them after the test, so their polling timers stop.
 */
public abstract class DriverSessionTest extends ServerTest {
    /** Driver 402: on a break, finishing up, with an open, a waiting and a waiting-price order. */
    protected static final String BUSY_PHONE = "600100402";
    protected static final String BUSY_PIN = "4020";
    protected static final String BUSY_KEY = "device-key-402";
    /** Driver 403: free, with no orders. */
    protected static final String FREE_PHONE = "600100403";
    protected static final String FREE_PIN = "4030";
    protected static final String FREE_KEY = "device-key-403";

    /** Waits for the main screen's first status poll (the title carries the car). */
    protected static void waitForStatus(MainActivity main) {
        waitFor(() -> main.getSupportActionBar().getTitle().toString().startsWith("ATOS - "));
    }

    protected static GoogleMap map(MainActivity main) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.atos_preferences), Context.MODE_PRIVATE);
    }

    /** The latest dialog, once shown. */
    protected static Dialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the dialog shown now and returns the dialog. */
    protected static Dialog click(int buttonId) {
        Dialog dialog = dialog();
        View button = dialog.findViewById(buttonId);
        button.performClick();
        return dialog;
    }

    protected static String dialogMessage() {
        return ((android.widget.TextView) dialog().findViewById(R.id.tvDialogConfirmMessage)).getText().toString();
    }

    /** The activities started since the last look. */
    protected List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(next);
        }
        return started;
    }

    /** Sends a request to the stand-in as another device of the driver would; returns the HTTP status. */
    protected static int request(String method, String path, String token, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://primary.dispatch.example" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("X-AUTH-TOKEN", token);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }

    /** The stand-in's seed (other parts add their own entries to it). */
    protected static JSONObject seed() throws Exception {
        return new JSONObject(Files.readString(Path.of("stubs/server/data.json"), StandardCharsets.UTF_8));
    }

    protected static int seededOrders(String status) throws Exception {
        JSONArray orders = seed().getJSONArray("orders");
        int count = 0;
        for (int i = 0; i < orders.length(); i++) {
            if (status.equals(orders.getJSONObject(i).getString("status"))) {
                count++;
            }
        }
        return count;
    }
}
