package com.privitra;

// -----------------------------------------------------------------------------------------------------------------------------------

/**
 * Encapsulation of the NTLMv2 response blob and its proof string.
 */
public final class NtlmV2Response {

	// ------------------------------------------------------------------------------------------------

	/**
	 * Encoded blob
	 */
	public byte[] blob;
	/**
	 * NTProofStr
	 */
	public byte[] ntProof;
}
