package com.privitra;

/**
 * @brief Thrown when a message could not be created, processed or decoded.
 */
public class NtlmMessageException extends Exception {

    /**
     * For failures that have no descriptive message.
     */
    public NtlmMessageException() {
        super();
    }

    /**
     * The message describes which step failed.
     */
    public NtlmMessageException(String message) {
        super(message);
    }

}
