/*
 * Third planning step: shows the planned and advance date-time strings, lets the user edit the
 * street and choose a zone, and reports each change to the host activity. onViewCreated wires the
 * spinner and street listeners, then requests the zone list from AtosService with this fragment as
 * the response listener. handleServiceResponse turns the JSON reply into ZoneDTO items and fills
 * the spinner through ZoneSpinnerAdapter. It then preselects the zone whose id was passed to
 * newInstance. zoneSpinner is bound in onViewCreated and filled later, when the reply arrives.
 */
package pl.dramelix.atos.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.R;
import pl.dramelix.atos.adapter.ZoneSpinnerAdapter;
import pl.dramelix.atos.dto.ZoneDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;

public class PlanOrderStep3 extends Fragment implements AtosServiceResponseListener {
    private static final String TAG = "ATOS/PlanOrderStep3";
    private String plannedDateTime;
    private String advanceDateTime;
    private String plannedStreet = "";
    /**
     * Id of the zone to preselect once the list arrives. Empty means no preference, which leaves
     * the first zone selected.
     */
    private String zoneId = "";
    private OnFragmentInteractionListener mListener;
    private Spinner zoneSpinner;

    public PlanOrderStep3() {
    }

    /**
     * All four values are kept in the arguments Bundle. onCreate reads them back, with each
     * defaulting to an empty string when absent.
     */
    public static PlanOrderStep3 newInstance(String plannedDateTime, String advanceDateTime, String plannedStreet, String zoneId) {
        PlanOrderStep3 fragment = new PlanOrderStep3();
        Bundle args = new Bundle();
        args.putString("plannedDateTime", plannedDateTime);
        args.putString("advanceDateTime", advanceDateTime);
        args.putString("plannedStreet", plannedStreet);
        args.putString("zoneId", zoneId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            plannedDateTime = getArguments().getString("plannedDateTime", "");
            advanceDateTime = getArguments().getString("advanceDateTime", "");
            plannedStreet = getArguments().getString("plannedStreet", "");
            zoneId =  getArguments().getString("zoneId", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_plan_order_step3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        zoneSpinner = view.findViewById(R.id.spStep3Zone);
        zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorWhite));
                // The listener receives, as a decimal string, the row id the adapter reports for
                // the chosen position, not the position itself.
                mListener.onZoneSet(String.valueOf(l));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // An empty string tells the host that no zone is chosen.
                mListener.onZoneSet("");
            }
        });

        TextView tvPlannedDate = view.findViewById(R.id.tvStep3Planned);
        tvPlannedDate.setText(plannedDateTime);

        TextView tvAdvanceDate = view.findViewById(R.id.tvStep3Advance);
        tvAdvanceDate.setText(advanceDateTime);

        TextView etStreet = view.findViewById(R.id.etStep3Street);
        // The text is set before the watcher is attached, so the restored street is not reported
        // back to the host.
        etStreet.setText(plannedStreet);
        etStreet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mListener.onStreetSet(editable.toString());
            }
        });

        // The request is sent only after the spinner and its listener are bound, because the reply
        // fills zoneSpinner.
        AtosService.getInstance(getContext()).getZones(this, false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onZoneSet(String id);

        void onStreetSet(String street);
    }

    @Override
    public void handleServiceResponse(int method, JSONObject result) {
        // GET_ZONES: zones request
        if (method == AtosService.Action.GET_ZONES) {
            try {
                // getBoolean and getJSONArray throw JSONException when a key is missing or has the
                // wrong type. That lands in the catch below.
                boolean success = result.getBoolean("success");

                if (success) {
                    List<ZoneDTO> zoneList = new ArrayList<>();
                    JSONArray zoneArray = result.getJSONArray("message");
                    // Defaults to position 0, so with an empty or unmatched zoneId the spinner
                    // selects the first zone.
                    int selectedZone = 0;

                    for (int i = 0; i < zoneArray.length(); i++) {
                        JSONObject zoneJson = zoneArray.getJSONObject(i);
                        // The null check below covers a null result from fromJSONObject. Such an
                        // entry is still added to the list, so positions stay aligned with the
                        // JSON array.
                        ZoneDTO zone = ZoneDTO.fromJSONObject(zoneJson);
                        zoneList.add(zone);

                        if (!zoneId.isEmpty() && zone != null) {
                            // Later matches overwrite earlier ones. If zones at positions 1 and 4
                            // both carry the id, position 4 is selected.
                            if (zone.zoneId.equals(zoneId)) {
                                selectedZone = i;
                            }
                        }
                    }

                    // The adapter needs a context, so a reply that arrives after detach is logged
                    // and dropped.
                    if (getContext() != null) {
                        ZoneSpinnerAdapter zoneSpinnerAdapter = new ZoneSpinnerAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, zoneList);
                        zoneSpinner.setAdapter(zoneSpinnerAdapter);

                        if (!zoneList.isEmpty()) {
                            zoneSpinner.setSelection(selectedZone);
                        }
                    } else {
                        Log.d(TAG, "handleServiceResponse context is null!");
                    }

                } else {
                    // When success is false the spinner keeps its previous adapter, if any. The
                    // toast is shown only while attached.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), getString(R.string.result_success_false), Toast.LENGTH_LONG).show();
                    }
                    Log.e(TAG, "Unable to get zones");
                }
            } catch (JSONException e) {
                // A malformed reply is logged and, while attached, shown as a toast. The spinner
                // keeps whatever adapter it already had.
                Log.e(TAG, "JSONException: " + e.getMessage());
                if (getContext() != null) {
                    Toast.makeText(getContext(),
                            getString(R.string.result_json_exception),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void handleResponseError(int method, int code, String message) {

    }
}
