package com.privitra.protocol.mststs.messages.request;

import com.privitra.ProtocolStatusInfoType;
import com.privitra.RpcResponse;
import com.privitra.RpcSyntax;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.BindingHandle;
import com.privitra.protocol.mststs.messages.response.RpcGetSessionProtocolLastInputTimeResponse;
import com.privitra.smb2.user.UserInfo;
import com.privitra.smb2.utilities.GuidUtils;

import javax.xml.bind.DatatypeConverter;

/**
 * Opnum 9 on the LSM session interface. The info type is always PROTOCOLSTATUS_INFO_BASIC; the
 * constructor offers no way to change it.
 */
public class RpcGetSessionProtocolLastInputTime extends MststsRequestCall{
	private final static int OP_NUM = 9;
	private BindingHandle bindingHandle;
	private long sessionID;
	private ProtocolStatusInfoType infoType;

	public RpcGetSessionProtocolLastInputTime(BindingHandle bindingHandle, long sessionID, int contextId, UserInfo userInfo){
		super(OP_NUM, RpcSyntax.LSMSESS_V1_0.uuid, contextId, userInfo);
		this.bindingHandle = bindingHandle;
		this.sessionID = sessionID;
		this.infoType = ProtocolStatusInfoType.PROTOCOLSTATUS_INFO_BASIC;
	}

	public BindingHandle getBindingHandle(){
		return bindingHandle;
	}

	public void setBindingHandle(BindingHandle bh){
		this.bindingHandle = bh;
	}

	public long getSessionID(){
		return sessionID;
	}

	public ProtocolStatusInfoType getInfoType(){
		return infoType;
	}

	@Override
	public RpcResponse getResponseObject(){
		return new RpcGetSessionProtocolLastInputTimeResponse();
	}

	@Override
	public void serialize(DataView outboundData){
		outboundData.writeInt32(sessionID);
		outboundData.writeInt32(infoType.value);

		String params = "8AE3137102F4367102402800"; // Constant bytes of unknown meaning
		byte[] paramsBytes = DatatypeConverter.parseHexBinary(params); // Convert hex string to byte array
		outboundData.writeRawBytes(paramsBytes);

		GuidUtils.putGuid(RpcSyntax.TERMSRV_V1_0.uuid, outboundData);
		
		// 4 bytes
		outboundData.writeInt32(1L);

		// Unlike the other requests, no alignment follows the handle here; it relies on the GUID
		// being 16 bytes long.
		bindingHandle.serialize(outboundData);
		
		// 4 bytes
		outboundData.writeInt32(2L);
	}
}
