/*
 * Robolectric tests that create orders through the app's screens (plain, for a cashless client,
 * and with a confirmed price) and set the price of an existing open order. They check the result
 * in list "0" or on the order's own screen. The cashless case does not run the verification
 * screen; it feeds that screen's result straight back to the new-order screen. The priced case
 * seeds the driver's last location, so the pickup and the route start from known coordinates.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.List;
import java.util.Locale;

/** New orders (plain, for a cashless client, priced) and setting the price of an open order. */
public class OrderCreateTest extends OrderScreens {
    @Test
    public void newOrderFromTheMainScreen() {
        click(login(), "orderStartClick");
        answer(R.id.btnDialogConfirmPositive);
        NewOrderActivity order = next(NewOrderActivity.class);
        // The phone is typed with a space and a dash, "600 444-555", yet the row is found as
        // "600444555", so the order keeps only the digits.
        type(order, R.id.etNewOrderPhone, "600 444-555");
        click(order, "createOrder");
        waitForToast(app.getString(R.string.order_created));
        assertTrue(order.isFinishing());
        assertTrue(text(row(list("0"), "600444555")).contains("Krakowskie Przedmieście, Lublin"));
    }

    @Test
    public void newOrderForACashlessClient() {
        click(login(), "orderStartClick");
        answer(R.id.btnDialogConfirmPositive);
        NewOrderActivity order = next(NewOrderActivity.class);
        type(order, R.id.etNewOrderPhone, "600444555");
        click(order, R.id.cbNewOrderCashless);
        click(order, "createOrder");
        Intent verify = waitForStarted(CashlessVerifyActivity.class);
        assertEquals("600444555", verify.getStringExtra("phone"));
        // Hands back client 601, "Hurtownia Lis", with an empty card as the verification result.
        // The order is created only after this, and its row's badge then shows the label as
        // "Hurtownia Lis (Firmy)".
        shadowOf(order).receiveResult(verify, Activity.RESULT_OK,
                new Intent().putExtra("clientId", "601").putExtra("clientLabel", "Hurtownia Lis").putExtra("card", ""));
        waitForToast(app.getString(R.string.order_created));
        assertTrue(text(row(list("0"), "600444555")).contains(app.getString(R.string.cashless_badge_client, "Hurtownia Lis (Firmy)")));
    }

    @Test
    public void newPricedOrderWithSuggestionsRouteAndPrice() {
        MainActivity main = loginMaskedPriceDriver();
        // The last known location becomes the pickup: the field fills with "Narutowicza, Lublin",
        // and the drawn route starts at 51.245, 22.558.
        AtosState.lastLocationLat = 51.245;
        AtosState.lastLocationLong = 22.558;
        // In confirmed-price mode a new order starts with its price.
        click(main, "orderStartClick");
        answer(R.id.btnDialogConfirmPositive);
        OrderPriceActivity price = next(OrderPriceActivity.class);
        waitFor(() -> shown(price, R.id.etNewOrderPriceAddressPickup).equals("Narutowicza, Lublin"));
        type(price, R.id.etNewOrderPricePhone, "600123456");
        AutoCompleteTextView dest = price.findViewById(R.id.etNewOrderPriceAddressDestination);
        type(price, R.id.etNewOrderPriceAddressDestination, "Lip");
        // Typing "Lip" must open the suggestion popup, and its first two entries are checked in
        // order before the first one is chosen.
        waitFor(dest::isPopupShowing);
        assertEquals("Lipowa 12, Lublin", dest.getAdapter().getItem(0).toString());
        assertEquals("Lipowa, Lublin", dest.getAdapter().getItem(1).toString());
        dest.setListSelection(0);
        dest.performCompletion();
        GoogleMap map = map(price, R.id.mapShowOrderNewOrderPrice);
        // One marker must appear once the destination is chosen, before the route is asked for.
        waitFor(() -> map.getMarkers().size() == 1);
        click(price, R.id.btnNewOrderPriceUpdateAddress);
        waitFor(() -> !map.getPolylines().isEmpty());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(51.245, route.get(0).latitude, 1e-6);
        assertEquals(22.558, route.get(0).longitude, 1e-6);
        // The route ends at the destination point 51.247, 22.556, compared within 1e-6 degrees,
        // and its length shows as "0,36 km".
        assertEquals(51.247, route.get(route.size() - 1).latitude, 1e-6);
        assertEquals(22.556, route.get(route.size() - 1).longitude, 1e-6);
        assertEquals("0,36 km", shown(price, R.id.tvNewOrderPriceAddressDistance));
        String amount = shown(price, R.id.etNewOrderPriceAddressAmount);
        click(price, R.id.btnNewOrderPrice);
        answer(R.id.btnDialogConfirmPositive);
        waitForToast(app.getString(R.string.order_created));
        String row = text(row(list("0"), "Narutowicza, Lublin|Dokąd:|Lipowa 12, Lublin"));
        // The amount's decimal comma becomes a dot before parsing: a field showing "12,50" becomes
        // 12.5, and the row is searched for that value formatted as "%.2fzł" in the default
        // locale.
        assertTrue(row, row.contains(String.format(Locale.getDefault(), "%.2fzł", Double.parseDouble(amount.replace(',', '.')))));
    }

    @Test
    public void setPriceOfAnOpenOrder() {
        tile(menu(), R.string.set_price);
        row(next(OpenOrdersActivity.class), "Narutowicza 5, Lublin").performClick();
        OrderPriceActivity price = next(OrderPriceActivity.class);
        // The order's saved destination "Lipowa" must load before the route update, and the price
        // button shows only after that update.
        waitFor(() -> shown(price, R.id.etNewOrderPriceAddressDestination).equals("Lipowa"));
        click(price, R.id.btnNewOrderPriceUpdateAddress);
        waitFor(() -> price.findViewById(R.id.btnNewOrderPrice).isShown());
        String amount = shown(price, R.id.etNewOrderPriceAddressAmount);
        click(price, R.id.btnNewOrderPrice);
        answer(R.id.btnDialogConfirmPositive);
        waitForToast(app.getString(R.string.order_updated));
        ShowOrderActivity show = next(ShowOrderActivity.class);
        waitFor(() -> show.findViewById(R.id.llShowOrderPayment).isShown());
        // The payment amount is compared after trimming and dropping "zł", so a field of "12,50"
        // matches a shown "12.50zł".
        assertEquals(amount.replace(',', '.'), shown(show, R.id.tvShowOrderPaymentAmount).trim().replace("zł", ""));
    }
}
