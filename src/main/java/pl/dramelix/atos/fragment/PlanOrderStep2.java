/*
 * Second planning step: shows the planned order time it was given and lets the user type how far
 * in advance to be notified. Every edit is forwarded to the hosting activity through
 * OnFragmentInteractionListener. onCreate fills both values from the arguments, and onViewCreated
 * binds the views and restores the advance text.
 */
package pl.dramelix.atos.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import pl.dramelix.atos.R;

public class PlanOrderStep2 extends Fragment {
    private OnFragmentInteractionListener mListener;
    private String plannedOrderTime = "";
    private String notifyAdvance = "";

    public PlanOrderStep2() {
    }

    /**
     * The advance value is stored under the key "advanceTime", and onCreate reads it back from
     * that key into notifyAdvance.
     */
    public static PlanOrderStep2 newInstance(String plannedOrderTime, String advanceTime) {
        PlanOrderStep2 fragment = new PlanOrderStep2();
        Bundle args = new Bundle();
        args.putString("plannedOrderTime", plannedOrderTime);
        args.putString("advanceTime", advanceTime);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            plannedOrderTime = getArguments().getString("plannedOrderTime", "");
            notifyAdvance = getArguments().getString("advanceTime", "");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvPlannedOrderTime = view.findViewById(R.id.tvStep2PlannedTime);
        tvPlannedOrderTime.setText(plannedOrderTime);

        EditText etAdvance = view.findViewById(R.id.etStep2AdvanceTIme);
        etAdvance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // notifyAdvance is kept in step with the field. An emptied field is reported as
                // "0" rather than an empty string, so the listener always gets a value.
                notifyAdvance = editable.toString();
                if (!notifyAdvance.isEmpty()) {
                    mListener.onAdvanceSet(notifyAdvance);
                } else {
                    mListener.onAdvanceSet("0");
                }
            }
        });

        // The watcher is attached before this setText, so restoring a non-empty value fires
        // afterTextChanged and reports it to the listener again. An empty value is not set and so
        // not reported.
        if (!notifyAdvance.isEmpty()) {
            etAdvance.setText(notifyAdvance);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_plan_order_step2, container, false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws when the host does not implement the interface, which lets the watcher call
        // mListener directly.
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
        void onAdvanceSet(String advanceTime);
    }
}
