/*
 * Stand-in for CameraX (androidx.camera, which no registry serves): a frame handed to an analyzer; closing it lets the next come.
 * Only the members that the till calls; the camera itself is SimulatedCamera.
 */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
