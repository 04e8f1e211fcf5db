/*
 * Response for calls whose reply body has no fields, so deserializeResponse consumes nothing from
 * the buffer.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;

public class RpcEmptyResponse extends RpcResponse {
    @Override
    public void deserializeResponse(DataView response) {
        // nope.. nothing in here
    }
}
