/*
 * Hosts the preference screen: it sets up the layout, insets and toolbar title, then puts an
 * AtosPreferencesFragment into the container.
 */
package pl.dramelix.atos;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pl.dramelix.atos.utils.UIUtils;

public class AtosPreferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atos_preferences);

        UIUtils.applyGoogleInsets(findViewById(R.id.clAtosPreferences));

        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.menu_driver_preferences);

        // replace swaps out any fragment already in the container, so running onCreate again
        // leaves one preferences fragment rather than a stack of them.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.preferences_fragment_container, new AtosPreferencesFragment())
                .commit();
    }
}
