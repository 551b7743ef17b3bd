package pl.dramelix.atos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.dramelix.atos.service.AtosService;

/**
 * Base of the tests that run the app against the dispatch-server stand-in (started by Maven):
 * resets the stand-in's state and the app's service singleton, and grants what a driver's phone has.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static final String PHONE = "600100200";
    protected static final String PIN = "1234";
    protected static final String DEVICE_KEY = "device-key-1";

    protected Application app;
    /** Screens opened by loginToMain, start and openQueue; paused after the test so their polling timers stop. */
    private final List<ActivityController<? extends Activity>> screens = new java.util.ArrayList<>();

    @Before
    public void setUpServer() throws Exception {
        awaitServer();
        HttpURLConnection reset = (HttpURLConnection) new URL("https://primary.dispatch.example/stub/reset").openConnection();
        reset.setRequestMethod("POST");
        assertTrue(reset.getResponseCode() == 200);
        setService(null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopService() throws Exception {
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause();
            }
        }
        Field instance = AtosService.class.getDeclaredField("atosService");
        instance.setAccessible(true);
        Object service = instance.get(null);
        if (service != null) {
            Field queue = AtosService.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            ((com.android.volley.RequestQueue) queue.get(service)).stop();
        }
        setService(null);
    }

    private static void setService(AtosService service) throws Exception {
        Field instance = AtosService.class.getDeclaredField("atosService");
        instance.setAccessible(true);
        instance.set(null, service);
    }

    /** The stand-in starts with the Maven run; the first test waits for it to listen. */
    private static void awaitServer() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 443), 500);
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("dispatch stand-in not listening");
    }

    /** Runs the main looper, where Volley delivers replies, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected SharedPreferencesEditor appPrefs() {
        return new SharedPreferencesEditor(app.getSharedPreferences(app.getString(R.string.atos_preferences), Context.MODE_PRIVATE));
    }

    /** Stores a login as a previous session would have, so LoginActivity logs in by itself. */
    protected void storeLogin(String phone, String pin, String deviceKey) {
        appPrefs().put(LoginActivity.PREFERENCE_LOGIN, phone).put(LoginActivity.PREFERENCE_PIN, pin)
                .put(LoginActivity.PREFERENCE_DEVICE_KEY, deviceKey);
    }

    /** Logs the seeded driver in through the login screen and returns the main screen. */
    protected MainActivity loginToMain() {
        return openMain(PHONE, PIN, DEVICE_KEY).get();
    }

    /** Logs the driver in with a stored login, as the start does, and opens the main screen. */
    protected ActivityController<MainActivity> openMain(String phone, String pin, String deviceKey) {
        storeLogin(phone, pin, deviceKey);
        Robolectric.buildActivity(LoginActivity.class).setup();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                waitForStarted(MainActivity.class)).setup();
        track(main);
        return main;
    }

    /** Opens the screen the intent names; it is paused after the test. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return track(Robolectric.buildActivity(type, intent).setup());
    }

    /** Pauses the screen after the test. */
    protected <T extends Activity> T track(ActivityController<T> screen) {
        screens.add(screen);
        return screen.get();
    }

    /** Waits until some activity starts {@code type} and returns that intent. */
    protected Intent waitForStarted(Class<? extends Activity> type) {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The stand-in's log lines (one per request) from line {@code from} on. */
    protected static List<String> serverLog(int from) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Path.of(System.getProperty("stub.log")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return lines.subList(Math.min(from, lines.size()), lines.size());
    }

    protected static int serverLogSize() {
        return serverLog(0).size();
    }

    /** The last SMS code the stand-in's SMS gateway sent to the phone (from its log). */
    protected static String smsCode(String phone) throws IOException {
        List<String> lines = Files.readAllLines(Path.of(System.getProperty("stub.log")), StandardCharsets.UTF_8);
        String code = null;
        Pattern p = Pattern.compile("SMS to " + phone + ": code (\\d+)");
        for (String line : lines) {
            Matcher m = p.matcher(line);
            if (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    protected static final class SharedPreferencesEditor {
        private final android.content.SharedPreferences prefs;

        SharedPreferencesEditor(android.content.SharedPreferences prefs) {
            this.prefs = prefs;
        }

        SharedPreferencesEditor put(String key, String value) {
            prefs.edit().putString(key, value).commit();
            return this;
        }
    }
}
