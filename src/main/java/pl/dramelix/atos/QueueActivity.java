/*
 * Polls the server's queue and shows its entries in a RecyclerView, either all of them or only
 * those in one zone chosen from a zone list fetched separately. refreshQueue sends one getQueue
 * request at a time, guarded by requestInProgress. handleServiceResponse builds the entries for
 * the selected zone, shows or hides the two confirm buttons and calls scheduleQueueTimer. That
 * timer's onFinish calls refreshQueue again, forming a polling loop that runs only while the
 * activity is resumed: onPause cancels the timer, and onResume restarts polling and refetches
 * zones. The zone buttons move currentZoneIndex between -1 (all zones) and the end of zoneList,
 * then refresh at once.
 */
package pl.dramelix.atos;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.adapter.QueueAdapter;
import pl.dramelix.atos.dto.QueueEntryDTO;
import pl.dramelix.atos.dto.ZoneDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

/**
 * Queue activity. Displays lists of zones and sorted queue entries.
 * It is possible to look at entries only from one zone or all zones.
 */

public class QueueActivity extends AppCompatActivity implements AtosServiceResponseListener {

    /**
     * Tag for Logcat messages from this screen.
     */
    private static final String TAG = "ATOS/Queue";

    /**
     * At most one countdown exists, because scheduleQueueTimer cancels the previous one before
     * creating a new one.
     */
    private CountDownTimer countDownTimer;
    /**
     * Shows the elapsed part of the current countdown, from 0 to 100.
     */
    private ProgressBar progressBar;

    /**
     * Receives a new adapter on each successful queue reply.
     */
    private RecyclerView rv_queue;

    /**
     * Alternates so a one-second refresh is never used twice in a row. Example with a non-empty
     * queue: the first reply gives 1 s (flag set), the next gives 15 s (flag cleared), the next 1
     * s again.
     */
    private boolean usedQuickRefresh = false;

    /** List of zones */
    private final List<ZoneDTO> zoneList = new ArrayList<>();

    /** Current index on list of zones. -1 means "all zone" */
    private int currentZoneIndex = -1;

    /** ID of currently selected zone. NULL = all zones */
    private String currentZoneId = null;

