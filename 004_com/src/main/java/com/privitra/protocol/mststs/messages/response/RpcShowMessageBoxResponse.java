package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;

public class RpcShowMessageBoxResponse extends RpcResponse {
    
    private long response;
    
    public long getResponse() {
        return response;
    }
    
    @Override
    public void deserializeResponse(DataView view) {
        // The 32-bit reply value is held in a long.
        response = view.readInt32();
    }
}
