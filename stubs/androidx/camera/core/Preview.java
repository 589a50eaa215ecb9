/*
 * Stand-in for CameraX: the preview use case. The stand-in camera draws no preview.
 */
package androidx.camera.core;

public class Preview extends UseCase {

    public interface SurfaceProvider {
    }

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
