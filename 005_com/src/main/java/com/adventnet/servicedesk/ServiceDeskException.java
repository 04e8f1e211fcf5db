/*
 * Checked exception that adds an integer error code to the standard message and cause.
 */
package com.adventnet.servicedesk;

/**
 * Exception carrying an optional error code.
 */

public class ServiceDeskException extends Exception {

    /**
     * Stays -1 unless setErrorCode is called, since no constructor assigns it.
     */
    int errorCode = -1;

    public ServiceDeskException() {
        super();
    }

    public ServiceDeskException(String msg)
    {
        super(msg);
    }

    public ServiceDeskException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public void setErrorCode(int error) {
        this.errorCode = error;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
