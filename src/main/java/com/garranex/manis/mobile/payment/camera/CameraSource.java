package com.garranex.manis.mobile.payment.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the device camera with the settings the builder asked for and hands every preview frame to
 * the detector.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private Detector<?> detector;
    private int facing;
    private int requestedWidth, requestedHeight;
    private float requestedFps;
    private String focusMode, flashMode;
    private Camera camera;

    public static class Builder {
        private final CameraSource source = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            source.detector = detector;
        }

        /** One of Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1). */
        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        /** A Camera.Parameters focus mode, or null for the camera's own. */
        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        /** A Camera.Parameters flash mode, or null for the camera's own. */
        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    /** Opens the camera and starts its preview on the given surface. */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = openCamera();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
        return this;
    }

    /** Stops the preview and frees the camera; start can open it again. */
    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /** Stops the camera and frees the detector for good. */
    public void release() {
        stop();
        detector.release();
    }

    private Camera openCamera() throws IOException {
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && id == -1; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) id = i;
        }
        if (id == -1) throw new IOException("No camera facing " + facing);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null && !sizes.isEmpty()) {
            Camera.Size best = sizes.get(0);
            for (Camera.Size size : sizes) {
                if (Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight)
                        < Math.abs(best.width - requestedWidth) + Math.abs(best.height - requestedHeight)) {
                    best = size;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
        }
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges != null && !ranges.isEmpty()) {
            int wanted = (int) (requestedFps * 1000);
            int[] best = ranges.get(0);
            for (int[] range : ranges) {
                if (Math.abs(range[0] - wanted) + Math.abs(range[1] - wanted)
                        < Math.abs(best[0] - wanted) + Math.abs(best[1] - wanted)) {
                    best = range;
                }
            }
            parameters.setPreviewFpsRange(best[0], best[1]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (focusMode != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);
        final Camera.Size previewSize = parameters.getPreviewSize();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (data == null) return;
                int width = previewSize == null ? 0 : previewSize.width;
                int height = previewSize == null ? 0 : previewSize.height;
                detector.receiveFrame(new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                        .build());
            }
        });
        return camera;
    }
}
