/*
 * Tests closing an order with a printed fiscal receipt on CloseOrderParagon, from the price shown
 * through the printer to the server's order record. The open helper starts the screen for an order
 * id and returns once Print is enabled and the final price is filled in, since both wait on
 * replies. Tests then change the price, discount, phone, tax id or payment type, press Print and
 * answer the send-receipt dialog. Outcomes are read from the order record via order and from
 * stubLog, which records printed courses and SMS sends. The other tests cover the refusal dialogs
 * and repeated prints, where a course must be printed and saved only once.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.dramelix.atos.service.AtosService;

/** Closing an order with a fiscal receipt printed through the printer service (CloseOrderParagon). */
public class FiscalReceiptTest extends MoneyTest {
    /**
     * Returns only when Print is enabled and the price text is not empty, so callers can press
     * buttons at once.
     */
    private CloseOrderParagon open(String orderId) {
        CloseOrderParagon screen = start(CloseOrderParagon.class, "orderId", orderId);
        Button print = screen.findViewById(R.id.btnCloseParagonPrint);
        waitFor(() -> print.isEnabled() && !text(screen, R.id.tvCloseParagonPriceFinal).isEmpty());
        return screen;
    }

    @Test
    public void closesWithReceiptFromMeterWithCardDiscountAndEdits() throws Exception {
        login();
        // The meter values are stored before the screen opens so that it starts from them: an
        // initial 8.0 plus a distance cost of 32.0 gives the 40,00 shown, with a comma separator.
        AtosState.setCurrentOrderInitialCost(app, 8.0);
        AtosState.setCurrentOrderDistanceCost(app, 32.0);
        AtosState.setCurrentOrderDistance(app, 5.5);
        CloseOrderParagon screen = open("700");
        assertEquals("40,00", text(screen, R.id.tvCloseParagonPriceFinal));

        ((EditText) screen.findViewById(R.id.etCloseCardNumber)).setText("5550001");
        // The card number is checked through a request, so the test waits until the price drops
        // from 40,00 to 36,00.
        screen.findViewById(R.id.btnCloseApplyCardNumber).performClick();
        waitFor(() -> "36,00".equals(text(screen, R.id.tvCloseParagonPriceFinal)));
        settle();

        screen.findViewById(R.id.btnCloseParagonUseManual).performClick();
        // The manual price is typed as 52,5 and shown with two decimals; replacing the comma
        // before comparing keeps the check independent of the decimal separator.
        enter(latestDialog(), "52,5");
        assertEquals("52.50", text(screen, R.id.tvCloseParagonPriceFinal).replace(',', '.'));
        // Switching back to the calculated price restores the discounted 36,00, so the manual
        // price did not overwrite it.
        screen.findViewById(R.id.btnCloseParagonUseCalculated).performClick();
        assertEquals("36,00", text(screen, R.id.tvCloseParagonPriceFinal));

        screen.findViewById(R.id.btnCloseParagonPhoneEdit).performClick();
        enter(latestDialog(), "600700799");
        waitFor(() -> "600700799".equals(text(screen, R.id.tvCloseParagonCustomerPhone)));
        settle();
        screen.findViewById(R.id.btnCloseParagonTaxIdEdit).performClick();
        enter(latestDialog(), "7120000099");
        assertEquals("7120000099", text(screen, R.id.tvCloseParagonCustomerTaxId));

        screen.findViewById(R.id.btnCloseParagonPaymentCash).performClick();
        // The newest dialog is kept so that waitForDialog can tell the send-receipt dialog apart
        // from earlier ones.
        AlertDialog before = latestDialog();
        screen.findViewById(R.id.btnCloseParagonPrint).performClick();
        // The positive answer both closes the order and sends the receipt by SMS to the edited
        // phone.
        press(waitForDialog(before, app.getString(R.string.receipt_send_msg)), R.id.btnDialogConfirmPositive);
        waitFor(screen::isFinishing);

        JSONObject order = order("700");
        assertEquals("Zakończone", order.getString("status_driver"));
        assertEquals(36.0, order.getDouble("finalPrice"), 0.001);
        assertEquals("cash", order.getString("paymentType"));
        assertEquals("7120000099", order.getString("customerTaxId"));
        assertEquals("NVT-000001", order.getString("transactionId"));
        String log = stubLog();
        // The printer log gives the amount in grosze: 36.00 PLN times 100 is 3600.
        assertTrue(log.contains("Novitus: course 700 printed as NVT-000001, 3600 gr, cash"));
        assertTrue(log.contains("Receipt NVT-000001 by sms to 600700799"));
    }

    @Test
    public void priceFromOrderPrintedByCardAndNotSent() throws Exception {
        login();
        CloseOrderParagon screen = open("701");
        // Order 701 carries its own price of 45,00, so no meter values are needed.
        assertEquals("45,00", text(screen, R.id.tvCloseParagonPriceFinal));
        AlertDialog before = latestDialog();
        screen.findViewById(R.id.btnCloseParagonPrint).performClick();
        // The negative answer still closes the order and shows the OK toast, but sends no SMS.
        press(waitForDialog(before, app.getString(R.string.receipt_send_msg)), R.id.btnDialogConfirmNegative);
        waitFor(screen::isFinishing);
        assertEquals(app.getString(R.string.ok), ShadowToast.getTextOfLatestToast());
        JSONObject order = order("701");
        assertEquals(45.0, order.getDouble("finalPrice"), 0.001);
        assertEquals("card", order.getString("paymentType"));
        assertFalse(stubLog().contains("by sms to 600700711"));
    }

