/*
 * Stand-in for ML Kit's Barcode (ML Kit isn't served): the text of one decoded code.
 */
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
