/*
 * Associates each pre-authentication data type with its numeric code; a static block indexes the
 * constants into a map so codes resolve in constant time.
 */
package net.renvatec.kerberos.type;

import java.util.HashMap;
import java.util.Map;

public enum KerberosPreAuthenticationType {
    UNKNOWN(-1),
    PA_TGS_REQ(1),
    PA_ENC_TIMESTAMP(2),
    PA_ETYPE_INFO(11),
    PA_PK_AS_REQ_OLD(14),
    PA_PK_AS_REP_OLD(15),
    PA_PK_AS_REQ(16),
    PA_PK_AS_REP(17),
    PA_ETYPE_INFO2(18),
    PA_PAC_REQUEST(128);

    private static final Map<Integer, KerberosPreAuthenticationType> VALUE_MAP = new HashMap<>();

    private final int value;

    private KerberosPreAuthenticationType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public final String getName() {
        return super.name();
    }

    /**
     * Codes absent from the map, such as 3 or 129, resolve to UNKNOWN rather than null, so callers
     * never need a null check.
     */
    public static KerberosPreAuthenticationType fromValue(int value) {
        KerberosPreAuthenticationType pat = VALUE_MAP.get(value);
        return pat == null ? UNKNOWN : pat;
    }

    static {
        // Runs once after the constants are built; every code is distinct, so no put overwrites an
        // earlier entry.
        KerberosPreAuthenticationType[] types;
        int length = (types = values()).length;

        for (int i = 0; i < length; ++i) {
            KerberosPreAuthenticationType val = types[i];
            VALUE_MAP.put(val.getValue(), val);
        }

    }
}
