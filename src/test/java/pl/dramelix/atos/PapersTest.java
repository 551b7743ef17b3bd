/*
 * Drives the screens for a driver's documents through the UI after login: a receipt is viewed,
 * printed or sent from an order's screen, invoices are opened from the driver menu, and monthly
 * settlements are browsed with their note and invoices. The helpers share one pattern: click, wait
 * on the main looper for the started intent or the next dialog, then assert on it. Generated PDFs
 * are read back from the app's cache directory. Started intents come from Robolectric's queue, and
 * each read removes the intent it returns.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import pl.dramelix.atos.menu.MenuDriverActivity;
import pl.dramelix.atos.utils.CashlessUtils;

/** The driver's papers: receipts (view, print, send), invoices and settlements as PDFs. */
public class PapersTest extends MoneyTest {
    /**
     * Opens the order's screen and clicks the given button only once it is visible. waitFor idles
     * the main looper between checks, so the screen can finish loading first. Returns the order
     * screen so callers can inspect what it started.
     */
    private ShowOrderActivity show(String orderId, int button) {
        ShowOrderActivity show = start(ShowOrderActivity.class, "order", orderId);
        View view = show.findViewById(button);
        waitFor(() -> view.getVisibility() == View.VISIBLE);
        view.performClick();
        return show;
    }

