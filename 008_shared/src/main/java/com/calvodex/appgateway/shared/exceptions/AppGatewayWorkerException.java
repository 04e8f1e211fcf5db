package com.calvodex.appgateway.shared.exceptions;

public class AppGatewayWorkerException extends Exception {
    private static final long serialVersionUID = 1L;

    public AppGatewayWorkerException(String message) {
        super(message);
    }

    public AppGatewayWorkerException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppGatewayWorkerException(Throwable cause) {
        super(cause);
    }
}
