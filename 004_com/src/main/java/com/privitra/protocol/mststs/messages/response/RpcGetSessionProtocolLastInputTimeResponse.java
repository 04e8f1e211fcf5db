/*
 * Handles a reply whose body is not parsed field by field; deserializeResponse only moves the
 * reader forward.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;

public class RpcGetSessionProtocolLastInputTimeResponse extends RpcResponse {
    
    private int bytesNumOfProtStatus;
    private byte[] protoStatus;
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
    public void deserializeResponse(DataView view) {
        // Skipping availableBytes() - 4 leaves exactly the last four bytes unread; with 100 bytes
        // available, 96 are skipped.
        view.skip(view.availableBytes() - 4);
    }
    
}
