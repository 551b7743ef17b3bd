/*
 * Robolectric tests that move order 601 (found by its "Narutowicza 5, Lublin" row) through
 * arrival, pickup, completion and cancellation, from the order menu or the main screen, and then
 * check list "0". The blacklist cases can be seen only in the stub server's log, which is read
 * repeatedly until the expected line appears.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import pl.dramelix.atos.adapter.OrderAdapter;

/** On my way, pickup, complete, cancel, and complete or cancel with the client blacklisted. */
public class OrderLifecycleTest extends OrderScreens {
    /** Picks the order 601 from the list a menu tile opened and answers the question with {@code button}. */
    private OpenOrdersActivity onOrder601(int tile, int button) {
        tile(menu(), tile);
        OpenOrdersActivity list = next(OpenOrdersActivity.class);
        row(list, "Narutowicza 5, Lublin").performClick();
        answer(button);
        return list;
    }

    @Test
    public void onMyWayToTheClient() {
        // Starting the drive makes "Dojazd" the row's first field.
        waitForFinish(onOrder601(R.string.menu_order_onmyway, R.id.btnDialogConfirmPositive));
        assertTrue(text(row(list("0"), "Narutowicza 5, Lublin")).startsWith("Dojazd|"));
    }

    @Test
    public void atThePickupAddress() {
        waitForFinish(onOrder601(R.string.menu_order_notify, R.id.btnDialogConfirmPositive));
        assertTrue(text(row(list("0"), "Narutowicza 5, Lublin")).startsWith("W drodze|"));
        // One row reused for every order, twice round: red only while it shows the order in progress.
        RecyclerView orders = list("0").findViewById(R.id.orders_list);
        OrderAdapter adapter = (OrderAdapter) orders.getAdapter();
        OrderAdapter.OrderViewHolder row = adapter.createViewHolder(orders, 0);
        // With n orders the loop binds indices 0 to n-1 twice into the same holder, so a red
        // background left over from one order would carry to the next. The background must be
        // present exactly when the row reads "W drodze".
        for (int i = 0; i < 2 * adapter.getItemCount(); i++) {
            adapter.bindViewHolder(row, i % adapter.getItemCount());
            assertEquals(text(row.itemView).startsWith("W drodze|"), row.itemView.getBackground() != null);
        }
    }

    @Test
    public void completeFromTheMainScreen() {
        click(login(), "orderStopClick");
        // Stopping from the main screen needs the auxiliary answer to reach the list.
        answer(R.id.btnDialogConfirmAux);
        OpenOrdersActivity list = next(OpenOrdersActivity.class);
        row(list, "Narutowicza 5, Lublin").performClick();
        answer(R.id.btnDialogConfirmPositive);
        waitForFinish(list);
        assertFalse(texts(list("0")).toString().contains("Narutowicza 5, Lublin"));
        // One of the four seeded rows is gone, which leaves three.
        assertEquals(3, rows(list("0")).size());
    }

    @Test
    public void cancelFromTheOrderMenu() {
        waitForFinish(onOrder601(R.string.menu_order_cancel, R.id.btnDialogConfirmPositive));
        assertEquals(3, rows(list("0")).size());
    }

    @Test
    public void cancelAndBlacklistTheClientForMeOnly() {
        onOrder601(R.string.menu_order_cancel_blacklist, R.id.btnDialogConfirmPositive);
        // Two positive answers blacklist the client for this driver only, with an end time. The
        // next test's two auxiliary answers blacklist the client for all drivers, permanently.
        answer(R.id.btnDialogConfirmPositive);
        waitFor(() -> stubLog().contains("Blacklist: 600123456 for driver 601, until "));
        assertEquals(3, rows(list("0")).size());
    }

    @Test
    public void completeAndBlacklistTheClientForAllPermanently() {
        onOrder601(R.string.menu_order_complete_blacklist, R.id.btnDialogConfirmAux);
        answer(R.id.btnDialogConfirmAux);
        waitFor(() -> stubLog().contains("Blacklist: 600123456 for all drivers, permanent"));
        assertEquals(3, rows(list("0")).size());
    }
}
