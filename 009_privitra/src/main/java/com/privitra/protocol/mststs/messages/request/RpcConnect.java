package com.privitra.protocol.mststs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.response.RpcEmptyResponse;
import com.privitra.smb2.user.UserInfo;
import com.privitra.smb2.utilities.Strings;

/**
 * Opnum 2 on the LSM session interface. It carries the session handle, the target session id and
 * an optional password.
 */
public class RpcConnect extends MststsRequestCall{
	private static final int OP_NUM = 2;
	private byte[] sessionHandle;
	private long targetSessionId;
	private String szPassword;
	
	public RpcConnect(byte[] sessionHandle, long targetSessionId, String szPassword, int contextId, UserInfo userInfo){
		super(OP_NUM, SyntaxID.LSMSESS_V1_0.uuid, contextId, userInfo);
		this.sessionHandle = sessionHandle;
		this.targetSessionId = targetSessionId;
		this.szPassword = szPassword;
	}
	public byte[] getSessionHandle(){
		return sessionHandle;
	}
	
	public long getTargetSessionId(){
		return targetSessionId;
	}
	
	public String getSzPassword(){
		return szPassword;
	}
	@Override
	public RpcResponse getResponseObject(){
		return new RpcEmptyResponse();
	}

	@Override
	public void serialize(DataView outboundData){
		outboundData.writeRawBytes(sessionHandle);
		outboundData.writeInt32(targetSessionId);
		if(szPassword != null){
			outboundData.writeRawBytes(Strings.toNullTerminatedByteArray(szPassword, Charsets.UTF_16));
		}
	}
}
