/*
 * Checks what the driver-menu status tiles change. Priority moves an entry to the head of the
 * queue with a reason label, finishing up shows a banner, and the class and outside switches
 * change the main screen. Each tile also closes the menu.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Arrays;

import pl.dramelix.atos.menu.MenuDriverActivity;

public class DriverStatusTest extends DriverMenuBase {
    @Test
    public void priorityPutsTheDriverFirstInTheQueue() {
        login();
        MenuDriverActivity menu = driverMenu();
        tile(menu, R.string.menu_driver_use_priority).performClick();
        assertEquals(app.getString(R.string.use_priority_question), dialogMessage());
        confirm();
        waitForToast("OK!");
        waitFor(menu::isFinishing);

        QueueActivity queue = openQueue();
        RecyclerView list = queue.findViewById(R.id.rv_queue);
        // The queue fills only after its own request, so the test waits until both entries are
        // present before reading the rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("101", "102"), column(list, R.id.tv_line_1));
        // Only the first row carries a reason; the second hides the view entirely (GONE, not just
        // empty).
        assertEquals("Priorytet", column(list, R.id.tv_reason).get(0));
        assertEquals(View.VISIBLE, rows(list).get(0).findViewById(R.id.tv_reason).getVisibility());
        assertEquals(View.GONE, rows(list).get(1).findViewById(R.id.tv_reason).getVisibility());
    }

    @Test
    public void finishingUpShowsTheMainBanner() {
        login();
        MenuDriverActivity menu = driverMenu();
        // This tile asks no question: the menu is already finishing right after the click, and the
        // toast is waited for afterwards.
        tile(menu, R.string.menu_driver_finishing_up).performClick();
        assertTrue(menu.isFinishing());
        waitForToast(R.string.ok);
        waitFor(() -> visible(backToMain(), R.id.finishing_up_info));
    }

    @Test
    public void driverClassSwitchesToReserveAndBack() {
        login();
        MenuDriverActivity menu = driverMenu();
        tile(menu, R.string.menu_driver_switch_class_reserve).performClick();
        // The confirmation dialog reuses the tile's own label as its message.
        assertEquals(app.getString(R.string.menu_driver_switch_class_reserve), dialogMessage());
        confirm();
        waitForToast(R.string.ok);
        waitFor(() -> visible(backToMain(), R.id.tv_main_reserve));

        // Switching back to the normal class confirms the same way and hides the reserve label
        // again.
        tapAndConfirm(driverMenu(), R.string.menu_driver_switch_class_normal);
        waitFor(() -> !visible(backToMain(), R.id.tv_main_reserve));
    }

    @Test
    public void outsideSwitchChangesTheTariffShown() {
        MainActivity activity = login();
        assertEquals(app.getString(R.string.menu_driver_switch_inside), text(activity, R.id.tvCurrentOutside));
        MenuDriverActivity menu = driverMenu();
        tile(menu, R.string.menu_driver_switch_outside).performClick();
        // The outside switch is checked without waiting: the menu closes, the main screen's label
        // changes at once, and a new menu offers the opposite tile.
        assertTrue(menu.isFinishing());
        assertEquals(app.getString(R.string.menu_driver_switch_outside), text(backToMain(), R.id.tvCurrentOutside));
        assertTrue(hasTile(driverMenu(), R.string.menu_driver_switch_inside));
    }
}
