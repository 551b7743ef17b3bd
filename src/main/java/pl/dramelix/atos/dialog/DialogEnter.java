/*
 * Builds an AlertDialog from a custom layout with a title, a message, an input field and two
 * buttons. The dialog is set so that the back key and taps outside do not close it. Callers
 * configure it through the setters and then show getDialog(). setValue fills the input field, but
 * the class offers no getter for the entered text. Each button either dismisses the dialog or runs
 * the listener it was given.
 */
package pl.dramelix.atos.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import pl.dramelix.atos.R;

public class DialogEnter  {
    
    final AlertDialog dialog;
    final View layout;
    final Button btnPositive, btnNeutral;
    final TextView tvTitle, tvMessage;

    public DialogEnter(Context ctx, LayoutInflater layoutInflater) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        layout = layoutInflater.inflate(R.layout.dialog_enter, null,
                false);

        btnPositive = layout.findViewById(R.id.btnDialogEnterPositive);
        btnNeutral  = layout.findViewById(R.id.btnDialogEnterNeutral);
        tvTitle     = layout.findViewById(R.id.tvDialogEnterTitle);
        tvMessage   = layout.findViewById(R.id.tvDialogEnterMessage);

        builder.setView(layout);
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Both buttons are shown by default
        setPositiveButton(true, null, null);
        setNeutralButton(true, null, null);
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setMessage(String msg) {
        tvMessage.setText(msg);
    }

    public void setValue(String v) {
        // The field is looked up on each call instead of being kept in a field like the other
        // views.
        EditText et = layout.findViewById(R.id.etDialogEnterDecimal);
        et.setText(v);
    }

    // BEGIN buttons

    public void setPositiveButton(boolean enabled, String text, View.OnClickListener onClickListener) {
        setupButton(btnPositive, enabled, text, onClickListener);
    }

    public void setNeutralButton(boolean enabled, String text, View.OnClickListener onClickListener) {
        setupButton(btnNeutral, enabled, text, onClickListener);
    }

    private void setupButton(Button btn, boolean visible, String text, View.OnClickListener onClickListener) {
        // GONE removes a hidden button from the layout entirely.
        if (! visible) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
        }

        // Null text leaves the button's current label in place.
        if (text != null) {
            btn.setText(text);
        }

        // Without a listener the button only dismisses. A given listener replaces this, so it must
        // close the dialog itself if needed.
        if (onClickListener == null) {
            btn.setOnClickListener(


                    view -> dialog.dismiss());
        } else {
            btn.setOnClickListener(onClickListener);
        }
    }
}
