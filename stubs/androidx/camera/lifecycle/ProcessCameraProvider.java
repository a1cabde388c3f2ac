/*
 * Stand-in for CameraX (androidx.camera, which no registry serves): the process's camera provider.
 * Only the members that the till calls; the camera itself is SimulatedCamera.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.SimulatedCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider provider = new ProcessCameraProvider();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(provider);
    }

    /** Starts the camera for these use cases while the owner's lifecycle is started. */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        // Ignores the selector; CameraX binds the camera it selects.
        SimulatedCamera.bind(owner, useCases);
    }
}
