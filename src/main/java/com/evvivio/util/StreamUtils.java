/*
 * Copies everything an input stream yields into an output stream through a 4096-byte buffer and
 * returns the byte count.
 */
package com.evvivio.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;

public class StreamUtils extends Observable {

    /**
     * @return number of bytes transferred.
     */
    public static int copyStream(InputStream in, OutputStream out) throws IOException {
        final int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];
        int len;
        int total = 0;
        // Stops when read returns -1 at end of stream; neither stream is flushed or closed here.
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
            total += len;
        }
        return  total;
    }
}
