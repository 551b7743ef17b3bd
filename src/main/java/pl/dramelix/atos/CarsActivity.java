/*
 * Shows the driver's cars and lets the driver choose one as the current car. onResume asks
 * AtosService for the list, and the CARS reply builds a CarAdapter with this activity as its click
 * handler. A tap in onCarSelected sends setCurrentCar. The CARS_SET reply saves the car type and
 * the whole price list into AtosState, then closes the screen. The inProgress flag is shared by
 * the tap handler, the reply and the error callback, so only one selection request can be
 * outstanding at a time.
 */
package pl.dramelix.atos;

import android.content.Context;
import android.content.Intent;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.adapter.CarAdapter;
import pl.dramelix.atos.dto.DriverCarDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class CarsActivity extends AppCompatActivity implements AtosServiceResponseListener, CarAdapter.CarClickHandler {
    private static final String TAG = "ATOS/Cars";

    private TextView tvNoCars;
    private RecyclerView recyclerView;

    /**
     * Set when a selection request is sent and cleared by its CARS_SET reply or its error, so taps
     * in between are ignored.
     */
    private boolean inProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cars);
        UIUtils.applyGoogleInsets(findViewById(R.id.clCars));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.menu_driver_cars));

        tvNoCars = findViewById(R.id.tvNoCars);
        recyclerView = findViewById(R.id.rvCars);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        inProgress = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is requested again on every resume, so coming back to this screen refreshes it;
        // the answer arrives in handleServiceResponse as Action.CARS.
        AtosService.getInstance(this).getCars(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls return the newest launch
        // intent rather than the first one.
        setIntent(intent);
    }

    @Override
    public void onCarSelected(DriverCarDTO car) {
        // A second tap while a request is pending returns here without sending anything.
        if(inProgress) return;
        inProgress = true;

        AtosService.getInstance(this).setCurrentCar(car.id, this);
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject response) {
        switch(requestCode) {
            case AtosService.Action.CARS: { // driver's cars list
                try {
                    // A reply without success leaves the list as it was and shows nothing to the
                    // driver.
                    if(!response.getBoolean("success")) return;

                    List<DriverCarDTO> cars = new ArrayList<>();
                    JSONArray arr = response.getJSONArray("message");
                    // An empty array still reaches setAdapter below with an empty list, so older
                    // rows are cleared and only the empty label remains.
                    if(arr.length() == 0) {
                        tvNoCars.setVisibility(View.VISIBLE);
                    }
                    else {
                        tvNoCars.setVisibility(View.GONE);
                    }
                    // A malformed element throws JSONException, which skips setAdapter; the old
                    // rows stay, but the empty label has already been updated.
                    for(int i = 0; i < arr.length(); ++i) {
                        cars.add(DriverCarDTO.fromJSONObject(arr.getJSONObject(i)));
                    }
                    CarAdapter adapter = new CarAdapter(cars, this);
                    recyclerView.setAdapter(adapter);
                }
                catch(JSONException e) {
                    Log.d(TAG,"JSON Exception: " + e.getMessage());
                }
                break;
            }
            case AtosService.Action.CARS_SET: { // current car set
                // Cleared before parsing, so a failed or malformed reply still lets the driver
                // pick again.
                inProgress = false;
                try {
                    if(!response.getBoolean("success")) {
                        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Values are stored one at a time. If a key is missing, everything stored
                    // before it is kept and the rest is skipped. For example, a missing "vanT1"
                    // keeps carType through vanInitial and drops vanT1 through cargoT4. In that
                    // case the error is only logged, and the OK toast and finish below still run.
                    try {
                        JSONObject message = response.getJSONObject("message");
                        JSONObject driver = message.getJSONObject("driver");
                        String carType = driver.getString("carType");

                        Context ctx = getApplicationContext();
                        AtosState.setCarType(carType, ctx);

                        JSONObject pl = message.getJSONObject("price_list");
                        // Each price is read as a double and narrowed to float before it is
                        // stored.
                        AtosState.setPriceListStopTime((float)pl.getDouble("stopTime"), ctx);
                        AtosState.setPriceListCarInitial((float)pl.getDouble("carInitial"), ctx);
                        AtosState.setPriceListCarT1((float)pl.getDouble("carT1"), ctx);
                        AtosState.setPriceListCarT2((float)pl.getDouble("carT2"), ctx);
                        AtosState.setPriceListCarT3((float)pl.getDouble("carT3"), ctx);
                        AtosState.setPriceListCarT4((float)pl.getDouble("carT4"), ctx);
                        AtosState.setPriceListVanInitial((float)pl.getDouble("vanInitial"), ctx);
                        AtosState.setPriceListVanT1((float)pl.getDouble("vanT1"), ctx);
                        AtosState.setPriceListVanT2((float)pl.getDouble("vanT2"), ctx);
                        AtosState.setPriceListVanT3((float)pl.getDouble("vanT3"), ctx);
                        AtosState.setPriceListVanT4((float)pl.getDouble("vanT4"), ctx);
                        AtosState.setPriceListCargoInitial((float)pl.getDouble("cargoInitial"), ctx);
                        AtosState.setPriceListCargoT1((float)pl.getDouble("cargoT1"), ctx);
                        AtosState.setPriceListCargoT2((float)pl.getDouble("cargoT2"), ctx);
                        AtosState.setPriceListCargoT3((float)pl.getDouble("cargoT3"), ctx);
                        AtosState.setPriceListCargoT4((float)pl.getDouble("cargoT4"), ctx);
                    }
                    catch(JSONException e) {
                        Log.e(TAG,"PriceList error: " + e.getMessage());
                    }

                    // Success closes the screen and returns the driver to the previous one.
                    Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                    finish();
                }
                catch(JSONException e) {
                    Log.d(TAG,"JSON Exception: " + e.getMessage());
                }
                break;
            }
        }
    }

    @Override
    public void handleResponseError(int requestCode, int errorCode, String errorMessage) {
        // Only a failed selection releases the guard; a failed list request just shows the toast.
        if(requestCode == AtosService.Action.CARS_SET) {
            inProgress = false;
        }

        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        Log.e(TAG,errorMessage);
    }
}
