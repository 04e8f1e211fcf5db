package com.calvodex.appgateway.shared.exceptions;

public class AppGatewayRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AppGatewayRuntimeException(String message) {
        super(message);
    }

    public AppGatewayRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppGatewayRuntimeException(Throwable cause) {
        super(cause);
    }
}
