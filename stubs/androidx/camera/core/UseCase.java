/*
 * Stand-in for CameraX (androidx.camera, which no registry serves): what a camera is bound to.
 * Only the members that the till calls; the camera itself is SimulatedCamera.
 */
package androidx.camera.core;

public abstract class UseCase {
}
