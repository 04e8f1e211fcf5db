/*
 * Distinct subtype of NtlmMessageException for a lost connection, adding no members.
 */
package com.privitra;

@SuppressWarnings("serial")
public final class ConnectionLostException
extends NtlmMessageException {

}
