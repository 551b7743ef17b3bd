/*
 * Preference fragment that loads its entries from the atos_preferences XML and shows the stored
 * token, read through AtosState, as the summary of the "novitusToken" entry.
 */
package pl.dramelix.atos;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class AtosPreferencesFragment extends PreferenceFragmentCompat {

    public static final String TAG = "AtosPreferencesFragment";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.atos_preferences, rootKey);

        // If there is a token, set it as preference summary
        Preference preference = findPreference("novitusToken");
        try {
            Context context = requireActivity().getApplicationContext();
            // A missing preference skips the summary. A NullPointerException in this block is only
            // logged, and the screen still loads.
            if (preference != null && context != null) {
                preference.setSummary(AtosState.getNovitusToken(context));
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Error setting summary");
        }
    }
}
