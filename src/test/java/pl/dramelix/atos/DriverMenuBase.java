package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pl.dramelix.atos.menu.MenuDriverActivity;

/**
 * Helpers for the driver-menu jobs: log a driver in to the main screen, open the driver menu from
 * its driver button, tap tiles, answer DialogConfirm dialogs and return to the main screen.
 */
public abstract class DriverMenuBase extends ServerTest {
    protected ActivityController<MainActivity> main;
    private boolean mainPaused;

    @After
    public void pauseMain() {
        // Pausing cancels the main screen's status and heat-map timers.
        if (main != null && !mainPaused) {
            main.pause();
            mainPaused = true;
        }
    }

    /** Logs the driver in through the login screen; returns once the first status has been shown. */
    protected MainActivity login(String phone, String pin, String deviceKey) {
        pauseMain();
        storeLogin(phone, pin, deviceKey);
        Robolectric.buildActivity(LoginActivity.class).setup();
        main = Robolectric.buildActivity(MainActivity.class, waitForStarted(MainActivity.class)).setup();
        mainPaused = false;
        waitFor(() -> text(main.get(), R.id.tv_main_current_zone).startsWith("#"));
        return main.get();
    }

    protected MainActivity login() {
        return login(PHONE, PIN, DEVICE_KEY);
    }

    /** Driver 404 of a service company (id "4"), without automatic zone switching. */
    protected MainActivity loginServiceDriver() {
        return login("600100404", "4040", "device-key-404");
    }

    /** Taps the main screen's driver button; the main screen pauses behind the menu. */
    protected MenuDriverActivity driverMenu() {
        withText(main.get().findViewById(android.R.id.content), "Kierowca").performClick();
        Intent intent = waitForStarted(MenuDriverActivity.class);
        pauseMain();
        return Robolectric.buildActivity(MenuDriverActivity.class, intent).setup().get();
    }

    /** Returns to the main screen, whose resume polls the status again. */
    protected MainActivity backToMain() {
        if (mainPaused) {
            main.resume();
            mainPaused = false;
        }
        return main.get();
    }

    /** Taps the main screen's queue button briefly, which opens the queue. */
    protected QueueActivity openQueue() {
        View button = backToMain().findViewById(R.id.button_queue);
        long now = android.os.SystemClock.uptimeMillis();
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        Intent intent = waitForStarted(QueueActivity.class);
        pauseMain();
        return track(Robolectric.buildActivity(QueueActivity.class, intent).setup());
    }

    /** The first text of each row's view with this id. */
    protected static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Starts the activity the last step started, as the system would. */
    protected <T extends Activity> T started(Class<T> type) {
        return start(type, waitForStarted(type));
    }

    /** The menu tile with this label. */
    protected static Button tile(MenuDriverActivity menu, int label) {
        RecyclerView tiles = menu.findViewById(R.id.recyclerViewMenuDriver);
        for (View row : rows(tiles)) {
            Button button = row.findViewById(R.id.menuItemButton);
            if (button.getText().toString().equals(menu.getString(label))) {
                return button;
            }
        }
        throw new AssertionError("no tile " + menu.getString(label));
    }

    protected static boolean hasTile(MenuDriverActivity menu, int label) {
        try {
            tile(menu, label);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Lays the list out tall enough for every row and returns the rows in order. */
    protected static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Taps the tile and answers its dialog with the positive button. */
    protected static void tapAndConfirm(MenuDriverActivity menu, int label) {
        tile(menu, label).performClick();
        confirm();
    }

    protected static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    protected static void confirm() {
        dialog().findViewById(R.id.btnDialogConfirmPositive).performClick();
    }

    protected static String dialogMessage() {
        return ((TextView) dialog().findViewById(R.id.tvDialogConfirmMessage)).getText().toString();
    }

    /** Waits until the toast with this text has been shown. */
    protected void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the tile, confirms, and waits for the menu to show the toast and close. */
    protected void tapConfirmAndExpectToast(int label, int toast) {
        ShadowToast.reset();
        MenuDriverActivity menu = driverMenu();
        tapAndConfirm(menu, label);
        waitForToast(toast);
        waitFor(menu::isFinishing);
    }

    protected void waitForToast(int text) {
        waitForToast(app.getString(text));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The first view under root showing exactly this text. */
    @SuppressWarnings("unchecked")
    protected static <T extends TextView> T withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void assertStartedAction(android.app.Application app, Class<? extends Activity> type, String action) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
    }
}
