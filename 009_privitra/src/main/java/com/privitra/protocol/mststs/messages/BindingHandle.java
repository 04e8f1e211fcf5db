package com.privitra.protocol.mststs.messages;

import com.privitra.RpcSyntax;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.GuidUtils;

import java.util.UUID;

/**
 * Pairs a handle type with a transfer syntax. Only the syntax UUID goes on the wire.
 */
public class BindingHandle{
	private int type;
	private RpcSyntax transferSyntaxID;
	
	public BindingHandle(int type, RpcSyntax transferSyntaxID){
		this.type = type;
		this.transferSyntaxID = transferSyntaxID;
	}
	public int getType(){
		return type;
	}
	
	public UUID getTransferSyntaxUUID(){
		return transferSyntaxID.uuid;
	}
	
	/**
	 * Writes just the 16-byte GUID of the transfer syntax; the type is not serialized.
	 */
	public void serialize(DataView outboundData){
		GuidUtils.putGuid(getTransferSyntaxUUID(), outboundData);
	}
}
