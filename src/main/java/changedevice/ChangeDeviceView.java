/*
 * Callbacks a view implements to show a device change: its result, a QR bitmap, progress, success
 * or failure, expiry, location permission and closing.
 */
package changedevice;

import android.graphics.Bitmap;

import model.DeviceInfo;

public interface ChangeDeviceView {
    void close();

    void showChangeResult(DeviceInfo deviceInfo);

    void showQrCode(Bitmap qrBitmap);

    void onChangeSucceeded();

    void requestLocationPermission();

    void onChangeFailed();

    void updateProgress(int messageID, int progress);

    void showDeviceExpired();
}
