/*
 * Unchecked exception thrown by BatchPostProcessor after repeated 500 replies. Its Exception
 * constructor reuses the cause's message.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.calvodex.appgateway.shared.exceptions.AppGatewayRuntimeException;

class DestroyWorker extends AppGatewayRuntimeException {
    private static final long serialVersionUID = 1L;

    public DestroyWorker(Exception cause) {
        super(cause.getMessage(), cause);
    }

    public DestroyWorker(String errorMessage) {
        super(errorMessage);
    }
}
