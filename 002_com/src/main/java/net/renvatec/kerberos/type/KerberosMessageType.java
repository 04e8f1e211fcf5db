/*
 * Associates each Kerberos message type with its numeric code and resolves codes back to constants
 * through a map filled once when the enum class initialises.
 */
package net.renvatec.kerberos.type;

import java.util.HashMap;
import java.util.Map;

public enum KerberosMessageType {
    UNKNOWN(0),
    KRB_AS_REQ(0xa),
    KRB_AS_REP(0xb),
    KRB_TGS_REQ(0xc),
    KRB_TGS_REP(0xd),
    KRB_AP_REQ(0xe),
    KRB_AP_REP(0xf),
    KRB_SAFE(0x14),
    KRB_PRIV(0x15),
    KRB_CRED(0x16),
    KRB_CRED_ENC_PART(0x1d),
    KRB_ERROR(0x1e);

    /**
     * Keyed by getValue() and filled by the static block below, which runs after every constant
     * exists, so fromValue is a constant-time lookup.
     */
    private static final Map<Integer, KerberosMessageType> VALUE_MAP = new HashMap<>();

    private final int value;

    private KerberosMessageType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public final String getName() {
        return super.name();
    }

    /**
     * An unmapped code such as 0x10 returns UNKNOWN, and so does 0, which UNKNOWN itself carries.
     */
    public static KerberosMessageType fromValue(int value) {
        KerberosMessageType pat = VALUE_MAP.get(value);
        return pat == null ? UNKNOWN : pat;
    }

    static {
        KerberosMessageType[] types;
        int length = (types = values()).length;

        for (int i = 0; i < length; ++i) {
            KerberosMessageType val = types[i];
            VALUE_MAP.put(val.getValue(), val);
        }

    }
}
