/*
 * Shows the notes kept for the client of one order and lets the user add, edit and delete them
 * through AtosService requests. load() runs on every onResume and rebuilds the note views from the
 * server's list reply. Each successful add, update or delete calls load() again instead of
 * changing the views locally, so the screen always shows the server's list. requestInProgress, set
 * through setBusy, is checked before a new request can start. Only the list reply or a failure
 * clears it, so the busy state lasts across a change and the reload that follows. The server's
 * reason codes are turned into messages by errorMessage, and showError displays them.
 */
package pl.dramelix.atos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class ClientNotesActivity extends AppCompatActivity implements AtosServiceResponseListener
{
    public static final String EXTRA_ORDER_ID = "orderId";
    /**
     * Used until a list reply supplies its own maxLength, and also when that reply has no
     * maxLength field.
     */
    private static final int DEFAULT_MAX_LENGTH = 500;

    private String orderId;
    private int maxLength = DEFAULT_MAX_LENGTH;

    private LinearLayout llNotes;
    private TextView tvEmpty;
    private EditText etNewNote;
    private Button btnAdd;
    private ProgressBar progress;

    private boolean requestInProgress = false;

    public static void start(Context context, String orderId)
    {
        // Without an order id nothing is started and the call returns quietly.
        if(orderId == null || orderId.isEmpty()) return;
        Intent intent = new Intent(context, ClientNotesActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if(!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_notes);
        UIUtils.applyGoogleInsets(findViewById(R.id.clClientNotes));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.client_notes_title);

        llNotes = findViewById(R.id.llClientNotesList);
        tvEmpty = findViewById(R.id.tvClientNotesEmpty);
        etNewNote = findViewById(R.id.etClientNoteNew);
        btnAdd = findViewById(R.id.btnClientNoteAdd);
        progress = findViewById(R.id.pbClientNotes);

        // input length limit for a new note
        etNewNote.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

        orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        // finish() does not stop this method, so the rest of onCreate still completes before the
        // activity closes.
        if(orderId == null || orderId.isEmpty()) finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloading on each resume also refreshes the list when the user comes back from another
        // screen.
        load();
    }

    private void load()
    {
        setBusy(true);
        AtosService.getInstance(this).clientNotesList(orderId, this);
    }

    private void setBusy(boolean busy)
    {
        requestInProgress = busy;
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnAdd.setEnabled(!busy);
    }

    public void onAdd(View v)
    {
        if(requestInProgress) return;
        // Leading and trailing spaces are trimmed, so a note made only of spaces counts as empty
        // and is rejected before any request.
        String content = etNewNote.getText().toString().trim();
        if(content.isEmpty())
        {
            Toast.makeText(this, getString(R.string.client_notes_error_empty), Toast.LENGTH_LONG).show();
            return;
        }
        setBusy(true);
        AtosService.getInstance(this).clientNotesAdd(orderId, content, this);
    }

    public void onBack(View v)
    {
        finish();
    }

    /**
     * Rebuilds the whole list: old views are removed and one item view is inflated for each note
     * object, in the order of the array.
     */
    private void showNotes(JSONArray notes) throws JSONException
    {
        llNotes.removeAllViews();
        tvEmpty.setVisibility(notes.length() == 0 ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = LayoutInflater.from(this);
        for(int i = 0; i < notes.length(); i++)
        {
            JSONObject note = notes.getJSONObject(i);
            View item = inflater.inflate(R.layout.client_note_item, llNotes, false);

            TextView tvMeta = item.findViewById(R.id.tvClientNoteMeta);
            TextView tvContent = item.findViewById(R.id.tvClientNoteContent);
            Button btnEdit = item.findViewById(R.id.btnClientNoteEdit);
            Button btnDelete = item.findViewById(R.id.btnClientNoteDelete);

            // "id" is required, and a missing one throws JSONException, which the caller turns
            // into a generic error; the other fields fall back to empty or false.
            String noteId = note.getString("id");
            String content = note.optString("content", "");
            String author = note.optBoolean("authorDeleted", false) ? getString(R.string.client_notes_author_deleted) : note.optString("author", "");
            // For a note with an empty author and mine set, author becomes " " plus the marker,
            // and the trim below removes the leading space.
            if(note.optBoolean("mine", false)) author += " " + getString(R.string.client_notes_author_me);
            String meta = shortDate(note.optString("dateCreated", "")) + " · " + author.trim();

            // opt() is used with a String check because a JSON null arrives as a non-String
            // object, and such notes get no "edited" part.
            Object dateUpdated = note.opt("dateUpdated");
            if(dateUpdated instanceof String && !TextUtils.isEmpty((String) dateUpdated))
                meta += " · " + getString(R.string.client_notes_edited, shortDate((String) dateUpdated));

            tvMeta.setText(meta);
            tvContent.setText(content);

            boolean canEdit = note.optBoolean("canEdit", false);
            boolean canDelete = note.optBoolean("canDelete", false);
            btnEdit.setVisibility(canEdit ? View.VISIBLE : View.GONE);
            btnDelete.setVisibility(canDelete ? View.VISIBLE : View.GONE);
            // The whole button row is hidden when the server allows neither edit nor delete, so no
            // empty row takes up space.
            item.findViewById(R.id.llClientNoteButtons).setVisibility((canEdit || canDelete) ? View.VISIBLE : View.GONE);

            // noteId and content are captured per item, so each button acts on its own note.
            btnEdit.setOnClickListener(v -> showEditDialog(noteId, content));
            btnDelete.setOnClickListener(v -> confirmDelete(noteId));

            llNotes.addView(item);
        }
    }

    private String shortDate(String dateTime)
    {
        // keep only the first 16 characters of the timestamp
        return dateTime.length() >= 16 ? dateTime.substring(0, 16) : dateTime;
    }

    private void showEditDialog(String noteId, String content)
    {
        // The dialog is not opened while another request is running, and setBusy in the button
        // handler starts the new one.
        if(requestInProgress) return;

        EditText input = new EditText(this);
        input.setText(content);
        input.setSelection(input.getText().length());
        input.setMinLines(3);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

        // Converts 16 dp to pixels, for example 32 px on a density of 2.0, with half of that used
        // as top padding.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setPadding(pad, pad / 2, pad, 0);
        wrapper.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(this)
            .setTitle(R.string.client_notes_edit_title)
            .setView(wrapper)
            .setPositiveButton(R.string.client_notes_save, (dialog, which) ->
            {
                String newContent = input.getText().toString().trim();
                // An empty edit only shows a toast; the standard AlertDialog button has already
                // closed the dialog, so the text typed there is lost.
                if(newContent.isEmpty())
                {
                    Toast.makeText(this, getString(R.string.client_notes_error_empty), Toast.LENGTH_LONG).show();
                    return;
                }
                setBusy(true);
                AtosService.getInstance(this).clientNotesUpdate(noteId, newContent, this);
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void confirmDelete(String noteId)
    {
        // Like the edit dialog, the confirmation is not shown while a request is running.
        if(requestInProgress) return;

        DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
        android.app.AlertDialog dialog = dialogConfirm.getDialog();
        dialogConfirm.setTitle(getString(R.string.client_notes_delete_title));
        dialogConfirm.setMessage(getString(R.string.client_notes_delete_confirm));
        dialogConfirm.setPositiveButton(true, null, v ->
        {
            // The dialog is closed before the request so that it cannot be confirmed twice.
            dialog.dismiss();
            setBusy(true);
            AtosService.getInstance(this).clientNotesDelete(noteId, this);
        });
        dialogConfirm.setNegativeButton(true, null, v -> dialog.dismiss());
        dialogConfirm.setNeutralButton(false, null, null);
        dialog.show();
    }

    private String errorMessage(String reason)
    {
        // Maps the reason codes from a failed reply to messages; any other code, including "",
        // gives the generic message.
        switch(reason)
        {
            case "note_too_long": return getString(R.string.client_notes_error_too_long, maxLength);
            case "note_empty": return getString(R.string.client_notes_error_empty);
            case "function_not_available": return getString(R.string.client_notes_error_disabled);
            case "not_your_order": return getString(R.string.client_notes_error_no_access);
            case "client_unidentified": return getString(R.string.client_notes_error_unidentified);
            case "not_your_note": return getString(R.string.client_notes_error_not_yours);
            default: return getString(R.string.client_notes_error_generic);
        }
    }

    private void showError(String reason, boolean finishAfter)
    {
        DialogConfirm dialogConfirm = DialogConfirm.getMessageDialog(this, getLayoutInflater(), getString(R.string.error), errorMessage(reason));
        // With finishAfter set, the OK button also closes the activity; the list failure uses this
        // because the screen would have nothing to show.
        if(finishAfter)
        {
            dialogConfirm.setPositiveButton(true, getString(R.string.ok), v ->
            {
                dialogConfirm.getDialog().dismiss();
                finish();
            });
        }
        dialogConfirm.getDialog().show();
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject responseObject)
    {
        try
        {
            // "success" is read before the request type is checked, so a reply without it ends in
            // the catch block for every request type.
            boolean success = responseObject.getBoolean("success");

            if(requestCode == AtosService.Action.CLIENT_NOTES_LIST)
            {
                // The list reply is the only success path that clears the busy state, because it
                // ends every chain of load() calls.
                setBusy(false);
                if(success)
                {
                    JSONObject message = responseObject.getJSONObject("message");
                    // The server's limit replaces the current one and also goes into the too-long
                    // error text, for example a limit of 300 shows 300.
                    maxLength = message.optInt("maxLength", DEFAULT_MAX_LENGTH);
                    showNotes(message.getJSONArray("notes"));
                }
                else
                {
                    showError(responseObject.optString("message", ""), true);
                }
            }
            else if(requestCode == AtosService.Action.CLIENT_NOTES_ADD)
            {
                if(success)
                {
                    // The field is cleared only after the server has accepted the note, so a
                    // failed add keeps the typed text.
                    etNewNote.setText("");
                    Toast.makeText(this, getString(R.string.client_notes_added), Toast.LENGTH_SHORT).show();
                    // The busy state is not cleared here; load() sets it again and the list reply
                    // clears it.
                    load(); // reload the refreshed list
                }
                else
                {
                    setBusy(false);
                    showError(responseObject.optString("message", ""), false);
                }
            }
            else if(requestCode == AtosService.Action.CLIENT_NOTES_UPDATE || requestCode == AtosService.Action.CLIENT_NOTES_DELETE)
            {
                if(success)
                {
                    load();
                }
                else
                {
                    setBusy(false);
                    showError(responseObject.optString("message", ""), false);
                }
            }
        }
        catch(JSONException e)
        {
            // Any malformed reply clears the busy state and shows the generic message, because ""
            // falls to the default case.
            setBusy(false);
            showError("", false);
        }
    }

    @Override
    public void handleResponseError(int requestCode, int responseCode, String error)
    {
        // Network or HTTP errors show a generic toast for every request type; the current list is
        // left as it is.
        setBusy(false);
        Toast.makeText(this, getString(R.string.client_notes_error_generic), Toast.LENGTH_LONG).show();
    }
}
