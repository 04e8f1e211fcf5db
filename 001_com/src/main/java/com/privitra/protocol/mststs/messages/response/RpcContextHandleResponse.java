/*
 * Parses a 20-byte context handle twice over: once as a structured ContextHandle and once as raw
 * bytes.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.ContextHandle;
import com.privitra.smb2.utilities.GuidUtils;

import java.util.UUID;

public class RpcContextHandleResponse extends RpcResponse {

    private byte[] bytes;
    private ContextHandle handle;

    public ContextHandle getHandle() {
        return handle;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public void deserializeResponse(DataView response) {
        int tmpReadingPos = response.getReadingPosition();

        long attributes = response.readInt32();
        UUID guid = GuidUtils.readGuid(response);

        handle = new ContextHandle(attributes, guid);
        // rewind and keep the raw 20-byte handle as well
        response.setReadingPosition(tmpReadingPos);
        // Four bytes of attributes plus a 16-byte GUID make 20 bytes. After rewinding and
        // re-reading 20, the position ends where the structured read did.
        bytes = response.readRawBytes(20);
    }
}
