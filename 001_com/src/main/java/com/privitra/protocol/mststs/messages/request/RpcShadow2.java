package com.privitra.protocol.mststs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.BindingHandle;
import com.privitra.protocol.mststs.messages.response.RpcShadow2Response;
import com.privitra.smb2.user.UserInfo;

/**
 * RpcShadow2 (opnum 0 of the SessEnv interface, MS-TSTS 3.9.4.1.1): asks for a shadow invitation
 * to a session, to view or to take control, silently or with the user's permission (the SHADOW
 * handlers pass their "silent" / "noConsentPrompt" parameter).
 */
public class RpcShadow2 extends MststsRequestCall {
    private static final int OP_NUM = 0;
    /** Room for the invitation string, in characters (the most the call allows). */
    private static final int INVITATION_LENGTH = 8192;

    private final BindingHandle bindingHandle;
    private final long targetSessionId;
    private final boolean control;
    private final boolean silent;

    public RpcShadow2(BindingHandle bindingHandle, long targetSessionId, boolean control, boolean silent,
            int contextId, UserInfo userInfo) {
        super(OP_NUM, SyntaxID.SESSENVRRPC_V1_0.getGuid(), contextId, userInfo);
        this.bindingHandle = bindingHandle;
        this.targetSessionId = targetSessionId;
        this.control = control;
        this.silent = silent;
    }

    public BindingHandle getBindingHandle() {
        return bindingHandle;
    }

    @Override
    public RpcResponse getResponseObject() {
        return new RpcShadow2Response();
    }

    @Override
    public void serialize(DataView buffer) {
        buffer.writeInt32(targetSessionId);
        // SHADOW_CONTROL_REQUEST: 0 view, 1 take control; SHADOW_PERMISSION_REQUEST: 0 silent
        // (no consent prompt), 1 ask the user. NDR enums are 16-bit.
        buffer.writeInt16(control ? 1 : 0);
        buffer.writeInt16(silent ? 0 : 1);
        buffer.writeInt32(INVITATION_LENGTH);
    }
}
