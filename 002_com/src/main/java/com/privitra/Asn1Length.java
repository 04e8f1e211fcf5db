/*
 * Reads and writes the DER length field, with -1 standing for the indefinite form that
 * Asn1Contents and Asn1Object handle specially.
 */
package com.privitra;

import java.io.IOException;

public final class Asn1Length {
    public int value;

    public Asn1Length() {
    }

    /**
     * Accepts -1 and above; anything lower throws.
     */
    public Asn1Length(int i) {
        if (i >= -1) this.value = i;
        else throw new RuntimeException("Invalid length value: " + i);
    }

    public final void encode(DerOutput o) throws IOException {
        if (this.value >= 0) {
            // Values 0 to 127 use the short form. Larger values get 0x81 or 0x82 followed by one
            // or two value octets, or else a computed octet count. Each shift brings the next
            // octet into the low 8 bits passed to writeByte.
            if (this.value < 0x80) o.writeByte((byte) this.value);
            else if (this.value <= 0xff) {
                o.writeByte(0x81);
                o.writeByte(this.value);
            } else if (this.value <= 0xffff) {
                o.writeByte(0x82);
                o.writeByte(this.value >> 8);
                o.writeByte(this.value);
            } else {
                // Counts significant bytes: 70000 has 17 bits, so cLen is 3 and 0x83 0x01 0x11
                // 0x70 is written.
                int cLen = (32 - Integer.numberOfLeadingZeros(this.value) + 7) / 8;
                o.writeByte(0x80 | cLen);
                for (int i = 8 * (cLen - 1); i >= 0; i -= 8) {
                    o.writeByte(this.value >> i);
                }
            }
        } else {
            o.writeByte(0x80);
        }
    }

    public final void decode(DerInput in) throws IOException {
        int b = in.readByte() & 0xff;
        if ((b & 0x80) == 0) {
            this.value = b;
            return;
        }
        int flag = b & 0x7f;
        // A bare 0x80 is the indefinite form, stored as -1.
        if (flag == 0) {
            this.value = -1;
            return;
        } else {
            if (flag > 4) throw new IOException("Length must be in 4 bytes");
        }
        int result = 0;
        for (int i = 0; i < flag; i++) {
            result = (result << 8) | (in.readByte() & 0xff);
        }
        // Four length octets whose first has the high bit set overflow int to a negative value and
        // are rejected, e.g. 0x84 0x80 0x00 0x00 0x00.
        if (result < 0) throw new IOException("Invalid length value: " + Integer.toUnsignedString(result));
        this.value = result;
    }

    @Override
    public final String toString() {
        return Long.toString(this.value, 10);
    }
}
