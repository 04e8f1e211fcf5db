/*
 * Serializes a recording header as one fixed 64-byte block, and parses it back by reading the
 * fields in the same order.
 */
package com.privitra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.renvatec.utils.DataView;

public final class RecordHeader {

    public String tag;

    private int version;

    public int width;

    public int height;

    public int colorDepth;

    private long timeStamp;

    public long duration;

    private int reserved;

    public final void write(OutputStream out) throws IOException {
        // getBytes uses the platform default charset, and only the first four bytes are kept.
        byte[] byteArray = this.tag.getBytes();
        int len = byteArray.length;
        if (len > 4) {
            len = 4;
        }
        DataView data = new DataView(64);
        for (int i = 0; i < len; ++i) {
            data.setByte(byteArray[i]);
        }
        // A short tag is padded by skipping. For example, "AB" writes two bytes and skips two, so
        // the version always starts after the fourth byte.
        data.skipPosition(4 - len);
        data.setBigEndian16(this.version);
        data.setBigEndian16(this.width);
        data.setBigEndian16(this.height);
        data.setByte(this.colorDepth);
        data.setBigEndian64(this.timeStamp);
        data.setBigEndian64(this.duration);
        data.setBigEndian32(this.reserved);
        out.write(data.getData());
    }

    public final void read(InputStream in) throws IOException {
        byte[] array = new byte[64];

        // The block is read in full before parsing, so a stream that ends early fails here instead
        // of yielding a partial header.
        DataView.readFully(in, array, 0, 64);

        DataView data = new DataView(array);
        // The tag keeps all four bytes, including any padding bytes left by write.
        this.tag = new String(data.getBytes(4));
        this.version = data.getBigEndian16();
        this.width = data.getBigEndian16();
        this.height = data.getBigEndian16();
        this.colorDepth = data.getByte();
        this.timeStamp = data.getBigEndian64();
        this.duration = data.getBigEndian64();
        this.reserved = (int) data.getBigEndian32();
    }

    @Override
    public final String toString() {
        return new StringBuilder("tag:").append(tag).append(" version:").append(version).append(" width:").append(width).append(" height:").append(
                height).append(" color:").append(colorDepth).append(" duration:").append(duration).toString();
    }
}
