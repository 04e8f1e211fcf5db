package com.privitra.proxy;

/**
 * Proxy exception.
 *
 */
public class ProxyException extends Exception {

    /**
     * Constructor.
     *
     * @param message
     */
    public ProxyException(String message) {
        // Only a message is kept; no cause can be attached.
        super(message);
    }
}