    @Test
    public void viewsAndPrintsReceipt() throws Exception {
        login();
        // Set up before the print click, because job[0] is expected to be filled only once print
        // is pressed.
        Object[] job = printSpooler();
        show("704", R.id.btnViewReceipt);
        // The order screen started the receipt view. Its intent is taken from the queue, and the
        // view is built from it.
        ReceiptViewActivity screen = startInActivityContext(ReceiptViewActivity.class, waitForStarted(ReceiptViewActivity.class));
        Button print = screen.findViewById(R.id.btnPrintReceipt);
        // Print stays disabled until the receipt is ready, so the bitmap is checked only after
        // this wait.
        waitFor(print::isEnabled);
        // The rendered receipt bitmap must be exactly 384 pixels wide.
        assertEquals(384, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ivReceipt)).getDrawable()).getBitmap().getWidth());
        print.performClick();
        assertNotNull(job[0]);
        finishPrint(job);
        // Once the print job is finished, the receipt screen closes itself and reports the queued
        // print in a toast.
        waitFor(screen::isFinishing);
        assertEquals(app.getString(R.string.receipt_added_to_print), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsReceiptBySmsAndEmail() throws Exception {
        login();
        show("704", R.id.btnSendReceipt);
        // One captured intent serves both rounds. The queue entry is consumed here, and each round
        // builds a fresh screen from it.
        Intent intent = waitForStarted(SendReceiptActivity.class);
        // Each button sends through a different channel. Both rounds must end in the same success
        // dialog and a closing screen.
        for (String button : new String[]{"Wyślij SMS na numer zlecenia", "Wyślij e-mail"}) {
            SendReceiptActivity screen = start(SendReceiptActivity.class, intent);
            assertEquals("60****710", text(screen, R.id.tvOrderPhoneNumber));
            // The dialog that was latest before the click is handed to waitForDialog along with
            // the expected message.
            AlertDialog before = latestDialog();
            click(screen, button);
            press(waitForDialog(before, app.getString(R.string.receipt_send_success)), R.id.btnDialogConfirmPositive);
            assertTrue(screen.isFinishing());
        }
        // The server log records each sent receipt with its full, unmasked target.
        String log = stubLog();
        assertTrue(log.contains("Receipt NVT-000704 by sms to 600700710"));
        assertTrue(log.contains("Receipt NVT-000704 by email to klient@example.com"));
    }

    /** No receipt for an order, and a target the gateway cannot send to. */
    @Test
    public void receiptRefusals() {
        login();
        // Order 700 has no receipt, so the view screen says so in a dialog and closes after it is
        // confirmed.
        ReceiptViewActivity none = start(ReceiptViewActivity.class, "order", "700");
        press(waitForDialog(null, app.getString(R.string.view_receipt_no_receipt)), R.id.btnDialogConfirmPositive);
        assertTrue(none.isFinishing());

        // For order 709 the order screen refuses before starting anything: a dialog appears and no
        // activity is queued.
        ShowOrderActivity show = show("709", R.id.btnSendReceipt);
        waitForDialog(null, app.getString(R.string.no_receipt));
        assertNull(shadowOf(show).getNextStartedActivity());

        // Started directly with explicit extras. The target phone field is then overwritten with a
        // number the server refuses.
        SendReceiptActivity send = start(SendReceiptActivity.class, "orderId", "704", "phone", "600700710",
                "phoneMasked", "60****710", "email", "");
        ((EditText) send.findViewById(R.id.etTargetPhone)).setText("12345");
        click(send, "Wyślij SMS");
        press(waitForDialog(null, app.getString(R.string.invalid_target)), R.id.btnDialogConfirmPositive);
        // A refused target leaves the screen open, so the driver can correct the number.
        assertFalse(send.isFinishing());
    }

    /** Saves the PDF offered in the latest dialog and opens ({@code open}) or shares it; returns the started intent. */
    private Intent offerPdf(Activity screen, AlertDialog before, String title, boolean open) {
        // The dialog's title names the document being offered.
        AlertDialog offer = waitForDialog(before, app.getString(R.string.invoice_pdf_question));
        assertEquals(title, ((android.widget.TextView) offer.findViewById(R.id.tvDialogConfirmTitle)).getText().toString());
        // Positive opens the PDF and aux shares it. Callers must capture before just ahead of
        // their triggering click.
        press(offer, open ? R.id.btnDialogConfirmPositive : R.id.btnDialogConfirmAux);
        return shadowOf(screen).getNextStartedActivity();
    }

    private String pdf(String name) throws Exception {
        // Saved PDFs land in a pdf folder under the cache directory. They are read as US-ASCII so
        // their text strings can be searched as Java strings.
        File file = new File(new File(app.getCacheDir(), "pdf"), name);
        return new String(Files.readAllBytes(file.toPath()), "US-ASCII");
    }

    /**
     * Robolectric does not lay views out by itself, and a RecyclerView binds rows only during
     * layout. This measures and lays the list out at a fixed 1080 by 1920 size before children are
     * counted or clicked.
     */
    private static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void invoicesFromDriverMenuOpenedAndShared() throws Exception {
        login();
        MenuDriverActivity menu = start(MenuDriverActivity.class);
        RecyclerView tiles = menu.findViewById(R.id.recyclerViewMenuDriver);
        // Each poll lays the grid out again, so tiles added since the last pass become child
        // views.
        waitFor(() -> {
            layout(tiles);
            return withText(tiles, app.getString(R.string.invoices_title)) != null;
        });
        withText(tiles, app.getString(R.string.invoices_title)).performClick();
        InvoicesActivity screen = start(InvoicesActivity.class, waitForStarted(InvoicesActivity.class));
        RecyclerView list = screen.findViewById(R.id.rvInvoices);
        waitFor(() -> list.getAdapter() != null);
        layout(list);
        // The seeded driver has two invoices, one row each.
        assertEquals(2, list.getChildCount());

        AlertDialog before = latestDialog();
        list.getChildAt(0).performClick();
        // Opening yields a VIEW intent for application/pdf over a content URI.
        Intent view = offerPdf(screen, before, "FV/2026/11/0700", true);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        // The file name is built from the invoice number: FV/2026/11/0700 becomes
        // faktura_FV_2026_11_0700.pdf.
        String pdf = pdf("faktura_FV_2026_11_0700.pdf");
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.contains("(Brutto: 63,50 zl)"));

        before = latestDialog();
        list.getChildAt(1).performClick();
        // Sharing goes through a chooser. Its EXTRA_INTENT is the SEND intent, whose stream URI
        // uses the app's file provider authority.
        Intent chooser = offerPdf(screen, before, "FO/2026/11/0701", false);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("pl.dramelix.atos.fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    /**
     * Steps the displayed month until it shows the target, waiting after each step for the
     * progress bar to hide. Months are yyyy-MM strings, so compareTo orders them by date. For
     * example, with 2026-12 shown, a target of 2026-11 compares lower and Poprzedni is clicked.
     */
    private void month(SettlementsActivity screen, String month) {
        waitFor(() -> !screen.findViewById(R.id.pbSettlements).isShown());
        while (!month.equals(text(screen, R.id.tvSettlementMonth))) {
            click(screen, month.compareTo(text(screen, R.id.tvSettlementMonth)) < 0 ? "Poprzedni" : "Następny");
            waitFor(() -> !screen.findViewById(R.id.pbSettlements).isShown());
        }
        // The month's content block must be visible once the month is reached.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llSettlementContent).getVisibility());
    }

    @Test
    public void settlementsMonthByMonthWithNoteAndInvoice() throws Exception {
        login();
        SettlementsActivity screen = start(SettlementsActivity.class);
        month(screen, "2026-11");
        // November is settled: 48.5 to pay out, with one cashless order for 38.5 and one prepaid
        // order for 25. The amounts are formatted through CashlessUtils.
        assertEquals(app.getString(R.string.settlement_to_pay_out, CashlessUtils.formatAmount(48.5)), text(screen, R.id.tvSettlementBalance));
        assertTrue(text(screen, R.id.tvSettlementDetails).contains(app.getString(R.string.settlement_note, "NK/2026/11/0001")));
        assertEquals(app.getString(R.string.settlement_count_sum, 1, CashlessUtils.formatAmount(38.5)), text(screen, R.id.tvSettlementCashlessSummary));
        assertEquals(app.getString(R.string.settlement_count_sum, 1, CashlessUtils.formatAmount(25)), text(screen, R.id.tvSettlementPrepaidSummary));
        ViewGroup invoices = screen.findViewById(R.id.llSettlementInvoices);
        // This month links two invoices.
        assertEquals(2, invoices.getChildCount());

        AlertDialog before = latestDialog();
        screen.findViewById(R.id.btnSettlementNote).performClick();
        // The note's dialog title carries the month, while the details text shows the note number.
        assertEquals(Intent.ACTION_VIEW, offerPdf(screen, before, app.getString(R.string.settlement_note, "2026-11"), true).getAction());
        assertTrue(pdf("nota_2026-11.pdf").contains("(Saldo: 48,50 zl)"));
        before = latestDialog();
        invoices.getChildAt(1).performClick();
        // The second invoice is shared, so the started intent is the chooser itself.
        assertEquals(Intent.ACTION_CHOOSER, offerPdf(screen, before, "FO/2026/11/0701", false).getAction());

        // December has no settlement yet but already lists one cashless order.
        month(screen, "2026-12");
        assertEquals(app.getString(R.string.settlement_not_ready), text(screen, R.id.tvSettlementBalance));
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.llSettlementCashlessOrders)).getChildCount());
    }

    @Test
    public void invoicesNeedKsef() {
        // With NO_DATA_DRIVER logged in, the invoices screen closes at once with a not-available
        // toast.
        login(NO_DATA_DRIVER);
        InvoicesActivity screen = start(InvoicesActivity.class);
        waitFor(screen::isFinishing);
        assertEquals(app.getString(R.string.function_not_available), ShadowToast.getTextOfLatestToast());
    }
}
