package com.privitra.http.handler;

import com.privitra.OutputTask;
import com.privitra.http.HttpOutStream;
import com.privitra.tools.StringUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class StreamOutputTask extends OutputTask {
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
    public void writeData(byte[] data) throws IOException {
        // Writes one chunk of HTTP chunked encoding with its size in hex, e.g. 26 bytes gives
        // "1a".
        int length = data.length;
        // Empty data is skipped, as a zero-size chunk would end the body.
        if (length > 0) {
            output.write(StringUtil.toAsciiBytes(Integer.toHexString(length)));
            output.write(HttpOutStream.EOL);
            output.write(data);
            output.write(HttpOutStream.EOL);
        }
    }

}
