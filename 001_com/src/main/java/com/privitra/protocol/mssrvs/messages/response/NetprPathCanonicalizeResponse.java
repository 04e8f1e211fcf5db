package com.privitra.protocol.mssrvs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;

public class NetprPathCanonicalizeResponse extends RpcResponse {

    private String outBuf;
    private int pathType;

    public NetprPathCanonicalizeResponse() {
        super();
    }

    @Override
    public void deserializeResponse(DataView buffer) {
        buffer.alignRead(4);
        // The length is read as a byte count and halved to get UTF-16 code units, so 12 bytes
        // yields a 6-character string.
        int strLen = (int) buffer.readInt32() / 2;
        outBuf = buffer.readString(Charsets.UTF_16, strLen);
        // The string may end off a 4-byte boundary, so realign before the 32-bit path type.
        buffer.alignRead(4);
        pathType = (int) buffer.readInt32();
    }

    public String getOutBuf() {
        return outBuf;
    }

    public int getPathType() {
        return pathType;
    }
}
