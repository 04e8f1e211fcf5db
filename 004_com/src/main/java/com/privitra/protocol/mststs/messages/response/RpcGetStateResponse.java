/*
 * Reads one 32-bit state value from the reply into a long field, which getState returns as it is.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;

public class RpcGetStateResponse extends RpcResponse {
    
    private long state;
    
    public long getState() {
        return state;
    }
    
    @Override
    public void deserializeResponse(DataView view) {
        state = view.readInt32();
    }
    
    
}
