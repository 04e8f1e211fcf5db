package net.renvatec.mcs;

import com.privitra.ChannelService;
import com.privitra.DeviceManager;

import net.renvatec.utils.DataView;

/**
 * Base for device operations; the sequence counter starts at 5 and increases by one per call to
 * nextSequence.
 */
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

    /**
     * Builds the default 21-byte packet with a zero header field.
     */
    protected static DataView createPacket(int deviceId, int sequence, int index) {
        return buildPacket(21, 0, deviceId, sequence, index);
    }

    /**
     * Writes two 16-bit words, then device id, sequence, index and header as 32-bit little-endian
     * values, 20 bytes in all; size must be at least that.
     */
    protected static DataView buildPacket(int size, int header, int deviceId, int sequence, int index) {
        DataView header1 = new DataView(size);

        header1.setLittleEndian16(17522);
        header1.setLittleEndian16(18755);
        header1.setLittleEndian32(deviceId);
        header1.setLittleEndian32(sequence);
        header1.setLittleEndian32(index);
        header1.setLittleEndian32(header);
        return header1;
    }
}
