/*
 * Hands the whole reply to a fresh LsmSessionInformationEx each time deserializeResponse runs.
 * Until the first run, getSessionInfoEx returns null.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.LsmSessionInformationEx;

public class RpcGetSessionInformationExResponse extends RpcResponse {
    private LsmSessionInformationEx sessionInfoEx;

    public LsmSessionInformationEx getSessionInfoEx() {
        return sessionInfoEx;
    }

    @Override
    public void deserializeResponse(DataView buffer) {

        sessionInfoEx = new LsmSessionInformationEx();
        sessionInfoEx.deserialize(buffer);
    }
}
