package net.renvatec.kerberos.internal;

/**
 * Encryption type numbers (etype) of RFC 3961 section 8, RFC 4120, RFC 4757 and RFC 6803.
 */
public enum EncryptionType {
    NONE(0),
    DES_CBC_CRC(1),
    DES_CBC_MD4(2),
    DES_CBC_MD5(3),
    DES3_CBC_MD5(5),
    DES3_CBC_SHA1(7),
    DSA_SHA1_CMS(9),
    MD5_RSA_CMS(10),
    SHA1_RSA_CMS(11),
    RC2_CBC_ENV(12),
    RSA_ENV(13),
    RSA_ES_OAEP_ENV(14),
    DES3_CBC_ENV(15),
    DES3_CBC_SHA1_KD(16),
    AES128_CTS_HMAC_SHA1_96(17),
    AES256_CTS_HMAC_SHA1_96(18),
    RC4_HMAC(23),
    RC4_HMAC_EXP(24),
    CAMELLIA128_CTS_CMAC(25),
    CAMELLIA256_CTS_CMAC(26);

    private final int value;

    private EncryptionType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /** The type with that number, NONE for an unknown one. */
    public static EncryptionType fromValue(int value) {
        for (EncryptionType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return NONE;
    }

    public static EncryptionType fromCode(int value) {
        return fromValue(value);
    }
}
