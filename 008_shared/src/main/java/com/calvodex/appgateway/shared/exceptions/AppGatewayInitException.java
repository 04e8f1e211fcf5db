package com.calvodex.appgateway.shared.exceptions;

public class AppGatewayInitException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AppGatewayInitException(String message) {
        super(message);
    }

    public AppGatewayInitException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppGatewayInitException(Throwable cause) {
        super(cause);
    }
}
