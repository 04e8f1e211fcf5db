/*
 * Builds operation 0 on the LSMSESS interface, and RpcContextHandleResponse parses its reply into
 * a context handle. The setters can replace the binding handle and session id before serialize
 * writes them.
 */
package com.privitra.protocol.mststs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.BindingHandle;
import com.privitra.protocol.mststs.messages.response.RpcContextHandleResponse;
import com.privitra.smb2.user.UserInfo;
import com.privitra.smb2.utilities.GuidUtils;

import javax.xml.bind.DatatypeConverter;

public class RpcOpenSession extends MststsRequestCall {
    private static final int OP_NUM = 0;

    private BindingHandle bindingHandle;
    private long sessionID;

    public RpcOpenSession(BindingHandle bindingHandle, long sessionID, int callId, UserInfo userInfo) {
        super(OP_NUM, SyntaxID.LSMSESS_V1_0.getGuid(), callId, userInfo);

        this.bindingHandle = bindingHandle;
        this.sessionID = sessionID;
    }

    public BindingHandle getBindingHandle() {
        return bindingHandle;
    }

    public void setBindingHandle(BindingHandle bindingHandle) {
        this.bindingHandle = bindingHandle;
    }

    public long getSessionID() {
        return sessionID;
    }

    public void setSessionID(long sessionID) {
        this.sessionID = sessionID;
    }

    @Override
    public RpcResponse getResponseObject() {
        return new RpcContextHandleResponse();
    }

    @Override
    public void serialize(DataView buffer) {
        // serializing request body
        buffer.writeInt32(sessionID);

        // These are the same twelve fixed bytes as in the last-input-time request, but here they
        // are followed by the LSMSESS GUID rather than TERMSRV.
        buffer.writeRawBytes(DatatypeConverter.parseHexBinary("8AE3137102F4367102402800"));

        GuidUtils.putGuid(SyntaxID.LSMSESS_V1_0.getGuid(), buffer);

        buffer.writeInt32(1L);
        // The binding handle is written between a 32-bit 1 and a 32-bit 2. It must be non-null by
        // now, or this line throws a NullPointerException.
        bindingHandle.serialize(buffer);

        buffer.writeInt32(2L);
    }
}
