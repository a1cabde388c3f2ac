/*
 * Stand-in for CameraX (androidx.camera, which no registry serves): the analysis use case: frames go to the analyzer on its executor, the latest only.
 * Only the members that the till calls; the camera itself is SimulatedCamera.
 */
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public class ImageAnalysis extends UseCase {
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    final Size targetResolution;
    private volatile Executor executor;
    private volatile Analyzer analyzer;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    ImageAnalysis(Size targetResolution) {
        this.targetResolution = targetResolution;
    }

    public static class Builder {
        private Size targetResolution = new Size(640, 480);

        public Builder setTargetResolution(Size size) {
            targetResolution = size;
            return this;
        }

        /**
         * This stub ignores the format. CameraX applies it to the frames it delivers.
         */
        public Builder setOutputImageFormat(int format) {
            return this;
        }

        /**
         * This stub ignores the strategy, whereas CameraX applies it.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetResolution);
        }
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        analyzer = null;
    }

    /** Hands the frame to the analyzer; false if there is none and the frame was not taken. */
    boolean deliver(ImageProxy frame) {
        Analyzer a = analyzer;
        Executor e = executor;
        if (a == null || e == null)
            return false;
        e.execute(() -> a.analyze(frame));
        return true;
    }
}
