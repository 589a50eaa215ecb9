/*
 * Stand-in for CameraX: what a frame says of itself.
 */
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
