/*
 * Stand-in for CameraX: the analysis use case. The stand-in camera
 * (androidx.camera.lifecycle.ProcessCameraProvider) hands each frame to deliver(), which runs the
 * analyzer on its executor.
 */
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public class ImageAnalysis extends UseCase {

    public interface Analyzer {
        void analyze(ImageProxy image);

        default Size getDefaultTargetResolution() {
            return null;
        }
    }

    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Stand-in plumbing: false when no analyzer is set, and the frame is not taken. */
    public boolean deliver(final ImageProxy image) {
        final Analyzer target = analyzer;
        if (target == null)
            return false;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                target.analyze(image);
            }
        });
        return true;
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
