/* Stand-in for Google Play services vision's Frame (not served here): one camera image. */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    private ByteBuffer data;

    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.data = data;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
