package com.privitra;

import java.util.HashMap;
import java.util.Map;

public enum AuthenticationLevel {
    // authentication levels
    // Default authentication level for the specified authentication service.
    RPC_C_AUTHN_LEVEL_DEFAULT(0),
    // No authentication.
    RPC_C_AUTHN_LEVEL_NONE(1),
    /**
     * Authentication only when the client first establishes a relationship with the server.
     */
    RPC_C_AUTHN_LEVEL_CONNECT(2),
    // Authentication for a single remote procedure call (RPC).
    RPC_C_AUTHN_LEVEL_CALL(3),
    // Authentication for all data received in a sequence of remote procedure calls.
    RPC_C_AUTHN_LEVEL_PKT(4),
    // Authentication to verify that none of the data transferred between client and server has been modified.
    RPC_C_AUTHN_LEVEL_PKT_INTEGRITY(5),
    // Authentication for hiding all data transferred between the client and server.
    RPC_C_AUTHN_LEVEL_PKT_PRIVACY(6);

    private final int value;
    /**
     * Built once during class initialization from values(); each constant has its own value, so no
     * key is overwritten.
     */
    private static final Map<Integer, AuthenticationLevel> VALUE_MAP;

    static {
        VALUE_MAP = new HashMap<>();

        for (AuthenticationLevel code : AuthenticationLevel.values()) {
            VALUE_MAP.put(code.getValue(), code);
        }
    }

    AuthenticationLevel(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public final boolean is(int i) {
        return this.value == i;
    }

    /**
     * Returns null for a value with no constant, whereas lookup throws.
     */
    public static AuthenticationLevel getErrorCode(int codeValue) {
        return VALUE_MAP.get(codeValue);
    }

    /**
     * Linear scan; any value outside 0 to 6 throws IllegalStateException.
     */
    public static AuthenticationLevel lookup(int value) {
        for (AuthenticationLevel level : values()) {
            if (level.getValue() == value) {
                return level;
            }
        }
        throw new IllegalStateException("Unknown AuthenticationLevel: " + value);
    }


}
