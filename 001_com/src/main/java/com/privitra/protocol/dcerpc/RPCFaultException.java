package com.privitra.protocol.dcerpc;

/**
 * The server answered a call with a FAULT PDU; the status is its fault code (e.g. nca_s_op_rng_error).
 */
public class RPCFaultException extends RPCException {

    private static final long serialVersionUID = 1L;

    private final long faultCode;

    public RPCFaultException(long faultCode) {
        super(String.format("RPC fault 0x%08x", faultCode));
        this.faultCode = faultCode;
    }

    public long getFaultCode() {
        return faultCode;
    }
}
