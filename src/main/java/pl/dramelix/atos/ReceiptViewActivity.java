package pl.dramelix.atos;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.print.PrintHelper;

import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.service.AtosFileResponseListener;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.utils.UIUtils;

/**
 * Order receipt photo activity.
 * Displays order receipt and allows to print it.
 */

public class ReceiptViewActivity extends AppCompatActivity implements AtosFileResponseListener {

    /**
     * True only after a reply has been decoded into a bitmap; printing is refused otherwise.
     */
    private boolean bitmapValid;
    private String orderId;
    private ProgressBar progress;
    private ImageView ivReceipt;
    private Button btnPrintReceipt;

    /** Ordered receipt photo (bitmap) */
    private Bitmap receiptPhoto;

    /** Cached placeholder photo shown when no photo is available or an error occurs. */
    private Bitmap noPhotoPlaceholder;

    private boolean requestInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Decoded once so that every error path can show it without decoding again.
        noPhotoPlaceholder = BitmapFactory.decodeResource(this.getResources(), R.mipmap.no_photo);

        setContentView(R.layout.activity_receipt_view);

        View view = findViewById(R.id.clReceiptView);
        UIUtils.applyGoogleInsets(view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.print_receipt);

        // Organize UI controls into internal attributes for handier usage
        progress = findViewById(R.id.pbReceipt);
        ivReceipt = findViewById(R.id.ivReceipt);
        btnPrintReceipt = findViewById(R.id.btnPrintReceipt);

        // getStringExtra gives null when the "order" extra is absent.
        orderId = getIntent().getStringExtra("order");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Downloads again on every resume, showing the progress bar and disabling printing until
        // the reply arrives.
        setBusy(true);
        AtosService.getInstance(getApplicationContext()).orderReceiptDownload(orderId, this);
    }

    /**
     * Prints received order receipt.
     * @param view clicked button
     */
    public void onPrintReceipt(View view) {
        if (!requestInProgress && bitmapValid) {
            PrintHelper printHelper = new PrintHelper(ReceiptViewActivity.this);
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            // The screen closes from the print callback rather than right after printBitmap
            // returns.
            printHelper.printBitmap("ATOS Wydruk paragonu zlecenia ID " + orderId, receiptPhoto, ()-> {
                // This is a callback when print job was added to the printer queue
                Toast.makeText(ReceiptViewActivity.this, getString(R.string.receipt_added_to_print), Toast.LENGTH_SHORT).show();
                finish();
            });
        }
    }

    /**
     * Closes the activity.
     * @param view clicked button
     */
    public void onCancel(View view) {
        // Cancel is ignored while the download is pending.
        if (requestInProgress) {
            return;
        }
        finish();
    }

    /* Sets/resets the busy state for the screen. */
    private void setBusy(boolean enableBusy) {
        requestInProgress = enableBusy;
        // Every change of busy state invalidates the bitmap; handleFileResponse sets it again only
        // after a successful decode.
        bitmapValid = false;
        progress.setVisibility(enableBusy ? View.VISIBLE : View.GONE);
        btnPrintReceipt.setEnabled(!enableBusy);
    }

    /**
     * Handles response for receipt download - displays the received image
     * @param requestCode original command request code
     * @param fileContents received file content
     */
    @Override
    public void handleFileResponse(int requestCode, byte[] fileContents) {
        setBusy(false);
        // decodeByteArray returns null for data that is not a decodable image. The placeholder is
        // then shown, and printing stays refused.
        receiptPhoto = BitmapFactory.decodeByteArray(fileContents, 0, fileContents.length);
        if (receiptPhoto != null) {
            bitmapValid = true;
            ivReceipt.setImageBitmap(receiptPhoto);
        } else {
            ivReceipt.setImageBitmap(noPhotoPlaceholder);

        }
    }

    @Override
    public void handleResponseError(int requestCode, int responseCode, String message) {
        setBusy(false);
        ivReceipt.setImageBitmap(noPhotoPlaceholder);
        // Response code 2 shows a dialog whose only button closes the screen; other errors show a
        // toast and leave the screen open.
        if (responseCode == AtosService.Error.APPLICATION_ERROR) {
            // No receipt available
            DialogConfirm dialog = new DialogConfirm(ReceiptViewActivity.this, getLayoutInflater());

            // Get AlertDialog object and configure it
            AlertDialog dialogObj = dialog.getDialog();

            // Setup parameters for displaying the dialog
            dialog.setTitle(getString(R.string.print_receipt));
            dialog.setMessage(getString(R.string.view_receipt_no_receipt));
            dialog.setPositiveButton(true, getString(R.string.ok), (View view) -> {
                dialogObj.dismiss();
                finish();
            });
            dialog.setNeutralButton(false, null, null);
            dialog.setNegativeButton(false, null, null);
            dialog.setAuxButton(false, null, null);

            dialogObj.show();
        } else {
            Toast.makeText(ReceiptViewActivity.this, this.getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        }
    }
}
