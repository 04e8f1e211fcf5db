package com.privitra.protocol.mststs.messages.request;

import com.privitra.RpcRequestCall;
import com.privitra.smb2.user.UserInfo;

import java.util.UUID;

/**
 * Base class for the LSM and Session Environment requests; it keeps the caller's credentials
 * alongside the opnum, interface UUID and context id.
 */
public abstract class MststsRequestCall extends RpcRequestCall{
	protected UserInfo userInfo;
	
	public MststsRequestCall(int opNum, UUID abstractSyntaxUUID, int contextId, UserInfo userInfo){
		super(opNum, abstractSyntaxUUID, contextId);
		this.userInfo = userInfo;
	}
	
	public UserInfo getUserInfo(){
		return userInfo;
	}
}
