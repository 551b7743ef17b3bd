package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Planning an order in the four-step wizard, editing or cancelling a planned order, copying an order as planned. */
public class OrderPlanTest extends OrderScreens {
    /** As on a phone, a spinner reports its selection after laying out the selected row, not at once. */
    @Before
    public void spinnerAsOnAPhone() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void spinnerDefault() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** A day {@code days} from now: the date picker's year, month and day, and its text. */
    private static Calendar day(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    private static String text(Calendar day) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
    }

    /** Step 1: picks the day (and the time when given), then goes on. */
    private static void when(PlanOrderActivity plan, Calendar day, int... time) {
        waitFor(() -> plan.findViewById(R.id.etStep1PlannedDate) != null);
        click(plan, R.id.etStep1PlannedDate);
        pick(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        if (time.length > 0) {
            click(plan, R.id.etStep1PlannedTime);
            pick(time);
        }
        click(plan, "goNextStep");
    }

    @Test
    public void planAnOrderInFourSteps() {
        tile(menu(), R.string.menu_order_plan_order);
        row(next(OpenOrdersActivity.class), "Narutowicza 5, Lublin").performClick();
        PlanOrderActivity plan = next(PlanOrderActivity.class);
        Calendar day = day(3);
        when(plan, day, 10, 30);
        type(plan, R.id.etStep2AdvanceTIme, "15");
        click(plan, "goNextStep");
        waitFor(() -> plan.findViewById(R.id.spStep3Zone) != null && ((Spinner) plan.findViewById(R.id.spStep3Zone)).getCount() == 3);
        ((Spinner) plan.findViewById(R.id.spStep3Zone)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // On to step 4 and back at once, so the tags reply finds step 4 gone; then on again.
        plan.findViewById(R.id.buttonNextStage).performClick();
        plan.getSupportFragmentManager().executePendingTransactions();
        plan.findViewById(R.id.buttonPrevStage).performClick();
        waitFor(() -> ((Spinner) plan.findViewById(R.id.spStep3Zone)).getCount() == 3);
        click(plan, "goNextStep");
        waitFor(() -> plan.findViewById(R.id.lvPlanOrderTags) != null && ((ViewGroup) plan.findViewById(R.id.lvPlanOrderTags)).getChildCount() == 3);
        ((ViewGroup) plan.findViewById(R.id.lvPlanOrderTags)).getChildAt(1).performClick();
        // Back to step 3 and on again: step 4 shows the tag just picked.
        click(plan, "goPrevStep");
        click(plan, "goNextStep");
        waitFor(() -> plan.findViewById(R.id.lvPlanOrderTags) != null && ((ViewGroup) plan.findViewById(R.id.lvPlanOrderTags)).getChildCount() == 3);
        assertTrue(((CheckBox) ((ViewGroup) plan.findViewById(R.id.lvPlanOrderTags)).getChildAt(1)).isChecked());
        click(plan, "goNextStep");
        waitForStarted(MainActivity.class);
        String row = text(row(list("-2"), "Narutowicza 5, Lublin"));
        assertTrue(row, row.contains(text(day) + " 10:30:00") && row.contains("Północ/Lublin") && row.contains("Zwierzę"));
    }

    @Test
    public void movePlannedOrderToAnotherDay() {
        click(login(), "plannedOrdersClick");
        row(next(OpenOrdersActivity.class), "Północna, Lublin").performClick();
        answer(R.id.btnDialogConfirmPositive);
        PlanOrderActivity plan = next(PlanOrderActivity.class);
        waitFor(() -> plan.findViewById(R.id.etStep1PlannedDate) != null && shown(plan, R.id.etStep1PlannedDate).equals("2026-12-24"));
        Calendar day = day(10);
        when(plan, day);
        assertEquals("15", shown(plan, R.id.etStep2AdvanceTIme));
        click(plan, "goNextStep");
        click(plan, "goNextStep");
        waitFor(() -> plan.findViewById(R.id.lvPlanOrderTags) != null && ((ViewGroup) plan.findViewById(R.id.lvPlanOrderTags)).getChildCount() == 3);
        assertTrue(((CheckBox) ((ViewGroup) plan.findViewById(R.id.lvPlanOrderTags)).getChildAt(2)).isChecked());
        click(plan, "goNextStep");
        waitForStarted(MainActivity.class);
        String row = text(row(list("-2"), "Północna, Lublin"));
        assertTrue(row, row.contains(text(day) + " 10:30:00") && row.contains("Północ/Lublin") && row.contains("Kombi, Fotelik"));
    }

    @Test
    public void cancelAPlannedOrder() {
        click(login(), "plannedOrdersClick");
        OpenOrdersActivity planned = next(OpenOrdersActivity.class);
        row(planned, "Północna, Lublin").performClick();
        answer(R.id.btnDialogConfirmNegative);
        assertEquals(app.getString(R.string.planned_cancel_question), dialogMessage());
        answer(R.id.btnDialogConfirmPositive);
        waitForToast("OK!");
        assertTrue(planned.isFinishing());
        assertEquals(0, rows(list("-2")).size());
    }

    @Test
    public void copyAnOrderAsPlanned() {
        login();
        ShowOrderActivity show = start(ShowOrderActivity.class, new Intent(app, ShowOrderActivity.class).putExtra("order", "601"));
        click(show, R.id.btnCopyOrderPlan);
        assertTrue(show.isFinishing());
        PlanOrderActivity plan = next(PlanOrderActivity.class);
        Calendar day = day(2);
        when(plan, day, 7, 45);
        type(plan, R.id.etStep2AdvanceTIme, "20");
        click(plan, "goNextStep");
        answer(R.id.btnDialogConfirmPositive);
        waitForStarted(MainActivity.class);
        String row = text(row(list("-2"), "Narutowicza 5, Lublin"));
        assertTrue(row, row.contains(text(day) + " 07:45:00") && row.contains("Centrum/Lublin"));
        assertEquals(2, rows(list("-2")).size());
    }
}
