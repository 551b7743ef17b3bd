/*
 * Lists messages the driver has received and offers to start navigation to a target carried by a
 * message or by the launching intent. Each onResume requests the list again and checks the current
 * intent for a "nav" extra. onNewIntent replaces that intent, so a later launch with new
 * coordinates is picked up on the resume that follows. goToNav shows a confirmation dialog whose
 * positive button opens a Google Maps directions address through an ACTION_VIEW intent.
 */
package pl.dramelix.atos;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.adapter.MessageAdapter;
import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.dto.DriverMessageDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class MessagesActivity extends AppCompatActivity implements AtosServiceResponseListener,
        MessageAdapter.MessageClickHandler {

    private static final String TAG = "ATOS/Messages";

    private RecyclerView recyclerView;
    private TextView tvNoMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        UIUtils.applyGoogleInsets(findViewById(R.id.clMessages));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.menu_driver_messages));

        tvNoMessages = findViewById(R.id.tvNoMessages);

        recyclerView = findViewById(R.id.rvMessages);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requested on every resume, so returning to the screen refreshes the list.
        AtosService.getInstance(this).getReceivedMessages(this);

        Intent intent = getIntent();
        // The "nav" extra is cleared once the prompt is shown, so a later resume does not bring
        // it back.
        if(intent != null && intent.getBooleanExtra("nav", false)){
            intent.removeExtra("nav");
            // The coordinates are read as strings and put into the address unchanged; a missing
            // extra is concatenated as the text "null".
            goToNav(intent.getStringExtra("navLat"), intent.getStringExtra("navLong"));
        }
    }

    private void goToNav(String lat, String lng){
        DialogConfirm dialogConfirm = new DialogConfirm(this, this.getLayoutInflater());

        AlertDialog alertDialog = dialogConfirm.getDialog();
        dialogConfirm.setTitle(getString(R.string.new_nav_target));
        dialogConfirm.setMessage(getString(R.string.new_nav_target_desc));
        dialogConfirm.setPositiveButton(true, null, view -> {
            // Coordinates "52.1" and "21.0" give a daddr value of "52.1,21.0"; whichever app
            // handles the address opens it.
            Uri navigation = Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lng);
            Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigation);
            startActivity(navigationIntent);
            alertDialog.dismiss();
        });
        dialogConfirm.setNeutralButton(false, null, null);
        dialogConfirm.setNegativeButton(true, null, null);
        dialogConfirm.setAuxButton(false, null, null);

        alertDialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the first intent, and onResume would miss a
        // new navigation request.
        setIntent(intent);
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject result) {
        try {
            // A reply with success false, or any other request code, changes nothing on screen.
            if (requestCode == AtosService.Action.MESSAGE_RECEIVED) { // received messages
                if (result.getBoolean("success")) {
                    List<DriverMessageDTO> messages = new ArrayList<>();
                    JSONArray messageArray = result.getJSONArray("message");

                    // The no-messages text follows the raw array length before any entry is
                    // parsed; a parse failure afterwards skips setting the new adapter.
                    if(messageArray.length() == 0)
                        tvNoMessages.setVisibility(View.VISIBLE);
                    else
                        tvNoMessages.setVisibility(View.GONE);

                    for (int i = 0; i < messageArray.length(); i++) {
                        JSONObject messageJSON = messageArray.getJSONObject(i);

                        messages.add(DriverMessageDTO.fromJSONObject(messageJSON));
                    }

                    MessageAdapter adapter = new MessageAdapter(messages, this);

                    recyclerView.setAdapter(adapter);

                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSON Exception: " + e.getMessage());
        }
    }

    @Override
    public void handleResponseError(int requestCode, int errorCode, String message) {
        Toast.makeText(this, this.getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        Log.e(TAG, message);
    }

    @Override
    public void onMessageSelected(DriverMessageDTO message) {
        // Only messages that report a navigation target open the prompt; String.valueOf turns the
        // coordinates into decimal text for the address.
        if(message != null && message.isNavTarget()){
            LatLng position = message.getNavTarget();
            goToNav(String.valueOf(position.latitude), String.valueOf(position.longitude));
        }
    }
}
