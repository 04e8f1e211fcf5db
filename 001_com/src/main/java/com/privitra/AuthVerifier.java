package com.privitra;

import com.privitra.dcerpc.commons.AuthenticationLevel;
import com.privitra.protocol.commons.buffer.DataView;

/** 
 Authentication Verifier
 
*/
public final class AuthVerifier
{
	private byte authType;
	/** 
	 Authentication Level of the authentication information.
	 
	*/
	public AuthenticationLevel authLevel;
	/** 
	 Pad length.
	 
	*/
	public byte padLength;
	/** 
	 Context id
	 
	*/
	public int contextId;
	/** 
	 Authentication data.
	 
	*/
	public byte[] authData;

	/** 
	 Length of the authentication information.
	 
	*/
	public int authDataLength;

	/**
	 * Builds a verifier with no padding. authDataLength follows authData and is 0 when authData is
	 * null.
	 */
	public AuthVerifier(AuthenticationLevel authLevel, int contextId, byte[] authData)
	{
		this(authLevel, contextId, authData, (byte)0);
	}

	public AuthVerifier(AuthenticationLevel authLevel, int contextId, byte[] authData, byte padLength)
	{
		authType = 0x0a;
		this.authLevel = authLevel;
		this.contextId = contextId;
		this.authData = authData;
		if (authData != null)
		{
			authDataLength = authData.length;
		}
		else
		{
			authDataLength = 0;
		}
		this.padLength = padLength;
	}

	/**
	 * Sets only the expected data length, for use before deserialize. authType and authLevel stay
	 * unset until they are read.
	 */
	public AuthVerifier(int authDataLength)
	{
		this.authDataLength = authDataLength;
	}

	public final void serialize(DataView dv) throws IllegalArgumentException
	{
		dv.writeByte(authType);
		dv.writeByte((byte)authLevel.getValue());
		dv.writeByte(padLength);
		dv.writeReserved(1);
		dv.writeInt32(contextId);
		if (authDataLength > 0)
		{
			dv.writeRawBytes(authData);
		}
	}

	public final void deserialize(DataView dv)
	{
		authType = (byte)dv.readByte();
		authLevel = AuthenticationLevel.lookup(dv.readByte());
		padLength = (byte)dv.readByte();
		dv.skip(1);
		contextId = (int)dv.readInt32();
		// Reads exactly the length given at construction, so that length must be known before this
		// call.
		authData = dv.readRawBytes(authDataLength);
	}

	public final int getLength()
	{
		// Eight fixed header bytes plus padding and data. For example, a pad of 4 and 16 data
		// bytes give 28.
		return 1 + 1 + 1 + 1 + 4 + padLength + authDataLength;
	}
}
