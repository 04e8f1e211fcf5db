/*
 * Writes queued data to the output as HTTP chunked transfer encoding, framing each block with its
 * length.
 */
package com.privitra.http.handler;

import com.privitra.QueuedWriter;
import com.privitra.http.HttpOutStream;
import com.privitra.tools.StringUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class StreamOutputTask extends QueuedWriter {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public StreamOutputTask(BufferedOutputStream output) {
        super(output);
    }

    @Override
    public void writeChunk(byte[] data) throws IOException {
        // A 26-byte block is written as "1a", EOL, the data and EOL. Empty arrays are skipped
        // because a zero-length chunk would mark the end of the body.
        int length = data.length;
        if (length > 0) {
            out.write(StringUtil.toAsciiBytes(Integer.toHexString(length)));
            out.write(HttpOutStream.EOL);
            out.write(data);
            out.write(HttpOutStream.EOL);
        }
    }

}
