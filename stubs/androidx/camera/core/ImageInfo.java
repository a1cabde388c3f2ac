/*
 * Stand-in for CameraX (androidx.camera, which no registry serves): what is known of a frame.
 * Only the members that the till calls; the camera itself is SimulatedCamera.
 */
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
