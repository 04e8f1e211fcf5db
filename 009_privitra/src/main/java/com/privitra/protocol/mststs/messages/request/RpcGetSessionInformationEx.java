package com.privitra.protocol.mststs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.BindingHandle;
import com.privitra.protocol.mststs.messages.response.RpcGetSessionInformationExResponse;
import com.privitra.smb2.user.UserInfo;

/**
 * Opnum 17 on the LSM session interface. It sends a binding handle, a session id and an
 * information level.
 */
public class RpcGetSessionInformationEx extends MststsRequestCall{
	private final static int OP_NUM = 17;
	private BindingHandle bindingHandle;
	private long sessionId;
	private long level;
	
	public RpcGetSessionInformationEx(BindingHandle bindingHandle, long sessionId, long level, int contextId, UserInfo userInfo){
		super(OP_NUM, SyntaxID.LSMSESS_V1_0.uuid, contextId, userInfo);
		this.bindingHandle = bindingHandle;
		this.sessionId = sessionId;
		this.level = level;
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
	
	public long getLevel(){
		return level;
	}
	
	@Override
	public RpcResponse getResponseObject(){
		return new RpcGetSessionInformationExResponse();
	}

	@Override
	public void serialize(DataView outboundData){
		int oldPos = outboundData.getWritingPosition();
		bindingHandle.serialize(outboundData);
		outboundData.alignWrite(outboundData.getWritingPosition() - oldPos, 4);
		outboundData.writeInt32(sessionId);
		outboundData.writeInt32(level);
	}

}
