/*
 * Stand-in for CameraX (androidx.camera, which no registry serves): the choice of camera; there is one.
 * Only the members that the till calls; the camera itself is SimulatedCamera.
 */
package androidx.camera.core;

public class CameraSelector {
    public static class Builder {
        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
