/*
 * Stand-in for CameraX (androidx.camera, which no registry serves): the preview use case.
 * Only the members that the till calls; the camera itself is SimulatedCamera.
 */
package androidx.camera.core;

public class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    /** Where the preview is shown. */
    public interface SurfaceProvider {
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }
}
