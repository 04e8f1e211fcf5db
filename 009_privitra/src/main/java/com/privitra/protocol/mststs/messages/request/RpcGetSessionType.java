package com.privitra.protocol.mststs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.BindingHandle;
import com.privitra.protocol.mststs.messages.response.RpcGetSessionTypeResponse;
import com.privitra.smb2.user.UserInfo;

/**
 * Opnum 16 on the LSM session interface. It asks for the type of the given session.
 */
public class RpcGetSessionType extends MststsRequestCall{
	private final static int OP_NUM = 16;
	private BindingHandle bindingHandle;
	private long sessionId;
	
	public RpcGetSessionType(BindingHandle bindingHandle, long sessionId, int contextId, UserInfo userInfo){
		super(OP_NUM, SyntaxID.LSMSESS_V1_0.uuid, contextId, userInfo);
		this.bindingHandle = bindingHandle;
		this.sessionId = sessionId;
	}
	public BindingHandle getBindingHandle(){
		return bindingHandle;
	}
	
	public void setBindingHandle(BindingHandle bh){
		this.bindingHandle = bh;
	}
	public long getSessionId(){
		return sessionId;
	}
	
	@Override
	public RpcResponse getResponseObject(){
		return new RpcGetSessionTypeResponse();
	}

	@Override
	public void serialize(DataView outboundData){
		int oldPos = outboundData.getWritingPosition();
		bindingHandle.serialize(outboundData);
		outboundData.alignWrite(outboundData.getWritingPosition() - oldPos, 4);
		outboundData.writeInt32(sessionId);
	}

}
