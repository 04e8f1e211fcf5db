package com.privitra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * content is null until decode runs or the byte constructor is used.
 */
public final class Asn1Contents {
    public Asn1Length length;
    public byte[] content;

    public Asn1Contents() {
    }

    public Asn1Contents(byte[] byteArray) {
        this.length = new Asn1Length(byteArray.length);
        this.content = byteArray;
    }

    /**
     * This allocates up front only for lengths of 8192 bytes or less, so a large declared length
     * cannot force a big allocation before any data arrives.
     */
    public final void decode(DerInput in) throws IOException {
        this.length = new Asn1Length();
        this.length.decode(in);
        int len = this.length.value;
        if (len > 0) {
            this.content = readContent(in, len);
        } else if (len == 0) {
            this.content = new byte[0];
        } else if (len == -1) {
            // indefinite length: read until two zero bytes
            List<Byte> list = new ArrayList<>();
            while (true) {
                int b = in.readByte();
                // A lone zero followed by a non-zero byte is kept as data. A zero content byte
                // followed by another zero ends the read early. An odd number of content bytes can
                // misalign the pairing.
                if (b == 0) {
                    int b2 = in.readByte();
                    if (b2 == 0) {
                        break;
                    } else {
                        list.add((byte) b);
                        list.add((byte) b2);
                    }
                } else {
                    list.add((byte) b);
                }
            }

            int i = list.size();
            this.content = new byte[i];
            for (int j = 0; j < i; j++) {
                this.content[j] = list.get(j);
            }
        }
    }

    private static byte[] readContent(DerInput in, int len) throws IOException {
        final int chunkSize = 8192;
        if (len <= chunkSize) {
            byte[] data = new byte[len];
            in.readBytes(data, 0, len);
            return data;
        }
        // read in pieces so memory grows only with data actually present
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] buf = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunkSize);
            in.readBytes(buf, 0, n);
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) return false;
        // A non-Asn1Contents argument throws ClassCastException. The length is ignored, and
        // hashCode is not overridden.
        Asn1Contents other = (Asn1Contents) obj;
        return Arrays.equals(this.content, other.content);
    }

    @Override
    public final String toString() {
        return "Legnth: " + this.length.toString() + "\r\nData: " + Arrays.toString(this.content);
    }
}
