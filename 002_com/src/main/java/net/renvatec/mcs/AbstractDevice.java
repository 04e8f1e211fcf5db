/*
 * Base for a redirected device: subclasses supply the device data bytes and their length, and each
 * device holds the ChannelService that handles its operations.
 */
package net.renvatec.mcs;

import com.privitra.ChannelService;

import net.renvatec.utils.DataView;

public abstract class AbstractDevice extends com.privitra.Device {
    /**
     * Type codes stored in the inherited deviceType field.
     */
    public static final int RDPDR_DTYP_PRINT = 4;
    public static final int RDPDR_DTYP_FILESYSTEM = 8;
    public static final int RDPDR_DTYP_SMARTCARD = 32;
    public int writeDelay;
    protected static int _id = 0;
    /**
     * Transient, so a deserialised device has a null operation until setOperation is called.
     */
    protected transient ChannelService operation;

    abstract public byte[] getDeviceData();

    abstract public int getDeviceDataLength();

    public ChannelService getOperationInstance() {
        return this.operation;
    }

    @Override
    public String toString() {
        return "dos name:" + this.dosName + " type:" + this.deviceType + " id:" + this.deviceId;
    }

    public void setOperation(ChannelService operation) {
        this.operation = operation;
    }

    /**
     * Extra device data from the server; a device that announces none ignores it.
     */
    public void parseExtraData(DataView data, int length) {
    }
}
