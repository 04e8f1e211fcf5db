package com.privitra;

import java.io.EOFException;
import java.io.IOException;

/**
 * DerInput over a byte array.
 */
public final class DerByteArrayInput implements DerInput {
    private final byte[] data;
    private int pos;

    public DerByteArrayInput(byte[] data) {
        this.data = data;
    }

    @Override
    public final int readByte() throws IOException {
        if (pos >= data.length) {
            throw new EOFException();
        }
        return data[pos++] & 0xff;
    }

    @Override
    public final void readBytes(byte[] b, int off, int len) throws IOException {
        if (len > data.length - pos) {
            throw new EOFException();
        }
        System.arraycopy(data, pos, b, off, len);
        pos += len;
    }
}
