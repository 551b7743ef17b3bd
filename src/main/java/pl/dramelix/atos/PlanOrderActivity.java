/*
 * Runs a four-step wizard that plans an order, edits an already planned one, or copies an order's
 * plan. On each resume it fetches the order and handleServiceResponse copies the order's fields
 * into the activity, then shows step 1. The step fragments report user input through the listener
 * callbacks, and these update the same fields. The Back and Next buttons move through the steps,
 * and Next checks the current step before moving on. A step is always rebuilt from those fields,
 * so going back shows earlier input. In copy mode the flow ends at step 2 with a confirmation
 * dialog. In the other modes it ends at step 4 with a plan or edit request, and a successful
 * result opens MainActivity.
 */
package pl.dramelix.atos;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.TagDTO;
import pl.dramelix.atos.dto.TaxiOrderDTO;
import pl.dramelix.atos.dto.ZoneDTO;
import pl.dramelix.atos.fragment.PlanOrderStep1;
import pl.dramelix.atos.fragment.PlanOrderStep2;
import pl.dramelix.atos.fragment.PlanOrderStep3;
import pl.dramelix.atos.fragment.PlanOrderStep4;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class PlanOrderActivity extends AppCompatActivity
        implements AtosServiceResponseListener,
        PlanOrderStep1.OnFragmentInteractionListener,
        PlanOrderStep2.OnFragmentInteractionListener,
        PlanOrderStep3.OnFragmentInteractionListener,
        PlanOrderStep4.OnFragmentInteractionListener {

    private static final String TAG = "ATOS/PlanOrder";

    /**
     * Read from the "order" intent extra and sent with every fetch and save request.
     */
    private String orderId;
    /**
     * True when editing an already planned order: it fetches the planned order, loads its zone and
     * tags, and ends with an edit request.
     */
    private boolean existingMode;
    /**
     * True when copying a plan: the flow stops after step 2 and sends only the two times.
     */
    private boolean copyMode;

    private FragmentManager fragmentManager;

    /**
     * The step currently shown (1 to 4); goPrevStep and goNextStep switch on it, and each
     * goToStepN sets it.
     */
    private int step = 1;

    private SimpleDateFormat dateFormat;
    /**
     * Holds the pickup instant only after verifyStep1 succeeds; onAdvanceSet counts back from it,
     * which is why step 2 is reached only through that check.
     */
    private Calendar plannedCalendar;
    private String plannedDate = "";
    private String plannedTime = "";
    /**
     * Full "yyyy-MM-dd HH:mm:ss" text, rebuilt from plannedDate and plannedTime by dateSelected
     * and timeSelected, or taken from the fetched order.
     */
    private String plannedDateTime;
    /**
     * The time the order goes to a driver: pickup time minus advanceTime minutes, in the same
     * format.
     */
    private String notifyDateTime;
    /**
     * Minutes as text; verifyStep2 parses it as an int.
     */
    private String advanceTime = "";
    private String zoneId = "";
    private String plannedStreet = "";
    /**
     * Tag ids sent with the request. plannedTagsDTO holds the matching objects shown in step 4.
     * Reloading and onTagsSelected both keep the two lists in step.
     */
    private List<String> plannedTags = new ArrayList<>();
    private final List<TagDTO> plannedTagsDTO = new ArrayList<>();

    /**
     * Message for the last failed check, shown by goNextStep through showErrorNotice.
     */
    private String step_error;
    private Button btnPrev;
    private Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_order);
        UIUtils.applyGoogleInsets(findViewById(R.id.clPlanOrder));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        orderId = getIntent().getStringExtra("order");
        existingMode = getIntent().getBooleanExtra("existingMode", false);
        copyMode = getIntent().getBooleanExtra("copyMode", false);

        if (existingMode) {
            setTitle(R.string.planned_edit);
        }
        // Checked after existingMode, so the copy title wins if both extras are true.
        if (copyMode) {
            setTitle(R.string.copy_order_plan);
        }

        fragmentManager = getSupportFragmentManager();
        // Matches the seconds-precision text that the server uses for pickup and assign times and
        // that dateSelected/timeSelected build.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        plannedCalendar = Calendar.getInstance();
        btnPrev = findViewById(R.id.buttonPrevStage);
        btnNext = findViewById(R.id.buttonNextStage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume fetches the order again; the response ends in goToStep1, so returning to the
        // activity starts the wizard over with the server's values.
        if (existingMode) {
            AtosService.getInstance(this).getPlannedOrder(orderId, this);
        } else {
            AtosService.getInstance(this).getOrder(orderId, this);
        }
    }

    private void goToStep1() {
        step = 1;
        PlanOrderStep1 fragment;

        // The fragment gets the current values, so after Back or a reload it shows what was
        // already entered.
        fragment = PlanOrderStep1.newInstance(plannedDate, plannedTime);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // No back-stack entry is added; moving between steps always goes through the buttons and
        // these methods.
        ft.replace(R.id.fragmentContainer, fragment);
        ft.commit();

        btnPrev.setText(getString(R.string.cancel));
        btnNext.setText(getString(R.string.forward));
    }

    private boolean verifyStep1() {
        // Either half missing is rejected before parsing, since plannedDateTime would then hold a
        // partial text such as " 14:30:00".
        if (plannedDate == null || plannedTime == null || plannedDate.isEmpty() || plannedTime.isEmpty()) {
            step_error = "Musisz wybrać datę oraz czas zlecenia!";
            return false;
        }
        Date tmp;
        try {
            tmp = dateFormat.parse(plannedDateTime);
        } catch (ParseException e) {
            step_error = "Niepoprawna data lub czas";
            return false;
        }
        if (tmp != null) {
            plannedCalendar.setTime(tmp);
            // A time equal to now counts as past as well, so only strictly future times pass.
            if (plannedCalendar.getTime().compareTo(new Date()) <= 0) {
                step_error = "Wybrany czas nie może być w przeszłości. Wybierz inną datę/godzinę.";
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    private void goToStep2() {
        step = 2;
        PlanOrderStep2 fragment;

        fragment = PlanOrderStep2.newInstance(plannedDateTime, advanceTime);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragmentContainer, fragment);
        ft.commit();

        btnPrev.setText(getString(R.string.back));
        // In copy mode step 2 is the last step, so its Next button names the copy action.
        if (copyMode) {
            btnNext.setText(getString(R.string.copy));
        } else {
            btnNext.setText(getString(R.string.forward));
        }
    }

    private boolean verifyStep2() {
        if (notifyDateTime == null || notifyDateTime.isEmpty()) {
            step_error = "Podaj o ile minut wcześniej przydzielić zlecenie do kierowcy";
            return false;
        }
        // Allowed advance is 1 to 60 minutes inclusive; the notifyDateTime check comes first
        // because advanceTime is set together with it.
        if (Integer.parseInt(advanceTime) < 1 || Integer.parseInt(advanceTime) > 60) {
            step_error = "Powiadomienie można ustawić od 1 do 60 minut wcześniej";
            return false;
        }
        return true;
    }

    private void goToStep3() {
        step = 3;
        PlanOrderStep3 fragment;

        // Step 3 receives both computed times together with the current street and zone.
        fragment = PlanOrderStep3.newInstance(plannedDateTime, notifyDateTime, plannedStreet, zoneId);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragmentContainer, fragment);
        ft.commit();

        btnPrev.setText(getString(R.string.back));
        btnNext.setText(getString(R.string.forward));
    }

    private void goToStep4() {
        step = 4;
        PlanOrderStep4 fragment;

        // Step 4 gets tag objects rather than ids; after onTagsSelected these carry only ids.
        fragment = PlanOrderStep4.newInstance(plannedTagsDTO);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragmentContainer, fragment);
        ft.commit();

        btnPrev.setText(getString(R.string.back));
        if (existingMode) {
            btnNext.setText(getString(R.string.save));
        } else if (copyMode) {
            btnNext.setText(getString(R.string.copy_order));
        } else {
            btnNext.setText(getString(R.string.plan));
        }
    }

    private boolean verifyStep3() {
        if (zoneId == null || zoneId.isEmpty()) {
            step_error = "Musisz wybrać strefę!";
            return false;
        }
        return true;
    }

    private void planOrder() {
        AtosService.getInstance(this).planOrder(orderId, plannedDateTime, notifyDateTime, zoneId, plannedStreet, "", "", plannedTags, this);
    }

    private void editOrder() {
        AtosService.getInstance(this).editPlanned(orderId, plannedDateTime, notifyDateTime, zoneId, plannedStreet, "", "", plannedTags, this);
    }

    private void copyOrderPlan() {
        DialogConfirm dlg = new DialogConfirm(this, this.getLayoutInflater());
        AlertDialog dialog = dlg.getDialog();

        dlg.setTitle(getString(R.string.copy_order));
        dlg.setMessage(getString(R.string.copy_order_plan_question) + plannedDateTime + "?");
        dlg.setPositiveButton(true, getString(R.string.yes), view -> {
            // Copying sends only the pickup and assign times; zone, street and tags are not part
            // of this request.
            AtosService.getInstance(PlanOrderActivity.this).copyOrderPlan(orderId, plannedDateTime, notifyDateTime, PlanOrderActivity.this);
            dialog.dismiss();
        });
        // Neutral abandons the copy and closes the wizard; the negative button only closes the
        // dialog and leaves the user on step 2.
        dlg.setNeutralButton(true, getString(R.string.cancel_copy), view -> {
            dialog.dismiss();
            finish();
        });
        dlg.setNegativeButton(true, getString(R.string.no), view -> dialog.dismiss());
        dialog.show();
    }

    public void goPrevStep(View v) {
        // wyświetl poprzedni fragment albo anuluj i wróć do poprzedniego activity
        switch (step) {
            // On step 1 the Back button is labelled cancel and leaves the wizard.
            case 1:
                finish();
                break;
            case 2:
                goToStep1();
                break;
            case 3:
                goToStep2();
                break;
            case 4:
                goToStep3();
                break;
        }
    }

    public void goNextStep(View v) {
        // wyświetl następny fragment albo wykonaj wynikową akcję
        switch (step) {
            case 1:
                if (verifyStep1()) {
                    goToStep2();
                } else {
                    showErrorNotice(step_error);
                }
                break;
            case 2:
                if (verifyStep2()) {
                    // Copy mode never reaches steps 3 and 4: a valid step 2 opens the confirmation
                    // dialog.
                    if (copyMode) {
                        copyOrderPlan();
                    } else {
                        goToStep3();
                    }
                } else {
                    showErrorNotice(step_error);
                }
                break;
            case 3:
                if (verifyStep3()) {
                    goToStep4();
                } else {
                    showErrorNotice(step_error);
                }
                break;
            // Step 4 has no check; it sends the request, and the next screen is decided by
            // handleServiceResponse.
            case 4:
                if (existingMode) {
                    editOrder();
                } else if (!copyMode) {
                    planOrder();
                }
                break;
        }
    }

    private void showErrorNotice(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sprawdź dane");
        builder.setMessage(errorMessage);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void handleServiceResponse(int responseCode, JSONObject data) {
        try {
            switch (responseCode) {
                case AtosService.Action.PLAN_ORDER:
                case AtosService.Action.EDIT_PLANNED:
                case AtosService.Action.COPY_ORDER_PLAN:
                    // The three save actions share one handling: success opens MainActivity, and
                    // failure shows a notice and leaves the wizard where it was.
                    if (data.getBoolean("success")) {
                        Toast.makeText(this, "OK", Toast.LENGTH_LONG).show();
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        startActivity(mainIntent);
                    } else {
                        Toast.makeText(this, getString(R.string.result_success_false), Toast.LENGTH_LONG).show();
                    }
                    break;
                case AtosService.Action.GET_PLANNED_ORDER:
                case AtosService.Action.GET_ORDER:
                    if (data.getBoolean("success")) {
                        JSONObject message = data.getJSONObject("message");
                        TaxiOrderDTO order = TaxiOrderDTO.fromJSONObject(message);
                        // Only edit and copy take the times from the order; a plain plan starts
                        // with empty date and time.
                        if (existingMode || copyMode) {
                            plannedDateTime = order.plannedPickupDate;
                            // The text must be exactly date and time separated by one space;
                            // substring(0, 5) cuts "14:30:00" to "14:30", the form timeSelected
                            // uses.
                            if (!plannedDateTime.isEmpty() && plannedDateTime.split(" ").length == 2) {
                                plannedDate = plannedDateTime.split(" ")[0];
                                plannedTime = plannedDateTime.split(" ")[1].substring(0, 5);
                            } else {
                                Log.e(TAG, "Invalid plannedTime contents: " + order.plannedPickupDate);
                                plannedDateTime = "";
                            }
                            notifyDateTime = order.plannedAssignDate;
                            if (!notifyDateTime.isEmpty()) {
                                try {
                                    Date assignDate = dateFormat.parse(notifyDateTime);
                                    Date pickupDate = dateFormat.parse(plannedDateTime);
                                    if (assignDate != null && pickupDate != null) {
                                        // Advance is the gap in whole minutes; for example, pickup
                                        // 10:30:00 and assign 10:15:00 give 900000 ms, which is 15
                                        // minutes, so advanceTime is "15".
                                        long advance = (pickupDate.getTime() - assignDate.getTime()) / 1000 / 60;
                                        advanceTime = String.valueOf(advance);
                                    }
                                } catch (ParseException e) {
                                    Log.e(TAG, "Invalid plannedAssignTime contents: " + order.plannedAssignDate);
                                    notifyDateTime = "";
                                    plannedDateTime = "";
                                }
                            }
                        }

                        // Zone and tags are read only when editing a planned order, from the
                        // "plannedZone" object and the "plannedTags" array.
                        if (existingMode) {
                            ZoneDTO zone = ZoneDTO.fromJSONObject(message.getJSONObject("plannedZone"));
                            if (zone != null) {
                                zoneId = zone.zoneId;
                            } else {
                                Log.e(TAG, "Could not parse plannedZone contents: " + message.getString("plannedZone"));
                            }
                            JSONArray orderTags = message.getJSONArray("plannedTags");
                            plannedTagsDTO.clear();
                            plannedTags.clear();
                            // Both lists were cleared before the loop, so a malformed entry stops
                            // loading there and keeps the tags parsed before it.
                            try {
                                for (int i = 0; i < orderTags.length(); i++) {
                                    JSONObject jTag = orderTags.getJSONObject(i).getJSONObject("tag");
                                    TagDTO tag = TagDTO.fromJSONObject(jTag);
                                    if (tag != null) {
                                        plannedTagsDTO.add(tag);
                                        plannedTags.add(tag.tagId);
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "Could not parse plannedTags contents: " + message.getString("plannedTags"));
                            }
                        }

                        // The street is taken in every mode, and the wizard then always restarts
                        // at step 1.
                        plannedStreet = order.plannedPickupStreet;
                        goToStep1();
                    } else {
                        Toast.makeText(this, getString(R.string.edit_planned_order_not_valid), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
            Toast.makeText(this, getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void handleResponseError(int requestCode, int responseCode, String errorResponse) {
        // Any request failure only shows a notice and is logged; the step and fields stay as they
        // were.
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        Log.e(TAG, errorResponse);
    }

    @Override
    public void dateSelected(String date) {
        Log.d(TAG, "Planned date: " + date);
        plannedDate = date;
        // Seconds are fixed at zero; for example, a date and a time of "14:30" give "<date>
        // 14:30:00".
        plannedDateTime = plannedDate + " " + plannedTime + ":00";
    }

    @Override
    public void timeSelected(String time) {
        Log.d(TAG, "Planned time: " + time);
        plannedTime = time;
        plannedDateTime = plannedDate + " " + plannedTime + ":00";
    }

    @Override
    public void onAdvanceSet(String advance) {
        advanceTime = advance;
        // The planned calendar is cloned so that subtracting the advance does not move the pickup
        // time; for example, 10:30 with advance "15" gives 10:15:00.
        Calendar notifyCalendar = (Calendar) plannedCalendar.clone();
        notifyCalendar.add(Calendar.MINUTE, Integer.parseInt(advance) * -1);
        notifyDateTime = dateFormat.format(notifyCalendar.getTime());
    }

    @Override
    public void onZoneSet(String zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public void onStreetSet(String street) {
        this.plannedStreet = street;
    }

    @Override
    public void onTagsSelected(List<String> tags) {
        // plannedTagsDTO follows the ids, so step 4 shows them again when it is rebuilt; it reads
        // only their ids.
        this.plannedTags = tags;
        plannedTagsDTO.clear();
        for (String tagId : tags) plannedTagsDTO.add(new TagDTO(tagId, ""));
    }
}
