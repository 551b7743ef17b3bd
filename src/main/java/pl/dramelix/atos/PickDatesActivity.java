/*
 * Lets the user choose a start and end day, either one at a time through a DatePickerDialog or
 * from presets (today, yesterday, previous or current Monday-to-Sunday week, previous or current
 * month), and then opens OpenOrdersActivity for that range. The two Date fields are the shared
 * state: every picker and preset writes them and refreshes the two labels. Because both date
 * buttons share one dialog callback, pickDate records which button opened it. The dates survive
 * recreation as epoch milliseconds and are redrawn on resume. The search passes them as whole-day
 * text bounds.
 */
package pl.dramelix.atos;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import pl.dramelix.atos.utils.UIUtils;

public class PickDatesActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private static final String TAG = "ATOS/PickDates";
    /**
     * Set by onDateStartClick or onDateEndClick just before the dialog opens; onDateSet reads it
     * to decide which field the chosen day goes into, and any value other than 0 means the end.
     */
    private int pickDate = 0;   // 0 - start, 1 - end
    private TextView tvDateStart;
    private TextView tvDateEnd;
    private SimpleDateFormat dateFormat;
    private Date dateStart;
    private Date dateEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_dates);
        UIUtils.applyGoogleInsets(findViewById(R.id.clPickDates));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tvDateStart = findViewById(R.id.tv_dates_start);
        tvDateEnd = findViewById(R.id.tv_dates_end);
        // Day-only pattern used both for the labels and for parsing the dialog result; the search
        // appends the time of day itself.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateStart = new Date();
        dateEnd = new Date();
        tvDateStart.setText(dateFormat.format(dateStart));
        tvDateEnd.setText(dateFormat.format(dateEnd));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored as epoch milliseconds under the keys that onRestoreInstanceState reads back.
        savedInstanceState.putLong("dateStart", dateStart.getTime());
        savedInstanceState.putLong("dateEnd", dateEnd.getTime());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate has already created both Date objects by this point, so the saved instants are
        // written into them in place; the labels still show today until onResume redraws them.
        dateStart.setTime(savedInstanceState.getLong("dateStart"));
        dateEnd.setTime(savedInstanceState.getLong("dateEnd"));
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "resume");
        super.onResume();
        tvDateStart.setText(dateFormat.format(dateStart));
        tvDateEnd.setText(dateFormat.format(dateEnd));
    }

    public void onDateStartClick(View view) {
        pickDate = 0;
        Calendar c = new GregorianCalendar();
        c.setTime(dateStart);
        // The dialog opens on the currently chosen start day (Calendar months are 0-based, as
        // DatePickerDialog expects), and passing this as the listener routes the result to
        // onDateSet.
        DatePickerDialog dialog = new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    public void onDateEndClick(View view) {
        pickDate = 1;
        Calendar c = new GregorianCalendar();
        c.setTime(dateEnd);
        DatePickerDialog dialog = new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    public void onSelectToday(View view) {
        dateStart = new Date();
        dateEnd = new Date();
        tvDateStart.setText(dateFormat.format(dateStart));
        tvDateEnd.setText(dateFormat.format(dateEnd));
    }

    public void onSelectYesterday(View view) {
        Calendar c = new GregorianCalendar();
        // The Monday week start changes nothing for a day offset; only the week presets rely on
        // it.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(new Date());
        c.add(Calendar.DAY_OF_MONTH, -1);
        dateStart = c.getTime();
        tvDateStart.setText(dateFormat.format(dateStart));
        dateEnd = c.getTime();
        tvDateEnd.setText(dateFormat.format(dateEnd));
    }

    public void onSelectPrevWeek(View view) {
        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(new Date());
        // Going back one week and then setting Monday gives the Monday of last week; for example,
        // from a Wednesday it steps to the previous Wednesday and then to the Monday two days
        // before it.
        c.add(Calendar.WEEK_OF_MONTH, -1);
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        dateStart = c.getTime();
        tvDateStart.setText(dateFormat.format(dateStart));
        c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(new Date());
        c.add(Calendar.WEEK_OF_MONTH, -1);
        // The week starts on Monday, so Sunday is the last day of that same week: six days after
        // the start computed above.
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        dateEnd = c.getTime();
        tvDateEnd.setText(dateFormat.format(dateEnd));
    }

    public void onSelectWeek(View view) {
        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(new Date());
        // Setting Monday and Sunday inside the current Monday-based week gives its first and last
        // day, even when today is Sunday.
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        dateStart = c.getTime();
        tvDateStart.setText(dateFormat.format(dateStart));
        c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(new Date());
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        dateEnd = c.getTime();
        tvDateEnd.setText(dateFormat.format(dateEnd));
    }

    public void onSelectPrevMonth(View view) {
        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(new Date());
        c.add(Calendar.MONTH, -1);
        // Going back a month from, say, the 31st lands on the last day of the shorter month before
        // day 1 is set, so the month is never skipped.
        c.set(Calendar.DAY_OF_MONTH, 1);
        dateStart = c.getTime();
        tvDateStart.setText(dateFormat.format(dateStart));
        c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(new Date());
        c.add(Calendar.MONTH, -1);
        // The end day depends on the month, for example 28 or 29 for February and 30 or 31
        // otherwise.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        dateEnd = c.getTime();
        tvDateEnd.setText(dateFormat.format(dateEnd));
    }

    public void onSelectMonth(View view) {
        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(new Date());
        c.set(Calendar.DAY_OF_MONTH, 1);
        dateStart = c.getTime();
        tvDateStart.setText(dateFormat.format(dateStart));
        c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(new Date());
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        dateEnd = c.getTime();
        tvDateEnd.setText(dateFormat.format(dateEnd));
    }

    public void onSearchClick(View view) {
        Intent intent = new Intent(this, OpenOrdersActivity.class);
        intent.setAction("16");
        // Each day gets its own time bound, so the range runs from the start of the first day to
        // the last second of the end day.
        intent.putExtra("dateStart", dateFormat.format(dateStart) + " 00:00:00");
        intent.putExtra("dateEnd", dateFormat.format(dateEnd) + " 23:59:59");
        startActivity(intent);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // DatePicker months are 0-based, hence month + 1 here and in the parse below.
        Log.d(TAG, String.format("%d-%d-%d", year, month + 1, day));
        if (pickDate == 0) {
            try {
                // The text is not zero-padded; for example, month 2 and day 5 give "-3-5", and
                // formatting the parsed Date gives the padded form on the label. The parsed Date
                // is local midnight of that day.
                dateStart = dateFormat.parse(String.format(Locale.getDefault(), "%d-%d-%d", year, month + 1, day));
                if (dateStart != null) {
                    String date = dateFormat.format(dateStart);
                    tvDateStart.setText(date);
                }
            } catch (ParseException e) {
                Log.d(TAG, "ParseException: " + e.getMessage());
            }
        } else {
            try {
                dateEnd = dateFormat.parse(String.format(Locale.getDefault(), "%d-%d-%d", year, month + 1, day));
                if (dateEnd != null) {
                    String date = dateFormat.format(dateEnd);
                    tvDateEnd.setText(date);
                }
            } catch (ParseException e) {
                Log.d(TAG, "ParseException: " + e.getMessage());
            }
        }
    }
}
