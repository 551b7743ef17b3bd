/*
 * Shows the service's tags as checkboxes for an order that is being forwarded to a zone, then
 * sends the chosen tag ids with the order and zone ids through AtosService. Every request reports
 * back to this activity through handleServiceResponse or handleResponseError, which branch on the
 * request code. selectedIds is the shared state: checkbox listeners add and remove ids, and
 * onConfirm passes that same list to the confirmation dialog and on to the forward call. The
 * forward mode read from the intent picks the button caption, the dialog texts and which forward
 * request is sent.
 */
package pl.dramelix.atos;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.TagDTO;
import pl.dramelix.atos.dto.TaxiOrderDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

/**
 * Lets the user pick tags for forwarding an order to a zone. Startup is chained: tags arrive first
 * (GET_TAGS), then the order (GET_ORDER). The order's tags pre-check the boxes, and the button
 * stays locked until both have been handled.
 */
public class ForwardToZoneTagsActivity extends AppCompatActivity implements AtosServiceResponseListener {

    private static final String TAG = "ATOS/ForwardToZoneTags";
    private TextView tvForwardNoTags;
    private LinearLayout lvForwardTags;
    private Button btnConfirm;

    /**
     * Tags from the last successful GET_TAGS response, in response order, each one becoming one
     * checkbox; the list is cleared before each refill so a repeated response does not duplicate
     * entries.
     */
    private final List<TagDTO> tagList = new ArrayList<>();
    /**
     * Tag ids currently checked, without duplicates; filled only by the checkbox listeners,
     * including the calls they get when updateTagList pre-checks the order's own tags.
     */
    private final List<String> selectedIds = new ArrayList<>();

    private String orderId;

    private String zoneId;

    private String zoneName;

    private String zoneNumber;

    /**
     * Set only by a successful GET_ORDER response; while it is null, updateTagList leaves every
     * box unchecked.
     */
    private TaxiOrderDTO taxiOrderDTO;

    /**
     * Compared only against ForwardToZoneActivity.MODE_CRON_ZONES; any other value, including the
     * MODE_NORMAL default, takes the plain zone path.
     */
    private String forwardOrderMode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Absent extras leave these fields null, and they are passed as they are to the forward
        // calls and the dialog text.
        orderId = getIntent().getStringExtra("orderId");
        zoneId = getIntent().getStringExtra("zoneId");
        zoneName = getIntent().getStringExtra("zoneName");
        zoneNumber = getIntent().getStringExtra("zoneNumber");

        // The mode falls back to MODE_NORMAL both when the intent has no extras and when the key
        // is missing or null, so the equals calls below never run on null.
        if(getIntent() != null && getIntent().getExtras() != null) {
            forwardOrderMode = getIntent().getExtras().getString("forwardOrderMode", ForwardToZoneActivity.MODE_NORMAL);
        } else {
            forwardOrderMode = ForwardToZoneActivity.MODE_NORMAL;
        }

        setContentView(R.layout.activity_forward_to_zone_tags);

        View mainView = findViewById(R.id.clForwardToZoneTags);
        UIUtils.applyGoogleInsets(mainView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.setTitle("Wybierz TAGi");

        lvForwardTags = findViewById(R.id.lvForwardTags);
        tvForwardNoTags = findViewById(R.id.tvForwardNoTags);
        btnConfirm = findViewById(R.id.buttonForwardTags);

        // This caption is replaced at once by the wait text from UILocked(true); UILocked puts the
        // same mode-specific caption back on unlock.
        if(forwardOrderMode.equals(ForwardToZoneActivity.MODE_CRON_ZONES)) {
            btnConfirm.setText(R.string.menu_order_forward_cron);
        } else {
            btnConfirm.setText(R.string.forward_to_zone);
        }

        // Locked until the chained tag and order loads finish; getTags answers through
        // handleServiceResponse with GET_TAGS.
        UILocked(true);
        AtosService.getInstance(this).getTags(this);
    }

