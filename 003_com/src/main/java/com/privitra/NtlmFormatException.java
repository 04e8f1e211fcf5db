package com.privitra;

/**
 * @brief Thrown if data did not match expectations.
 */
public final class NtlmFormatException extends NtlmMessageException {

    /**
     * Carries only a message, which is passed on unchanged.
     */
    public NtlmFormatException(String message) {
        super(message);
    }

}
