/*
 * Holds the client's inputs to the blob: timestamp bytes, an 8-byte random nonce and the target
 * info list, all filled by NtlmClient.
 */
package com.privitra;

// -----------------------------------------------------------------------------------------------------------------------------------

/**
 * Encapsulation of "client one time" challenge.
 */
public final class NtlmV2Params {

	// ------------------------------------------------------------------------------------------------

	
	public byte[] timestamp;
	public byte[] clientNonce;
	public AvPairList targetInfo;

}
