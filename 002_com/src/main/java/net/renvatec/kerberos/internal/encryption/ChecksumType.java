package net.renvatec.kerberos.internal.encryption;

/**
 * Checksum type numbers (cksumtype) of RFC 3961 section 8, RFC 3962 and RFC 6803.
 */
public enum ChecksumType {
    NONE(0),
    CRC32(1),
    RSA_MD4(2),
    RSA_MD4_DES(3),
    DES_MAC(4),
    DES_MAC_K(5),
    RSA_MD4_DES_K(6),
    RSA_MD5(7),
    RSA_MD5_DES(8),
    HMAC_SHA1_DES3_KD(12),
    HMAC_SHA1_96_AES128(15),
    HMAC_SHA1_96_AES256(16),
    CMAC_CAMELLIA128(17),
    CMAC_CAMELLIA256(18),
    HMAC_MD5_ARCFOUR(-138);

    private final int value;

    private ChecksumType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
