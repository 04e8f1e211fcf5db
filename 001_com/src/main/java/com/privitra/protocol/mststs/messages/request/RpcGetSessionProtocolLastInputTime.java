/*
 * Builds operation 9 on the LSMSESS interface. The constructor fixes the info type to the basic
 * level, serialize writes the request body field by field, and getResponseObject supplies the
 * response class that parses the reply.
 */
package com.privitra.protocol.mststs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.dcerpc.commons.ProtocolStatusInfoType;
import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.BindingHandle;
import com.privitra.protocol.mststs.messages.response.RpcGetSessionProtocolLastInputTimeResponse;
import com.privitra.smb2.user.UserInfo;
import com.privitra.smb2.utilities.GuidUtils;

import javax.xml.bind.DatatypeConverter;

public class RpcGetSessionProtocolLastInputTime extends MststsRequestCall {
    private static final int OP_NUM = 9;
    private BindingHandle bindingHandle;
    private long sessionID;
    private ProtocolStatusInfoType infoType;

    public RpcGetSessionProtocolLastInputTime(BindingHandle bindingHandle, long sessionID, int callId, UserInfo userInfo) {
        super(OP_NUM, SyntaxID.LSMSESS_V1_0.getGuid(), callId, userInfo);
        this.bindingHandle = bindingHandle;
        this.sessionID = sessionID;
        // No setter exists for infoType, so every instance of this request asks for the basic
        // level.
        this.infoType = ProtocolStatusInfoType.PROTOCOLSTATUS_INFO_BASIC;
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

    public ProtocolStatusInfoType getInfoType() {
        return infoType;
    }

    @Override
    public RpcResponse getResponseObject() {
        return new RpcGetSessionProtocolLastInputTimeResponse();
    }

    @Override
    public void serialize(DataView buffer) {
        // serializing request body
        buffer.writeInt32(sessionID);
        buffer.writeInt32(infoType.getValue());

        // These twelve bytes sit between the info type and the GUID, and they are the same in
        // every call because they come from a literal.
        buffer.writeRawBytes(DatatypeConverter.parseHexBinary("8AE3137102F4367102402800"));

        // The GUID written here is TERMSRV, while the call itself was constructed with the LSMSESS
        // interface UUID.
        GuidUtils.putGuid(SyntaxID.TERMSRV_V1_0.getGuid(), buffer);

        buffer.writeInt32(1L);
        bindingHandle.serialize(buffer);

        // The body ends with a 32-bit 2 after the binding handle. The receiver reads these writes
        // by position, so reordering any of them changes what it parses.
        buffer.writeInt32(2L);
    }
}
