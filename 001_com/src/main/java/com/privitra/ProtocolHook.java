package com.privitra;

/**
 * Declares a marker interface with no members.
 */
public interface ProtocolHook {
}
