package com.privitra;

import net.renvatec.utils.DataView;

/**
 * A NtlmMessage is either a {@link NegotiateMessage}, a {@link ChallengeMessage} or a
 * {@link AuthenticateMessage}.
 */
public abstract class NtlmMessage {

	// ------------------------------------------------------------------------------------------------
	
	/**
	 * Message signature
	 */
	protected static final byte[] signature = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
	/**
	 * Version structure
	 */
	protected static final byte[] version = { 0x0A, 0x00, 0x61, 0x4A, 0x00, 0x00, 0x00, 0x0F };

	// ------------------------------------------------------------------------------------------------

	/**
	 * @param dataView
	 *            reference a {@link DataView} to deserialize bytes from
	 * 
	 * @return the type of this message
	 * @throws NtlmProtocolException if the protocol was malformed
	 */
	public static int readMessageType(DataView dataView) throws NtlmProtocolException {
		// Consumes the 8-byte signature, then the 4-byte little-endian type. On a mismatch it
		// throws with the position already past the bad byte.
		for (int i = 0; i < 8; i++)
			if (signature[i] != dataView.getByte())
				throw new NtlmProtocolException("invalid ntlmsssp header!");
		
		return (int)dataView.getLittleEndian32();
	}

	// ------------------------------------------------------------------------------------------------
}
