/*
 * Base for RPC requests that carries the opnum, object UUID and context id; each subclass writes
 * its parameters in serialize. getStub builds a fresh little-endian DataView, serializes into it
 * and returns the available bytes, so every call reflects the current field values.
 * getResponseObject supplies the matching RpcResponse used to decode the reply.
 */
package com.privitra;

import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.buffer.DataView;

import java.util.UUID;

public abstract class RpcRequest
{
	protected int	opNum;
	protected UUID	pfcObjID;
	protected int	pContId;

	public RpcRequest(int opNum, UUID pfcObjID, int pContId)
	{
		this.opNum = opNum;
		this.pfcObjID = pfcObjID;
		this.pContId = pContId;
	}

	public int getOpNum()
	{
		return opNum;
	}

	public void setOpNum(int opNum)
	{
		this.opNum = opNum;
	}

	public UUID getPfcObjID()
	{
		return pfcObjID;
	}

	public void setPfcObjID(UUID pfcObjID)
	{
		this.pfcObjID = pfcObjID;
	}

	public int getContextId()
	{
		return pContId;
	}

	public void setContextId(int pContId)
	{
		this.pContId = pContId;
	}

	public byte[] getStub()
	{
		DataView buf = new DataView(Endian.LITTLE);
		serialize(buf);
		return buf.getAvailableData();
	}

	public abstract void serialize(DataView buf);

	public abstract RpcResponse getResponseObject();
}
