/*
 * Loads a taxi order named by the "order` intent extra, lets the user choose an expected arrival
 * time, and sends that time to AtosService. Control moves through service callbacks: onCreate
 * requests the order with the controls locked, handleServiceResponse branches on the action code,
 * and confirmTime sends the chosen time, whose ORDER_ARRIVAL reply usually closes the screen.
 * selectedDate is the shared state, written by the minute buttons, the time picker and the loaded
 * order, and read by updateDisplay and confirmTime. A transport error or a reply missing expected
 * JSON keys closes the screen with a toast.
 */
package pl.dramelix.atos;

import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.dto.TaxiOrderDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class ConfirmOrderActivity extends AppCompatActivity
    implements AtosServiceResponseListener, TimePickerDialog.OnTimeSetListener {

    private static final String TAG = "ATOS/ConfirmOrder";

    /**
     * Used only for what the user sees, so seconds are hidden here even though selectedDate
     * usually carries them.
     */
    private final SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    /**
     * Both parses the server's expectedArrival and formats the time sent to orderArrival, so
     * server strings are expected in this pattern, with seconds.
     */
    private final SimpleDateFormat parseDateFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Stays null until a successful GET_ORDER reply, which is why confirmTime and the
     * ORDER_CONFIRM branch test for null.
     */
    private TaxiOrderDTO order;

    /**
     * Starts as the current moment, but the label shows nothing until addMinutes or updateDisplay
     * runs after the order loads.
     */
    private Date selectedDate = new Date();

    private TextView  tvConfirmDate;
    private Button    btnConfirm5;
    private Button    btnConfirm10;
    private Button    btnConfirm15;
    private Button    btnConfirm20;
    private Button    btnConfirm30;
    private Button    btnConfirm45;
    private Button    btnConfirm60;
    private Button    btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);

        UIUtils.applyGoogleInsets(findViewById(R.id.clConfirmOrder));

        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.confirm_order);

        tvConfirmDate = findViewById(R.id.tvConfirmDate);
        btnConfirm5   = findViewById(R.id.btnConfirm5);
        btnConfirm10  = findViewById(R.id.btnConfirm10);
        btnConfirm15  = findViewById(R.id.btnConfirm15);
        btnConfirm20  = findViewById(R.id.btnConfirm20);
        btnConfirm30  = findViewById(R.id.btnConfirm30);
        btnConfirm45  = findViewById(R.id.btnConfirm45);
        btnConfirm60  = findViewById(R.id.btnConfirm60);
        btnConfirm    = findViewById(R.id.btnConfirm);

        // Locks every control before the intent check and the request, so no time can be picked or
        // sent before the order is known.
        uiEnabled(false);

        // A missing or empty order id closes the screen without contacting the service.
        if(getIntent() == null || getIntent().getStringExtra("order") == null ||
            TextUtils.isEmpty(getIntent().getStringExtra("order"))) {
            finish();
            return;
        }

        // The reply arrives in handleServiceResponse as GET_ORDER, or in handleResponseError.
        AtosService.getInstance(this)
            .getOrder(getIntent().getStringExtra("order"), this);
    }

    private void uiEnabled(boolean enabled) {
        tvConfirmDate.setEnabled(enabled);
        // Gray text marks the date label as inactive while requests are pending.
        tvConfirmDate.setTextColor(enabled ? Color.WHITE : Color.GRAY);
        btnConfirm5.setEnabled(enabled);
        btnConfirm10.setEnabled(enabled);
        btnConfirm15.setEnabled(enabled);
        btnConfirm20.setEnabled(enabled);
        btnConfirm30.setEnabled(enabled);
        btnConfirm45.setEnabled(enabled);
        btnConfirm60.setEnabled(enabled);
        btnConfirm.setEnabled(enabled);
    }

    /**
     * Counts from the current clock, not from selectedDate, so presses do not add up: at 14:50,
     * pressing 15 and then 15 again still gives 15:05.
     */
    private void addMinutes(int minutes) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        selectedDate = calendar.getTime();

        updateDisplay();
    }

    /**
     * Must follow every change to selectedDate, or the label and the value sent to the server
     * drift apart.
     */
    private void updateDisplay() {
        tvConfirmDate.setText(
            dateFormat.format(selectedDate)
        );
    }

    /**
     * Each quick-time handler ignores its View argument and only passes a fixed offset to
     * addMinutes.
     */
    @SuppressWarnings("unused")
    public void set5Minutes(View view) {
        addMinutes(5);
    }

    @SuppressWarnings("unused")
    public void set10Minutes(View view) {
        addMinutes(10);
    }

    @SuppressWarnings("unused")
    public void set15Minutes(View view) {
        addMinutes(15);
    }

    @SuppressWarnings("unused")
    public void set20Minutes(View view) {
        addMinutes(20);
    }

    @SuppressWarnings("unused")
    public void set30Minutes(View view) {
        addMinutes(30);
    }

    @SuppressWarnings("unused")
    public void set45Minutes(View view) {
        addMinutes(45);
    }

    @SuppressWarnings("unused")
    public void set60Minutes(View view) {
        addMinutes(60);
    }

    /**
     * Opens a 24-hour picker preset to the hour and minute already selected; the result comes back
     * to onTimeSet because this activity is the listener.
     */
    @SuppressWarnings("unused")
    public void setTime(View view) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(selectedDate);

        TimePickerDialog timePickerDialog =
            new TimePickerDialog(
                this,
                this,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true
            );
        timePickerDialog.show();
    }

    @SuppressWarnings("unused")
    public void confirmTime(View view) {
        // Only market orders carry orderMarketDTO, which supplies the id here. Controls stay
        // locked until the orderArrival response (ORDER_ARRIVAL) or an error closes the screen.
        if(order != null && order.isMarketOrder()) {
            uiEnabled(false);
            AtosService.getInstance(getApplicationContext()).orderArrival(
                order.orderMarketDTO.id, parseDateFormat.format(selectedDate), this);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(selectedDate);

        // Only hour and minute change, so seconds and milliseconds left over from selectedDate
        // remain and reach the server through the seconds field of parseDateFormat.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        // A time already past on the selected day moves to the next day. Otherwise the date
        // becomes today, and a time already past today moves to tomorrow. For example, at 22:00
        // with today or tomorrow selected, picking 07:30 gives tomorrow at 07:30.
        Date dateTest = calendar.getTime();
        if(dateTest.before(new Date())) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            Calendar defaultCalendar = new GregorianCalendar();
            calendar.set(Calendar.YEAR, defaultCalendar.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, defaultCalendar.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, defaultCalendar.get(Calendar.DAY_OF_MONTH));
            if(calendar.getTime().before(new Date())) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        selectedDate = calendar.getTime();
        updateDisplay();
    }

    /**
     * Dispatches on the action code; a code matching none of the three branches is ignored, and a
     * missing "success" or "message" key falls through to the JSONException handler.
     */
    @Override
    public void handleServiceResponse(int actionRequest, JSONObject resultJSON) {
        try {
            // response to orderArrival
            if (actionRequest == AtosService.Action.ORDER_ARRIVAL) {
                // Controls are unlocked before the result is checked, so a failure that does not
                // close the screen leaves the user able to retry.
                uiEnabled(true);

                if(resultJSON.getBoolean("success")) {
                    Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                String msg = resultJSON.getString("message");
                // This message means the order is no longer assigned here, so the screen closes
                // with the expired text instead of allowing a retry.
                if(msg.equals("not_your_order")) {
                    Toast.makeText(this, getString(R.string.order_confirm_already_expired), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                // Any other failure message keeps the screen open for another attempt.
                Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                return;
            }

            // response to getOrder
            if(actionRequest == AtosService.Action.GET_ORDER) {
                if(resultJSON.getBoolean("success")) {
                    order = TaxiOrderDTO.fromJSONObject(resultJSON.getJSONObject("message"));
                    // An order that still needs confirming is confirmed first. Controls stay
                    // locked until the orderConfirm response (ORDER_CONFIRM) arrives.
                    if(order.orderNeedsConfirm(getApplicationContext()))
                        AtosService.getInstance(getApplicationContext()).orderConfirm(
                            order.id, this);
                    else if(order.isMarketOrder()) {
                        uiEnabled(true);

                        // Without a stored arrival time the default is 15 minutes from now; a
                        // stored one is shown as is, and an unparseable one falls back to the same
                        // 15-minute default.
                        if(order.orderNeedsArrivalTime()) {
                            addMinutes(15);
                        } else {
                            try {
                                selectedDate = parseDateFormat.parse(order.orderMarketDTO.expectedArrival);
                                updateDisplay();
                            } catch (ParseException e) {
                                addMinutes(15);
                            }
                        }
                    } else {
                        // A non-market order that needs no confirmation has no arrival time to
                        // set, so the screen simply closes.
                        Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }

            // response to orderConfirm
            if(actionRequest == AtosService.Action.ORDER_CONFIRM) {
                // After a successful confirmation a market order always starts from now plus 15
                // minutes; any stored expectedArrival is not read on this path.
                if(resultJSON.getBoolean("success")) {
                    if(order != null && order.isMarketOrder()) {
                        uiEnabled(true);
                        addMinutes(15);
                    } else {
                        Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                        finish();
                    }
                    return;
                }

                // A failed confirmation is reported as an expired order and ends the screen.
                Toast.makeText(this, getString(R.string.order_confirm_already_expired), Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (JSONException e) {
            // getMessage can return null, and Log.e is given a fixed text in that case.
            Log.e(TAG, e.getMessage() == null ? "No exception message" : e.getMessage());
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void handleResponseError(int actionRequest, int status, String errorMessage) {
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        finish();
    }
}
