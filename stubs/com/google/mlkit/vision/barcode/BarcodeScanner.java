/*
 * Stand-in for ML Kit's BarcodeScanner (ML Kit isn't served): decoding is handed to zxing core,
 * and the result completes a real gms Task: the barcodes found, an empty list when there is none.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

public class BarcodeScanner {

    public Task<List<Barcode>> process(InputImage image) {
        TaskCompletionSource<List<Barcode>> result = new TaskCompletionSource<List<Barcode>>();
        List<Barcode> barcodes = new ArrayList<Barcode>();
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getGrey(), image.getWidth(),
                    image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            barcodes.add(new Barcode(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
        } catch (NotFoundException e) {
            // no code in this frame
        } catch (RuntimeException e) {
            result.setException(e);
            return result.getTask();
        }
        result.setResult(barcodes);
        return result.getTask();
    }
}
