/*
 * Maps DCE RPC PDU type numbers (0 to 19) to named constants and back.
 */
package com.privitra;

public enum PduType {
    REQUEST(0),
    PING(1),
    RESPONSE(2),
    FAULT(3),
    WORKING(4),
    NOCALL(5),
    REJECT(6),
    ACK(7),
    CL_CANCEL(8),
    FACK(9),
    CANCEL_ACK(10),
    BIND(11),
    BIND_ACK(12),
    BIND_NAK(13),
    ALTER_CONTEXT(14),
    ALTER_CONTEXT_RESP(15),
    AUTH_3(16),
    SHUTDOWN(17),
    CO_CANCEL(18),
    ORPHANED(19);

    private int value;

    PduType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Finds the constant by a linear scan. Any number outside 0 to 19 throws instead of returning
     * null.
     */
    public static PduType lookup(int value) {
        for (PduType type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        throw new IllegalStateException("Unknown Dcerpc PDU type: " + value);
    }


}
