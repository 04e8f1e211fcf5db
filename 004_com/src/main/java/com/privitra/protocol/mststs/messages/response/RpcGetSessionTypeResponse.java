/*
 * Reads a single 32-bit session type from the reply and keeps it in a long, which getSessionType
 * returns unchanged.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;

public class RpcGetSessionTypeResponse extends RpcResponse {
    
    private long sessionType;
    
    public long getSessionType() {
        return sessionType;
    }
    
    @Override
    public void deserializeResponse(DataView view) {
        sessionType = view.readInt32();
    }
    
    
}
