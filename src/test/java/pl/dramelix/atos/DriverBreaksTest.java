package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.dramelix.atos.menu.MenuDriverActivity;

public class DriverBreaksTest extends DriverMenuBase {
    /** Takes the break from the driver menu, then ends it; the main screen's banner follows. */
    private void breakOnAndOff(int onLabel, int offLabel, int offQuestion, int banner) {
        MenuDriverActivity menu = driverMenu();
        tapAndConfirm(menu, onLabel);
        waitFor(menu::isFinishing);
        waitFor(() -> visible(backToMain(), banner));

        menu = driverMenu();
        tile(menu, offLabel).performClick();
        assertEquals(app.getString(offQuestion), dialogMessage());
        confirm();
        waitFor(menu::isFinishing);
        waitFor(() -> !visible(backToMain(), banner));
    }

    @Test
    public void breakOnAndOff() {
        login();
        breakOnAndOff(R.string.menu_driver_break_on, R.string.menu_driver_break_off, R.string.break_off_question, R.id.break_info);
    }

    @Test
    public void outOfCityBreakOnAndOffWithAnOpenOrder() {
        login("600100201", "2345", "device-key-2");
        breakOnAndOff(R.string.menu_driver_break_out_city_on, R.string.menu_driver_break_out_city_off,
                R.string.menu_driver_break_out_city_off_question, R.id.out_city_info);
    }

    @Test
    public void taxiStopBreakOnAndOff() {
        login();
        breakOnAndOff(R.string.menu_driver_break_taxi_stop_on, R.string.menu_driver_break_taxi_stop_off,
                R.string.menu_driver_break_taxi_stop_off_question, R.id.taxi_stop_info);
    }

    /** The server's refusals reach the driver as the menu's toasts, and no break starts. */
    @Test
    public void serverRefusesBreaks() {
        // After a break, the next one needs an order completed since; out of the city needs an
        // open order.
        login();
        MenuDriverActivity menu = driverMenu();
        tapAndConfirm(menu, R.string.menu_driver_break_on);
        waitFor(menu::isFinishing);
        backToMain();
        tapAndConfirm(driverMenu(), R.string.menu_driver_break_off);
        waitFor(() -> !AtosState.onBreak);
        tapConfirmAndExpectToast(R.string.menu_driver_break_on, R.string.break_minimum_orders);
        tapConfirmAndExpectToast(R.string.menu_driver_break_out_city_on, R.string.you_have_no_open_orders);
        assertFalse(AtosState.onBreak || AtosState.onBreakOutCity);

        // With an open order, neither the break nor the taxi stop starts.
        login("600100201", "2345", "device-key-2");
        tapConfirmAndExpectToast(R.string.menu_driver_break_on, R.string.you_have_open_orders);
        tapConfirmAndExpectToast(R.string.menu_driver_break_taxi_stop_on, R.string.you_have_open_orders);
        assertFalse(AtosState.onBreak || AtosState.onBreakTaxiStop);

        // Driver 103 has had today's two breaks: back from out of the city, a third is refused.
        login("600100202", "3456", "device-key-3");
        assertTrue(visible(main.get(), R.id.out_city_info));
        tapAndConfirm(driverMenu(), R.string.menu_driver_break_out_city_off);
        waitFor(() -> !AtosState.onBreakOutCity);
        tapConfirmAndExpectToast(R.string.menu_driver_break_on, R.string.break_limit);
        assertFalse(AtosState.onBreak);
    }

    /** While on one kind of break, the menu refuses the other breaks, priority and go to zone. */
    @Test
    public void menuRefusesOtherJobsDuringABreak() {
        // Driver 103's company settings offer go to zone (no automatic zone switching).
        login("600100202", "3456", "device-key-3");
        for (int label : new int[]{R.string.menu_driver_break_on, R.string.menu_driver_break_taxi_stop_on,
                R.string.menu_driver_use_priority, R.string.menu_driver_go_to_zone}) {
            ShadowToast.reset();
            MenuDriverActivity menu = driverMenu();
            tile(menu, label).performClick();
            assertEquals(app.getString(R.string.out_city), ShadowToast.getTextOfLatestToast());
            assertTrue(menu.isFinishing());
        }
    }
}
