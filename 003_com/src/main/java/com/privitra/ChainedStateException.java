package com.privitra;

/**
 * A sub class of {@link IllegalStateException}, which allows for a cause of the exception to be captured.
 */
public final class ChainedStateException
extends IllegalStateException
{
    private Throwable cause;

    /**
     * Create a IllegalStateException with the given message, and a cause.
     *
     * @param message the detail message for the exception.
     * @param cause the exception that caused this one to be thrown.
     */
    ChainedStateException(String message, Throwable cause)
    {
        super(message);

        // Held here and returned by getCause, since only the message goes to the superclass
        // constructor.
        this.cause = cause;
    }

    public Throwable getCause()
    {
        return cause;
    }
}
