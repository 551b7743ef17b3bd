/*
 * Stand-in for CameraX, which no registry here serves: only the members DriverPhotoActivity uses,
 * written from its calls. The camera gives solid-colour frames.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

/**
 * One captured frame with its metadata.
 */
public final class ImageProxy {
    private final Bitmap bitmap;
    private final ImageInfo imageInfo;

    ImageProxy(Bitmap bitmap, ImageInfo imageInfo) {
        this.bitmap = bitmap;
        this.imageInfo = imageInfo;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public Bitmap toBitmap() {
        return bitmap;
    }

    /** Returns the frame to the camera; the solid-colour frames hold no buffer. */
    public void close() {
    }
}
