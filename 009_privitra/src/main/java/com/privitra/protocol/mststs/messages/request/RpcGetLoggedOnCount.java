package com.privitra.protocol.mststs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.BindingHandle;
import com.privitra.protocol.mststs.messages.response.RpcGetLoggedOnCountResponse;
import com.privitra.smb2.user.UserInfo;

/**
 * Opnum 15 on the LSM session interface. The request body holds only the binding handle.
 */
public class RpcGetLoggedOnCount extends MststsRequestCall{
	private final static int OP_NUM = 15;
	private BindingHandle bindingHandle;
	
	public RpcGetLoggedOnCount(BindingHandle bindingHandle, int contextId, UserInfo userInfo){
		super(OP_NUM, SyntaxID.LSMSESS_V1_0.uuid, contextId, userInfo);
		this.bindingHandle = bindingHandle;
	}
	
	public BindingHandle getBindingHandle(){
		return bindingHandle;
	}
	
	public void setBindingHandle(BindingHandle bh){
		this.bindingHandle = bh;
	}
	
	@Override
	public RpcResponse getResponseObject(){
		return new RpcGetLoggedOnCountResponse();
	}

	@Override
	public void serialize(DataView outboundData){
		int oldPos = outboundData.getWritingPosition();
		bindingHandle.serialize(outboundData);
		outboundData.alignWrite(outboundData.getWritingPosition() - oldPos, 4);
	}

}
