/*
 * Gathers exact byte counts from an input stream into one array, appending each read after the
 * bytes already held so that a whole protocol message is collected in place. Passing newPacket
 * restarts at offset zero. When the array is full it is enlarged, keeping the bytes already read.
 */
package com.privitra;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * socket读取类
 */
public final class ReadBuffer {

    public byte[] data;
    public int length = 0;
    InputStream input;

    public int position = 0;

    public ReadBuffer(InputStream inputStream) {
        this.data = new byte[400  * 1024];
        this.input = inputStream;
    }

    /**
     * @param n 数据长度
     * @param newPacket 是否开始一个新的数据包
     * @throws IOException 当读取数据时流已结束
     */
    public final void readBytes(int n, boolean newPacket) throws IOException {
        if (newPacket) {
            position = 0;
            length = 0;
        }
        if (n > Integer.MAX_VALUE - position) {
            throw new IOException("Length out of range: " + n);
        }
        int need = position + n;

        while (n > 0) {
            if (position == data.length) {
                grow(need);
            }
            int r = input.read(data, position, Math.min(n, data.length - position));
            if (r < 0) {
                throw new EOFException();
            }
            position += r;
            n -= r;
        }
        length = position;
    }

    /**
     * The new size is the smaller of double the current size (at least 1024) and need, and the
     * first position bytes are copied over. For example, 409600 bytes with need 500000 gives
     * 500000, which is just enough for the pending read.
     */
    private void grow(int need) {
        long size = Math.max((long) data.length * 2, 1024L);
        byte[] tmp = new byte[(int) Math.min(size, (long) need)];
        if (position > 0) {
            System.arraycopy(data, 0, tmp, 0, position);
        }
        data = tmp;
    }
}
