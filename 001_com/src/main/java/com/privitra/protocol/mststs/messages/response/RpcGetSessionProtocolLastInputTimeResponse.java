/*
 * Consumes the reply body of the last-input-time request by position alone, without reading any
 * field.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;

public class RpcGetSessionProtocolLastInputTimeResponse extends RpcResponse {

    private int bytesNumOfProtStatus;
    private byte[] protoStatus = null;
    private long lastInputTime;

    public int getBytesNumOfProtStatus() {
        return bytesNumOfProtStatus;
    }

    public byte[] getProtoStatus() {
        return protoStatus;
    }

    public long getLastInputTime() {
        return lastInputTime;
    }

    @Override
    public void deserializeResponse(DataView response) {
        // skip everything except the last four bytes
        response.skip(response.availableBytes() - 4);
    }
}
