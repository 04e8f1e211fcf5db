package com.privitra;

import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.buffer.DataView;

import java.util.UUID;

/** 
 Represents an RPC request with all the necessary information needed in the PDU
 for communicating with the server (i.e.: in terms of operation numbers,
 object ids and context ids - but NOT the packed parameters themselves).
 
*/
public abstract class RpcRequest
{
	/**
	 * The operation number, object UUID and context id belong to the PDU, not to the stub that
	 * serialize writes.
	 */
	protected int opNum;
	protected UUID pfcObjID;
	protected int pContId;

	/**
	 * All three values are stored as given, with no checks here.
	 */
	public RpcRequest(int opNum, UUID objectID, int contextID)
	{
		this.opNum = opNum;
		this.pfcObjID = objectID;
		this.pContId = contextID;
	}

	/** 
	 Gets or sets the OpNum property of the request. Represents the numeric identifier of an operation associated with the data being transferred.
	 
	*/
	public int getOpNum()
	{
		return opNum;
	}
	public void setOpNum(int value)
	{
		opNum = value;
	}

	/** 
	 Gets or sets the ObjectId property of the request. Represents an identifier of a server object to which the data is being passed.
	 
	*/
	public UUID getPfcObjID()
	{
		return pfcObjID;
	}
	public void setPfcObjID(UUID value)
	{
		pfcObjID = value;
	}

	/** 
	 Gets or sets the ContextId property of the request. Represents the presentation context identifier of the request.
	 
	*/
	public int getContextId()
	{
		return pContId;
	}
	public void setContextId(int value)
	{
		pContId = value;
	}

	/** 
	 Serializes the request into an RPC stub.
	 
	 @return A byte array representing the data as a structured RPC object.
	*/
	public byte[] getStub()
	{
		// Each call builds a fresh little-endian buffer, so repeated calls serialize the current
		// field values again. The subclass decides the stub layout.
		DataView dv = new DataView(Endian.LITTLE);
		serialize(dv);
		return dv.getAvailableData();
	}

	/** 
	 Serializes the request parameters into a stub.
	 
	 @param db The data buffer that will hold the stub.
	*/
	public abstract void serialize(DataView db);

	/** 
	 Creates the RpcResponse that corresponds to this request.
	 
	 @return The RpcResponse that corresponds to the RpcRequest.
	*/
	public abstract RpcResponse getResponseObject();
}
