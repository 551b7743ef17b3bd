/*
 * Lets the user view, assign or remove a discount for the single order named by the "order" intent
 * extra. On create it sends two requests, for the available discounts and for the order's current
 * discount, and their replies arrive in handleServiceResponse, which fills the list, the card and
 * description fields and the current-discount label. Picking a discount either opens a
 * confirmation at once or, when a card number is entered, first asks the service whether that card
 * exists. Confirming sends a set or remove request, with or without the card, and a successful
 * reply closes the activity.
 */
package pl.dramelix.atos;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.adapter.DiscountAdapter;
import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.DiscountDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class AssignDiscountActivity extends AppCompatActivity implements AtosServiceResponseListener, DiscountAdapter.DiscountClickHandler {

    private static final String TAG = "ATOS/AssignDiscount";
    /**
     * Order id taken from the intent; every request sent from this screen includes it.
     */
    private String orderId;
    private RecyclerView rvDiscountList;
    private TextView tvCurrentDiscount;
    private EditText etCardNumber, etDiscountDesc;
    /**
     * Start empty and are overwritten with the trimmed field text on each selection (both) or
     * removal (card only). The dialogs and requests read these fields, not the text boxes.
     */
    private String cardNumber = "", discountDesc = "";
    /**
     * Stay null until the first selection; assignDiscountActual returns without doing anything
     * while discountId is null or empty.
     */
    private String discountId, discountString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_discount);

        UIUtils.applyGoogleInsets(findViewById(R.id.clAssignDiscount));

        setSupportActionBar(findViewById(R.id.toolbar));

        tvCurrentDiscount = findViewById(R.id.tvCurrentDiscount);
        etCardNumber = findViewById(R.id.etCardNumber);
        etDiscountDesc = findViewById(R.id.etDiscountDesc);
        rvDiscountList = findViewById(R.id.rvDiscountList);
        LinearLayoutManager llmDiscountList = new LinearLayoutManager(this);
        rvDiscountList.setLayoutManager(llmDiscountList);

        // Without an order id no request can be built, so the activity closes before any service
        // call is made.
        if (getIntent() == null || !getIntent().hasExtra("order")) {
            finish();
            return;
        }

        orderId = getIntent().getStringExtra("order");
        // The two requests are sent without waiting for each other, so their replies can come back
        // in either order; the request code tells them apart.
        AtosService.getInstance(this).getDiscounts(this);
        AtosService.getInstance(this).getOrderDiscount(this.orderId, this);
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject data) {
        // The two assign codes are handled the same way, as are the two remove codes. Codes not
        // listed are ignored.
        switch (requestCode) {
            // Current discount data of the order
            case AtosService.Action.DISCOUNT_ORDER:
                try {
                    if (data.getBoolean("success")) {
                        // A missing "message" object or key throws JSONException, which goes to
                        // the catch below: an error toast, then the activity closes.
                        String cardNumberStr = data.getJSONObject("message").getString("cardNumber");
                        String discountDescStr = data.getJSONObject("message").getString("discountDesc");
                        // The strings "null" and "false" are treated like an empty value and clear
                        // the field, so neither is shown as a card number.
                        if (cardNumberStr.isEmpty() || cardNumberStr.equals("null") || cardNumberStr.equals("false")) {
                            this.etCardNumber.setText("");
                        } else {
                            this.etCardNumber.setText(cardNumberStr);
                        }
                        if (discountDescStr.isEmpty() || discountDescStr.equals("null") || discountDescStr.equals("false")) {
                            this.etDiscountDesc.setText("");
                        } else {
                            this.etDiscountDesc.setText(discountDescStr);
                        }
                        // The label shows the "string" of the nested discount object; if that
                        // object is absent, the catch closes the activity.
                        this.tvCurrentDiscount.setText(data.getJSONObject("message").getJSONObject("discount").getString("string"));
                    } else {
                        // A false success flag leaves both text fields as they were and only sets
                        // the no-discount label.
                        this.tvCurrentDiscount.setText(R.string.no_discount);
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Exception: " + e.getMessage());
                    finish();
                }
                break;
            // List of available discounts
            case AtosService.Action.DISCOUNTS_GET:
                try {
                    List<DiscountDTO> discountList = new ArrayList<>();
                    // Each array element becomes a DiscountDTO in order. The adapter gets this
                    // activity as its click handler, so a tap on a row reaches onDiscountSelected.
                    JSONArray discounts = data.getJSONArray("message");
                    if (discounts.length() == 0) {
                        Toast.makeText(this, getString(R.string.no_discounts), Toast.LENGTH_LONG).show();
                        finish();
                    }
                    for (int i = 0; i < discounts.length(); i++) {
                        DiscountDTO discount = DiscountDTO.fromJSONObject(discounts.getJSONObject(i));
                        discountList.add(discount);
                    }
                    DiscountAdapter discountAdapter = new DiscountAdapter(discountList, this);
                    this.rvDiscountList.setAdapter(discountAdapter);
                } catch (JSONException e) {
                    Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Exception: " + e.getMessage());
                    finish();
                }
                break;
            // Discount assigned
            case AtosService.Action.DISCOUNT_SET:
                try {
                    // On failure, the message string picks the toast, and any message other than
                    // the two known codes gets the generic one. Only success finishes the
                    // activity, so after a failure the user stays on the screen to change the
                    // input and try again.
                    if (data.getBoolean("success")) {
                        Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                        finish();
                    } else if (data.getString("message").equals("no_phone_or_client")) {
                        Toast.makeText(this, getString(R.string.discount_no_client_data), Toast.LENGTH_LONG).show();
                    } else if (data.getString("message").equals("invalid_discount")) {
                        Toast.makeText(this, getString(R.string.discount_invalid), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, getString(R.string.discount_unknown_error), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Exception: " + e.getMessage());
                    finish();
                }
                break;
            case AtosService.Action.DISCOUNT_SET_CARD:
                try {
                    if (data.getBoolean("success")) {
                        Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                        finish();
                    } else if (data.getString("message").equals("no_phone_or_client")) {
                        Toast.makeText(this, getString(R.string.discount_no_client_data), Toast.LENGTH_LONG).show();
                    } else if (data.getString("message").equals("invalid_discount")) {
                        Toast.makeText(this, getString(R.string.discount_invalid), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, getString(R.string.discount_unknown_error), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Exception: " + e.getMessage());
                    finish();
                }
                break;
            // Discount removed
            case AtosService.Action.DISCOUNT_REMOVE:
                try {
                    // Removal has no invalid_discount branch, so that message would fall through
                    // to the generic error toast.
                    if (data.getBoolean("success")) {
                        Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                        finish();
                    } else if (data.getString("message").equals("no_phone_or_client")) {
                        Toast.makeText(this, getString(R.string.discount_no_client_data), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, getString(R.string.discount_unknown_error), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Exception: " + e.getMessage());
                    finish();
                }
                break;
            case AtosService.Action.DISCOUNT_REMOVE_CARD:
                try {
                    if (data.getBoolean("success")) {
                        Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                        finish();
                    } else if (data.getString("message").equals("no_phone_or_client")) {
                        Toast.makeText(this, getString(R.string.discount_no_client_data), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, getString(R.string.discount_unknown_error), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Exception: " + e.getMessage());
                    finish();
                }
                break;
            // Card existence check
            case AtosService.Action.DISCOUNT_CHECK_EXISTING_CARD:
                try {
                    // A true success flag here means the entered card number already exists.
                    if (data.getBoolean("success")) {
                        // Card exists - ask for confirmation
                        DialogConfirm dialogConfirm = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.card_exists), getString(R.string.card_exists_desc));
                        dialogConfirm.setPositiveButton(true, getString(R.string.confirm_assign_discount), (view) -> {
                            dialogConfirm.getDialog().dismiss();
                            // assignDiscountActual opens its own confirmation, so an existing card
                            // leads to two dialogs one after the other.
                            assignDiscountActual();
                        }, R.drawable.menu_item_background_green);
                        dialogConfirm.setNeutralButton(true, getString(R.string.cancel), (view) -> {
                            dialogConfirm.getDialog().dismiss();
                        }, R.drawable.menu_item_background_grey);
                        dialogConfirm.getDialog().show();
                    } else {
                        // Card doesn't exist yet
                        assignDiscountActual();
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Exception: " + e.getMessage());
                    finish();
                }
                break;
        }
    }

    @Override
    public void handleResponseError(int requestCode, int errorCode, String error) {
        // Any error callback closes the activity after the toast, whatever the request code. This
        // includes a failed assign attempt, unlike the failure replies above, which keep the
        // screen open.
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        Log.e(TAG, error);
        finish();

    }

    public void onDiscountRemove(View v) {
        // Writing the trimmed value back makes the field show exactly the card number that the
        // dialog names and the request sends.
        cardNumber = etCardNumber.getText().toString().trim();
        etCardNumber.setText(cardNumber);
        String dialogText = getString(R.string.discount_remove_confirm);
        // A non-empty card number switches both the dialog text and the request to the card
        // variant. The text then lists the card number, e.g. "1234".
        if (!cardNumber.isEmpty()) {
            dialogText = String.format("Potwierdź usunięcie rabatu klienta tego zlecenia oraz numeru karty:\n\n%s", cardNumber);
        }
        DialogConfirm dialogConfirm = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.assign_discount), dialogText);
        // The cardNumber field is read when OK is pressed, and the request is sent before the
        // dialog is dismissed.
        dialogConfirm.setPositiveButton(true, getString(R.string.ok), (view) -> {
            if (!cardNumber.isEmpty()) {
                AtosService.getInstance(getApplicationContext()).removeDiscountCard(orderId, cardNumber, this);
            } else {
                AtosService.getInstance(getApplicationContext()).removeDiscount(orderId, this);
            }
            dialogConfirm.getDialog().dismiss();
        }, R.drawable.menu_item_background_red);
        dialogConfirm.setNeutralButton(true, getString(R.string.cancel), (view) -> {
            dialogConfirm.getDialog().dismiss();
        }, R.drawable.menu_item_background_grey);
        dialogConfirm.getDialog().show();
    }

    /**
     * Receives a tap on one discount in the list. It reads both text fields and then starts the
     * confirmation flow.
     */
    @Override
    public void onDiscountSelected(String discountId, String discountString) {
        // Kept in fields because assignDiscountActual may run later, from the card check response
        // (DISCOUNT_CHECK_EXISTING_CARD), and not from this call.
        this.discountId = discountId;
        this.discountString = discountString;

        // Read the entered card number and description
        cardNumber = etCardNumber.getText().toString().trim();
        // Both trimmed values are written back so that the fields match what the dialogs and the
        // requests will use.
        etCardNumber.setText(cardNumber);
        discountDesc = etDiscountDesc.getText().toString().trim();
        etDiscountDesc.setText(discountDesc);

        // With no card number there is nothing to check, so confirmation opens at once. Otherwise
        // the reply to checkCardExists continues the flow in the DISCOUNT_CHECK_EXISTING_CARD
        // branch.
        if (cardNumber.isEmpty()) {
            assignDiscountActual();
        } else {
            AtosService.getInstance(getApplicationContext()).checkCardExists(orderId, cardNumber, this);
        }
    }

    /**
     * Builds the last confirmation from the stored fields. For example, with discountString "10%"
     * and cardNumber "1234", the card text is used, and OK calls setDiscountCard(orderId,
     * discountId, "1234", discountDesc). With an empty card, the plain text and setDiscount are
     * used.
     */
    private void assignDiscountActual() {
        if (discountId == null || discountId.isEmpty()) {
            return;
        }
        String dialogText = String.format("Czy potwierdzasz przypisanie rabatu:\n\n%s\n\ndo klienta tego zlecenia", discountString);
        if (!cardNumber.isEmpty()) {
            dialogText = String.format("Czy potwierdzasz przypisanie rabatu:\n\n%s\n\ndo klienta tego zlecenia z numerem karty:\n\n%s", discountString, cardNumber);
        }
        DialogConfirm dialogConfirm = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.assign_discount), dialogText);
        dialogConfirm.setPositiveButton(true, getString(R.string.ok), (view) -> {
            if (!cardNumber.isEmpty()) {
                AtosService.getInstance(getApplicationContext()).setDiscountCard(orderId, discountId, cardNumber, discountDesc, this);
            } else {
                // The description is sent in both variants, even when it is an empty string.
                AtosService.getInstance(getApplicationContext()).setDiscount(orderId, discountId, discountDesc, this);
            }
            dialogConfirm.getDialog().dismiss();
        }, R.drawable.menu_item_background_green);
        dialogConfirm.setNeutralButton(true, getString(R.string.cancel), (view) -> {
            dialogConfirm.getDialog().dismiss();
        }, R.drawable.menu_item_background_grey);
        dialogConfirm.getDialog().show();
    }
}
