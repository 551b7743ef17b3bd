package pl.dramelix.atos;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the order-job tests: the order driver's login, the screens the app starts, the
 * menu tiles, list rows and dialog buttons a driver presses.
 */
public abstract class OrderScreens extends ServerTest {
    static {
        // Android's HttpURLConnection sends a space in a path as %20; the test JVM's sends it raw,
        // which cuts the request line (history dates, planned times). Give the JVM Android's rule.
        try {
            URL base = new URL("https://primary.dispatch.example/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL(base, u.toExternalForm().replace(" ", "%20")).openConnection();
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                    return new URL(base, u.toExternalForm().replace(" ", "%20")).openConnection(p);
                }
            });
        } catch (Error | MalformedURLException e) {
            // set already by an earlier sandbox of this JVM
        }
    }

    /** The seeded driver who holds the order seed (ids 601-641). */
    static final String DRIVER_PHONE = "600100601";

    /** Logs the order driver in and returns the main screen once its status poll has arrived. */
    protected MainActivity login() {
        return login(DRIVER_PHONE, "6011", "device-key-601");
    }

    /** Driver 602, whose company masks caller ids and confirms prices (order 650). */
    protected MainActivity loginMaskedPriceDriver() {
        return login("600100602", "6021", "device-key-602");
    }

    private MainActivity login(String phone, String pin, String deviceKey) {
        // The driver has let the app run in the background, so no battery prompt covers the main screen.
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        MainActivity main = openMain(phone, pin, deviceKey).get();
        waitFor(() -> AtosState.currentOrderCount > 0);
        return main;
    }

    /** Starts the screen some screen asked for, as the system would. */
    protected <T extends Activity> T next(Class<T> type) {
        return start(type, waitForStarted(type));
    }

    protected OpenOrdersActivity list(String action) {
        OpenOrdersActivity list = start(OpenOrdersActivity.class, new Intent(app, OpenOrdersActivity.class).setAction(action));
        waitFor(() -> list.findViewById(R.id.progress).getVisibility() == View.GONE);
        return list;
    }

    /** Logs in and opens the order menu from the main screen. */
    protected pl.dramelix.atos.menu.MenuOrderActivity menu() {
        click(login(), "buttonOrderClick");
        return next(pl.dramelix.atos.menu.MenuOrderActivity.class);
    }

    /** Presses the order menu's tile with this label. */
    protected void tile(Activity menu, int label) {
        RecyclerView tiles = menu.findViewById(R.id.recyclerViewMenuOrder);
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) {
            View tile = bound(tiles, i);
            TextView button = tile.findViewById(R.id.menuItemButton);
            if (button.getText().toString().equals(menu.getString(label))) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no tile " + menu.getString(label));
    }

    /** The map a screen's map fragment holds. */
    protected static com.google.android.gms.maps.GoogleMap map(androidx.fragment.app.FragmentActivity screen, int fragment) {
        com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(fragment))
                .getMapAsync(ready -> map[0] = ready);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** Types into a field as a driver does. */
    protected static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String shown(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    /** The rows of an order list once it has loaded, as bound views. */
    protected List<View> rows(Activity list) {
        return rows(list, R.id.orders_list);
    }

    /** The rows of a screen's list (orders, zones) once it has loaded, as bound views. */
    protected List<View> rows(Activity list, int recycler) {
        RecyclerView orders = list.findViewById(recycler);
        waitFor(() -> orders.getAdapter() != null);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < orders.getAdapter().getItemCount(); i++) {
            rows.add(bound(orders, i));
        }
        return rows;
    }

    /** The texts a row shows, joined. */
    protected static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The list's row showing {@code shown} (an address, a number...). */
    protected View row(Activity list, String shown) {
        for (View row : rows(list)) {
            if (text(row).contains(shown)) {
                return row;
            }
        }
        throw new AssertionError("no row with " + shown + " in " + texts(list));
    }

    protected List<String> texts(Activity list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(text(row));
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    private static View bound(RecyclerView recycler, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) recycler.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Presses the view whose layout names this android:onClick handler. */
    protected static void click(Activity activity, String handler) {
        View view = withHandler(activity.getWindow().getDecorView(), handler);
        assertNotNull("no view calls " + handler, view);
        waitFor(view::isShown);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View withHandler(View view, String handler) {
        View.OnClickListener listener = shadowOf(view).getOnClickListener();
        if (listener != null && listener.getClass().getSimpleName().equals("DeclaredOnClickListener")) {
            try {
                Field name = listener.getClass().getDeclaredField("mMethodName");
                name.setAccessible(true);
                if (handler.equals(name.get(listener))) {
                    return view;
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withHandler(((ViewGroup) view).getChildAt(i), handler);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        waitFor(view::isShown);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog now showing, once one shows. */
    protected static Dialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a DialogConfirm button (btnDialogConfirmPositive, ...Aux, ...Negative, ...Neutral) of the showing dialog. */
    protected static void answer(int button) {
        Dialog dialog = dialog();
        View view = dialog.findViewById(button);
        assertTrue("button hidden: " + ((TextView) dialog.findViewById(R.id.tvDialogConfirmMessage)).getText(), view.isShown());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String dialogMessage() {
        return ((TextView) dialog().findViewById(R.id.tvDialogConfirmMessage)).getText().toString();
    }

    /** Sets a date or time picker dialog the screen opened, and presses its OK. */
    protected static void pick(int... fields) {
        Dialog dialog = dialog();
        if (dialog instanceof android.app.DatePickerDialog) {
            ((android.app.DatePickerDialog) dialog).updateDate(fields[0], fields[1], fields[2]);
        } else {
            ((android.app.TimePickerDialog) dialog).updateTime(fields[0], fields[1]);
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void waitForFinish(Activity activity) {
        waitFor(activity::isFinishing);
    }

    /** Runs the main looper's clock forward, as time passes on the phone. */
    protected static void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private int logStart;

    @Before
    public void markLog() {
        logStart = stubLog(0).length();
    }

    /** What the stand-in logged during this test (every request, callback and blacklist entry). */
    protected String stubLog() {
        return stubLog(logStart);
    }

    private static String stubLog(int from) {
        try {
            return Files.readString(Path.of(System.getProperty("stub.log")), StandardCharsets.UTF_8).substring(from);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
