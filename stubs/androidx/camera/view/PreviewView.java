/*
 * Stand-in for CameraX (androidx.camera, which no registry serves): the view that shows the camera's preview; here a plain view.
 * Only the members that the till calls; the camera itself is SimulatedCamera.
 */
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {};

    public enum ImplementationMode { PERFORMANCE, COMPATIBLE }

    public PreviewView(Context context) {
        super(context);
    }

    /**
     * Ignored here; CameraX applies the mode.
     */
    public void setImplementationMode(ImplementationMode mode) {
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }
}
