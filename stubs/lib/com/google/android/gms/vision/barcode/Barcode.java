/* Stand-in for Google Play services vision's Barcode (not served here): one decoded code. */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
