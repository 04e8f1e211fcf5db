package com.privitra.protocol.mststs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.response.RpcContextHandleResponse;
import com.privitra.smb2.user.UserInfo;

/**
 * Opnum 1 on the LSM session interface. It is used to close the handle that the open-session call
 * returned.
 */
public class RpcCloseSession extends MststsRequestCall{
	private static final int OP_NUM = 1;
	private byte[] sessionHandle;
	
	public RpcCloseSession(byte[] sessionHandle, int contextId, UserInfo userInfo){
		super(OP_NUM, SyntaxID.LSMSESS_V1_0.uuid, contextId, userInfo);
		this.sessionHandle = sessionHandle;
	}
	
	public byte[] getSessionHandle(){
		return sessionHandle;
	}
	
	@Override
	public RpcResponse getResponseObject(){
		return new RpcContextHandleResponse();
	}

	@Override
	public void serialize(DataView outboundData){
		outboundData.writeRawBytes(sessionHandle);
	}

	
}
