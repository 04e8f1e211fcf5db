/*
 * Carries smart-card messages between a gateway channel, a ChannelDataListener and a
 * DeviceManager. Incoming data is routed by its first byte. Type 1 goes to dataListener, and type
 * 2 has a second byte skipped before its remaining bytes go to sendChannel. Replies built by
 * sendResponse get a 14-byte header whose first two bytes are 2 and 1, and are sent back on this
 * channel. Both public fields must be assigned from outside.
 */
package com.privitra.websocket.rdp.smartcard;

import com.privitra.gateway.plugin.AbstractGatewayChannel;
import com.privitra.DeviceEvent;
import com.privitra.DeviceManager;
import com.privitra.DeviceOperation;
import com.privitra.ChannelDataListener;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.SmartCardOperation;
import net.renvatec.utils.DataView;

public class SmarCardStubChannel extends AbstractGatewayChannel implements DeviceOperation{
    
    private static final Logger logger = Logger.getLogger(SmarCardStub.class.getName());
    public ChannelDataListener dataListener;
    public DeviceManager sendChannel;

    @Override
    public final int[] getDeviceInfo(int arg0, int arg1, int arg2, int arg3,
            int arg4, int arg5, String arg6) {
        return null;
    }

    @Override
    public final int getStatus(int arg0) {
        return 0;
    }

    @Override
    public final int handleRequest(int arg0, int[] arg1, long arg2,
            byte[] arg3) {
        return 0;
    }

    @Override
    public final int handleResponse(int arg0, int arg1, long arg2,
            byte[] arg3, int arg4) {
        return 0;
    }

    @Override
    public final DataView sendResponse(int opcode, int requestId,
            int responseAction, DataView data) {
        // The caller must leave 14 bytes free before the current position for the header: two
        // single bytes plus three 32-bit little-endian fields (1 + 1 + 4 + 4 + 4 = 14).
        int dataBeginIndex = data.getPosition() - 14;
        data.setPosition(dataBeginIndex);
        data.setByte(0x02);
        data.setByte(0x01);
        data.setLittleEndian32(opcode);
        data.setLittleEndian32(requestId);
        data.setLittleEndian32(responseAction);
        // Moves back to the header start so the send covers header and payload together.
        data.setPosition(dataBeginIndex);
        try {
            // A send failure is only logged, and the method returns null whether or not the send
            // succeeds.
            sendData(data);
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public final void reset() {
        
    }

    @Override
    public String getName() {
        return "SCARDSTB";
    }

    @Override
    public int getFlags() {
        return 0;
    }

    @Override
    public void open() {
        
    }

    @Override
    public void close() {
        
    }

    @Override
    public final void handleEvent(DeviceEvent arg0) {
        
    }

    @Override
    public void process(DataView temp) {
        
        // Input with an end below 2 is replaced by an error response built from a fixed code, and
        // routing then goes on with that response's first byte.
        if(temp.getEnd() < 2) {
            temp = SmartCardOperation.createErrorResponse(-2146435052);
            logger.severe("No enough data for smart card process");
        }
        
        int extractedType = temp.getByte();
        
        switch(extractedType) {
            case 1:
                // Without a listener, type-1 data is dropped silently. A listener exception is
                // logged, and its detail is not kept.
                if(dataListener != null && temp != null)
                    try {
                        dataListener.dataReceivedInChannel(temp);
                    } catch (Exception e) {
                        logger.severe("failed to process received data in channel");
                    }
                break;
            case 2:
                // Skips the byte that follows the type, so only the bytes after these first two
                // are forwarded.
                temp.getByte();
                byte[] channelBytes = temp.getAvailableBytes();
                try {
                    DataView dataToSend = new DataView(channelBytes);
                    dataToSend.markEnd(channelBytes.length);
                    sendChannel.sendData(dataToSend);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
                
                break;
            default:
                logger.severe("Unknown message type \"" + extractedType + "\" received in smartcard channel");
                
                break;
        }
    }

}
