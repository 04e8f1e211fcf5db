/*
 * Base for the session-manager request calls: passes operation number, interface UUID and call id
 * to RpcRequest and keeps the caller's UserInfo for getUserInfo.
 */
package com.privitra.protocol.mststs.messages.request;

import com.privitra.RpcRequest;
import com.privitra.smb2.user.UserInfo;

import java.util.UUID;

public abstract class MststsRequestCall extends RpcRequest {
    protected UserInfo userInfo;

    public MststsRequestCall(int opNum, UUID interfuuid, int callId, UserInfo userInfo) {
        super(opNum, interfuuid, callId);

        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
