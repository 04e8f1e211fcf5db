/*
 * Copies bytes from an input stream to an output stream, either a bounded count through the static
 * copy or everything up to end of stream when run as a task. Both paths flush after every write,
 * and neither closes the streams.
 */
package com.privitra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamPipe implements Runnable {
    private InputStream input;
    private OutputStream output;
    private Logger logger = Logger.getLogger(StreamPipe.class.getName());
    private byte[] buffer;

    public StreamPipe(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
        buffer = new byte[4 * 1024];
    }

    // a negative byteCount copies until the end of the stream
    public static void copy(InputStream is, OutputStream os, int byteCount) throws IOException {
        if (byteCount == 0) {
            return;
        }

        // Reads in 20 KiB chunks; once fewer bytes than that remain, each read asks for only the
        // remainder.
        byte[] buffer = new byte[2 * 10 * 1024];
        int capacity = buffer.length;
        int bytesRead;
        while ((bytesRead = is.read(buffer, 0, capacity)) >= 0) {
            // A zero-byte read is retried without changing the count.
            if (bytesRead == 0) {
                continue;
            }
            os.write(buffer, 0, bytesRead);
            os.flush();
            if (byteCount > 0) {
                byteCount -= bytesRead;
                if (byteCount <= 0) {
                    return;
                }
                // Example: with byteCount 30000, a full first read of 20480 leaves 9520, so the
                // next read asks for at most 9520, and the method returns when the count reaches
                // zero.
                if (byteCount < capacity) {
                    capacity = byteCount;
                }
            }
        }
    }

    @Override
    public void run() {
        int readCount;
        try {
            InputStream remoteInput = input;
            OutputStream localOutput = output;
            byte[] buffer = this.buffer;
            // A read or write failure ends the copy and is logged; reaching end of stream ends it
            // without logging.
            while ((readCount = remoteInput.read(buffer)) >= 0) {
                localOutput.write(buffer, 0, readCount);
                localOutput.flush();
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Pipe", e);
        }
    }
}
