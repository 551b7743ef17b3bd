/*
 * Shows statistics for the client of one order: integer sums and monetary values per week, month
 * and year, each split into total, phone and app, plus the client's discount. onCreate binds the
 * views and shows or hides the discount section from a stored setting. onResume reads the order id
 * from the intent and asks AtosService for the summary, passing this activity as the listener. The
 * answer comes back through handleServiceResponse, which hands the "message" object to
 * processStats to fill the views, or closes the screen on failure. handleResponseError also closes
 * it, and onAssignDiscount opens the discount screen for the same order.
 */
package pl.dramelix.atos;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class ClientSummaryActivity extends AppCompatActivity implements AtosServiceResponseListener {

    private static final String TAG = "ATOS/ClientSummary";
    /**
     * Set in onResume from the "orderId" extra, then forwarded by onAssignDiscount under the
     * different key "order".
     */
    private String orderId;
    private ProgressBar pbSummary;
    private TextView tvSummaryWeek;
    private TextView tvSummaryMonth;
    private TextView tvSummaryYear;
    private TextView tvSummaryPhoneWeek;
    private TextView tvSummaryPhoneMonth;
    private TextView tvSummaryPhoneYear;
    private TextView tvSummaryAppWeek;
    private TextView tvSummaryAppMonth;
    private TextView tvSummaryAppYear;
    private TextView tvSummaryMonetaryWeek;
    private TextView tvSummaryMonetaryMonth;
    private TextView tvSummaryMonetaryYear;
    private TextView tvSummaryMonetaryPhoneWeek;
    private TextView tvSummaryMonetaryPhoneMonth;
    private TextView tvSummaryMonetaryPhoneYear;
    private TextView tvSummaryMonetaryAppWeek;
    private TextView tvSummaryMonetaryAppMonth;
    private TextView tvSummaryMonetaryAppYear;
    private TextView tvSummaryDiscount;
    private TextView tvSummaryDiscountDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_summary);
        UIUtils.applyGoogleInsets(findViewById(R.id.clClientSummary));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.menu_order_client_summary);

        pbSummary = findViewById(R.id.pbSummary);
        tvSummaryWeek = findViewById(R.id.tvSummaryWeek);
        tvSummaryMonth = findViewById(R.id.tvSummaryMonth);
        tvSummaryYear = findViewById(R.id.tvSummaryYear);
        tvSummaryPhoneWeek = findViewById(R.id.tvSummaryPhoneWeek);
        tvSummaryPhoneMonth = findViewById(R.id.tvSummaryPhoneMonth);
        tvSummaryPhoneYear = findViewById(R.id.tvSummaryPhoneYear);
        tvSummaryAppWeek = findViewById(R.id.tvSummaryAppWeek);
        tvSummaryAppMonth = findViewById(R.id.tvSummaryAppMonth);
        tvSummaryAppYear = findViewById(R.id.tvSummaryAppYear);
        tvSummaryMonetaryWeek = findViewById(R.id.tvSummaryMonetaryWeek);
        tvSummaryMonetaryMonth = findViewById(R.id.tvSummaryMonetaryMonth);
        tvSummaryMonetaryYear = findViewById(R.id.tvSummaryMonetaryYear);
        tvSummaryMonetaryPhoneWeek = findViewById(R.id.tvSummaryMonetaryPhoneWeek);
        tvSummaryMonetaryPhoneMonth = findViewById(R.id.tvSummaryMonetaryPhoneMonth);
        tvSummaryMonetaryPhoneYear = findViewById(R.id.tvSummaryMonetaryPhoneYear);
        tvSummaryMonetaryAppWeek = findViewById(R.id.tvSummaryMonetaryAppWeek);
        tvSummaryMonetaryAppMonth = findViewById(R.id.tvSummaryMonetaryAppMonth);
        tvSummaryMonetaryAppYear = findViewById(R.id.tvSummaryMonetaryAppYear);
        tvSummaryDiscount = findViewById(R.id.tvSummaryDiscount);
        tvSummaryDiscountDesc = findViewById(R.id.tvSummaryDiscountDesc);

        LinearLayout llSummaryDiscounts = findViewById(R.id.llSummaryDiscounts);
        // Visibility is decided once, at creation; processStats still fills the discount views
        // whether or not the section is shown.
        if (AtosState.getDiscountsEnabled(getApplicationContext())) {
            llSummaryDiscounts.setVisibility(View.VISIBLE);
        } else {
            llSummaryDiscounts.setVisibility(View.GONE);
        }

        // Kept hidden until onResume sends the request, and hidden again by either response
        // callback.
        pbSummary.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so the summary is requested again each time the screen
        // returns to the foreground, for example after coming back from the assign-discount
        // screen.
        if (getIntent() != null) {
            // An intent with no extras makes requireNonNull throw here; a missing or empty
            // "orderId" string instead shows a message and closes the screen.
            orderId = Objects.requireNonNull(getIntent().getExtras()).getString("orderId");
            if (orderId == null || orderId.isEmpty()) {
                Log.e(TAG, "OrderId: " + orderId);
                Toast.makeText(getApplicationContext(), getString(R.string.summary_no_order), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else {
            Log.e(TAG, "OrderId: intent is null");
            Toast.makeText(getApplicationContext(), getString(R.string.summary_no_order), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        pbSummary.setVisibility(View.VISIBLE);

        // The call is asynchronous: the result arrives later in handleServiceResponse or
        // handleResponseError with the request code CLIENT_SUMMARY.
        AtosService.getInstance(this).clientSummary(orderId, this);
    }

    /**
     * Fills every statistic view from the server object and turns a value green only when it is
     * above zero. A zero or negative value keeps whatever color the view already has, because no
     * other color is set here. Integers use %d and amounts use %.2f in the default locale, so
     * valueWeek 12.5 shows as "12.50", or "12,50" in a locale with a decimal comma.
     */
    private void processStats(JSONObject stats) {
        try {
            // getInt throws JSONException when a key is missing or not a number. That jumps to the
            // outer catch, which closes the screen; any views filled before the failing key keep
            // their new text.
            tvSummaryWeek.setText(String.format(Locale.getDefault(), "%d", stats.getInt("sumWeek")));
            if (stats.getInt("sumWeek") > 0) {
                tvSummaryWeek.setTextColor(Color.GREEN);
            }
            tvSummaryMonth.setText(String.format(Locale.getDefault(), "%d", stats.getInt("sumMonth")));
            if (stats.getInt("sumMonth") > 0) {
                tvSummaryMonth.setTextColor(Color.GREEN);
            }
            tvSummaryYear.setText(String.format(Locale.getDefault(), "%d", stats.getInt("sumYear")));
            if (stats.getInt("sumYear") > 0) {
                tvSummaryYear.setTextColor(Color.GREEN);
            }
            tvSummaryPhoneWeek.setText(String.format(Locale.getDefault(), "%d", stats.getInt("sumPhoneWeek")));
            if (stats.getInt("sumPhoneWeek") > 0) {
                tvSummaryPhoneWeek.setTextColor(Color.GREEN);
            }
            tvSummaryPhoneMonth.setText(String.format(Locale.getDefault(), "%d", stats.getInt("sumPhoneMonth")));
            if (stats.getInt("sumPhoneMonth") > 0) {
                tvSummaryPhoneMonth.setTextColor(Color.GREEN);
            }
            tvSummaryPhoneYear.setText(String.format(Locale.getDefault(), "%d", stats.getInt("sumPhoneYear")));
            if (stats.getInt("sumPhoneYear") > 0) {
                tvSummaryPhoneYear.setTextColor(Color.GREEN);
            }
            tvSummaryAppWeek.setText(String.format(Locale.getDefault(), "%d", stats.getInt("sumAppWeek")));
            if (stats.getInt("sumAppWeek") > 0) {
                tvSummaryAppWeek.setTextColor(Color.GREEN);
            }
            tvSummaryAppMonth.setText(String.format(Locale.getDefault(), "%d", stats.getInt("sumAppMonth")));
            if (stats.getInt("sumAppMonth") > 0) {
                tvSummaryAppMonth.setTextColor(Color.GREEN);
            }
            tvSummaryAppYear.setText(String.format(Locale.getDefault(), "%d", stats.getInt("sumAppYear")));
            if (stats.getInt("sumAppYear") > 0) {
                tvSummaryAppYear.setTextColor(Color.GREEN);
            }

            // Monetary values are read as doubles, so an integer value such as 40 still prints as
            // "40.00".
            tvSummaryMonetaryWeek.setText(String.format(Locale.getDefault(), "%.2f", stats.getDouble("valueWeek")));
            if (stats.getDouble("valueWeek") > 0) {
                tvSummaryMonetaryWeek.setTextColor(Color.GREEN);
            }
            tvSummaryMonetaryMonth.setText(String.format(Locale.getDefault(), "%.2f", stats.getDouble("valueMonth")));
            if (stats.getDouble("valueMonth") > 0) {
                tvSummaryMonetaryMonth.setTextColor(Color.GREEN);
            }
            tvSummaryMonetaryYear.setText(String.format(Locale.getDefault(), "%.2f", stats.getDouble("valueYear")));
            if (stats.getDouble("valueYear") > 0) {
                tvSummaryMonetaryYear.setTextColor(Color.GREEN);
            }
            tvSummaryMonetaryPhoneWeek.setText(String.format(Locale.getDefault(), "%.2f", stats.getDouble("valuePhoneWeek")));
            if (stats.getDouble("valuePhoneWeek") > 0) {
                tvSummaryMonetaryPhoneWeek.setTextColor(Color.GREEN);
            }
            tvSummaryMonetaryPhoneMonth.setText(String.format(Locale.getDefault(), "%.2f", stats.getDouble("valuePhoneMonth")));
            if (stats.getDouble("valuePhoneMonth") > 0) {
                tvSummaryMonetaryPhoneMonth.setTextColor(Color.GREEN);
            }
            tvSummaryMonetaryPhoneYear.setText(String.format(Locale.getDefault(), "%.2f", stats.getDouble("valuePhoneYear")));
            if (stats.getDouble("valuePhoneYear") > 0) {
                tvSummaryMonetaryPhoneYear.setTextColor(Color.GREEN);
            }
            tvSummaryMonetaryAppWeek.setText(String.format(Locale.getDefault(), "%.2f", stats.getDouble("valueAppWeek")));
            if (stats.getDouble("valueAppWeek") > 0) {
                tvSummaryMonetaryAppWeek.setTextColor(Color.GREEN);
            }
            tvSummaryMonetaryAppMonth.setText(String.format(Locale.getDefault(), "%.2f", stats.getDouble("valueAppMonth")));
            if (stats.getDouble("valueAppMonth") > 0) {
                tvSummaryMonetaryAppMonth.setTextColor(Color.GREEN);
            }
            tvSummaryMonetaryAppYear.setText(String.format(Locale.getDefault(), "%.2f", stats.getDouble("valueAppYear")));
            if (stats.getDouble("valueAppYear") > 0) {
                tvSummaryMonetaryAppYear.setTextColor(Color.GREEN);
            }

            // The discount fields are optional. A missing "discount" object, a missing "string"
            // inside it or a missing "discountDesc" falls back to the no-discount text without
            // closing the screen. Because of this, a present discount with no "discountDesc" ends
            // up showing the no-discount text, and the description view keeps its previous
            // visibility.
            try {
                JSONObject discount = stats.getJSONObject("discount");
                tvSummaryDiscount.setText(discount.getString("string"));

                String discountDesc = stats.getString("discountDesc");
                // org.json returns the text "null" for a JSON null. Comparing against that literal
                // makes a null description count as absent, just like an empty one.
                if (!discountDesc.isEmpty() && !discountDesc.equals("null")) {
                    tvSummaryDiscountDesc.setText(discountDesc);
                    tvSummaryDiscountDesc.setVisibility(View.VISIBLE);
                } else {
                    tvSummaryDiscountDesc.setVisibility(View.GONE);
                }
            } catch (JSONException ex) {
                tvSummaryDiscount.setText(R.string.no_discount);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
            Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Public, with a View parameter, in the form used for a click handler declared in the layout.
     */
    public void onAssignDiscount(View view) {
        Intent assignDiscountIntent = new Intent(this, AssignDiscountActivity.class);

        assignDiscountIntent.putExtra("order", orderId);

        startActivity(assignDiscountIntent);
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject response) {
        // Hidden before the request code is checked, so the bar stops for any response, including
        // unrecognised codes.
        pbSummary.setVisibility(View.GONE);

        // Only CLIENT_SUMMARY is handled; any other request code only hides the progress bar.
        switch (requestCode) {
            // client summary request
            case AtosService.Action.CLIENT_SUMMARY: {
                try {
                    // When "success" is false, the order is treated as missing or not accessible:
                    // the user sees the no-order message and the screen closes.
                    if (response.getBoolean("success")) {
                        processStats(response.getJSONObject("message"));
                    } else {
                        Log.e(TAG, "No order or invalid ownership");
                        Toast.makeText(getApplicationContext(), getString(R.string.summary_no_order), Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (JSONException ex) {
                    Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Exception: " + ex.getMessage());
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public void handleResponseError(int requestCode, int errorCode, String message) {
        pbSummary.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        Log.e(TAG, message);
        finish();
    }
}
