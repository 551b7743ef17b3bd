/*
 * Robolectric tests for the client data kept with an order: discounts set through
 * AssignDiscountActivity, ride counts and amounts in ClientSummaryActivity, and drivers' notes in
 * ClientNotesActivity. The list helpers wait for data to arrive and, where the list is a
 * RecyclerView, lay it out so rows can be clicked. Each test calls login first, and the steps
 * within a test depend on what earlier steps saved for the same order.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the company keeps about a client: discounts, the summary of rides, drivers' notes. */
public class ClientDataTest extends MoneyTest {
    private AssignDiscountActivity discounts(String expected) {
        AssignDiscountActivity screen = start(AssignDiscountActivity.class, "order", "700");
        RecyclerView list = screen.findViewById(R.id.rvDiscountList);
        // Waiting for the expected discount text, not just the adapter, separates the states
        // between steps. A reopened screen shows the old label until its data loads.
        waitFor(() -> list.getAdapter() != null && expected.equals(text(screen, R.id.tvCurrentDiscount)));
        // Robolectric runs no layout pass, so the list is measured and laid out at a fixed size to
        // create the rows pick clicks.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return screen;
    }

    private static void pick(AssignDiscountActivity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.rvDiscountList)).getChildAt(row).performClick();
    }

    @Test
    public void setsDiscountThenByCardThenRemovesIt() {
        login();
        AssignDiscountActivity screen = discounts(app.getString(R.string.no_discount));
        // Two discount rows are offered.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.rvDiscountList)).getChildCount());
        ((EditText) screen.findViewById(R.id.etDiscountDesc)).setText("Stały klient");
        pick(screen, 1);
        press(latestDialog(), R.id.btnDialogConfirmPositive);
        waitFor(screen::isFinishing);

        AssignDiscountActivity byCard = discounts("5,00 zł");
        assertEquals("Stały klient", text(byCard, R.id.etDiscountDesc));
        ((EditText) byCard.findViewById(R.id.etCardNumber)).setText("5550001");
        AlertDialog before = latestDialog();
        pick(byCard, 0);
        press(waitForDialog(before, app.getString(R.string.card_exists_desc)), R.id.btnDialogConfirmPositive);
        press(latestDialog(), R.id.btnDialogConfirmPositive);
        waitFor(byCard::isFinishing);

        AssignDiscountActivity remove = discounts("10% (od 20,00 zł)");
        assertEquals("5550001", text(remove, R.id.etCardNumber));
        click(remove, "Usuń rabat");
        press(latestDialog(), R.id.btnDialogConfirmPositive);
        waitFor(remove::isFinishing);
        // The call itself is the check: it returns only once the label reads "no discount".
        discounts(app.getString(R.string.no_discount));
    }

    @Test
    public void summaryOfClientRidesAndItsDiscount() {
        login();
        ClientSummaryActivity screen = start(ClientSummaryActivity.class, "orderId", "701");
        waitFor(() -> !text(screen, R.id.tvSummaryYear).isEmpty() && !text(screen, R.id.tvSummaryDiscount).isEmpty());
        // Order 701's client has no rides this year but still holds a 5,00 zł discount described
        // as "Firma X".
        assertEquals("0", text(screen, R.id.tvSummaryYear));
        assertEquals("5,00 zł", text(screen, R.id.tvSummaryDiscount));
        assertEquals("Firma X", text(screen, R.id.tvSummaryDiscountDesc));

        ClientSummaryActivity summary = start(ClientSummaryActivity.class, "orderId", "700");
        waitFor(() -> !text(summary, R.id.tvSummaryYear).isEmpty());
        // The counts follow ids in order: totals, then phone rides, then app rides, each for the
        // week, month and year. Phone plus app gives each total, for example for the year 2 + 1 =
        // 3.
        String[] counts = {"1", "2", "3", "1", "1", "2", "0", "1", "1"};
        int[] ids = {R.id.tvSummaryWeek, R.id.tvSummaryMonth, R.id.tvSummaryYear, R.id.tvSummaryPhoneWeek,
                R.id.tvSummaryPhoneMonth, R.id.tvSummaryPhoneYear, R.id.tvSummaryAppWeek, R.id.tvSummaryAppMonth, R.id.tvSummaryAppYear};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(counts[i], text(summary, ids[i]));
        }
        // The comma is replaced with a dot, so the amounts compare the same whatever decimal
        // separator is shown.
        assertEquals("95.00", text(summary, R.id.tvSummaryMonetaryYear).replace(',', '.'));
        assertEquals("25.00", text(summary, R.id.tvSummaryMonetaryAppMonth).replace(',', '.'));
        assertEquals(app.getString(R.string.no_discount), text(summary, R.id.tvSummaryDiscount));
        click(summary, "Przypisz rabat");
        // The summary passes the order under the "order" key, the same key AssignDiscountActivity
        // is started with above.
        assertEquals("700", shadowOf(summary).getNextStartedActivity().getStringExtra("order"));
    }

    private ClientNotesActivity notes(String orderId, int rows) {
        ClientNotesActivity screen = start(ClientNotesActivity.class, "orderId", orderId);
        LinearLayout list = screen.findViewById(R.id.llClientNotesList);
        // The row count alone is not enough: the progress bar must also be hidden, so the load has
        // finished.
        waitFor(() -> list.getChildCount() == rows && !screen.findViewById(R.id.pbClientNotes).isShown());
        return screen;
    }

    private static View note(ClientNotesActivity screen, int row) {
        return ((ViewGroup) screen.findViewById(R.id.llClientNotesList)).getChildAt(row);
    }

    private static String content(ClientNotesActivity screen, int row) {
        return ((TextView) note(screen, row).findViewById(R.id.tvClientNoteContent)).getText().toString();
    }

    @Test
    public void listsAddsEditsAndDeletesClientNotes() throws Exception {
        login();
        ClientNotesActivity screen = notes("700", 3);
        // Row 0 has its edit and delete buttons hidden, while row 1, edited below, shows the
        // driver's own marker and the edit date.
        assertEquals(View.GONE, note(screen, 0).findViewById(R.id.llClientNoteButtons).getVisibility());
        assertTrue(((TextView) note(screen, 1).findViewById(R.id.tvClientNoteMeta)).getText().toString()
                .endsWith("Marek Nowy " + app.getString(R.string.client_notes_author_me) + " · "
                        + app.getString(R.string.client_notes_edited, "2026-12-06 08:00")));
        assertTrue(((TextView) note(screen, 2).findViewById(R.id.tvClientNoteMeta)).getText().toString()
                .endsWith(app.getString(R.string.client_notes_author_deleted)));

        ((EditText) screen.findViewById(R.id.etClientNoteNew)).setText("Czeka przy bramie");
        screen.findViewById(R.id.btnClientNoteAdd).performClick();
        LinearLayout list = screen.findViewById(R.id.llClientNotesList);
        // A new note is appended as row 3, which brings the count to four.
        waitFor(() -> list.getChildCount() == 4);
        assertEquals(app.getString(R.string.client_notes_added), ShadowToast.getTextOfLatestToast());
        assertEquals("Czeka przy bramie", content(screen, 3));

        note(screen, 1).findViewById(R.id.btnClientNoteEdit).performClick();
        // The edit dialog is an AppCompat AlertDialog, so it is fetched through ShadowDialog and
        // its text field is found with withTextField.
        androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) withTextField(edit.getWindow().getDecorView())).setText("Płaci kartą lub BLIK-iem");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Płaci kartą lub BLIK-iem".equals(content(screen, 1)));

        note(screen, 3).findViewById(R.id.btnClientNoteDelete).performClick();
        press(latestDialog(), R.id.btnDialogConfirmPositive);
        waitFor(() -> list.getChildCount() == 3);
        // After the delete the order reports three notes again.
        assertEquals(3, order("700").getInt("clientNotesCount"));
    }

    /**
     * Depth-first search returning the first EditText under root, or null when there is none.
     */
    private static View withTextField(View root) {
        if (root instanceof EditText) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withTextField(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The server's refusals: a note too long, another driver's order, an order without a client. */
    @Test
    public void refusesNotesAndDiscountsItCannotKeep() {
        login();
        ClientNotesActivity screen = notes("700", 3);
        ((EditText) screen.findViewById(R.id.etClientNoteNew)).setText("x".repeat(201));
        screen.findViewById(R.id.btnClientNoteAdd).performClick();
        waitForDialog(null, app.getString(R.string.client_notes_error_too_long, 200));

        // Order 502 belongs to another driver, and confirming the refusal closes the screen. Order
        // 703 has no identified client.
        ClientNotesActivity other = start(ClientNotesActivity.class, "orderId", "502");
        press(waitForDialog(null, app.getString(R.string.client_notes_error_no_access)), R.id.btnDialogConfirmPositive);
        assertTrue(other.isFinishing());
        start(ClientNotesActivity.class, "orderId", "703");
        waitForDialog(null, app.getString(R.string.client_notes_error_unidentified));

        AssignDiscountActivity discount = start(AssignDiscountActivity.class, "order", "703");
        RecyclerView list = discount.findViewById(R.id.rvDiscountList);
        waitFor(() -> list.getAdapter() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        press(latestDialog(), R.id.btnDialogConfirmPositive);
        // The refusal for order 703 arrives only after the confirmation, so the test waits for the
        // toast text instead of reading it at once.
        waitFor(() -> app.getString(R.string.discount_no_client_data).equals(ShadowToast.getTextOfLatestToast()));
    }
}