    /**
     * Rebuilds the checkbox column from tagList, one checkbox per tag in list order. Sizes scale
     * with display density: at density 2.0, padding is 16 px, so each box gets 32 px inner padding
     * on every side and a 16 px bottom margin.
     */
    private void updateTagList() {
        lvForwardTags.removeAllViews();

        final float scale = getResources().getDisplayMetrics().density;
        int padding = (int) (8 * scale);

        for (int x = 0; x < tagList.size(); x++) {
            final TagDTO tag = tagList.get(x);

            CheckBox checkboxButton = new CheckBox(getApplicationContext());
            checkboxButton.setTextColor(getColor(R.color.colorWhite));
            checkboxButton.setTextSize(18.0f);
            // Removing the button drawable drops the default check mark, so the checked state can
            // only show through the background drawable set below.
            checkboxButton.setButtonDrawable(null);
            checkboxButton.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

            checkboxButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.checkbox, getTheme()));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, padding);
            checkboxButton.setLayoutParams(params);

            checkboxButton.setText(tag.tagName);

            // The listener is attached before the pre-check below, so setChecked(true) fires it
            // too and puts the order's existing tags into selectedIds; the contains guard keeps an
            // id from being added twice.
            checkboxButton.setOnCheckedChangeListener((compoundButton, b) -> {
                if(b) {
                    if(!selectedIds.contains(tag.tagId)) {
                        selectedIds.add(tag.tagId);
                    }
                } else {
                    selectedIds.remove(tag.tagId);
                }
            });

            // Tags match by tagId; the first match checks the box and ends the inner loop. Order
            // tags that are missing from tagList get no checkbox.
            if(taxiOrderDTO != null && !taxiOrderDTO.tagList.isEmpty()) {
                for (TagDTO tagOrder : taxiOrderDTO.tagList) {
                    if(tagOrder.tagId.equals(tag.tagId)) {
                        checkboxButton.setChecked(true);
                        break;
                    }
                }
            }

            lvForwardTags.addView(checkboxButton);
        }
    }

    /**
     * Locking disables the button and shows the wait text; unlocking enables it and restores the
     * mode-specific caption, so every unlock path goes through here to get that caption back.
     */
    private void UILocked(boolean lockUI) {
        btnConfirm.setEnabled(!lockUI);

        if(lockUI) {
            btnConfirm.setText(R.string.please_wait);
        } else {
            if(forwardOrderMode.equals(ForwardToZoneActivity.MODE_CRON_ZONES)) {
                btnConfirm.setText(R.string.menu_order_forward_cron);
            } else {
                btnConfirm.setText(R.string.forward_to_zone);
            }
        }
    }

    /**
     * Locks before the dialog opens; the dialog's neutral button or a failed forward response
     * unlocks again. An empty selection is allowed and sends an empty id list.
     */
    public void onConfirm(View view) {
        UILocked(true);
        confirmSendToZone(orderId, zoneId, selectedIds, zoneName, zoneNumber);
    }

    /**
     * Cron mode sends forwardOrderCronZone and any other mode sends forwardOrderToZoneAsterisk;
     * each answers with its own request code in handleServiceResponse, and the button stays locked
     * until then.
     */
    private void confirmSendToZone(String orderId, String zoneId, List<String> tagIdList, String zoneName, String zoneNumber) {
        DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
        AlertDialog dialog = dialogConfirm.getDialog();

        if(forwardOrderMode.equals(ForwardToZoneActivity.MODE_CRON_ZONES)) {
            dialogConfirm.setTitle(getString(R.string.menu_order_forward_cron));
            dialogConfirm.setMessage(String.format("Czy chcesz przekazać zlecenie wolnemu kierowcy w strefie #%s %s?", zoneNumber, zoneName));

            dialogConfirm.setPositiveButton(true, null, v -> {
                // interactionComplete lets the positive button send at most once per dialog, even
                // if it is tapped again before the dismiss takes effect.
                if(!dialogConfirm.interactionComplete) {
                    dialogConfirm.interactionComplete = true;
                    AtosService.getInstance(this).forwardOrderCronZone(orderId, zoneId, tagIdList, this);
                }

                dialog.dismiss();
            });
        } else {
            dialogConfirm.setTitle(getString(R.string.forward_to_zone));
            dialogConfirm.setMessage(String.format("Czy chcesz przekazać zlecenie do strefy #%s %s?", zoneNumber, zoneName));

            dialogConfirm.setPositiveButton(true, null, v -> {
                if(!dialogConfirm.interactionComplete) {
                    dialogConfirm.interactionComplete = true;
                    AtosService.getInstance(this).forwardOrderToZoneAsterisk(orderId, zoneId, tagIdList, this);
                }

                dialog.dismiss();
            });
        }

        // The neutral button cancels: no request was sent, so it has to unlock the UI itself.
        dialogConfirm.setNeutralButton(true, null, v -> {
            UILocked(false);
            dialog.dismiss();
        });

        // Not cancelable, so back or an outside tap cannot close the dialog and leave the button
        // locked with no request pending.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject jsonObj) {

        // Second step of the startup chain; a rejected or unparseable order leaves taxiOrderDTO
        // null, so the list is built with no box pre-checked.
        if(requestCode == AtosService.Action.GET_ORDER) {
            try {
                if(jsonObj.getBoolean("success")) {
                    JSONObject orderObj = jsonObj.getJSONObject("message");
                    taxiOrderDTO = TaxiOrderDTO.fromJSONObject(orderObj);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.result_success_false), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Unable to get tags");
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException: " + e.getMessage());
                Toast.makeText(getApplicationContext(), getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
            }
            // Runs on success, failure and parse error alike, so the tags are listed, unchecked
            // without the order, and the button never stays locked after the order request
            // finishes.
            updateTagList();
            UILocked(false);
        }

        // An empty tag array shows tvForwardNoTags, but the order is still requested, so the
        // unlock after GET_ORDER happens in that case too.
        if(requestCode == AtosService.Action.GET_TAGS) {
            try {
                if(jsonObj.getBoolean("success")) {
                    JSONArray tagsArray = jsonObj.getJSONArray("message");
                    // Cleared before parsing; if one tag fails to parse partway through, the tags
                    // parsed so far stay in the list, the catch below unlocks, and the order is
                    // not requested.
                    tagList.clear();

                    if(tagsArray.length() > 0) tvForwardNoTags.setVisibility(View.GONE);
                    else tvForwardNoTags.setVisibility(View.VISIBLE);

                    for (int x = 0; x < tagsArray.length(); x++) {
                        final TagDTO tagObj = TagDTO.fromJSONObject(tagsArray.getJSONObject(x));
                        tagList.add(tagObj);
                    }

                    Log.d(TAG, "Found tags: " + tagsArray.length());

                    // Success here does not unlock the UI. Unlocking waits for the order response
                    // (GET_ORDER), which also builds the checkbox list.
                    AtosService.getInstance(getApplicationContext()).getOrder(orderId, this);
                } else {
                    // A rejected tag load unlocks at once and never requests the order, so no
                    // checkboxes are built.
                    UILocked(false);
                    Toast.makeText(getApplicationContext(), getString(R.string.result_success_false), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Unable to get tags");
                }
            } catch (JSONException e) {
                UILocked(false);
                Log.e(TAG, "JSONException: " + e.getMessage());
                Toast.makeText(getApplicationContext(), getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
            }
        } else if(requestCode == AtosService.Action.ORDER_FORWARD_TO_ZONE) {
            try {
                if (jsonObj.getBoolean("success")) {
                    DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = dialogConfirm.getDialog();

                    dialogConfirm.setTitle(getString(R.string.forward_to_zone));
                    dialogConfirm.setMessage(String.format("%s: %s", getString(R.string.order_forwarded_to), jsonObj.getString("message")));
                    dialogConfirm.setPositiveButton(true, getString(R.string.ok), view -> {
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        startActivity(mainIntent);
                        finish();
                    });
                    dialogConfirm.setNegativeButton(false, null, null);
                    dialogConfirm.setNeutralButton(false, null, null);

                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    // A rejection unlocks so the user can change the tags and confirm again; the
                    // server's message is shown as it came.
                    UILocked(false);
                    DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = dialogConfirm.getDialog();

                    dialogConfirm.setTitle(getString(R.string.forward_to_zone));
                    dialogConfirm.setMessage(jsonObj.getString("message"));
                    dialogConfirm.setNeutralButton(true, getString(R.string.ok), view -> {
                        dialog.dismiss();
                    });
                    dialogConfirm.setNegativeButton(false, null, null);
                    dialogConfirm.setPositiveButton(false, null, null);

                    dialog.setCancelable(false);
                    dialog.show();
                }
            } catch (JSONException e) {
                UILocked(false);
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        } else if(requestCode == AtosService.Action.ORDER_FORWARD_TO_ZONE_ASTERISK) {
            try {
                if (jsonObj.getBoolean("success")) {
                    DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = dialogConfirm.getDialog();

                    dialogConfirm.setTitle(getString(R.string.forward_to_zone));
                    dialogConfirm.setMessage(getString(R.string.order_forwarded_to_asterisk));
                    dialogConfirm.setPositiveButton(true, getString(R.string.ok), view -> {
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        startActivity(mainIntent);
                        finish();
                    });
                    dialogConfirm.setNegativeButton(false, null, null);
                    dialogConfirm.setNeutralButton(false, null, null);

                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    UILocked(false);
                    DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = dialogConfirm.getDialog();

                    dialogConfirm.setTitle(getString(R.string.forward_to_zone));
                    dialogConfirm.setMessage(jsonObj.getString("message"));
                    dialogConfirm.setNeutralButton(true, getString(R.string.ok), view -> {
                        dialog.dismiss();
                    });
                    dialogConfirm.setNegativeButton(false, null, null);
                    dialogConfirm.setPositiveButton(false, null, null);

                    dialog.setCancelable(false);
                    dialog.show();
                }
            } catch (JSONException e) {
                UILocked(false);
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        } else if(requestCode == AtosService.Action.ORDER_FORWARD_CRON_ZONE) {
            try {
                if (jsonObj.getBoolean("success")) {
                    DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = dialogConfirm.getDialog();

                    dialogConfirm.setTitle(getString(R.string.menu_order_forward_cron));
                    dialogConfirm.setMessage(getString(R.string.order_forwarded_to_cron));
                    dialogConfirm.setPositiveButton(true, getString(R.string.ok), view -> {
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        startActivity(mainIntent);
                        finish();
                    });
                    dialogConfirm.setNegativeButton(false, null, null);
                    dialogConfirm.setNeutralButton(false, null, null);

                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    UILocked(false);
                    DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
                    AlertDialog dialog = dialogConfirm.getDialog();

                    dialogConfirm.setTitle(getString(R.string.menu_order_forward_cron));
                    dialogConfirm.setMessage(jsonObj.getString("message"));
                    dialogConfirm.setNeutralButton(true, getString(R.string.ok), view -> {
                        dialog.dismiss();
                    });
                    dialogConfirm.setNegativeButton(false, null, null);
                    dialogConfirm.setPositiveButton(false, null, null);

                    dialog.setCancelable(false);
                    dialog.show();
                }
            } catch (JSONException e) {
                UILocked(false);
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
        }
    }

    /**
     * Unlocks for any request id, including the startup loads, so a failed tag load leaves the
     * button usable with no tags selected. A failed order load still lists the loaded tags.
     */
    @Override
    public void handleResponseError(int requestCode, int responseCode, String errorMessage) {
        if(requestCode == AtosService.Action.GET_ORDER) updateTagList();
        UILocked(false);
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        Log.e(TAG, errorMessage);
    }
}
