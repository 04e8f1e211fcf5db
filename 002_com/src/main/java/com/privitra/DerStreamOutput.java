package com.privitra;

import java.io.IOException;
import java.io.OutputStream;

/**
 * DerOutput over an OutputStream.
 */
public final class DerStreamOutput implements DerOutput {
    private final OutputStream out;

    public DerStreamOutput(OutputStream out) {
        this.out = out;
    }

    @Override
    public final void writeByte(int b) throws IOException {
        out.write(b);
    }

    @Override
    public final void writeBytes(byte[] b, int len) throws IOException {
        out.write(b, 0, len);
    }
}
