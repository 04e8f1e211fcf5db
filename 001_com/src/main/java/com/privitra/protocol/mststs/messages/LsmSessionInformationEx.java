package com.privitra.protocol.mststs.messages;

import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.CompareUtils;

public class LsmSessionInformationEx {
    private static final long SESSION_INFO_LEVEL_ONE = 0x1;

    private long level;
    private long sessionState;
    private long sessionFlags;
    private String sessionName;
    private String domainName;
    private String userName;
    private long connectTime;
    private long disconnectTime;
    private long logonTime;
    private long lastInputTime;
    private long protocolDataSize;
    private byte[] protocolData;

    public void deserialize(DataView dataView) {
        level = dataView.readInt32();
        CompareUtils.checkLongEquals(level, SESSION_INFO_LEVEL_ONE, "Incorrect session information level: " + level);

        sessionState = dataView.readInt32();

        sessionFlags = dataView.readInt32();
        sessionName = dataView.readString(Charsets.UTF_16, 33);

        dataView.skip(2);
        domainName = dataView.readString(Charsets.UTF_16, 18);

        userName = dataView.readString(Charsets.UTF_16, 21);
        dataView.skip(2);

        connectTime = dataView.readLong();
        disconnectTime = dataView.readLong();
        logonTime = dataView.readLong();
        lastInputTime = dataView.readLong();
        protocolDataSize = dataView.readInt32();
        protocolData = dataView.readRawBytes((int) protocolDataSize);
    }

    public long getLevel() {
        return level;
    }

    public long getSessionState() {
        return sessionState;
    }

    public long getSessionFlags() {
        return sessionFlags;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getUserName() {
        return userName;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public long getDisconnectTime() {
        return disconnectTime;
    }

    public long getLogonTime() {
        return logonTime;
    }

    public long getLastInputTime() {
        return lastInputTime;
    }

    public long getProtocolDataSize() {
        return protocolDataSize;
    }

    public byte[] getProtocolData() {
        return protocolData;
    }

    

}
