/*
 * Robolectric tests that walk the cashless screens end to end and check the result through the
 * saved order (order()) and the log (stubLog()). For a new order, NewOrderActivity starts
 * CashlessVerifyActivity for a result and gets the chosen client back. For an existing order, the
 * verify screen assigns the client itself. CashlessCloseActivity closes an order at its price,
 * adds a blacklist entry, hands off to the fiscal receipt, or releases the order to card. Every
 * test calls login first, and the list helpers need candidates before select, because rows exist
 * only once the list has been laid out.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pl.dramelix.atos.utils.CashlessUtils;

/** Cashless clients: finding and assigning one, closing a cashless order, releasing it to cash or card. */
public class CashlessTest extends MoneyTest {
    /** The candidate rows after a layout pass (Robolectric draws no frames by itself). */
    private static RecyclerView candidates(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.rvCashlessCandidates);
        // The adapter fills only after the search response arrives. Measuring before that would
        // lay out an empty list and give no child rows.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // A fixed, exact 1080x1920 size is enough room to bind every candidate used here. Without
        // this pass, getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static Button select(RecyclerView list, int row) {
        // row is an index among the laid-out child views, not an adapter position. The two agree
        // only while all rows fit on screen, as the three candidates here do.
        return list.getChildAt(row).findViewById(R.id.btnCandidateSelect);
    }

    @Test
    public void findsClientForNewOrder() {
        login();
        NewOrderActivity newOrder = start(NewOrderActivity.class);
        ((EditText) newOrder.findViewById(R.id.etNewOrderPhone)).setText("600 700 700");
        ((CheckBox) newOrder.findViewById(R.id.cbNewOrderCashless)).setChecked(true);
        click(newOrder, app.getString(R.string.new_order));
        // The phone was typed with spaces, "600 700 700", and the verify screen must receive it
        // with the spaces removed, "600700700".
        ShadowActivity.IntentForResult verify = shadowOf(newOrder).getNextStartedActivityForResult();
        assertEquals("600700700", verify.intent.getStringExtra("phone"));

        // Robolectric records started activities but does not launch them, so the captured intent
        // is replayed into a real screen.
        CashlessVerifyActivity screen = start(CashlessVerifyActivity.class, verify.intent);
        RecyclerView list = candidates(screen);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Adam Nowicki", ((TextView) list.getChildAt(0).findViewById(R.id.tvCandidateName)).getText().toString());
        // The expected text is built with CashlessUtils.formatAmount(200), so the check follows
        // the app's own amount formatting.
        assertEquals(app.getString(R.string.cashless_limit_left, CashlessUtils.formatAmount(200)),
                ((TextView) list.getChildAt(0).findViewById(R.id.tvCandidateLimit)).getText().toString());
        select(list, 0).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("700", result.getStringExtra("clientId"));

        // This hands the result back as onActivityResult would, and the new order screen then
        // shows the name with the company in brackets.
        shadowOf(newOrder).receiveResult(verify.intent, Activity.RESULT_OK, result);
        assertEquals(app.getString(R.string.cashless_selected_client, "Adam Nowicki (Alfa sp. z o.o.)"),
                text(newOrder, R.id.tvNewOrderCashlessClient));
    }

    @Test
    public void assignsClientToExistingOrder() throws Exception {
        login();
        ShowOrderActivity show = start(ShowOrderActivity.class, "order", "707");
        View assign = show.findViewById(R.id.btnShowOrderCashlessAssign);
        // The assign button becomes visible only once the order has loaded. Clicking it earlier
        // would start nothing.
        waitFor(() -> assign.getVisibility() == View.VISIBLE);
        assign.performClick();
        // This time the verify screen is started without a result, with the orderId extra. It
        // assigns the client itself and only then finishes, so the test waits for isFinishing.
        Intent verify = shadowOf(show).getNextStartedActivity();
        assertEquals("707", verify.getStringExtra("orderId"));

        CashlessVerifyActivity screen = start(CashlessVerifyActivity.class, verify);
        select(candidates(screen), 1).performClick();
        waitFor(screen::isFinishing);
        assertEquals(app.getString(R.string.cashless_assigned, "Ewa Lis (Alfa sp. z o.o.)"), ShadowToast.getTextOfLatestToast());
        JSONObject order = order("707");
        assertTrue(order.getBoolean("cashless"));
        // Row 1, "Ewa Lis", is client 701. The order is now marked cashless with that client.
        assertEquals("701", order.getJSONObject("cashlessClient").getString("id"));
    }

    private CashlessCloseActivity close(Intent intent, String price) {
        CashlessCloseActivity screen = start(CashlessCloseActivity.class, intent);
        waitFor(() -> screen.findViewById(R.id.btnCashlessClose).isEnabled());
        if (price != null) {
            ((EditText) screen.findViewById(R.id.etCashlessClosePrice)).setText(price);
        }
        // The current dialog is captured first, so waitForDialog can tell the new final-price
        // confirmation apart from an older dialog.
        AlertDialog before = latestDialog();
        screen.findViewById(R.id.btnCashlessClose).performClick();
        press(waitForDialog(before, app.getString(R.string.cashless_final_price)), R.id.btnDialogConfirmPositive);
        // The screen is returned without waiting for it to finish, so callers can still expect a
        // receipt or limit dialog after the confirmation.
        return screen;
    }

    @Test
    public void closesCashlessOrder() throws Exception {
        login();
        // A null price keeps the amount the screen loaded, which for order 705 is 42.0.
        CashlessCloseActivity screen = close(new Intent(app, CashlessCloseActivity.class).putExtra("orderId", "705"), null);
        assertEquals(app.getString(R.string.cashless_badge_client, "Adam Nowicki (Alfa sp. z o.o.)"), text(screen, R.id.tvCashlessCloseBadge));
        waitFor(screen::isFinishing);
        JSONObject order = order("705");
        assertEquals("Zakończone", order.getString("status_driver"));
        assertEquals(42.0, order.getDouble("finalPrice"), 0.001);
    }

    @Test
    public void closesCashlessOrderWithBlacklist() throws Exception {
        login();
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        CashlessCloseActivity.startBlacklist(menu, "705", true, true);
        // The price is typed with a Polish decimal comma, "44,50", and is saved as 44.5.
        CashlessCloseActivity screen = close(shadowOf(menu).getNextStartedActivity(), "44,50");
        waitFor(screen::isFinishing);
        assertEquals(44.5, order("705").getDouble("finalPrice"), 0.001);
        assertTrue(stubLog().contains("Blacklist: 600700700 for driver 700, permanent"));
    }

    @Test
    public void cashlessReceiptRequiredGoesToFiscalReceipt() throws Exception {
        login();
        CashlessCloseActivity screen = close(new Intent(app, CashlessCloseActivity.class).putExtra("orderId", "706"), null);
        // Order 706 needs a receipt, so a second dialog follows the price confirmation, and
        // confirming it starts CloseOrderParagon.
        press(waitForDialog(null, app.getString(R.string.cashless_receipt_required)), R.id.btnDialogConfirmPositive);
        assertTrue(screen.isFinishing());
        Intent receipt = shadowOf(screen).getNextStartedActivity();
        // The extra carries a dot, "35.00", while the receipt screen shows "35,00".
        assertEquals("35.00", receipt.getStringExtra(CloseOrderParagon.EXTRA_CASHLESS_PRICE));

        CloseOrderParagon paragon = start(CloseOrderParagon.class, receipt);
        waitFor(() -> paragon.findViewById(R.id.btnCloseParagonPrint).isEnabled());
        assertEquals("35,00", text(paragon, R.id.tvCloseParagonPriceFinal));
        // For a cashless order the manual price is refused with the fixed-payment message.
        paragon.findViewById(R.id.btnCloseParagonUseManual).performClick();
        assertEquals(app.getString(R.string.cashless_payment_fixed), dialogText(latestDialog()));
        AlertDialog before = latestDialog();
        paragon.findViewById(R.id.btnCloseParagonPrint).performClick();
        press(waitForDialog(before, app.getString(R.string.receipt_send_msg)), R.id.btnDialogConfirmNegative);
        waitFor(paragon::isFinishing);
        JSONObject order = order("706");
        assertEquals("Zakończone", order.getString("status_driver"));
        assertEquals("cashless", order.getString("paymentType"));
        // The printed amount is in grosze: 35.00 zł times 100 gives 3500, paid by transfer.
        assertTrue(stubLog().contains("Novitus: course 706 printed as NVT-000001, 3500 gr, transfer"));
    }

    @Test
    public void releasesCashlessOrderToCard() throws Exception {
        login();
        CashlessCloseActivity screen = start(CashlessCloseActivity.class, "orderId", "705");
        Button release = screen.findViewById(R.id.btnCashlessCloseRelease);
        waitFor(release::isEnabled);
        release.performClick();
        // The aux button of the release dialog is the card choice, so the order stops being
        // cashless and is paid by card.
        press(latestDialog(), R.id.btnDialogConfirmAux);
        waitFor(screen::isFinishing);
        assertEquals(app.getString(R.string.cashless_released), ShadowToast.getTextOfLatestToast());
        JSONObject order = order("705");
        assertFalse(order.getBoolean("cashless"));
        assertEquals("card", order.getString("paymentType"));
    }

    /** The server's limits and the screens' own checks: no search criterion, a used-up client, a limit, a plain order. */
    @Test
    public void limitsAndChecks() {
        login();
        CashlessVerifyActivity verify = start(CashlessVerifyActivity.class);
        // A search with no criterion is refused on the screen with a dialog.
        verify.findViewById(R.id.btnCashlessVerifySearch).performClick();
        assertEquals(app.getString(R.string.cashless_missing_criterion), dialogText(latestDialog()));
        ((EditText) verify.findViewById(R.id.etCashlessVerifyCard)).setText("7003");
        verify.findViewById(R.id.btnCashlessVerifySearch).performClick();
        // Card 7003 finds a client whose limit is used up, so that row's select button is disabled
        // and reads "no limit".
        Button used = select(candidates(verify), 0);
        assertFalse(used.isEnabled());
        assertEquals(app.getString(R.string.cashless_no_limit), used.getText().toString());

        // A price of 250 exceeds the client's limit of 200, so a dialog appears and the screen
        // stays open.
        CashlessCloseActivity screen = close(new Intent(app, CashlessCloseActivity.class).putExtra("orderId", "705"), "250");
        waitForDialog(null, app.getString(R.string.cashless_limit_client, CashlessUtils.formatAmount(200)));
        assertFalse(screen.isFinishing());

        CashlessCloseActivity plain = start(CashlessCloseActivity.class, "orderId", "700");
        // Order 700 is not cashless, so the close screen finishes at once with a toast.
        waitFor(plain::isFinishing);
        assertEquals(app.getString(R.string.cashless_not_cashless), ShadowToast.getTextOfLatestToast());
    }
}
