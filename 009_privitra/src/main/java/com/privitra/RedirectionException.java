/*
 * Exception that processNextPdu throws after it disconnects for a redirection.
 */
package com.privitra;

public final class RedirectionException extends NtlmException {
}
