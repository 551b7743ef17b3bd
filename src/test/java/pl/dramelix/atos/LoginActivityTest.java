/*
 * Checks without a server that the launcher login screen starts with the phone and PIN fields
 * visible and the Login button enabled with a click handler attached.
 */
package pl.dramelix.atos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void launcherShowsPhonePinAndLogin() {
        // setup runs the activity through create, start and resume, so its views exist before they
        // are read.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = activity.findViewById(R.id.editTextPhone);
        EditText pin = activity.findViewById(R.id.editTextPin);
        Button login = activity.findViewById(R.id.buttonLogin);
        assertEquals(View.VISIBLE, phone.getVisibility());
        assertEquals(View.VISIBLE, pin.getVisibility());
        assertTrue(login.isEnabled());
        assertTrue(login.hasOnClickListeners());
    }
}
