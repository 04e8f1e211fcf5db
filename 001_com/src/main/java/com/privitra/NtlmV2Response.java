package com.privitra;

/**
 * Represents a NTLM v2 response
 */
public final class NtlmV2Response {

	/**
	 * Written before clientBlob. The two lengths together give the NT response length.
	 */
	public byte[] ntProof;

	public byte[] clientBlob;
}
