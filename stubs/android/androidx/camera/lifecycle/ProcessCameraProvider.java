/*
 * Stand-in for CameraX, which no registry here serves: only the members DriverPhotoActivity uses,
 * written from its calls. The camera gives solid-colour frames.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Process-wide camera provider. It keeps which camera is bound and to which use cases, and
 * unbinds when the bound lifecycle is destroyed.
 */
public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private LifecycleOwner boundOwner;
    /**
     * Camera currently bound, null when nothing is bound.
     */
    private CameraSelector boundCamera;
    private ImageCapture boundImageCapture;
    private final LifecycleEventObserver destroyObserver = (source, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) {
            unbindAll();
        }
    };

    private ProcessCameraProvider() {
    }

    /**
     * The provider is ready at once, so the returned future is already done.
     */
    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) {
            instance = new ProcessCameraProvider();
        }
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(instance);
        return future;
    }

    /**
     * Replaces any earlier binding. Must be called on the main thread, as the lifecycle observer
     * is added there.
     */
    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, Preview preview, ImageCapture imageCapture) {
        unbindAll();
        boundOwner = lifecycleOwner;
        boundCamera = cameraSelector;
        boundImageCapture = imageCapture;
        imageCapture.setBoundCamera(cameraSelector);
        lifecycleOwner.getLifecycle().addObserver(destroyObserver);
    }

    public void unbindAll() {
        if (boundImageCapture != null) {
            boundImageCapture.setBoundCamera(null);
        }
        if (boundOwner != null) {
            boundOwner.getLifecycle().removeObserver(destroyObserver);
        }
        boundOwner = null;
        boundCamera = null;
        boundImageCapture = null;
    }
}
