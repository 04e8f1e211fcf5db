package com.privitra.protocol.mssrvs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mssrvs.ServerInfo;
import com.privitra.protocol.mssrvs.ServerInfo100;
import com.privitra.protocol.mssrvs.ServerInfo101;
import com.privitra.protocol.mssrvs.ServerInfo102;
import com.privitra.protocol.mssrvs.ServerInfo103;
import com.privitra.protocol.mssrvs.ServerInfo502;
import com.privitra.protocol.mssrvs.ServerInfo503;

public class NetrServerGetInfoResponse extends RpcResponse {

    private ServerInfo info;

    public NetrServerGetInfoResponse() {
    }

    @Override
    public void deserializeResponse(DataView buffer) {
        // info union
        buffer.alignRead(4);
        // The level is the union discriminant; it selects which ServerInfo subclass parses the
        // referent body.
        int level = (int) buffer.readInt32();
        // A zero referent ID leaves info null and consumes nothing further.
        long refId = buffer.readInt32();
        // referent ServerInfo
        if (refId != 0) {
            createServerInfo(level);
            info.deserialize(buffer);
        }
    }

    private void createServerInfo(int level) {
        switch (level) {
            case 100:
                info = new ServerInfo100();
                break;
            case 101:
                info = new ServerInfo101();
                break;
            case 102:
                info = new ServerInfo102();
                break;
            case 103:
                info = new ServerInfo103();
                break;
            case 502:
                info = new ServerInfo502();
                break;
            case 503:
                info = new ServerInfo503();
                break;
            // Unknown levels fall back to level 100 parsing, so an unlisted level is read with the
            // wrong layout rather than failing.
            default:
                info = new ServerInfo100();
                break;
        }
    }

    public ServerInfo getInfo() {
        return info;
    }
}
