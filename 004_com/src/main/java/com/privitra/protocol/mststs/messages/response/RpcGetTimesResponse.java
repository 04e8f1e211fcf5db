/*
 * Reads three 64-bit time values back to back, 24 bytes in all, in the fixed order connect,
 * disconnect, logon. Reordering the reads would put the values into the wrong fields.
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
    public void deserializeResponse(DataView view) {
        connectTime = view.readInt64();
        disconnectTime = view.readInt64();
        logonTime = view.readInt64();
    }
    
}
