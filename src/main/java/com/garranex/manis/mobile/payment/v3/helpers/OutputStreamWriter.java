/*
 * Copies an input stream into an output stream through the caller's buffer until end of stream,
 * wrapping any read or write failure in a RuntimeException; neither stream is closed here.
 */
package com.garranex.manis.mobile.payment.v3.helpers;

import java.io.InputStream;
import java.io.OutputStream;

public class OutputStreamWriter {
    public static void write(byte[] buffer, InputStream is, OutputStream os) {
        while (true) {
            try {
                Integer byteCount;
                if ((byteCount = is.read(buffer)).intValue() == -1) return;
                os.write(buffer, 0, byteCount);
            }catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
