package com.privitra;

import com.privitra.AuthenticationLevel;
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
	public AuthenticationLevel authenticationLevel;
	/** 
	 Pad length.
	 
	*/
	public byte authPadLength;
	/** 
	 Context id
	 
	*/
	public int authContextId;
	/** 
	 Authentication data.
	 
	*/
	public byte[] authValue;

	/** 
	 Length of the authentication information.
	 
	*/
	public int authLength;

	/**
	 * Builds a verifier with no padding. authLength follows authValue and is 0 when authValue is
	 * null.
	 */
	public AuthVerifier(AuthenticationLevel authenticationLevel, int authContextId, byte[] authValue)
	{
		this(authenticationLevel, authContextId, authValue, (byte)0);
	}

	public AuthVerifier(AuthenticationLevel authenticationLevel, int authContextId, byte[] authValue, byte authPadLength)
	{
		authType = 0x0a;
		this.authenticationLevel = authenticationLevel;
		this.authContextId = authContextId;
		this.authValue = authValue;
		if (authValue != null)
		{
			authLength = authValue.length;
		}
		else
		{
			authLength = 0;
		}
		this.authPadLength = authPadLength;
	}

	/**
	 * Sets only the expected data length, for use before deserialize. authType and authenticationLevel stay
	 * unset until they are read.
	 */
	public AuthVerifier(int authLength)
	{
		this.authLength = authLength;
	}

	public final void serialize(DataView dv) throws IllegalArgumentException
	{
		dv.writeByte(authType);
		dv.writeByte((byte)authenticationLevel.getValue());
		dv.writeByte(authPadLength);
		dv.writeReserved(1);
		dv.writeInt32(authContextId);
		if (authLength > 0)
		{
			dv.writeRawBytes(authValue);
		}
	}

	public final void deSerialize(DataView dv)
	{
		authType = (byte)dv.readByte();
		authenticationLevel = AuthenticationLevel.lookup(dv.readByte());
		authPadLength = (byte)dv.readByte();
		dv.skip(1);
		authContextId = (int)dv.readInt32();
		// Reads exactly the length given at construction, so that length must be known before this
		// call.
		authValue = dv.readRawBytes(authLength);
	}

	public final int getLength()
	{
		// Eight fixed header bytes plus padding and data. For example, a pad of 4 and 16 data
		// bytes give 28.
		return 1 + 1 + 1 + 1 + 4 + authPadLength + authLength;
	}
}
