package com.garranex.manis.mobile.payment.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.garranex.manis.mobile.payment.camera.GraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws the value of one tracked barcode on the overlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private final Paint textPaint = new Paint();
    private volatile Barcode barcode;

    public BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(48f);
    }

    /** Takes the latest state of the tracked barcode and redraws it. */
    public void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Barcode current = barcode;
        if (current != null) {
            canvas.drawText(current.displayValue, 32f, canvas.getHeight() / 2f, textPaint);
        }
    }
}
