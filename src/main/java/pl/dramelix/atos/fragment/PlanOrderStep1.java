/*
 * Lets the user pick a planned date and time for an order through the platform's date and time
 * dialogs, and reports each choice to the hosting activity as a formatted string. One Calendar
 * holds the current choice. onViewCreated seeds it from the date and time strings passed to
 * newInstance, and the picker dialogs open on its fields. The two set callbacks then write back
 * into it, refresh the matching EditText and notify the listener. The host must implement
 * OnFragmentInteractionListener, and onAttach enforces this before any view exists.
 */
package pl.dramelix.atos.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.dramelix.atos.R;

public class PlanOrderStep1 extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private final String TAG = "ATOS/PlanOrderStep1";
    private EditText etPickDate;
    private EditText etPickTime;
    /**
     * This full pattern parses the combined date and time arguments and formats the debug log. The
     * two patterns below produce the "yyyy-MM-dd" and "HH:mm" strings that are shown in the fields
     * and sent to the listener.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dateFormatDate;
    private SimpleDateFormat dateFormatTime;
    /**
     * Holds the choice across both dialogs. It starts at the current moment and stays there when
     * the arguments are empty or do not parse.
     */
    private Calendar plannedDateCalendar;
    private OnFragmentInteractionListener mListener;
    private String plannedDate;
    private String plannedTime;

    public PlanOrderStep1() {
    }

    /**
     * Both strings go into the arguments Bundle, so the framework can recreate the fragment with
     * them. plannedDate must be "yyyy-MM-dd" and plannedTime "HH:mm" to match the parsing in
     * onViewCreated.
     */
    public static PlanOrderStep1 newInstance(String plannedDate, String plannedTime) {
        PlanOrderStep1 fragment = new PlanOrderStep1();
        Bundle args = new Bundle();
        args.putString("plannedDate", plannedDate);
        args.putString("plannedTime", plannedTime);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateFormatDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateFormatTime = new SimpleDateFormat("HH:mm", Locale.getDefault());

        plannedDateCalendar = Calendar.getInstance();

        if (getArguments() != null) {
            plannedDate = getArguments().getString("plannedDate", "");
            plannedTime = getArguments().getString("plannedTime", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_plan_order_step1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etPickDate = view.findViewById(R.id.etStep1PlannedDate);
        etPickDate.setOnClickListener(view1 -> pickPlannedDate());
        etPickDate.setText(plannedDate);

        etPickTime = view.findViewById(R.id.etStep1PlannedTime);
        etPickTime.setOnClickListener(view12 -> pickPlannedTime());
        etPickTime.setText(plannedTime);

        // Parsing runs only when both parts are present. The time gets ":00" appended, so "14:30"
        // becomes "14:30:00" and the joined string fits the full pattern.
        if (!(plannedDate.isEmpty() || plannedTime.isEmpty())) {
            try {
                Date date = dateFormat.parse(plannedDate + " " + plannedTime + ":00");
                if (date != null) {
                    plannedDateCalendar.setTime(date);
                }
            } catch (Exception e) {
                // A string that does not match is only logged. The calendar stays at the current
                // moment, so the dialogs then open on now.
                Log.e(TAG, "Planned date format exception: " + e.getMessage());
            }
        }

        Log.d(TAG, dateFormat.format(plannedDateCalendar.getTime()));
    }

    private void pickPlannedDate() {
        if (getContext() != null) {
            // The dialog opens on the date already held in the calendar. Calendar.MONTH and the
            // dialog's month are both zero-based, so no offset is applied in either direction.
            new DatePickerDialog(getContext(),
                    this,
                    plannedDateCalendar.get(Calendar.YEAR),
                    plannedDateCalendar.get(Calendar.MONTH),
                    plannedDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
        } else {
            Log.d(TAG, "pickPlannedDate context is null!");
        }
    }

    private void pickPlannedTime() {
        if (getContext() != null) {
            // The final true asks for a 24-hour picker, which matches the "HH:mm" display.
            new TimePickerDialog(getContext(),
                    this,
                    plannedDateCalendar.get(Calendar.HOUR_OF_DAY),
                    plannedDateCalendar.get(Calendar.MINUTE),
                    true).show();
        } else {
            Log.d(TAG, "pickPlannedTime context is null!");
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Only the date fields change here, so a time picked earlier survives a later date pick.
        plannedDateCalendar.set(Calendar.YEAR, year);
        plannedDateCalendar.set(Calendar.MONTH, month);
        plannedDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        etPickDate.setText(dateFormatDate.format(plannedDateCalendar.getTime()));
        Log.d(TAG, dateFormat.format(plannedDateCalendar.getTime()));

        // The listener receives the same "yyyy-MM-dd" text that was placed in the field.
        mListener.dateSelected(dateFormatDate.format(plannedDateCalendar.getTime()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        plannedDateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        plannedDateCalendar.set(Calendar.MINUTE, minute);
        // Seconds are zeroed so the calendar, and the full-pattern log, hold a whole minute.
        plannedDateCalendar.set(Calendar.SECOND, 0);

        etPickTime.setText(dateFormatTime.format(plannedDateCalendar.getTime()));
        Log.d(TAG, dateFormat.format(plannedDateCalendar.getTime()));

        mListener.timeSelected(dateFormatTime.format(plannedDateCalendar.getTime()));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Binding fails fast when the host lacks the interface, so the dialog callbacks call
        // mListener without a null check while attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void dateSelected(String dateString);
        void timeSelected(String timeString);
    }

}
