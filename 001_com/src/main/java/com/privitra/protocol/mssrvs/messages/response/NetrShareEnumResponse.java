package com.privitra.protocol.mssrvs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mssrvs.ShareEnumStruct;

public class NetrShareEnumResponse extends RpcResponse {

    private ShareEnumStruct info;
    private long totalEntries;
    private Long resumeHandle;

    public NetrShareEnumResponse() {
        super();
    }

    @Override
    public void deserializeResponse(DataView buffer) {
        // The enum struct comes first and handles its own alignment; the trailing fields are read
        // only after it.
        info = new ShareEnumStruct();
        info.deserialize(buffer);
        buffer.alignRead(4);
        totalEntries = buffer.readInt32();
        // The resume handle is a pointer: zero means absent, reported as null rather than 0.
        long refId = buffer.readInt32();
        if (refId != 0) {
            resumeHandle = buffer.readInt32();
        } else {
            resumeHandle = null;
        }
    }

    public ShareEnumStruct getInfo() {
        return info;
    }

    public long getTotalEntries() {
        return totalEntries;
    }

    public Long getResumeHandle() {
        return resumeHandle;
    }
}
