package pl.dramelix.atos;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.service.NovitusService;

/** Base of the money-job tests: logins, the latest dialog, the order as the server keeps it, the log. */
public abstract class MoneyTest extends ServerTest {
    /** The seeded driver of the money jobs' orders, clients' notes, settlements and invoices. */
    protected static final String[] DRIVER = {"600100700", "7000", "device-key-700"};
    /** A seeded driver without car registration, side number or NIP. */
    protected static final String[] NO_DATA_DRIVER = {"600100701", "7010", "device-key-701"};
    /** A seeded driver whose company does not let drivers change prices (order 712), given an outdated printer key. */
    protected static final String[] FIXED_PRICE_DRIVER = {"600100702", "7020", "device-key-702"};
    /** A seeded driver (order 713) whose login reply gives the printer service's earlier, moved address. */
    protected static final String[] MOVED_PRINTER_DRIVER = {"600100703", "7030", "device-key-703"};

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps each authority's roots in a static cache, which would point at an
        // earlier test's data directory.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopPrinterService() throws Exception {
        Field instance = NovitusService.class.getDeclaredField("novitusService");
        instance.setAccessible(true);
        Object service = instance.get(null);
        if (service != null) {
            Field queue = NovitusService.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            ((com.android.volley.RequestQueue) queue.get(service)).stop();
            instance.set(null, null);
        }
    }

    /** Logs in through the login screen, which stores the session, the features and the printer. */
    protected void login(String... driver) {
        if (driver.length == 0) {
            driver = DRIVER;
        }
        storeLogin(driver[0], driver[1], driver[2]);
        Robolectric.buildActivity(LoginActivity.class).setup();
        waitForStarted(MainActivity.class);
    }

    protected <T extends Activity> T start(Class<T> type, String... extras) {
        Intent intent = new Intent(app, type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return start(type, intent);
    }

    /** The order as the dispatch server now keeps it, fetched with the app's own service. */
    protected JSONObject order(String id) {
        JSONObject[] reply = new JSONObject[1];
        AtosService.getInstance(app).getOrder(id, new AtosServiceResponseListener() {
            @Override
            public void handleServiceResponse(int action, JSONObject response) {
                reply[0] = response.optJSONObject("message");
            }

            @Override
            public void handleResponseError(int action, int errorCode, String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /** Waits for a dialog, newer than {@code before}, showing {@code text}, and returns it. */
    protected static AlertDialog waitForDialog(AlertDialog before, String text) {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && d.isShowing() && dialogText(d).contains(text);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of a DialogConfirm or DialogEnter, or of a plain AlertDialog. */
    protected static String dialogText(AlertDialog d) {
        TextView message = d.findViewById(R.id.tvDialogConfirmMessage);
        if (message == null) {
            message = d.findViewById(R.id.tvDialogEnterMessage);
        }
        if (message == null) {
            message = d.findViewById(android.R.id.message);
        }
        return message == null ? "" : message.getText().toString();
    }

    /** Types into a DialogEnter and confirms it. */
    protected static void enter(AlertDialog d, String value) {
        ((EditText) d.findViewById(R.id.etDialogEnterDecimal)).setText(value);
        d.findViewById(R.id.btnDialogEnterPositive).performClick();
    }

    protected static void press(AlertDialog d, int button) {
        d.findViewById(button).performClick();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The button under {@code root} labelled {@code text} (buttons without an id). */
    protected static View withText(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void click(Activity a, String text) {
        View view = withText(a.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
    }

    protected static String stubLog() throws Exception {
        return Files.readString(Path.of(System.getProperty("stub.log")));
    }

    /** Runs the main looper until the stand-in has had no request for a moment. */
    protected static void settle() throws Exception {
        long[] last = {-1, 0};
        waitFor(() -> {
            long size = Path.of(System.getProperty("stub.log")).toFile().length();
            if (size != last[0]) {
                last[0] = size;
                last[1] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - last[1] > 400;
        });
    }

    /**
     * A print spooler for the app's PrintHelper, which has none here: the print manager hands it
     * the print job's document adapter; {@link #finishPrint} ends the job as the print dialog does.
     */
    protected Object[] printSpooler() throws Exception {
        Object[] job = new Object[1];
        Class<?> iface = Class.forName("android.print.IPrintManager");
        Object spooler = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (proxy, method, args) -> {
            if (method.getName().equals("print")) {
                job[0] = args[1];
            }
            return null;
        });
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        @SuppressWarnings("unchecked")
        Class<? extends IInterface> type = (Class<? extends IInterface>) iface;
        ShadowServiceManager.addBinderService("print", type, (IInterface) spooler);
        return job;
    }

    /** Starts a screen in its own activity context, as a phone does; PrintManager prints only from one. */
    protected <T extends Activity> T startInActivityContext(Class<T> type, Intent intent) {
        System.setProperty("robolectric.createActivityContexts", "true");
        try {
            return start(type, intent);
        } finally {
            System.clearProperty("robolectric.createActivityContexts");
        }
    }

    protected static void finishPrint(Object[] job) throws Exception {
        job[0].getClass().getMethod("finish").invoke(job[0]);
    }
}