    /** The refusals before printing: prepaid and fixed prices, an unclosable order, missing driver data. */
    @Test
    public void refusesWhatCannotBeClosedHere() throws Exception {
        login();
        // For a prepaid order, the manual price and the discount change both produce the same
        // prepaid refusal.
        CloseOrderParagon prepaid = open("702");
        assertEquals("30,00", text(prepaid, R.id.tvCloseParagonPriceFinal));
        prepaid.findViewById(R.id.btnCloseParagonUseManual).performClick();
        assertEquals(app.getString(R.string.order_was_market_prepaid), dialogText(latestDialog()));
        prepaid.findViewById(R.id.btnCloseChangeDiscount).performClick();
        assertEquals(app.getString(R.string.order_was_market_prepaid), dialogText(latestDialog()));

        // Order 703 has a confirmed price, so it is started directly instead of through open: the
        // refusal dialog comes in place of a ready screen, and confirming it finishes the screen.
        CloseOrderParagon confirmed = start(CloseOrderParagon.class, "orderId", "703");
        press(waitForDialog(null, app.getString(R.string.confirmed_price_unable_to_close)), R.id.btnDialogConfirmPositive);
        assertTrue(confirmed.isFinishing());

        // A fixed-price driver gets a refusal when trying to set a manual price.
        login(FIXED_PRICE_DRIVER);
        CloseOrderParagon fixed = open("712");
        fixed.findViewById(R.id.btnCloseParagonUseManual).performClick();
        assertEquals(app.getString(R.string.price_modify_disabled), dialogText(latestDialog()));
    }

    @Test
    public void refusesDriverWithoutCarAndTaxData() {
        login(NO_DATA_DRIVER);
        CloseOrderParagon screen = start(CloseOrderParagon.class, "orderId", "700");
        // Without car and tax data the screen refuses at once, and Print never becomes enabled.
        press(waitForDialog(null, app.getString(R.string.close_paragon_invalid_driver_data)), R.id.btnDialogConfirmPositive);
        assertTrue(screen.isFinishing());
        assertFalse(screen.findViewById(R.id.btnCloseParagonPrint).isEnabled());
    }

    /** The receipt is printed but its transaction is not saved: Print again saves it and prints nothing more. */
    @Test
    public void printAgainAfterTheTransactionWasNotSaved() throws Exception {
        login();
        CloseOrderParagon screen = open("701");
        // The real token is saved, then replaced by one the server rejects, so printing succeeds
        // but saving the transaction fails.
        String token = app.getSharedPreferences(app.getString(R.string.atos_preferences), 0).getString("atos_token", null);
        AtosService.getInstance(app).setToken("expired");
        // The log length marks where this test's entries begin.
        int from = stubLog().length();
        screen.findViewById(R.id.btnCloseParagonPrint).performClick();
        waitForDialog(null, app.getString(R.string.result_response_error));
        AtosService.getInstance(app).setToken(token);
        AlertDialog before = latestDialog();
        screen.findViewById(R.id.btnCloseParagonPrint).performClick();
        press(waitForDialog(before, app.getString(R.string.receipt_send_msg)), R.id.btnDialogConfirmNegative);
        waitFor(screen::isFinishing);
        assertEquals("NVT-000001", order("701").getString("transactionId"));
        // Splitting on the path and subtracting one counts its occurrences after the mark; one
        // means the second press saved the transaction without printing again.
        assertEquals(1, stubLog().substring(from).split("/taxi/registerCourse").length - 1);
    }

    /**
     * A wrong printer key or a moved printer address prints nothing and Print may be pressed
     * again; a course printed before (here for an order already closed) keeps its transaction, and
     * the close is refused.
     */
    @Test
    public void printerKeyAndAlreadyClosedOrder() throws Exception {
        // This driver's printer key is refused: nothing is printed and Print stays enabled for
        // another try.
        login(FIXED_PRICE_DRIVER);
        CloseOrderParagon refused = open("712");
        refused.findViewById(R.id.btnCloseParagonPrint).performClick();
        waitForDialog(null, app.getString(R.string.novitus_response_error));
        assertTrue(refused.findViewById(R.id.btnCloseParagonPrint).isEnabled());

        login(MOVED_PRINTER_DRIVER);
        CloseOrderParagon moved = open("713");
        // The earlier key-error dialog is passed to waitForDialog so that only a new one is
        // matched.
        AlertDialog keyError = latestDialog();
        moved.findViewById(R.id.btnCloseParagonPrint).performClick();
        waitForDialog(keyError, app.getString(R.string.novitus_response_error));
        assertTrue(moved.findViewById(R.id.btnCloseParagonPrint).isEnabled());

        login();
        CloseOrderParagon screen = open("704");
        // Two rounds answered with the neutral button; after the first the screen is finished and
        // reopened for the same order, yet the log shows a single print and the first transaction
        // id is kept.
        for (int i = 0; i < 2; i++) {
            AlertDialog before = latestDialog();
            screen.findViewById(R.id.btnCloseParagonPrint).performClick();
            press(waitForDialog(before, app.getString(R.string.receipt_send_msg)), R.id.btnDialogConfirmNeutral);
            if (i == 0) {
                screen.finish();
                screen = open("704");
            }
        }
        assertEquals("NVT-000001", order("704").getString("transactionId"));
        assertEquals(1, stubLog().split("Novitus: course 704 printed").length - 1);
        AlertDialog before = latestDialog();
        screen.findViewById(R.id.btnCloseParagonPrint).performClick();
        press(waitForDialog(before, app.getString(R.string.receipt_send_msg)), R.id.btnDialogConfirmNegative);
        // After the negative answer the server reports the order already closed, the screen
        // finishes, and the final price stays at 30.0.
        press(waitForDialog(before, app.getString(R.string.close_paragon_already_closed)), R.id.btnDialogConfirmPositive);
        assertTrue(screen.isFinishing());
        assertEquals(30.0, order("704").getDouble("finalPrice"), 0.001);
    }
}
