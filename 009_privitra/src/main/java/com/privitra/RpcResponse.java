/*
 * Base for RPC replies. deserialize first lets the subclass read its output fields, then aligns to
 * 4 bytes and reads the 32-bit return value that isSuccess maps through ErrorCode. Any leftover
 * bytes raise UnmarshalException, so subclasses must consume exactly their payload.
 */
package com.privitra;

import com.privitra.protocol.commons.buffer.DataView;

import java.rmi.UnmarshalException;

public abstract class RpcResponse
{
	private int returnValue;

	public int getReturnValue()
	{
		return returnValue;
	}

	public ErrorCode getReturnCode()
	{
		return ErrorCode.fromCode(getReturnValue());
	}

	public boolean isSuccess()
	{
		if (getReturnCode() == ErrorCode.ERROR_SUCCESS)
			return true;

		return false;
	}

	public void deserialize(DataView buf) throws UnmarshalException
	{
		deserializeResponse(buf);

		buf.alignRead(4);
		returnValue = (int)buf.readInt32();

		if (buf.availableBytes() > 0)
			throw new UnmarshalException("Data remained after reading the return code. This response may not be aligned properly.");
	}

	public abstract void deserializeResponse(DataView buf);
}
