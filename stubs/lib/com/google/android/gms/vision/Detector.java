/*
 * Stand-in for Google Play services vision's Detector (not served here): it detects items in each
 * frame it receives and hands them to its processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        // Always true here; Google's detector reports false until its native libraries are
        // downloaded.
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (processor != null) processor.receiveDetections(new Detections<>(items));
    }

    public void release() {
        if (processor != null) processor.release();
        processor = null;
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
