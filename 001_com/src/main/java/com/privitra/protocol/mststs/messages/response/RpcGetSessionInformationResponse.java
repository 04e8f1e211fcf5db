/*
 * Hands parsing of the reply to a new LsmSessionInformation on every call, replacing any earlier
 * result. Before that call, getSessionInfo returns null.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.LsmSessionInformation;

public class RpcGetSessionInformationResponse extends RpcResponse {

    private LsmSessionInformation sessionInfo;

    public LsmSessionInformation getSessionInfo() {
        return sessionInfo;
    }

    @Override
    public void deserializeResponse(DataView buffer) {

        sessionInfo = new LsmSessionInformation();
        sessionInfo.deserialize(buffer);
    }
}
