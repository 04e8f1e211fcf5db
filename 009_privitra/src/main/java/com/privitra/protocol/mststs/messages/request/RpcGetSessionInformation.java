package com.privitra.protocol.mststs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.BindingHandle;
import com.privitra.protocol.mststs.messages.response.RpcGetSessionInformationResponse;
import com.privitra.smb2.user.UserInfo;

/**
 * Opnum 12 on the LSM session interface. It takes a session id; the binding handle is stored here
 * as well.
 */
public class RpcGetSessionInformation extends MststsRequestCall{
	private final static int OP_NUM = 12;
	private BindingHandle bindingHandle;
	private long sessionId;
	
	public RpcGetSessionInformation(BindingHandle bindingHandle, long sessionId, int contextId, UserInfo userInfo){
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
		return new RpcGetSessionInformationResponse();
	}

	@Override
	public void serialize(DataView outboundData){
		outboundData.writeInt32(sessionId);
	}

}
