/*
 * Maps each logon submit type constant to its fixed integer code and back, and the reverse lookup
 * fails loudly rather than falling back to a default.
 */
package net.renvatec.kerberos.internal;

import com.privitra.ChannelException;

public enum KerbLogonSubmitType {
    KERB_INTERACTIVE_LOGON(2),
    KERB_SMARTCARD_LOGON(6),
    KERB_WORKSTATION_UNLOCK_LOGON(7),
    KERB_SMARTCARD_UNLOCK_LOGON(8),
    KERB_PROXY_LOGON(9),
    KERB_TICKET_LOGON(10),
    KERB_TICKET_UNLOCK_LOGON(11),
    KERB_S4U_LOGON(12),
    KERB_CERTIFICATE_LOGON(13),
    KERB_CERTIFICATE_S4U_LOGON(14),
    KERB_CERTIFICATE_UNLOCK_LONGON(15),
    KERB_NO_ELEVATION_LOGON(83),
    KERB_LUID_LOGON(84);

    private final int value;

    private KerbLogonSubmitType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    /**
     * Scans the constants in declaration order; a null value, or an unmatched one such as 1 or 16,
     * falls through the loop and raises the checked ChannelException with that value in the
     * message.
     */
    public static KerbLogonSubmitType fromValue(Integer val) throws ChannelException {

        if (val != null) {
            KerbLogonSubmitType[] types = values();
            int length = types.length;

            for (int i = 0; i < length; ++i) {
                KerbLogonSubmitType v = types[i];
                if (v.getValue() == val.intValue()) {
                    return v;
                }
            }
        }

        throw new ChannelException("Unknown KerbLogonSubmitType: " + val);
    }
}
