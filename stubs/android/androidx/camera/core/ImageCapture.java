/*
 * Stand-in for CameraX, which no registry here serves: only the members DriverPhotoActivity uses,
 * written from its calls. The camera gives solid-colour frames.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.concurrent.Executor;

/**
 * Still capture use case. While bound to a camera, takePicture delivers one 640x480 frame of a
 * single colour (blue from the front lens, green from the back lens) with rotation 0. While
 * unbound it reports an error.
 */
public final class ImageCapture {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    private final int captureMode;
    /**
     * Camera this use case is bound to, null when unbound.
     */
    private CameraSelector camera;

    private ImageCapture(int captureMode) {
        this.captureMode = captureMode;
    }

    /**
     * Called by ProcessCameraProvider when binding (camera) and unbinding (null).
     */
    public void setBoundCamera(CameraSelector camera) {
        this.camera = camera;
    }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        CameraSelector source = camera;
        if (source == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Not bound to a camera")));
            return;
        }

        Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(source.getLensFacing() == CameraSelector.LENS_FACING_FRONT ? Color.BLUE : Color.GREEN);
        ImageProxy image = new ImageProxy(frame, new ImageInfo(0));
        executor.execute(() -> callback.onCaptureSuccess(image));
    }

    public interface OnImageCapturedCallback {
        void onCaptureSuccess(ImageProxy image);

        void onError(ImageCaptureException exception);
    }

    public static final class Builder {
        private int captureMode = CAPTURE_MODE_MINIMIZE_LATENCY;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(captureMode);
        }
    }
}
