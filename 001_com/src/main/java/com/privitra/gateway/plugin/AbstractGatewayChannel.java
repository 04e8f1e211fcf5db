/*
 * Base for gateway channels: subclasses supply the name, the flags and the open, process and close
 * steps. This class stores the session information and an output sink, which setOutput must supply
 * before sendData is called. sendData frames outgoing data behind a 10-byte header and sends it as
 * binary or as text.
 */
package com.privitra.gateway.plugin;

import com.privitra.WebChannel;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.tools.Base64;
import com.privitra.websocket.OutputInterface;

import java.io.IOException;

import net.renvatec.utils.DataView;

public abstract class AbstractGatewayChannel implements WebChannel {

    private OutputInterface out;
    private SessionInformation sessionInfo;

    @Override
    public SessionInformation getSessionInfo() {
        return this.sessionInfo;
    }

    /**
     * Set session info
     *
     * @param sessionInfo
     */
    @Override
    public void setSessionInfo(SessionInformation sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    abstract public String getName();

    abstract public int getFlags();

    // should release any resource to avoid memory leak
    @Override
    abstract public void close();

    final public void setOutput(OutputInterface out) {
        this.out = out;
    }

    /**
     * Open the channel so we get it ready. For example, start thread or
     * initialize native libreary.
     */
    @Override
    abstract public void open();

    @Override
    abstract public void process(DataView dv) throws IOException;

    @Override
    public void sendData(DataView dv) throws IOException {
        // Sends from the current position to the end; if the position has already reached the end,
        // the whole view from its start is sent, e.g. start 0, position 10, end 10 gives len 10.
        int start = dv.getPosition();
        if (start >= dv.getEnd()) {
            start = dv.getStart();
        }
        
        int len = dv.getEnd() - start;
        int channelId = 28;
        // header: 2 bytes channel id followed by 8 bytes channel name
        DataView dvHeader = new DataView(len + 10);
        dvHeader.setLittleEndian16(channelId);
        dvHeader.setAsciiString(getName(), 8);

        dvHeader.copyFromByteArray(dv.getData(), start, 10, len);

        if (out.supportBinary()) {
            out.send(dvHeader.getData(), 0, len + 10);
        } else {
            // Text frames carry the id as hex, "1c" for 28, followed by Base64 of everything after
            // the 2 id bytes.
            String channelIdString = Integer.toString(channelId, 16);
            String base64 = Base64.encode(dvHeader.getData(), 2, len + 10 - 2);
            out.send(channelIdString + base64);
        }
    }
}
