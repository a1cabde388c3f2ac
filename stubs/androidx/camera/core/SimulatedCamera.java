/*
 * Stand-in for CameraX (androidx.camera, which no registry serves): the camera device. It films the scene set in front of it (a host action sets it from an image) and hands an analysis use case a YUV 420 frame of it every 100 ms while the lifecycle it is bound to is started, the next only once the last is closed.
 * Only the members that the till calls; the camera itself is SimulatedCamera.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SimulatedCamera {
    private static volatile Bitmap scene;
    private static final ScheduledExecutorService shutter = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera");
        t.setDaemon(true);
        return t;
    });

    private SimulatedCamera() {}

    /** What is in front of the camera; null for darkness. */
    public static void setScene(Bitmap bitmap) {
        scene = bitmap;
    }

    /** Films for the use cases while the owner's lifecycle is at least started. */
    public static void bind(LifecycleOwner owner, UseCase... useCases) {
        AtomicBoolean frameOut = new AtomicBoolean();
        ScheduledFuture<?> filming = shutter.scheduleWithFixedDelay(() -> {
            Bitmap s = scene;
            if (s == null || frameOut.get())
                return;
            for (UseCase u : useCases)
                if (u instanceof ImageAnalysis && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    frameOut.set(true);
                    if (!((ImageAnalysis) u).deliver(new Frame(yuv(s), () -> frameOut.set(false))))
                        frameOut.set(false);
                }
        }, 100, 100, TimeUnit.MILLISECONDS);
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY)
                filming.cancel(false);
        });
    }

    /** The bitmap as a YUV 420 image: full-size Y plane, quarter-size U and V planes. */
    static Image yuv(Bitmap bitmap) {
        int w = bitmap.getWidth() & ~1, h = bitmap.getHeight() & ~1;
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] y = new byte[w * h], u = new byte[w * h / 4], v = new byte[w * h / 4];
        for (int i = 0; i < argb.length; i++) {
            int r = argb[i] >> 16 & 0xFF, g = argb[i] >> 8 & 0xFF, b = argb[i] & 0xFF;
            y[i] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
            int x = i % w, row = i / w;
            if (x % 2 == 0 && row % 2 == 0) {
                int c = row / 2 * (w / 2) + x / 2;
                u[c] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                v[c] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
            }
        }
        long timestamp = System.nanoTime();
        Image.Plane[] planes = { plane(y, w, 1), plane(u, w / 2, 1), plane(v, w / 2, 1) };
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return w; }
            @Override public int getHeight() { return h; }
            @Override public long getTimestamp() { return timestamp; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() {}
        };
    }

    private static Image.Plane plane(byte[] data, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
        };
    }

    private static final class Frame implements ImageProxy {
        private final Image image;
        private final Runnable onClose;

        Frame(Image image, Runnable onClose) {
            this.image = image;
            this.onClose = onClose;
        }

        @Override public Image getImage() { return image; }
        @Override public ImageInfo getImageInfo() { return () -> 0; }
        @Override public void close() { onClose.run(); }
    }
}
