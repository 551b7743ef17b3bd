/*
 * Drives the driver's zone screens against the server: picking a zone on the map, setting and
 * clearing a destination zone, stepping through the queue zone by zone, and listing drivers
 * outside the city. Each test logs in with helpers inherited from DriverMenuBase and opens a
 * screen from a driver-menu tile or directly. Replies arrive asynchronously, so each test waits
 * for the list adapter before it reads rows. It then clicks rows or buttons and checks the
 * dialogs, toasts, AtosState and the main screen's labels. The expected names, ids and counts are
 * those the server is seeded with.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import pl.dramelix.atos.menu.MenuDriverActivity;

public class DriverZonesTest extends DriverMenuBase {
    @Test
    public void goToZonePickedOnTheMap() {
        loginServiceDriver();
        tile(driverMenu(), R.string.menu_driver_go_to_zone).performClick();
        GoToZoneActivity goTo = started(GoToZoneActivity.class);
        RecyclerView list = goTo.findViewById(R.id.forward_to_zone_list);
        // The adapter is set only once the zone reply has arrived, so the rows are read after
        // waiting for it.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Centrum/Lublin (Aktualna)", "Północ/Lublin", "Południe/Lublin"), column(list, R.id.tv_zone_name));
        // A one-element array lets the getMapAsync callback hand the map back, since a local
        // captured by a lambda must be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) goTo.getSupportFragmentManager().findFragmentById(R.id.forward_to_zone_map)).getMapAsync(m -> map[0] = m);
        // Waiting on the marker count as well as the map gives the zone reply time to be drawn
        // before the polygon count is asserted.
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == 2);
        assertEquals(3, map[0].getPolygons().size());

        // Calls the map's polygon click listener directly with the polygon at index 1, which
        // corresponds to the second list row, the zone named in the expected dialog.
        map[0].getOnPolygonClickListener().onPolygonClick(map[0].getPolygons().get(1));
        assertEquals("Czy chcesz przejść do strefy Północ?", dialogMessage());
        confirm();
        waitForToast("Poprawna zmiana strefy!");
        assertTrue(goTo.isFinishing());
        assertEquals("2", AtosState.currentZone.zoneId);
        // The main screen shows the new zone as "#", the id, then the full zone name, and only
        // after its own reply, so the test waits for the text.
        waitFor(() -> text(backToMain(), R.id.tv_main_current_zone).equals("#2 Północ/Lublin"));
    }

    @Test
    public void destinationZoneSetAndCleared() {
        login();
        tile(driverMenu(), R.string.menu_driver_select_dest_zone).performClick();
        SelectDestZoneActivity select = started(SelectDestZoneActivity.class);
        RecyclerView list = select.findViewById(R.id.select_dest_zone_list);
        waitFor(() -> list.getAdapter() != null);
        // Row index 2 is the third zone, which later shows on the main screen as the arrow label.
        rows(list).get(2).performClick();
        confirm();
        waitForToast("Poprawnie ustawiono strefę docelową!");
        assertTrue(select.isFinishing());
        // The destination label is shown only while a destination is set, so its visibility is
        // what the test waits on.
        waitFor(() -> visible(backToMain(), R.id.tv_main_dest_zone));
        assertEquals("\u2192 Południe", text(main.get(), R.id.tv_main_dest_zone));

        tile(driverMenu(), R.string.menu_driver_select_dest_zone).performClick();
        select = started(SelectDestZoneActivity.class);
        select.findViewById(R.id.btn_clear_dest_zone).performClick();
        confirm();
        waitForToast("Poprawnie wyczyszczono strefę docelową!");
        // Clearing hides the label instead of emptying its text.
        waitFor(() -> !visible(backToMain(), R.id.tv_main_dest_zone));
    }

    @Test
    public void queueByZoneWithWaitingOrderButtons() {
        login("600100801", "8181", "device-key-801");
        QueueActivity queue = openQueue();
        RecyclerView list = queue.findViewById(R.id.rv_queue);
        // Both the list and the waiting-confirm button depend on the queue reply, so the test
        // waits for both.
        waitFor(() -> list.getAdapter() != null && visible(queue, R.id.queue_button_confirm_waiting));
        assertEquals(Arrays.asList("102", "181"), column(list, R.id.tv_line_1));
        assertEquals(Arrays.asList("#1 Centrum", "#2 Północ"), column(list, R.id.tv_current_zone));
        assertTrue(visible(queue, R.id.queue_button_confirm_price));

        View root = queue.findViewById(R.id.clQueue);
        // The unfiltered title is kept so the loop below can tell when a zone filter has taken
        // effect.
        String allZones = queue.getTitle().toString();
        // The zones arrive in their own reply; until then "Strefa >" has nothing to move to.
        waitFor(() -> {
            // "Strefa >" is pressed only while the title is unchanged, so once the first zone is
            // applied the loop stops pressing and cannot step past it.
            if (queue.getTitle().toString().equals(allZones)) {
                withText(root, "Strefa >").performClick();
            }
            return column(list, R.id.tv_line_1).equals(Arrays.asList("102"));
        });
        // With the first zone applied, only line "102" is listed and the title names that zone.
        assertEquals("Kolejka (Strefa: Centrum/Lublin)", queue.getTitle().toString());
        withText(root, "Strefa >").performClick();
        waitFor(() -> column(list, R.id.tv_line_1).equals(Arrays.asList("181")));
        withText(root, "< Strefa").performClick();
        waitFor(() -> column(list, R.id.tv_line_1).equals(Arrays.asList("102")));
        // "Odśwież" replaces the adapter with a new instance, so comparing references shows that
        // the refresh reply arrived.
        RecyclerView.Adapter<?> shown = list.getAdapter();
        withText(root, "Odśwież").performClick();
        waitFor(() -> list.getAdapter() != shown);

        // Both buttons start OpenOrdersActivity and differ only in the action string that
        // assertStartedAction checks.
        queue.findViewById(R.id.queue_button_confirm_waiting).performClick();
        assertStartedAction(app, OpenOrdersActivity.class, "8");
        queue.findViewById(R.id.queue_button_confirm_price).performClick();
        assertStartedAction(app, OpenOrdersActivity.class, "15");
    }

    @Test
    public void aQueueReplyAfterThePauseStartsNoCountdown() throws Exception {
        login();
        // The log position is taken before the screen starts, so only this test's queue requests
        // are counted.
        int from = serverLogSize();
        ActivityController<QueueActivity> queue = Robolectric.buildActivity(QueueActivity.class).setup();
        RecyclerView list = queue.get().findViewById(R.id.rv_queue);
        waitFor(() -> list.getAdapter() != null);
        withText(queue.get().findViewById(R.id.clQueue), "Odśwież").performClick();
        // Pausing right after the refresh makes that refresh's reply arrive at a paused screen.
        queue.pause();
        // The start's, the resume's and the refresh's requests reach the stand-in, and the last
        // replies the paused screen.
        waitFor(() -> queueRequests(from) == 3);
        // The sleeps let late replies land, and idling 16 seconds of looper time lets any
        // countdown posted by them fire; the count still being three shows that no further queue
        // request followed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Thread.sleep(1500);
        assertEquals(3, queueRequests(from));
    }

    /**
     * Counts the log lines from index from onward whose request path ends in the queue-get path.
     */
    private static long queueRequests(int from) {
        return serverLog(from).stream().filter(line -> line.endsWith("/driver/queue/get")).count();
    }

    @Test
    public void outsideQueueListsDriversOutOfTheCity() {
        login();
        tile(driverMenu(), R.string.menu_driver_outside_queue).performClick();
        OutsideQueueActivity outside = started(OutsideQueueActivity.class);
        RecyclerView list = outside.findViewById(R.id.rv_outside_queue);
        waitFor(() -> list.getAdapter() != null);
        // The no-drivers text stays hidden when the list has rows.
        assertFalse(visible(outside, R.id.tv_outside_no_drivers));
        assertEquals(Arrays.asList("103"), column(list, R.id.tv_outside_line_1));
        assertEquals(Arrays.asList("Poza miastem"), column(list, R.id.tv_outside_type));
        assertEquals(Arrays.asList("Północ"), column(list, R.id.tv_outside_zone));
        assertEquals(Arrays.asList("2026-12-17 09:30:00"), column(list, R.id.tv_outside_last_status));
    }
}
