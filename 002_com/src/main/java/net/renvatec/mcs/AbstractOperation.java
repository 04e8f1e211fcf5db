/*
 * Base for a device operation handler: it keeps the DeviceManager given to it, hands out sequence
 * numbers rising from 5, and builds the header each request packet starts with.
 */
package net.renvatec.mcs;

import com.privitra.ChannelService;
import com.privitra.DeviceManager;

import net.renvatec.utils.DataView;

public abstract class AbstractOperation implements ChannelService {
    protected DeviceManager operationHandler = null;
    protected int sequence = 5;

    public AbstractOperation() {
    }

    @Override
    public final void setChannelHandler(DeviceManager operationHandler) {
        this.operationHandler = operationHandler;
    }

    protected final int nextSequence() {
        return this.sequence++;
    }

    protected static DataView createPacket(int deviceId, int sequence, int index) {
        return buildPacket(21, 0, deviceId, sequence, index);
    }

    /**
     * Writes two fixed 16-bit markers, then device id, sequence, index and header as little-endian
     * 32-bit words, 20 bytes in all, leaving the position after them for a body.
     */
    protected static DataView buildPacket(int size, int header, int deviceId, int sequence, int index) {
        DataView packet = new DataView(size);

        packet.setLittleEndian16(17522);
        packet.setLittleEndian16(18755);
        packet.setLittleEndian32(deviceId);
        packet.setLittleEndian32(sequence);
        packet.setLittleEndian32(index);
        packet.setLittleEndian32(header);
        return packet;
    }
}
