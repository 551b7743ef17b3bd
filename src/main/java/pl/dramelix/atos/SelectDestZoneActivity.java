/*
 * Lets the user pick a destination zone from a list fetched through AtosService, or clear the
 * current one, with each change behind a confirmation dialog. onCreate requests the zone list. The
 * reply reaches handleServiceResponse under DESTZONE_GET, which builds ZoneDTOs and installs a
 * ZoneAdapter that reports taps to onZoneSelected. A tapped zone or the clear button opens a
 * DialogConfirm, and only its positive button sends destZoneSet or destZoneClear. Those replies
 * come back to the same handler, keyed by action code, and close the screen on success.
 */
package pl.dramelix.atos;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.adapter.ZoneAdapter;
import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.ZoneDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

/**
 * Serves as both the adapter's selection listener and the service listener, so replies to all
 * three requests arrive in one handleServiceResponse and are told apart by their code.
 */
public class SelectDestZoneActivity extends AppCompatActivity implements ZoneAdapter.ZoneSelectListener, AtosServiceResponseListener {
    private static final String TAG = "ATOS/SelectDestZone";

    /**
     * Rebuilt from scratch on every successful DESTZONE_GET and stays null until the first one
     * arrives.
     */
    private List<ZoneDTO> zonesDataset;
    private RecyclerView rv_zone_list;
    private Button btn_clear_zone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_dest_zone);
        UIUtils.applyGoogleInsets(findViewById(R.id.clSelectDestZone));

        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(getString(R.string.menu_driver_select_dest_zone));

        // The list has no adapter until the zone reply arrives, so it shows nothing while loading.
        rv_zone_list = findViewById(R.id.select_dest_zone_list);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rv_zone_list.setLayoutManager(linearLayoutManager);

        btn_clear_zone = findViewById(R.id.btn_clear_dest_zone);
        btn_clear_zone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmClearDestZone();
            }
        });

        // Passing this as the listener routes the reply to handleServiceResponse with code
        // DESTZONE_GET.
        AtosService.getInstance(this).destZoneGet(this);
    }

    @Override
    public void onZoneSelected(String zoneId, String zoneName, String zoneInfo) {
        // A tap with a null zoneId opens no dialog and sends nothing.
        if (zoneId != null) {
            confirmSetDestZone(zoneId, zoneName);
        }
    }

    private void confirmSetDestZone(String zoneId, String zoneName) {
        DialogConfirm dlg = new DialogConfirm(this, getLayoutInflater());
        AlertDialog dialog = dlg.getDialog();
        dlg.setTitle(getString(R.string.menu_driver_select_dest_zone));
        // The zone name is concatenated as received, so the question shows exactly the name the
        // adapter passed in.
        dlg.setMessage("Czy chcesz ustawić strefę docelową na " + zoneName + "?");
        // The lambda captures the dialog, so it can close it before the request is sent.
        dlg.setPositiveButton(true, null, (View v) -> {
            dialog.dismiss();
            setDestZone(zoneId);
        });
        dlg.setNegativeButton(true, null, (View v) -> {
            dialog.dismiss();
        });
        dlg.setNeutralButton(false, null, null);
        dialog.show();
    }

    private void confirmClearDestZone() {
        DialogConfirm dlg = new DialogConfirm(this, getLayoutInflater());
        AlertDialog dialog = dlg.getDialog();
        dlg.setTitle(getString(R.string.clear_dest_zone));
        dlg.setMessage(getString(R.string.clear_dest_zone_question));
        dlg.setPositiveButton(true, null, (View v) -> {
            dialog.dismiss();
            clearDestZone();
        });
        dlg.setNegativeButton(true, null, (View v) -> {
            dialog.dismiss();
        });
        dlg.setNeutralButton(false, null, null);
        dialog.show();
    }

    private void setDestZone(String zoneId) {
        AtosService.getInstance(this).destZoneSet(zoneId, this);
    }

    private void clearDestZone() {
        AtosService.getInstance(this).destZoneClear(this);
    }

    @Override
    public void handleServiceResponse(int code, JSONObject response) {
        // Only the three destination-zone codes are handled, and any other code is ignored without
        // feedback.
        if (code == AtosService.Action.DESTZONE_GET) {
            try {
                // getBoolean throws if "success" is missing or not boolean, which lands in the
                // catch below and closes the screen.
                boolean success = response.getBoolean("success");
                if (success) {
                    // "message" contain zones data

                    zonesDataset = new ArrayList<>();

                    JSONArray zones = response.getJSONArray("message");

                    for (int i = 0; i < zones.length(); i++) {
                        // Entries for which fromJSONObject returns null are skipped, so a reply
                        // with 5 items of which 1 is unusable shows 4 rows. A non-object element
                        // throws instead, and the whole list is lost.
                        ZoneDTO zone = ZoneDTO.fromJSONObject(zones.getJSONObject(i));
                        if (zone != null) {
                            zonesDataset.add(zone);
                        }
                    }

                    // A new adapter is created for each reply, replacing any earlier one rather
                    // than updating it.
                    ZoneAdapter zoneAdapter = new ZoneAdapter(zonesDataset, this);
                    rv_zone_list.setAdapter(zoneAdapter);
                } else {
                    // "message" contain error message
                    Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                    // A failed list fetch closes the screen, since there is nothing to choose
                    // from.
                    finish();
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException: " + e.getMessage());
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (code == AtosService.Action.DESTZONE_SET) {
            try {
                boolean success = response.getBoolean("success");
                if (success) {
                    // "message" contain success data
                    Toast.makeText(this, "Poprawnie ustawiono strefę docelową!", Toast.LENGTH_LONG).show();
                    // Success closes the screen. On failure the screen stays open, so another zone
                    // can be tried, and the server's own message is shown, unlike the generic text
                    // used for a failed clear.
                    finish();
                } else {
                    // "message" contain error message
                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // Unlike the list fetch, a malformed reply here only shows a toast and keeps the
                // screen open.
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        } else if (code == AtosService.Action.DESTZONE_CLEAR) {
            try {
                boolean success = response.getBoolean("success");
                if (success) {
                    // "message" contain success data
                    Toast.makeText(this, "Poprawnie wyczyszczono strefę docelową!", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // "message" contain error message
                    Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        }
    }

    @Override
    public void handleResponseError(int code, int subCode, String errorMessage) {
        // Transport errors for every code only show a toast. If the list fetch failed this way,
        // the screen stays open with an empty list.
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
    }

}
