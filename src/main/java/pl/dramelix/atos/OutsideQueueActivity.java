/*
 * Shows the drivers outside the queue as reported by AtosService. Each onResume requests the list,
 * and the GET_OUTSIDE_QUEUE reply builds a DriverDTO for every entry (with its lastStatusChange
 * string) and sets a new OutsideQueueAdapter on the RecyclerView. A "no drivers" text is shown
 * when the list is empty. Errors and malformed replies produce a toast and a log line.
 */
package pl.dramelix.atos;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.adapter.OutsideQueueAdapter;
import pl.dramelix.atos.dto.DriverDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class OutsideQueueActivity extends AppCompatActivity implements AtosServiceResponseListener {
    private static final String TAG = "Atos/OutsideQueue";
    private RecyclerView rv_queue;
    private TextView noDrivers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outside_queue);
        UIUtils.applyGoogleInsets(findViewById(R.id.clOutsideQueue));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        rv_queue = findViewById(R.id.rv_outside_queue);
        rv_queue.setLayoutManager(new LinearLayoutManager(this));

        noDrivers = findViewById(R.id.tv_outside_no_drivers);

        setTitle(getString(R.string.menu_driver_outside_queue));
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Requested on every resume, so returning to the screen refreshes the list.
        AtosService.getInstance(this).getOutsideQueue(this);
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject result) {
        ArrayList<DriverDTO> driverList;

        try {
            // A reply with success false, or with another request code, is ignored, and the list
            // already shown stays.
            if (requestCode == AtosService.Action.GET_OUTSIDE_QUEUE && result.getBoolean("success")) {
                driverList = new ArrayList<>();
                JSONArray drivers = result.getJSONArray("message");

                // The empty-list text is toggled before the loop, so it is already set even if a
                // later entry fails to parse.
                if (drivers.length() == 0)
                    noDrivers.setVisibility(View.VISIBLE);
                else
                    noDrivers.setVisibility(View.GONE);

                for (int i = 0; i < drivers.length(); i++) {
                    JSONObject driverObject = drivers.getJSONObject(i);
                    // lastStatusChange is read separately and passed in. If an entry lacks it, a
                    // JSONException ends the loop and no new adapter is set.
                    DriverDTO driver = DriverDTO.fromJSONObject(driverObject, driverObject.getString("lastStatusChange"));
                    driverList.add(driver);
                }

                // A new adapter on every reply replaces the whole list rather than updating it.
                OutsideQueueAdapter adapter = new OutsideQueueAdapter(driverList);
                rv_queue.setAdapter(adapter);
            }
        } catch (JSONException e) {
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "GetOutsideQueue exception: " + e.getMessage());
        }
    }

    @Override
    public void handleResponseError(int requestCode, int errorCode, String errMsg) {
        // Errors only toast and log; the list on screen is unchanged.
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        Log.e(TAG, errMsg);
    }
}
