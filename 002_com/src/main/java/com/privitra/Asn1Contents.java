/*
 * Holds an element's length and content octets and reads them from a DerInput after the tag.
 * Definite lengths read exactly that many bytes. The indefinite form (length -1) copies nested
 * elements byte for byte until the end-of-contents marker, which is left out of content and
 * written back by Asn1Object.encode.
 */
package com.privitra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
     * Must be called with the input positioned just after the identifier octets.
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
            // indefinite length: copy whole nested elements until the end-of-contents marker
            List<Byte> list = new ArrayList<>();
            while (copyElement(in, list)) {
            }

            int i = list.size();
            this.content = new byte[i];
            for (int j = 0; j < i; j++) {
                this.content[j] = list.get(j);
            }
        }
    }

    /**
     * Copies one element's identifier, length and content octets into list and returns true.
     * Alternatively it consumes an end-of-contents marker 00 00 and returns false, leaving list as
     * it was.
     */
    private static boolean copyElement(DerInput in, List<Byte> list) throws IOException {
        int start = list.size();
        int b = in.readByte() & 0xff;
        list.add((byte) b);
        // When the low five bits are all set, the tag number follows in base-128 octets, each with
        // the high bit set except the last.
        if ((b & 0x1f) == 0x1f) {
            do {
                b = in.readByte() & 0xff;
                list.add((byte) b);
            } while ((b & 0x80) != 0);
        }
        int lb = in.readByte() & 0xff;
        // Only a single zero identifier octet followed by a zero length is the marker; the second
        // zero is consumed as lb and never added.
        if (lb == 0 && list.size() == start + 1 && list.get(start) == 0) {
            list.remove(start);
            return false;
        }
        list.add((byte) lb);
        // A nested indefinite element is copied recursively, and its marker, which the recursive
        // call strips, is appended again so the copy stays complete.
        if (lb == 0x80) {
            while (copyElement(in, list)) {
            }
            list.add((byte) 0);
            list.add((byte) 0);
            return true;
        }
        long n = lb;
        // In the long form the low seven bits count the length octets, read big-endian; e.g. 0x82
        // 0x01 0x00 gives 256. Below 0x80, lb is the length itself.
        if (lb > 0x80) {
            n = 0;
            for (int k = lb & 0x7f; k > 0; k--) {
                b = in.readByte() & 0xff;
                list.add((byte) b);
                n = (n << 8) | b;
            }
        }
        for (long k = 0; k < n; k++) {
            list.add((byte) in.readByte());
        }
        return true;
    }

    private static byte[] readContent(DerInput in, int len) throws IOException {
        // E.g. a len of 20000 reads 8192, then 8192, then 3616 bytes.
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
        Asn1Contents other = (Asn1Contents) obj;
        return Arrays.equals(this.content, other.content);
    }

    @Override
    public final String toString() {
        return "Legnth: " + this.length.toString() + "\r\nData: " + Arrays.toString(this.content);
    }
}
