/*
 * Shows the driver's current photo and lets them take a new one with a CameraX preview. onCreate
 * fetches the current photo and waits for the camera provider in parallel. When the provider
 * arrives, setupCamera checks camera permission, asking for it or offering the app settings if it
 * is missing, and binds a preview and an ImageCapture to the front or back lens. A taken picture
 * is rotated, scaled to fit 1000×1000 and uploaded with driverPhotoSet. The upload response holds
 * the new photo's address, which is downloaded and shown through the same path as the initial
 * fetch. Busy state covers the upload and the download until a response or error clears it.
 */
package pl.dramelix.atos;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.dialog.DialogConfirm;
import pl.dramelix.atos.service.AtosFileResponseListener;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class DriverPhotoActivity extends AppCompatActivity implements AtosServiceResponseListener, AtosFileResponseListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "ATOS/DriverPhoto";

    // Permissions
    private static final int REQUEST_CODE_CAMERA = 31787471;

    // View
    private ImageView photo;
    private ProgressBar progress;
    private PreviewView previewView;
    private Button btnPhotoTake;
    private Button btnPhotoSwitchCamera;

    // Camera
    private boolean cameraInit = false;
    /**
     * Stays null until the provider future completes; setupCamera does nothing with the camera
     * while it is null.
     */
    private ProcessCameraProvider cameraProvider;
    /**
     * false selects the front lens and true the back one; onSwitchCamera toggles it.
     */
    private boolean alternateCamera = false;
    /**
     * Completed asynchronously; its listener is registered in onCreate.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Replaced on every bind; it stays null until the first successful bind, so onDriverPhotoTake
     * ignores taps before that.
     */
    private ImageCapture imageCapture;

    // Other
    private Bitmap noPhotoPlaceholder;
    /**
     * Set when the user leaves for app settings from the permission dialog; onResume consumes it
     * to retry the camera setup.
     */
    private boolean triedSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decoded once and reused when there is no photo or the bytes do not decode.
        noPhotoPlaceholder = BitmapFactory.decodeResource(this.getResources(), R.mipmap.no_photo);
        setContentView(R.layout.activity_driver_photo);
        UIUtils.applyGoogleInsets(findViewById(R.id.clDriverPhoto));
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.driver_photo);
        photo = findViewById(R.id.ivPhoto);
        progress = findViewById(R.id.pbPhoto);
        previewView = findViewById(R.id.previewView);
        btnPhotoTake = findViewById(R.id.btnPhotoTake);
        btnPhotoSwitchCamera = findViewById(R.id.btnPhotoSwitchCamera);
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so setupCamera touches views on the UI thread;
        // any failure is only logged and leaves the camera unbound.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                setupCamera();
            }
            catch (Exception e){
                Log.e(TAG, "Camera provider error: "+e.getMessage());
            }
        }, ContextCompat.getMainExecutor(this));
        // The photo fetch is not held back by camera setup; the two run side by side.
        updateDriverPhoto();

    }

    //CAMERA

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for this request code binds the camera; a denial, a cancelled request with
        // empty results, or any other request code leads to the dialog below.
        if (requestCode == REQUEST_CODE_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupCamera();
            return;
        }

        // Camera permission missing
        DialogConfirm dialogConfirm = new DialogConfirm(this, getLayoutInflater());
        AlertDialog dialog = dialogConfirm.getDialog();
        dialogConfirm.setTitle(getString(R.string.camera_settings_incorrect_title));
        dialogConfirm.setMessage(getString(R.string.camera_permission_required));
        dialogConfirm.setPositiveButton(true, getString(R.string.go_to_settings), view -> {
            // Set before leaving so that onResume, on return from settings, runs setupCamera
            // again.
            triedSettings = true;
            dialog.dismiss();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        });
        dialogConfirm.setNegativeButton(true, getString(R.string.decline), view -> {
            dialog.dismiss();
        });
        // The neutral and aux buttons are hidden; the dialog offers only settings or decline.
        dialogConfirm.setNeutralButton(false, null, null);
        dialogConfirm.setAuxButton(false, null, null);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(triedSettings){
            // Cleared first so that only the first resume after the settings trip retries; if
            // permission is still missing, setupCamera asks again.
            triedSettings = false;
            setupCamera();
        }
    }

    private void setupCamera(){
        // Reset first, so camera switching stays disabled while permission is pending or the
        // provider is not ready; it becomes true only after a successful bind.
        cameraInit = false;
        if(!checkCameraPermission()){
            ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.CAMERA},
                REQUEST_CODE_CAMERA);
            return;
        }
        // Permission is granted but the provider is not ready yet; the provider listener in
        // onCreate will call setupCamera again.
        if(cameraProvider == null) return;
        // Earlier use cases are unbound before the new lens selection is bound.
        cameraProvider.unbindAll();
        CameraSelector cameraSelector = alternateCamera ?
                new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build() :
                new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
        // Binding to this activity's lifecycle lets CameraX start and stop the camera with the
        // screen.
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
        cameraInit = true;
    }

    private void setBusy(boolean busy){
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        // Both buttons are disabled and greyed together, so no second capture or lens switch can
        // start while a request is in flight.
        btnPhotoTake.setEnabled(!busy);
        btnPhotoSwitchCamera.setEnabled(!busy);
        btnPhotoTake.setText(busy ? getString(R.string.please_wait) : getString(R.string.driverTakePhoto));
        btnPhotoTake.setBackgroundResource(busy ? R.drawable.menu_item_background_grey : R.drawable.menu_item_background_green);
        btnPhotoSwitchCamera.setText(!busy ? getString(R.string.switchCamera) : getString(R.string.please_wait));
        btnPhotoSwitchCamera.setBackgroundResource(busy ? R.drawable.menu_item_background_grey : R.drawable.menu_item_background_green);
    }

    private void updateDriverPhoto(){
        // Busy is cleared by the file response, by an unsuccessful DRIVER_PHOTO_GET, or by an
        // error.
        setBusy(true);
        AtosService.getInstance(getApplicationContext()).driverPhotoGet(this);
    }

    private boolean checkCameraPermission(){
        return ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public void onSwitchCamera(View view){
        // Ignored until a bind has completed, so repeated taps during setup do not toggle the
        // lens.
        if(!cameraInit) return;
        alternateCamera = !alternateCamera;
        setupCamera();
    }

    public void onDriverPhotoTake(View view){
        // Null before the first bind, so the tap is dropped instead of starting a capture.
        if(imageCapture == null) return;
        setBusy(true);
        imageCapture.takePicture(ContextCompat.getMainExecutor(this), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                // correctly rotate the photo
                Matrix matrix = new Matrix();
                // The rotation the frame needs to appear upright is applied through createBitmap
                // below; at 90 degrees the width and height swap.
                matrix.postRotate(image.getImageInfo().getRotationDegrees());
                Bitmap bitmap = image.toBitmap();
                // The bitmap is a copy, so the frame goes back to the camera here.
                image.close();
                // filter true smooths the rotated pixels.
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // For example, a 1920×1080 frame rotated 90 degrees becomes 1080×1920 and is
                // scaled to 562×1000.
                rotated = resize(rotated, 1000, 1000);

                // send file
                AtosService.getInstance(DriverPhotoActivity.this).driverPhotoSet(rotated, DriverPhotoActivity.this);
                // Rebinds the camera with a fresh ImageCapture for the next shot.
                setupCamera();
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                // Only the capture failed, so the buttons come back and the current photo stays.
                setBusy(false);
                Toast.makeText(DriverPhotoActivity.this, getString(R.string.photo_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Scales the image to fit inside maxWidth×maxHeight while keeping its aspect ratio, returning
     * it unchanged when either limit is zero or less. The side that is not limiting is truncated
     * to an int. Smaller images are scaled up too: 400×300 has ratio 1.333, which is not below
     * 1.0, so the height becomes 1000/1.333 = 750 and the result is 1000×750.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            // When the box is relatively wider than the image, height is the limiting side and the
            // width is derived from it; otherwise width limits and the height is derived.
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) ((float)maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float)maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        } else {
            return image;
        }
    }


    //FILE
    @Override
    public void handleFileResponse(int requestID, byte[] content) {
        // driver photo content
        if(requestID == AtosService.Action.DRIVER_PHOTO_GET_URL){
            // This same path shows both the initial photo and the one just uploaded, and it ends
            // the busy state for either.
            setBusy(false);
            // A null decode result, for bytes that are not an image, selects the placeholder.
            Bitmap photoBitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
            if(photoBitmap != null)
                photo.setImageBitmap(photoBitmap);
            else
                photo.setImageBitmap(noPhotoPlaceholder);
        }
    }

    //SERVICE
    @Override
    public void handleServiceResponse(int requestID, JSONObject result) {
        // driver photo address
        if(requestID == AtosService.Action.DRIVER_PHOTO_GET){
            try {
                // With "success" true, "message" is the download address; false means no photo, so
                // the placeholder is shown without a toast.
                if(result.getBoolean("success"))
                    AtosService.getInstance(getApplicationContext()).driverPhotoGetUrl(result.getString("message"), this);
                else{
                    setBusy(false);
                    photo.setImageBitmap(noPhotoPlaceholder);
                }
            }
            catch (JSONException e){
                // A malformed response shows a toast but, unlike the data screen, keeps this
                // screen open.
                setBusy(false);
                Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            }
        }
        // driver photo upload result
        else if(requestID == AtosService.Action.DRIVER_PHOTO_SET){
            try {
                // After a successful upload, "message" holds the new photo's address, which is
                // downloaded so the screen shows the stored image.
                if(result.getBoolean("success"))
                    AtosService.getInstance(getApplicationContext()).driverPhotoGetUrl(result.getString("message"), this);
                else{
                    // The server's failure text is only logged; the user sees the buttons come
                    // back but no toast.
                    setBusy(false);
                    Log.e(TAG, result.getString("message"));
                }
            }
            catch (JSONException e){
                setBusy(false);
                Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void handleResponseError(int requestID, int code, String message) {
        // Every error ends the busy state, including failed uploads.
        setBusy(false);
        // A 404 on the photo address or the photo content (code 2, as for any other 4xx) means
        // there is no photo. The placeholder is shown instead of an error toast.
        if(requestID == AtosService.Action.DRIVER_PHOTO_GET_URL && code == AtosService.Error.APPLICATION_ERROR){
            photo.setImageBitmap(noPhotoPlaceholder);
            return;
        }
        else if(requestID == AtosService.Action.DRIVER_PHOTO_GET && code == AtosService.Error.APPLICATION_ERROR){
            photo.setImageBitmap(noPhotoPlaceholder);
            return;
        }
        // All other errors, including failed uploads, show a toast and leave the screen open.
        Toast.makeText(this, getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
    }
}
