package com.privitra.protocol.mssrvs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mssrvs.ShareInfo;
import com.privitra.protocol.mssrvs.ShareInfo0;
import com.privitra.protocol.mssrvs.ShareInfo1;
import com.privitra.protocol.mssrvs.ShareInfo1005;
import com.privitra.protocol.mssrvs.ShareInfo2;
import com.privitra.protocol.mssrvs.ShareInfo501;
import com.privitra.protocol.mssrvs.ShareInfo502;
import com.privitra.protocol.mssrvs.ShareInfo503;

public class NetrShareGetInfoResponse extends RpcResponse {

    private ShareInfo info;

    public NetrShareGetInfoResponse() {
        super();
    }

    @Override
    public void deserializeResponse(DataView buffer) {
        // union alignment: 4
        buffer.alignRead(4);
        // The level is the union discriminant and picks the ShareInfo subclass that reads the
        // body.
        int level = (int) buffer.readInt32();
        long refId = buffer.readInt32();
        // referent ShareInfo
        if (refId != 0) {
            createShareInfo(level);
            // preDeserialize must run before deserialize; the two are called in this fixed order
            // for every level.
            info.preDeserialize(buffer);
            info.deserialize(buffer);
        }
    }

    private void createShareInfo(int level) {
        switch (level) {
            case 0:
                info = new ShareInfo0();
                break;
            case 1:
                info = new ShareInfo1();
                break;
            case 2:
                info = new ShareInfo2();
                break;
            case 501:
                info = new ShareInfo501();
                break;
            case 502:
                info = new ShareInfo502();
                break;
            case 503:
                info = new ShareInfo503();
                break;
            case 1005:
                info = new ShareInfo1005();
                break;
            // An unlisted level is parsed as level 0, so callers cannot tell an unknown level from
            // a real level 0 reply.
            default:
                info = new ShareInfo0();
                break;

        }
    }

    public ShareInfo getInfo() {
        return info;
    }
}
