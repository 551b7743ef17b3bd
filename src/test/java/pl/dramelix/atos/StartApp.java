/*
 * Brings up the app's launcher screen under Robolectric and prints its visible view tree to
 * standard output. start sets up the shadowed application (permissions granted, GPS provider
 * enabled) before the launch, so any check the launcher makes while it is created already sees
 * them. It then drains the main looper so that work posted during setup shows in the printout, and
 * hands the decor view to the recursive print.
 */
package pl.dramelix.atos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here: Robolectric is its host. Starts the launcher activity of the manifest as a
 * driver's phone would (runtime permissions granted, GPS on) and prints what the screen shows.
 * Run by the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolves the launcher class named by the manifest's launch intent; if the manifest has
        // no launcher activity the intent is null and the test fails here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // setup() drives the activity through create, start and resume; idling the main looper
        // afterwards runs callbacks posted meanwhile, such as the map stub's getMapAsync, before
        // the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // App resource ids lie above 0x7f000000; View.NO_ID (-1) and ids from View.generateViewId
        // fall below it and print an empty name.
        String id = view.getId() > 0x7f000000 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // EditText and Button both extend TextView, so they are tested first; a plain TextView
        // prints only when it holds text.
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println("[field " + id + "] '" + edit.getText() + "' (" + edit.getHint() + ")");
        } else if (view instanceof Button) {
            System.out.println("[button " + id + "] " + ((Button) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
