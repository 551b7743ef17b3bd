package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import pl.dramelix.atos.menu.MenuOrderActivity;

/** The rules and refusals the order jobs rest on. */
public class OrderRulesTest extends OrderScreens {
    @Test
    public void routeAndPriceRefusals() {
        login();
        OrderPriceActivity price = start(OrderPriceActivity.class, new Intent(app, OrderPriceActivity.class));
        type(price, R.id.etNewOrderPricePhone, "600123456");
        type(price, R.id.etNewOrderPriceAddressPickup, "Lipowa 3");
        type(price, R.id.etNewOrderPriceAddressDestination, "Wiejska 1");
        click(price, R.id.btnNewOrderPriceUpdateAddress);
        assertEquals(app.getString(R.string.route_invalid_destination_new_order), dialogMessage());
        assertEquals(app.getString(R.string.route_invalid_destination_new_order),
                ((EditText) price.findViewById(R.id.etNewOrderPriceAddressDestination)).getError().toString());
        answer(R.id.btnDialogConfirmPositive);
        assertFalse(price.findViewById(R.id.btnNewOrderPrice).isShown());

        ConfirmOrderPriceActivity confirm = start(ConfirmOrderPriceActivity.class,
                new Intent(app, ConfirmOrderPriceActivity.class).putExtra("order", "611"));
        waitFor(() -> shown(confirm, R.id.etUpdateAddressAmount).equals("30,00"));
        type(confirm, R.id.etUpdateAddressAmount, "0");
        click(confirm, R.id.btnUpdatePrice);
        assertEquals(app.getString(R.string.invalid_amount_alert), dialogMessage());
        answer(R.id.btnDialogConfirmPositive);
        assertEquals("30,00", shown(confirm, R.id.etUpdateAddressAmount));

        OrderPriceActivity priced = start(OrderPriceActivity.class, new Intent(app, OrderPriceActivity.class).putExtra("order", "640"));
        assertEquals(app.getString(R.string.set_price_not_available), dialogMessage());
        answer(R.id.btnDialogConfirmPositive);
        assertTrue(priced.isFinishing());
    }

    @Test
    public void forwardRefusals() {
        login();
        ForwardToZoneTagsActivity tags = start(ForwardToZoneTagsActivity.class, new Intent(app, ForwardToZoneTagsActivity.class)
                .putExtra("orderId", "601").putExtra("zoneId", "3").putExtra("zoneName", "Południe").putExtra("zoneNumber", "3")
                .putExtra("forwardOrderMode", "normal"));
        waitFor(() -> tags.findViewById(R.id.buttonForwardTags).isEnabled());
        click(tags, R.id.buttonForwardTags);
        answer(R.id.btnDialogConfirmPositive);
        assertEquals("Brak wolnego kierowcy w tej strefie.", dialogMessage());
        answer(R.id.btnDialogConfirmNeutral);
        assertTrue(tags.findViewById(R.id.buttonForwardTags).isEnabled());
        assertTrue(text(row(list("0"), "Narutowicza 5, Lublin")).startsWith("Przydzielone|"));
        ForwardToZoneTagsActivity gone = start(ForwardToZoneTagsActivity.class, new Intent(app, ForwardToZoneTagsActivity.class)
                .putExtra("orderId", "999").putExtra("zoneId", "3"));
        waitFor(() -> gone.findViewById(R.id.buttonForwardTags).isEnabled());
        assertTrue(((android.view.ViewGroup) gone.findViewById(R.id.lvForwardTags)).getChildCount() > 0);

        ForwardUpdateAddress address = start(ForwardUpdateAddress.class, new Intent(app, ForwardUpdateAddress.class)
                .putExtra("order", "603").putExtra("forwardOrderMode", "quick"));
        type(address, R.id.etUpdateAddressStreet, "Wiejska 1");
        click(address, "updateConfirm");
        waitForToast("Nie znaleziono adresu.");
        assertEquals("", shown(address, R.id.etUpdateAddressStreet));
    }

    @Test
    public void aCronOrderGoesToTheFirstDriverWhoClaimsIt() {
        login();
        OpenOrdersActivity first = list("-6");
        OpenOrdersActivity second = list("-6");
        row(first, "Okopowa 3, Lublin").performClick();
        answer(R.id.btnDialogConfirmPositive);
        waitFor(first::isFinishing);
        row(second, "Okopowa 3, Lublin").performClick();
        answer(R.id.btnDialogConfirmPositive);
        assertEquals(app.getString(R.string.claim_order_failed), dialogMessage());
    }

    @Test
    public void planWizardRefusesAPastTimeAndALongAdvance() {
        login();
        PlanOrderActivity plan = start(PlanOrderActivity.class, new Intent(app, PlanOrderActivity.class).putExtra("order", "601"));
        waitFor(() -> plan.findViewById(R.id.etStep1PlannedDate) != null);
        click(plan, R.id.etStep1PlannedDate);
        pick(2020, 0, 1);
        click(plan, R.id.etStep1PlannedTime);
        pick(8, 0);
        click(plan, "goNextStep");
        assertTrue(dialog().isShowing() && plan.findViewById(R.id.etStep1PlannedDate).isShown());
        dialog().dismiss();
        click(plan, R.id.etStep1PlannedDate);
        pick(2099, 0, 1);
        click(plan, "goNextStep");
        type(plan, R.id.etStep2AdvanceTIme, "90");
        click(plan, "goNextStep");
        assertTrue(dialog().isShowing() && plan.findViewById(R.id.etStep2AdvanceTIme).isShown());
    }

    @Test
    public void aBlacklistedClientCannotBeOrderedAgain() {
        tile(menu(), R.string.menu_order_cancel_blacklist);
        row(next(OpenOrdersActivity.class), "Narutowicza 5, Lublin").performClick();
        answer(R.id.btnDialogConfirmPositive);
        answer(R.id.btnDialogConfirmPositive);
        waitFor(() -> stubLog().contains("Blacklist: 600123456"));
        NewOrderActivity order = start(NewOrderActivity.class, new Intent(app, NewOrderActivity.class));
        type(order, R.id.etNewOrderPhone, "600123456");
        click(order, "createOrder");
        waitForToast(app.getString(R.string.result_success_false));
        assertFalse(order.isFinishing());
    }

    @Test
    public void rejectingFromTheOrderMenuClosesItOnlyAfterTheAnswer() {
        MenuOrderActivity menu = menu();
        tile(menu, R.string.menu_confirm_order);
        dialog();
        assertFalse(menu.isFinishing());
        answer(R.id.btnDialogConfirmNegative);
        waitForToast("OK!");
        assertTrue(menu.isFinishing());
    }

    @Test
    public void missingRecordingsAndUnknownAddressesAreReported() {
        login();
        start(PlaybackActivity.class, new Intent(app, PlaybackActivity.class).putExtra("orderId", "602"));
        waitForToast(app.getString(R.string.no_recordings_available));
        OrderEditActivity edit = start(OrderEditActivity.class, new Intent(app, OrderEditActivity.class).putExtra("order", "601"));
        waitFor(() -> shown(edit, R.id.etOrderEditPickup).equals("Narutowicza"));
        type(edit, R.id.etOrderEditPickup, "Wiejska 1");
        click(edit, "editUpdate");
        waitForToast("Nie znaleziono adresu odbioru.");
        assertTrue(edit.isFinishing());
    }
}
