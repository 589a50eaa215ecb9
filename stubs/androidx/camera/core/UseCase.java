/*
 * Stand-in for CameraX (a device, which can't be had here): the base of what can be bound to the
 * camera of androidx.camera.lifecycle.ProcessCameraProvider.
 */
package androidx.camera.core;

public abstract class UseCase {
}
