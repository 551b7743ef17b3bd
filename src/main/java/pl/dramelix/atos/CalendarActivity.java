/*
 * Shows a calendar page in a WebView with JavaScript enabled. Each onResume asks the service for
 * the page address. A successful reply loads that address, while an unsuccessful or malformed
 * reply shows a toast and closes the activity.
 */
package pl.dramelix.atos;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class CalendarActivity extends AppCompatActivity implements AtosServiceResponseListener {

    private static final String TAG = "ATOS/Calendar";
    WebView wvCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        UIUtils.applyGoogleInsets(findViewById(R.id.clCalendar));

        wvCalendar = findViewById(R.id.wvCalendar);
        wvCalendar.getSettings().setJavaScriptEnabled(true);

        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(getString(R.string.menu_driver_calendar));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request is sent on every resume, so coming back to this screen fetches the address
        // and loads the page again.
        AtosService.getInstance(this).getCalendarUrl(this);
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject data) {
        try {
            if (data.getBoolean("success")) {
                // On success the "message" value is loaded directly as the page URL.
                String url = data.getString("message");
                this.wvCalendar.loadUrl(url);
            } else {
                Toast.makeText(this, getString(R.string.calendar_no_url), Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (JSONException e) {
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            Log.d(TAG, "JSON Exception: " + e.getMessage());
            finish();
        }
    }

    /**
     * Unlike an unsuccessful reply, an error callback leaves the activity open, and the next
     * onResume sends the request again.
     */
    @Override
    public void handleResponseError(int requestCode, int errorCode, String error) {
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        Log.e(TAG, error);
    }
}
