package com.privitra.protocol.mststs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.response.RpcEmptyResponse;
import com.privitra.smb2.user.UserInfo;

/**
 * Opnum 3 on the LSM session interface. Its body is only the session handle.
 */
public class RpcDisconnect extends MststsRequestCall{
	private static final int OP_NUM = 3;
	private byte[] sessionHandle;
	
	public RpcDisconnect(byte[] sessionHandle, int contextId, UserInfo userInfo){
		super(OP_NUM, SyntaxID.LSMSESS_V1_0.uuid, contextId, userInfo);
		this.sessionHandle = sessionHandle;
	}
	
	public byte[] getSessionHandle(){
		return sessionHandle;
	}
	
	@Override
	public RpcResponse getResponseObject(){
		return new RpcEmptyResponse();
	}

	@Override
	public void serialize(DataView outboundData){
		outboundData.writeRawBytes(sessionHandle);
	}

	
}
