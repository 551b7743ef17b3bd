/*
 * Wraps an AlertDialog built from a custom layout that has a title, a message and four buttons.
 * Callers set the text and buttons through the setters, then show the dialog from getDialog().
 * Each button setter sets visibility, may replace the label, and installs either the given
 * listener or one that dismisses the dialog. The overloads that take a background id also replace
 * the button's background. getMessageDialog builds a ready-made dialog with a single OK button.
 */
package pl.dramelix.atos.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.dramelix.atos.R;

public class DialogConfirm  {
    /**
     * Only initialised here, and this class never changes it, so any other value comes from
     * outside the class.
     */
    public boolean interactionComplete = false;

    final AlertDialog dialog;
    final View layout;
    final Button btnPositive, btnAux, btnNegative, btnNeutral;
    final TextView tvTitle, tvMessage;

    public DialogConfirm(Context ctx, LayoutInflater layoutInflater) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        layout = layoutInflater.inflate(R.layout.dialog_confirm, null,
                false);

        btnPositive = layout.findViewById(R.id.btnDialogConfirmPositive);
        btnAux      = layout.findViewById(R.id.btnDialogConfirmAux);
        btnNegative = layout.findViewById(R.id.btnDialogConfirmNegative);
        btnNeutral  = layout.findViewById(R.id.btnDialogConfirmNeutral);
        tvTitle     = layout.findViewById(R.id.tvDialogConfirmTitle);
        tvMessage   = layout.findViewById(R.id.tvDialogConfirmMessage);

        builder.setView(layout);
        dialog = builder.create();
        // With both set to false, the back key and taps outside leave the dialog open, so a
        // visible button is the only way to close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Positive and neutral buttons are shown by default, aux and negative hidden
        setPositiveButton(true, null, null);
        setNeutralButton(true, null, null);
        setAuxButton(false, null, null);
        setNegativeButton(false, null, null);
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

    // BEGIN buttons

    public void setPositiveButton(boolean enabled, String text, View.OnClickListener onClickListener) {
        setupButton(btnPositive, enabled, text, onClickListener);
    }

    public void setPositiveButton(boolean enabled, String text, View.OnClickListener onClickListener, int backgroundId) {
        setupButton(btnPositive, enabled, text, onClickListener, backgroundId);
    }

    public void setAuxButton(boolean enabled, String text, View.OnClickListener onClickListener) {
        setupButton(btnAux, enabled, text, onClickListener);
    }

    public void setAuxButton(boolean enabled, String text, View.OnClickListener onClickListener, int backgroundId) {
        setupButton(btnAux, enabled, text, onClickListener, backgroundId);
    }

    public void setNeutralButton(boolean enabled, String text, View.OnClickListener onClickListener) {
        setupButton(btnNeutral, enabled, text, onClickListener);
    }

    public void setNeutralButton(boolean enabled, String text, View.OnClickListener onClickListener, int backgroundId) {
        setupButton(btnNeutral, enabled, text, onClickListener, backgroundId);
    }

    public void setNegativeButton(boolean enabled, String text, View.OnClickListener onClickListener) {
        setupButton(btnNegative, enabled, text, onClickListener);
    }

    public void setNegativeButton(boolean enabled, String text, View.OnClickListener onClickListener, int backgroundId) {
        setupButton(btnNegative, enabled, text, onClickListener, backgroundId);
    }

    private void setupButton(Button btn, boolean visible, String text, View.OnClickListener onClickListener) {
        // GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
        if (! visible) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
        }

        // Null text keeps whatever label the button already has, either from the layout or from an
        // earlier call.
        if (text != null) {
            btn.setText(text);
        }

        // With no listener the button just dismisses, so every button closes the dialog by
        // default. A custom listener replaces this behaviour and must call dismiss itself if the
        // dialog should close.
        if (onClickListener == null) {
            btn.setOnClickListener(


                view -> dialog.dismiss());
        } else {
            btn.setOnClickListener(onClickListener);
        }
    }

    private void setupButton(Button btn, boolean visible, String text, View.OnClickListener onClickListener, int backgroundId) {
        setupButton(btn, visible, text, onClickListener);
        // Runs after the common setup and replaces the button's background with the given
        // resource.
        btn.setBackgroundResource(backgroundId);
    }

    public static DialogConfirm getMessageDialog(Context ctx, LayoutInflater inflater, String title, String msg) {
        DialogConfirm dialog = new DialogConfirm(ctx, inflater);
        // Captured so the OK listener can dismiss the dialog.
        AlertDialog alertDialog = dialog.getDialog();

        dialog.setTitle(title);
        dialog.setMessage(msg);
        // These three calls reapply the defaults the constructor already set, except that the
        // neutral button is now hidden.
        dialog.setNegativeButton(false, null, null);
        dialog.setNeutralButton(false, null, null);
        dialog.setAuxButton(false, null, null);
        // The OK listener only dismisses, which is the same as the default behaviour, but the
        // label is taken from the ok string resource.
        dialog.setPositiveButton(true, ctx.getString(R.string.ok), view -> alertDialog.dismiss());

        return dialog;
    }
}
