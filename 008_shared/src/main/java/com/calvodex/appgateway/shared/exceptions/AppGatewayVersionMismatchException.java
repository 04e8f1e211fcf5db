package com.calvodex.appgateway.shared.exceptions;

public class AppGatewayVersionMismatchException extends Exception {
    private static final long serialVersionUID = 1L;

    public AppGatewayVersionMismatchException(String message) {
        super(message);
    }
}
