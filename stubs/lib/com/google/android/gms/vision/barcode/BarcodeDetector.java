/*
 * Stand-in for Google Play services vision's BarcodeDetector (not served here). Decoding images is
 * that library's work and can't be had, so this detector takes a frame's image data as the text of
 * a code already decoded: the host's camera (Robolectric's shadow camera) delivers a frame only
 * when a test hands it a decoded code. A frame without data shows no code.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BarcodeDetector extends Detector<Barcode> {
    private BarcodeDetector() { }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> codes = new SparseArray<>();
        ByteBuffer data = frame.getGrayscaleImageData();
        if (data != null && data.remaining() > 0) {
            byte[] bytes = new byte[data.remaining()];
            data.duplicate().get(bytes);
            String value = new String(bytes, StandardCharsets.UTF_8);
            codes.put(value.hashCode(), new Barcode(value));
        }
        return codes;
    }

    public static class Builder {
        public Builder(Context context) { }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
