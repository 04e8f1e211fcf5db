package com.privitra.protocol.dcerpc;

/**
 * Checked failure in building or parsing an RPC PDU.
 */
public class RPCException extends Exception {

    private static final long serialVersionUID = 1L;

    public RPCException(String message) {
        super(message);
    }

    public RPCException(String message, Throwable cause) {
        super(message, cause);
    }

    public RPCException(Throwable cause) {
        super(cause);
    }

}
