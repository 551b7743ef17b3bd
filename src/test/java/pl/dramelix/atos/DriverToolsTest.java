/*
 * Tests the driver-menu tools that show web pages, run a load test or report diagnostics: the
 * manual and calendar WebViews, the network test's batched queue requests, and the debug screen
 * with its location counters and recording playback. WebView pages are not rendered here. The
 * tests either pass requests to the screen's WebViewClient themselves or fetch the loaded URL
 * directly.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DriverToolsTest extends DriverMenuBase {
    /** What the WebView does for a page: asks its client, then reads the stream it gets. */
    private static String load(WebView web, String url) throws IOException {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The request mimics a main-frame GET with no headers or gesture. The client must
        // intercept it, since a null response would end the test with an exception.
        WebResourceResponse response = client.shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void manualPagesFetchedWithTheManualKey() throws IOException {
        login();
        tile(driverMenu(), R.string.menu_manual).performClick();
        ManualActivity manual = started(ManualActivity.class);
        WebView web = manual.findViewById(R.id.wvCalendar);
        // The start page's URL is read with no wait, so the manual sets it while the screen is
        // being started.
        String start = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://primary.dispatch.example/manual/kierowca?key=&page=start", start);
        String page = load(web, start);
        assertTrue(page, page.contains("<h1>Instrukcja kierowcy</h1>"));
        // Other manual pages are served through the same client, chosen by their page parameter.
        assertTrue(load(web, "https://primary.dispatch.example/manual/kierowca?key=&page=przerwy").contains("<h1>Przerwy</h1>"));
        // A link that carries another key is fetched with the driver's own.
        assertTrue(load(web, "https://primary.dispatch.example/manual/kierowca?key=old&page=przerwy").contains("<h1>Przerwy</h1>"));
        assertFalse(manual.isFinishing());
    }

    @Test
    public void calendarShowsThePlannedOrders() throws IOException {
        login("600100601", "6011", "device-key-601");
        tile(driverMenu(), R.string.menu_driver_calendar).performClick();
        CalendarActivity calendar = started(CalendarActivity.class);
        WebView web = calendar.findViewById(R.id.wvCalendar);
        // The calendar's URL is not yet set when the screen starts, so the test waits until the
        // WebView has been given one.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://primary.dispatch.example/calendar/601", url);
        // The WebView fetches the page itself, without the session's token.
        String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<li>2026-12-24 10:30 \u2013 Północna"));
    }

    @Test
    public void networkTestSendsQueueRequestsInBatches() {
        // The network-test tile is used with the service company's driver.
        loginServiceDriver();
        tile(driverMenu(), R.string.menu_network_test).performClick();
        NetworkTestActivity test = started(NetworkTestActivity.class);
        EditText log = test.findViewById(R.id.etNetworkTestLog);
        // An empty count is refused, and the test can be started again.
        ((EditText) test.findViewById(R.id.etRequestCount)).setText("");
        test.findViewById(R.id.btnStartTest).performClick();
        // The refusal is written to the log, naming the empty value, and the start button remains
        // usable for a second run.
        assertEquals("Invalid request count: \n", log.getText().toString());
        ((EditText) test.findViewById(R.id.etRequestCount)).setText("5");
        ((EditText) test.findViewById(R.id.etConcurrentCount)).setText("2");
        test.findViewById(R.id.btnStartTest).performClick();
        // The cancel button is enabled while the run is going.
        assertTrue(test.findViewById(R.id.btnCancelTest).isEnabled());
        waitFor(() -> log.getText().toString().contains("TEST END"));
        String text = log.getText().toString();
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts every occurrence, including one at the very end of the log: five requests give
        // five OKs.
        assertEquals(5, text.split(" OK\n", -1).length - 1);
        // Five requests run two at a time make batches of 2, 2 and 1, so three batch markers.
        assertEquals(3, text.split("START BATCH", -1).length - 1);
        assertTrue(test.findViewById(R.id.btnStartTest).isEnabled());
    }

    @Test
    public void debugShowsLocationCountersAndPlaysTheRecording() throws IOException {
        login();
        // As the GPS service counts its position updates.
        AtosState.locationUpdates = 7;
        AtosState.locationUpdatesSuccess = 6;
        AtosState.locationUpdatesFail = 1;
        // The debug screen opens from the main screen's options menu, not from the driver menu.
        shadowOf(main.get()).clickMenuItem(R.id.main_menu_debug);
        DebugActivity debug = started(DebugActivity.class);
        assertEquals("7", text(debug, R.id.tvUpdateCount));
        assertEquals("6", text(debug, R.id.tvUpdateSuccessCount));
        assertEquals("1", text(debug, R.id.tvUpdateFailCount));

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "atos_recording.ogg");
        // Registering the file's data source with the shadow player, with a 500 ms duration, lets
        // playback of the saved recording prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every player the screen creates is collected, so the test can check that one of them is
        // playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        withText(debug.findViewById(R.id.clDebug), "Test nagrania").performClick();
        // The recording waits for the driver to allow storage access.
        ShadowActivity.PermissionsRequest request = waitForPermissionRequest(debug);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission does not call the activity back, so the result is delivered by
        // hand with the request's own code.
        debug.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> !players.isEmpty() && players.get(0).isPlaying());
        byte[] saved = Files.readAllBytes(file.toPath());
        // The saved file starts with RIFF and is a 44-byte header followed by 8000 bytes of data.
        assertEquals("RIFF", new String(saved, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(44 + 8000, saved.length);
    }

    private ShadowActivity.PermissionsRequest waitForPermissionRequest(DebugActivity debug) {
        // Waits until the debug screen has asked for a permission, then returns that request.
        waitFor(() -> shadowOf(debug).getLastRequestedPermission() != null);
        return shadowOf(debug).getLastRequestedPermission();
    }
}
