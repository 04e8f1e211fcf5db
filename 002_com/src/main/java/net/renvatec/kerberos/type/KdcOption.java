package net.renvatec.kerberos.type;

/**
 * KDCOptions bits of RFC 4120 section 5.4.1 (bit 0 is the high bit of the first octet).
 */
public enum KdcOption {
    RESERVED(0),
    FORWARDABLE(1),
    FORWARDED(2),
    PROXIABLE(3),
    PROXY(4),
    ALLOW_POSTDATE(5),
    POSTDATED(6),
    RENEWABLE(8),
    OPT_HARDWARE_AUTH(11),
    CONSTRAINED_DELEGATION(14),
    CANONICALIZE(15),
    REQUEST_ANONYMOUS(16),
    DISABLE_TRANSITED_CHECK(26),
    RENEWABLE_OK(27),
    ENC_TKT_IN_SKEY(28),
    RENEW(30),
    VALIDATE(31);

    private final int value;

    private KdcOption(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
