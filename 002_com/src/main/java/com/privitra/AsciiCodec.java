package com.privitra;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import net.renvatec.kerberos.internal.EncryptionType;
import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.internal.encryption.ChecksumType;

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

    /**
     * Keyed checksum (RFC 3961 get_mic) of data under key for the usage, with the etype that
     * the checksum type belongs to.
     */
    public static Checksum computeChecksum(ChecksumType type, byte[] data, byte[] key, KeyUsage usage) throws ChannelException {
        EncryptionType etype;
        switch (type) {
            case HMAC_SHA1_96_AES128:
                etype = EncryptionType.AES128_CTS_HMAC_SHA1_96;
                break;
            case HMAC_SHA1_96_AES256:
                etype = EncryptionType.AES256_CTS_HMAC_SHA1_96;
                break;
            case CMAC_CAMELLIA128:
                etype = EncryptionType.CAMELLIA128_CTS_CMAC;
                break;
            case CMAC_CAMELLIA256:
                etype = EncryptionType.CAMELLIA256_CTS_CMAC;
                break;
            default:
                throw new ChannelException("Unsupported checksum type " + type);
        }
        try {
            return new Checksum(type.getValue(), EncryptionTypes.forType(etype).checksum(data, key, usage.getValue()));
        } catch (GeneralSecurityException e) {
            throw new ChannelException("Checksum failed: " + e.getMessage());
        }
    }
}
