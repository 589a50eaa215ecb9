/*
 * Stand-in for ML Kit's BarcodeScanning (ML Kit isn't served).
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
