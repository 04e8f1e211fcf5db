package com.privitra;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers of the Kerberos and ASN.1 code: ASCII text, hex dumps and packed integers.
 */
public final class AsciiCodec {
    private AsciiCodec() {
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Writes the four bytes of value at offset, big-endian when bigEndian is true.
     */
    public static void putInt(int value, byte[] buf, int offset, boolean bigEndian) {
        for (int i = 0; i < 4; i++) {
            int shift = bigEndian ? 24 - 8 * i : 8 * i;
            buf[offset + i] = (byte) (value >>> shift);
        }
    }
}
