/*
 * Stand-in for Google Play services vision's BarcodeDetector (not served here). It hands the
 * decoding to ZXing (com.google.zxing:core): the luminance of a frame (the Y plane that opens the
 * NV21 preview data CameraSource builds it from) is decoded as a code of any format ZXing reads.
 * A frame with no code shows none.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;

public class BarcodeDetector extends Detector<Barcode> {
    private BarcodeDetector() { }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> codes = new SparseArray<>();
        ByteBuffer data = frame.getGrayscaleImageData();
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        if (data == null || width * height == 0 || data.remaining() < width * height) return codes;
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        try {
            String value = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(bytes, width, height, 0, 0, width, height, false)))).getText();
            // At most one code per frame here, keyed by its text's hash, so equal texts share an
            // id; Google's detector reports every code it finds.
            codes.put(value.hashCode(), new Barcode(value));
        } catch (NotFoundException e) {
            // no code in this frame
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
