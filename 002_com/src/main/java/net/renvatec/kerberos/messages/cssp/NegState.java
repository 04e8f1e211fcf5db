/*
 * Pairs each negotiation state with its integer code, with UNKNOWN as the result for absent or
 * unrecognised codes.
 */
package net.renvatec.kerberos.messages.cssp;

public enum NegState {
    ACCEPT_COMPLETED(0),
    ACCEPT_INCOMPLETE(1),
    REJECT(2),
    REQUEST_MIC(3),
    UNKNOWN(-1);

    private final int value;

    private NegState(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    /**
     * A null argument or a code such as 4 falls through the scan to UNKNOWN; -1 reaches UNKNOWN by
     * a direct match.
     */
    public static NegState fromValue(Integer val) {

        if (val != null) {
            NegState[] states = values();
            int length = states.length;

            for (int i = 0; i < length; ++i) {
                NegState v = states[i];
                if (v.getValue() == val.intValue()) {
                    return v;
                }
            }
        }

        return UNKNOWN;
    }
}
