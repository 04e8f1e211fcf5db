/*
 * Pairs each PAC option with an integer code; an unmatched code maps to NONE, so lookups never
 * throw.
 */
package net.renvatec.kerberos.internal;

public enum PaPacOption {
    NONE(-1),
    CLAIMS(0),
    BRANCH_AWARE(1),
    FORWARD_TO_FULL_DC(2);

    private final int value;

    private PaPacOption(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public final String getName() {
        return name();
    }

    /**
     * NONE itself carries -1, so fromValue(-1) and fromValue(7) both return NONE.
     */
    public static PaPacOption fromValue(int value) {
        for (PaPacOption pao : values()) {
            if (pao.getValue() == value) {
                return pao;
            }
        }
        return NONE;
    }
}
