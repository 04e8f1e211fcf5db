package com.privitra;

import com.privitra.dcerpc.commons.MsSystemErrorCode;
import com.privitra.protocol.commons.buffer.DataView;

import java.rmi.UnmarshalException;

/** 
 Represents an RPC response from the server with all necessary information.
 
*/
public abstract class RpcResponse
{
	private int returnValue;

	/** 
	 Gets the raw return code received from the server.
	 
	*/
	public int getReturnValue()
	{
		return returnValue;
	}

	/** 
	 Gets the system error code that corresponds to the return value.
	 
	*/
	public MsSystemErrorCode getReturnCode()
	{
		return MsSystemErrorCode.getErrorCode(getReturnValue());
	}

	/** 
	 Gets a value indicating whether the response was successful or not.
	 
	*/
	public boolean isSuccess()
	{
		// Only ERROR_SUCCESS counts as success. Every other mapped code is a failure.
		if (getReturnCode() == MsSystemErrorCode.ERROR_SUCCESS)
		{
			return true;
		}
		return false;
	}

	/** 
	 Deserializes the response from the binary data
	 into this instance.
	 
	 @param dr The data holding the server response.
	*/
	public void deserialize(DataView dr) throws UnmarshalException
	{
		// Subclass data comes first, then the return code aligned to 4 bytes, which must be the
		// last thing in the buffer.
		deserializeResponse(dr);

		dr.alignRead(4);
		returnValue = (int)dr.readInt32();

		// Leftover bytes mean the subclass consumed too little, so the response is rejected.
		if (dr.availableBytes() > 0)
		{
			throw new UnmarshalException("Data remained after reading the return code. This response may not be aligned properly.");
		}
	}

	/** 
	 Deserializes the response-specific data out of a data buffer.
	 
	 @param dr The data buffer holding the incoming response.
	*/
	public abstract void deserializeResponse(DataView dr);
}
