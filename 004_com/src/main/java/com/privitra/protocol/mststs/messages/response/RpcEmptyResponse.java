/*
 * Response for calls whose reply body has nothing to decode; deserialization reads no bytes.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;

public class RpcEmptyResponse extends RpcResponse {
    
    @Override
    public void deserializeResponse(DataView view) {
    }
    
}