    /**
     * Keeps at most one queue request outstanding; both reply handlers clear it.
     */
    private boolean requestInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue);

        View view = findViewById(R.id.clQueue);
        UIUtils.applyGoogleInsets(view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.progressBar);

        rv_queue = findViewById(R.id.rv_queue);
        rv_queue.setLayoutManager(new LinearLayoutManager(this));

        setTitle(String.format("%s (%s)", getString(R.string.queue), getString(R.string.queue_all_zones)));

        refreshQueue(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag means the refresh below always sends a request on resume, even if an
        // earlier request has not replied.
        requestInProgress = false;
        refreshQueue(null);

        // Refresh the zones list
        AtosService.getInstance(this).getZones(this, false);

        // Keep screen on in this activity
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not in the foreground.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Undoes the keep-screen-on flag added in onResume.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Select previous zone */
    public void onPrevZone(View view) {

        // Index -1 is "all zones", which has nothing before it.
        if (currentZoneIndex == -1 || zoneList.isEmpty()) {
            return;
        }

        currentZoneIndex--;

        // Stepping back from index 0 returns to "all zones", which null currentZoneId stands for.
        if (currentZoneIndex == -1) {
            // We've reached "all zones"
            currentZoneId = null;
            updateZoneName(null);
        } else {
            currentZoneId = zoneList.get(currentZoneIndex).zoneId;
            updateZoneName(zoneList.get(currentZoneIndex).zoneName);
        }
        // Filtering happens when a reply is processed, so even if refreshQueue skips because a
        // request is in flight, that reply will use the new zone.
        refreshQueue(null);
    }

    /** Select next zone */
    public void onNextZone(View view) {

        Log.d(TAG, String.format("Current zone index [%d] size [%d]", currentZoneIndex, zoneList.size()));
        // Example with 3 zones: from -1 the presses select indexes 0, 1 and 2, and further presses
        // do nothing.
        if (zoneList.isEmpty() || currentZoneIndex == zoneList.size()-1) {
            return;
        }

        currentZoneIndex++;
        currentZoneId = zoneList.get(currentZoneIndex).zoneId;
        updateZoneName(zoneList.get(currentZoneIndex).toString());

        refreshQueue(null);
    }

    /** Set correct app bar title */
    private void updateZoneName(String zoneName) {
        // Null means "all zones", matching currentZoneId being null.
        if (zoneName == null) {
            setTitle(String.format("%s (%s)", getString(R.string.queue), getString(R.string.queue_all_zones)));
        } else {
            setTitle(String.format("%s (Strefa: %s)", getString(R.string.queue), zoneName));
        }
    }

    /** Refresh queue timer callback */
    private void scheduleQueueTimer(boolean forceQuick) {

        /** Local attribute because it needs to be final */
        final int thisRefreshTime;

        // Cancelling first prevents two countdowns from each triggering a refresh.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // A reply that arrives after onPause starts no countdown; onResume refreshes again.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }

        // The bar restarts from empty for each countdown.
        animateProgressToValue(0);

        // forceQuick is true when the last queue reply had entries.
        if (forceQuick && !usedQuickRefresh) {
            // Only once - 1s
            usedQuickRefresh = true;
            thisRefreshTime = 1000;
        } else {
            // Later - normal delay
            usedQuickRefresh = false;
            thisRefreshTime = 15000;
        }

        // Ticks once a second until thisRefreshTime has passed.
        countDownTimer = new CountDownTimer(thisRefreshTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(TAG, "Refresh time:" + millisUntilFinished);
                // The float cast avoids integer division. Example: with 15000 ms total and 12000
                // ms left, 12000/15000 = 0.8, so 80, and the bar animates to 20.
                int refreshPercent = Math.round((millisUntilFinished / (float)thisRefreshTime) * 100);
                Log.d(TAG, "Refresh total:" + refreshPercent);
                animateProgressToValue(100 - refreshPercent);
            }

            @Override
            public void onFinish() {
                animateProgressToValue(100);
                // The reply to this refresh schedules the next countdown, closing the polling
                // loop.
                refreshQueue(null);
            }
        }.start();
    }

    private void animateProgressToValue(int percent) {
        // Animates the bar's "progress" property from its current value to percent over half a
        // second.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", percent);
        animation.setDuration(500); // 0.5 second
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.start();
    }

    /**
     * Refreshes queue page
     */
    public void refreshQueue(View v) {
        // Does nothing while a request is in flight, so timer and manual refreshes do not stack.
        if (!requestInProgress) {
            requestInProgress = true;
            AtosService.getInstance(this).getQueue(this);
        }
    }

    /** Show "confirm" button */
    private void updateConfirmDisplay(boolean show) {
        Button button = findViewById(R.id.queue_button_confirm_waiting);
        // Shown only when the reply reports waiting orders, and collapsed otherwise.
        if (show) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /** Show "price confirm" button */
    private void updateConfirmPriceDisplay(boolean show) {
        Button button = findViewById(R.id.queue_button_confirm_price);
        if (show) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /** Open OpenOrdersActivity on waiting to be confirmed orders */
    public void buttonConfirmClick(View view) {
        Intent openOrdersActivity = new Intent(this, OpenOrdersActivity.class);
        openOrdersActivity.setAction("8");
        startActivity(openOrdersActivity);
    }

    /** Open OpenOrdersActivity on waiting for price confirmation orders */
    public void buttonConfirmPriceClick(View view) {
        Intent openOrdersActivity = new Intent(this, OpenOrdersActivity.class);
        openOrdersActivity.setAction("15");
        startActivity(openOrdersActivity);
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject response) {
        // Cleared on every reply, whatever its request code.
        requestInProgress = false;
        try {
            if (requestCode == AtosService.Action.GET_QUEUE) {
                if (response.getBoolean("success")) {

                    // Filter queue entries by the selected zone
                    ArrayList<QueueEntryDTO> entries = new ArrayList<>();
                    JSONArray msg = response.getJSONArray("message");

                    for (int i = 0; i < msg.length(); i++) {
                        JSONObject queue_entry = msg.getJSONObject(i);

                        JSONObject driverObject = queue_entry.getJSONObject("driver");
                        JSONObject zoneObject = queue_entry.getJSONObject("zone");
                        // The zone object is converted even when filtering, because each entry
                        // keeps it.
                        ZoneDTO currZone = ZoneDTO.fromJSONObject(zoneObject);

                        // With no zone selected, every entry is shown.
                        if (currentZoneId == null) {
                            QueueEntryDTO entry = new QueueEntryDTO(
                                    driverObject.getString("firstName"),
                                    driverObject.getString("lastName"),
                                    driverObject.getString("displayText"),
                                    driverObject.getString("displayTextAux"),
                                    driverObject.getString("phone"),
                                    queue_entry.getString("insert_time"),
                                    currZone,
                                    queue_entry.getString("reason"),
                                    queue_entry.getBoolean("isBusy"),
                                    queue_entry.getBoolean("isFinishingUp"),
                                    driverObject.getInt("driverClass") != 0);
                            entries.add(entry);
                        } else {
                            // The entry is kept only when its zone's "id" string equals the
                            // selected zone id.
                            if (currentZoneId.equals(zoneObject.getString("id"))) {
                                QueueEntryDTO entry = new QueueEntryDTO(
                                        driverObject.getString("firstName"),
                                        driverObject.getString("lastName"),
                                        driverObject.getString("displayText"),
                                        driverObject.getString("displayTextAux"),
                                        driverObject.getString("phone"),
                                        queue_entry.getString("insert_time"),
                                        currZone,
                                        queue_entry.getString("reason"),
                                        queue_entry.getBoolean("isBusy"),
                                        queue_entry.getBoolean("isFinishingUp"),
                                        driverObject.getInt("driverClass") != 0);
                                entries.add(entry);
                            }
                        }
                    }

                    // A new adapter replaces the whole displayed list on each reply.
                    QueueAdapter adapter = new QueueAdapter(entries);
                    rv_queue.setAdapter(adapter);

                    // Each button is shown only when its count in the reply is above zero.
                    updateConfirmDisplay(response.getInt("waiting") > 0);
                    updateConfirmPriceDisplay(response.getInt("waiting_price") > 0);

                    // A non-empty queue asks for a quick refresh; an empty one waits the normal 15
                    // s.
                    scheduleQueueTimer(msg.length() != 0);       // refresh time adjustment
                } else {
                    // A reply with success false still schedules a refresh, so polling continues.
                    scheduleQueueTimer(false);                  // fallback refresh time
                }
            } else if (requestCode == AtosService.Action.GET_ZONES) {
                if (response.getBoolean("success")) {

                    // Rebuild list of zones
                    zoneList.clear();
                    // The list is rebuilt in server order, and the zone buttons index into it.
                    JSONArray msg = response.getJSONArray("message");

                    for (int i = 0; i < msg.length(); i++) {
                        JSONObject zone = msg.getJSONObject(i);
                        ZoneDTO zoneDTO = ZoneDTO.fromJSONObject(zone);
                        zoneList.add(zoneDTO);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
            // A malformed queue reply still schedules the next refresh; a malformed zone reply
            // does not.
            if (requestCode == AtosService.Action.GET_QUEUE) {
                scheduleQueueTimer(false);                  // fallback refresh time
            }
        }
    }

    @Override
    public void handleResponseError(int requestCode, int responseCode, String message) {
        requestInProgress = false;

        // On an authentication error the screen closes without scheduling another refresh, which
        // ends polling.
        if (responseCode == AtosService.Error.INVALID_AUTH) {
            finish();
            return;
        }

        // Set the timer for the next time
        if (requestCode == AtosService.Action.GET_QUEUE) {
            // Other queue errors keep polling on the normal delay.
            scheduleQueueTimer(false);                  // fallback refresh time
        }

        Toast.makeText(QueueActivity.this, this.getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        Log.e(TAG, message);
    }
}
