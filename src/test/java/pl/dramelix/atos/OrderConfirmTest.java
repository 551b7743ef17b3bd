/*
 * Robolectric tests that walk a logged-in driver through confirming, rejecting, timing and
 * repricing seeded orders by tapping the app's own screens and dialogs, then read the order lists
 * to see what the server recorded. Each test starts from a login or the order menu and steps
 * through the screens in the order the app opens them. It waits for a screen to finish before it
 * checks a list row. The tests share state only through the server's seeded orders, so each one
 * expects the seed as it stands at login.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.dramelix.atos.menu.MenuOrderActivity;

/** Confirming or rejecting a waiting order, the arrival time of a market order, confirming a priced order. */
public class OrderConfirmTest extends OrderScreens {
    @Test
    public void confirmAWaitingOrderFromTheOrderMenu() {
        MenuOrderActivity menu = menu();
        tile(menu, R.string.menu_confirm_order);
        dialog();
        assertFalse("the menu closed under its own question", menu.isFinishing());
        answer(R.id.btnDialogConfirmPositive);
        ConfirmOrderActivity confirm = next(ConfirmOrderActivity.class);
        waitForFinish(confirm);
        // Confirming moves the order into list "0", whose row then carries the status text
        // "Przydzielone".
        assertTrue(text(row(list("0"), "Okopowa 3, Lublin")).contains("Przydzielone"));
    }

    @Test
    public void rejectAWaitingOrderPassesItToAnotherDriver() {
        click(login(), "buttonConfirmClick");
        OpenOrdersActivity waiting = next(OpenOrdersActivity.class);
        row(waiting, "Okopowa 3, Lublin").performClick();
        answer(R.id.btnDialogConfirmNegative);
        waitForToast("OK!");
        assertTrue(waiting.isFinishing());
        // Rejecting hands the order on: the waiting list closes, and the company list "-3" shows
        // the order under driver 102.
        assertTrue(text(row(list("-3"), "Okopowa 3, Lublin")).contains("102"));
    }

    @Test
    public void arrivalTimeOfAMarketOrder() {
        login();
        ShowOrderActivity show = start(ShowOrderActivity.class, new Intent(app, ShowOrderActivity.class).putExtra("order", "602"));
        waitFor(() -> show.findViewById(R.id.btnShowOrderConfirmArrival).isShown());
        click(show, R.id.btnShowOrderConfirmArrival);
        ConfirmOrderActivity confirm = next(ConfirmOrderActivity.class);
        waitFor(() -> confirm.findViewById(R.id.btnConfirm30).isEnabled());
        // Two picks of 0:00 through the setTime picker leave the label at the next day's midnight,
        // which is tomorrow's date followed by 00:00.
        for (int i = 0; i < 2; i++) {
            click(confirm, "setTime");
            pick(0, 0);
        }
        assertEquals(java.time.LocalDate.now().plusDays(1) + " 00:00", shown(confirm, R.id.tvConfirmDate));
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // The expected time is now plus 1,800,000 ms (30 minutes), formatted to the minute both
        // before and after the click. If the click crosses a minute, say from 10:14:59 to
        // 10:15:00, then both 10:44 and 10:45 are accepted.
        String before = minutes.format(new Date(System.currentTimeMillis() + 1800000));
        click(confirm, R.id.btnConfirm30);
        String arrival = shown(confirm, R.id.tvConfirmDate);
        assertTrue(arrival, arrival.equals(before) || arrival.equals(minutes.format(new Date(System.currentTimeMillis() + 1800000))));
        click(confirm, R.id.btnConfirm);
        waitForFinish(confirm);
        // A fresh screen for order 602 must show the same arrival, so the chosen time outlived the
        // first screen.
        ConfirmOrderActivity again = start(ConfirmOrderActivity.class, new Intent(app, ConfirmOrderActivity.class).putExtra("order", "602"));
        waitFor(() -> again.findViewById(R.id.btnConfirm).isEnabled());
        assertEquals(arrival, shown(again, R.id.tvConfirmDate));
    }

    @Test
    public void confirmAPricedOrderAfterChangingRouteAndPrice() {
        click(login(), "buttonConfirmPriceClick");
        row(next(OpenOrdersActivity.class), "Zamojska, Lublin").performClick();
        ConfirmOrderPriceActivity confirm = next(ConfirmOrderPriceActivity.class);
        waitFor(() -> shown(confirm, R.id.etUpdateAddressPickup).equals("Zamojska"));
        type(confirm, R.id.etUpdateAddressDestination, "Chodźki 4");
        click(confirm, R.id.btnUpdateAddress);
        // Distances and the amount field use a decimal comma, so "35" is shown as "35,00", while
        // the list row later shows "35.00zł".
        waitFor(() -> shown(confirm, R.id.tvUpdateAddressDistance).equals("2,89 km"));
        // After repricing, the map still holds exactly one route polyline, so updating the price
        // does not draw the route again.
        assertEquals(1, map(confirm, R.id.mapShowOrderConfirmPrice).getPolylines().size());
        type(confirm, R.id.etUpdateAddressAmount, "35");
        click(confirm, R.id.btnUpdatePrice);
        waitFor(() -> shown(confirm, R.id.etUpdateAddressAmount).equals("35,00"));
        assertEquals(2, map(confirm, R.id.mapShowOrderConfirmPrice).getMarkers().size());
        assertEquals(1, map(confirm, R.id.mapShowOrderConfirmPrice).getPolylines().size());
        click(confirm, R.id.btnConfirmPrice);
        answer(R.id.btnDialogConfirmPositive);
        waitForFinish(confirm);
        String row = text(row(list("0"), "Zamojska, Lublin"));
        assertTrue(row, row.contains("Chodźki 4, Lublin") && row.contains("35.00zł"));
    }
}
