/*
 * Robolectric tests that open each order list a driver can see and check what the seeded server
 * data makes it show. They cover tapped rows opening the order, planned times and tags, other
 * drivers' orders, masked phones, the cron queue's timed refresh and the history totals for a date
 * range. The cron tests advance the clock with pass. They then count
 * "/driver/orders/forwardedcron" requests in the stub log to tell whether the list is still
 * refreshing.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The order lists a driver opens: own open orders, planned, the company's, forwarded, cron and history. */
public class OrderListsTest extends OrderScreens {
    @Test
    public void myOpenOrdersListOpensTheTappedOrder() {
        click(login(), "openOrdersClick");
        OpenOrdersActivity list = next(OpenOrdersActivity.class);
        assertEquals(4, rows(list).size());
        row(list, "Narutowicza 5, Lublin").performClick();
        // Tapping the row opens the order screen with "601" as its order extra.
        assertEquals("601", waitForStarted(ShowOrderActivity.class).getStringExtra("order"));
    }

    @Test
    public void plannedListShowsTimeZoneAndTags() {
        click(login(), "plannedOrdersClick");
        String row = text(row(next(OpenOrdersActivity.class), "Północna"));
        assertTrue(row, row.contains("2026-12-24 10:30:00") && row.contains("Północ/Lublin") && row.contains("Kombi, Fotelik"));
    }

    @Test
    public void companyOpenListShowsOtherDriversOrders() {
        login();
        OpenOrdersActivity list = list("-3");
        assertTrue(text(row(list, "Droga Męczenników Majdanka 1, Lublin")).contains("102"));
        row(list, "Okopowa 3, Lublin");
    }

    @Test
    public void forwardedListsShowOrdersForwardedToMeAndByMe() {
        login();
        assertTrue(text(row(list("-4"), "Chodźki 9, Lublin")).contains("102"));
        String byMe = text(row(list("-5"), "Nadbystrzycka 20, Lublin"));
        // The forwarded-by-me row shows the phone masked as "60****000".
        assertTrue(byMe, byMe.contains("601") && byMe.contains("102") && byMe.contains("60****000"));
    }

    @Test
    public void cronListRefreshesAndClaimsAnOrder() {
        login();
        OpenOrdersActivity list = list("-6");
        row(list, "Okopowa 3, Lublin").performClick();
        // The neutral answer closes the question without claiming the order. After 16 seconds at
        // least two cron requests must be logged; two occurrences split the log into three pieces.
        answer(R.id.btnDialogConfirmNeutral);
        pass(Duration.ofSeconds(16));
        waitFor(() -> stubLog().split("/driver/orders/forwardedcron").length >= 3);
        row(list, "Okopowa 3, Lublin").performClick();
        answer(R.id.btnDialogConfirmPositive);
        waitForToast("Zlecenie zostało przypisane do Ciebie!");
        assertTrue(list.isFinishing());
        row(list("0"), "Okopowa 3, Lublin");
    }

    @Test
    public void cronListStopsRefreshingWhenLeft() {
        login();
        ActivityController<OpenOrdersActivity> cron = Robolectric.buildActivity(OpenOrdersActivity.class,
                new Intent(app, OpenOrdersActivity.class).setAction("-6")).setup();
        RecyclerView orders = cron.get().findViewById(R.id.orders_list);
        waitFor(() -> orders.getAdapter() != null);
        Object first = orders.getAdapter();
        pass(Duration.ofSeconds(16));
        // The refresh's reply arrives after the driver has left the list.
        cron.pause();
        waitFor(() -> orders.getAdapter() != first);
        pass(Duration.ofSeconds(16));
        list("0");
        // Occurrences are pieces minus one: a log holding two cron paths splits into three pieces,
        // one for the first load and one for the single refresh before leaving.
        assertEquals(2, stubLog().split("/driver/orders/forwardedcron").length - 1);
    }

    @Test
    public void historyBetweenTwoDatesShowsStatistics() {
        login();
        PickDatesActivity dates = start(PickDatesActivity.class, new Intent(app, PickDatesActivity.class));
        click(dates, "onDateStartClick");
        pick(2026, 11, 15);
        click(dates, "onDateEndClick");
        pick(2026, 11, 16);
        click(dates, "onSearchClick");
        OpenOrdersActivity history = next(OpenOrdersActivity.class);
        waitFor(() -> history.findViewById(R.id.progress).getVisibility() == android.view.View.GONE);
        // The seeded range yields two orders totalling 65.50zł, one of them counted as card, with
        // 25.50zł paid in cash.
        assertEquals("2", ((TextView) history.findViewById(R.id.tvOrderSum)).getText().toString());
        assertEquals("65.50zł", ((TextView) history.findViewById(R.id.tvOrderAmount)).getText().toString());
        assertEquals("1", ((TextView) history.findViewById(R.id.tvCardSum)).getText().toString());
        assertEquals("25.50zł", ((TextView) history.findViewById(R.id.tvCashAmount)).getText().toString());
        row(history, "Zamojska, Lublin");
    }
}
