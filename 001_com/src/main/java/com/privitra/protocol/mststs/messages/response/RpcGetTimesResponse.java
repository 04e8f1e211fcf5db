/*
 * Reads three consecutive 64-bit times, 24 bytes in all, in the order connect, disconnect, logon.
 * The getters return them unconverted.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;

public class RpcGetTimesResponse extends RpcResponse {

    private long connectTime;
    private long disconnectTime;
    private long logonTime;

    public long getConnectTime() {
        return connectTime;
    }

    public long getDisconnectTime() {
        return disconnectTime;
    }

    public long getLogonTime() {
        return logonTime;
    }

    @Override
    public void deserializeResponse(DataView response) {

        // Changing this read order would assign each time to the wrong field.
        connectTime = response.readInt64();
        disconnectTime = response.readInt64();
        logonTime = response.readInt64();
    }
}
