package pl.dramelix.atos.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.dramelix.atos.R;
import pl.dramelix.atos.dialog.DialogConfirm;

/**
 * Helper to save downloaded PDF documents to the app cache and
 * to open/share them through a FileProvider (content:// Uri).
 */
public class PdfUtils {

    private static final String TAG = "ATOS/PdfUtils";
    private static final String PDF_DIR = "pdf";

    /**
     * Saves the PDF bytes to the app cache ("pdf" directory) and returns the
     * FileProvider Uri (content://) of the saved file. Existing files with the
     * same name are overwritten. Returns null on error.
     */
    public static Uri save(Context context, String fileName, byte[] pdfData) {
        File directory = new File(context.getCacheDir(), PDF_DIR);
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e(TAG, "Unable to create pdf directory");
            return null;
        }
        File pdfFile = new File(directory, fileName.replaceAll("[^A-Za-z0-9_.-]+", "_"));
        try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
            fos.write(pdfData);
        } catch (IOException e) {
            Log.e(TAG, "PDF save error: " + e.getMessage());
            return null;
        }
        return FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", pdfFile);
    }

    /**
     * Opens the saved PDF document in a PDF viewer. Toasts a message if no
     * application able to view the PDF is installed.
     */
    public static void open(Context context, Uri pdfUri) {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(pdfUri, "application/pdf");
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(openIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.pdf_no_viewer), Toast.LENGTH_LONG).show();
        }
    }

    /** Shares the saved PDF document (ACTION_SEND chooser). */
    public static void share(Context context, Uri pdfUri, String title) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, title));
    }

    /**
     * Saves a downloaded PDF and offers opening/sharing it (DialogConfirm).
     * Toasts an error message when saving fails.
     */
    public static void saveAndOffer(Activity activity, String fileName, byte[] pdfData, String title) {
        Uri pdfUri = PdfUtils.save(activity, fileName, pdfData);
        if (pdfUri == null) {
            Toast.makeText(activity, activity.getString(R.string.pdf_not_found),
                    Toast.LENGTH_LONG).show();
            return;
        }
        DialogConfirm dialogConfirmPdf = new DialogConfirm(activity, activity.getLayoutInflater());
        final AlertDialog dialogPdf = dialogConfirmPdf.getDialog();
        dialogConfirmPdf.setTitle(title);
        dialogConfirmPdf.setMessage(activity.getString(R.string.invoice_pdf_question));
        dialogConfirmPdf.setPositiveButton(true,
                activity.getString(R.string.invoice_open_pdf),
                v -> {
                    dialogPdf.dismiss();
                    PdfUtils.open(activity, pdfUri);
                });
        dialogConfirmPdf.setAuxButton(true,
                activity.getString(R.string.invoice_share_pdf),
                v -> {
                    dialogPdf.dismiss();
                    PdfUtils.share(activity, pdfUri, title);
                });
        dialogConfirmPdf.setNegativeButton(false, null, null);
        dialogConfirmPdf.setNeutralButton(true, activity.getString(R.string.cancel),
                v -> dialogPdf.dismiss());
        dialogPdf.show();
    }

}
