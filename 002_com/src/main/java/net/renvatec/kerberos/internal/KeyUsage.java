package net.renvatec.kerberos.internal;

/**
 * Key usage numbers of RFC 4120 section 7.5.1 and RFC 4121 section 2 that the Kerberos client
 * passes to the etypes' key derivation.
 */
public enum KeyUsage {
    AS_REQ_PA_ENC_TS(1),
    KDC_REP_TICKET(2),
    AS_REP_ENCPART(3),
    TGS_REQ_AD_SESSKEY(4),
    TGS_REQ_AD_SUBKEY(5),
    TGS_REQ_AUTH_CKSUM(6),
    TGS_REQ_AUTH(7),
    TGS_REP_ENCPART_SESSKEY(8),
    TGS_REP_ENCPART_SUBKEY(9),
    AP_REQ_AUTH_CKSUM(10),
    AP_REQ_AUTH(11),
    AP_REP_ENCPART(12),
    KRB_CRED_ENCPART(14),
    KG_USAGE_ACCEPTOR_SEAL(22),
    KG_USAGE_ACCEPTOR_SIGN(23),
    KG_USAGE_INITIATOR_SEAL(24),
    KG_USAGE_INITIATOR_SIGN(25);

    private final int value;

    private KeyUsage(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
