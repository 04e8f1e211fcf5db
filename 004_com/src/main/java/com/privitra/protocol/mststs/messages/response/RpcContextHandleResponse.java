/*
 * Decodes a 20-byte context handle twice from the same bytes. It reads a 4-byte attributes value
 * and a 16-byte GUID into a ContextHandle, and it also keeps an exact raw copy, so callers get
 * both forms.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.ContextHandle;
import com.privitra.smb2.utilities.GuidUtils;

import java.util.UUID;

public class RpcContextHandleResponse extends RpcResponse {
    
    private ContextHandle handle;
    private byte[] bytes;
    
    public ContextHandle getHandle() {
        return handle;
    }
    
    public byte[] getBytes() {
        return bytes;
    }
    
    @Override
    public void deserializeResponse(DataView view) {
        
        // The start is saved so that the raw copy can re-read the same 4 + 16 = 20 bytes. The
        // reader ends just past the handle.
        int pos = view.getReadingPosition();
        long attributes = view.readInt32();
        UUID uuid = GuidUtils.readGuid(view);
        handle = new ContextHandle(attributes, uuid);
        // rewind and keep the raw 20-byte handle as well
        view.setReadingPosition(pos);
        bytes = view.readRawBytes(20);
    }
    
    
}
