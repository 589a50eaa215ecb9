/*
 * Stand-in for CameraX: one camera frame. The camera sends the next frame once this one is closed.
 */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
