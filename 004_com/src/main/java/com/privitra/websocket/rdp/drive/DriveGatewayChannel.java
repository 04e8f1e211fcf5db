/*
 * Relays device traffic between this gateway channel and a DeviceManager. Each incoming message
 * starts with a control byte. A 0 announces a device, which is registered with deviceManager and
 * answered on this channel. A 3 carries a payload that is handed to deviceManager. Data coming
 * back through forwardData is tagged with byte 2 and sent on this channel. Only device type 4,
 * built as a LocalPrinter, is accepted. The DeviceOperation request and response callbacks return
 * zero or null.
 */
package com.privitra.websocket.rdp.drive;

import com.privitra.gateway.plugin.AbstractGatewayChannel;
import com.privitra.DataForwarder;
import com.privitra.DeviceEvent;
import com.privitra.DeviceManager;
import com.privitra.DeviceOperation;

import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractDevice;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class DriveGatewayChannel extends AbstractGatewayChannel
		implements DataForwarder, DeviceOperation {

	private static final Logger logger = Logger
			.getLogger(DriveGatewayChannel.class.getName());
	/**
	 * Must be set before process or announceDevice run, since both call it without a null check.
	 */
	public DeviceManager deviceManager;

	@Override
	public String getName() {

		return "DRIVESTB";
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
	public void process(DataView dataView) throws IOException {

		// Control values other than 0 and 3 are read and then ignored, with no reply.
		int control = dataView.getByte();
        switch (control) {
            case 0:
                announceDevice(dataView);
                break;
            case 3:
                // Everything after the control byte is copied into its own DataView, with its end
                // marked at the copied length, so the manager sees only the payload.
                int left = dataView.left();
                DataView data = new DataView(dataView.getBytes(left));
                data.markEnd(left);
                try {
                    deviceManager.sendData(data);
                } catch (CryptoException e) {
                    throw new IOException(e);
                }

                break;
        }
	}

	@Override
	public final void handleEvent(DeviceEvent event) {

	}

	@Override
	public final void forwardData(DataView dataview) throws IOException {

		// The caller must leave one free byte just before the current position. That byte is
		// overwritten with control value 2, and the position is moved back onto it so the send
		// starts with the tag.
		int length = dataview.getPosition();
		dataview.setPosition(length - 1);
		dataview.setByte(2);
		dataview.setPosition(length - 1);
		sendData(dataview);
	}

	@Override
	public final int[] getDeviceInfo(int acdId, int addr, int addrm, int port,
			int portm, int acmId, String userId) {

		return null;
	}

	@Override
	public final int getStatus(int acdId) {

		return 0;
	}

	@Override
	public final int handleRequest(int sessionId, int[] params,
			long dwTimerId, byte[] outArg) {

		return 0;
	}

	@Override
	public final int handleResponse(int connectionId, int sessionId,
			long dwTimerId, byte[] inArg, int returnValue) {

		return 0;
	}

	@Override
	public final DataView sendResponse(int handle, int flags, int priority,
			DataView dv) {

		return null;
	}

	@Override
	public final void reset() {

	}

	/**
	 * Reads the announce record: a 32-bit little-endian type, a skipped 32-bit field, an 8-byte
	 * ASCII DOS name, and a 32-bit length of extra data. For a printer it registers the device and
	 * sends a reply. For any other type it logs and returns null without replying.
	 */
	private AbstractDevice announceDevice(DataView dataView) throws IOException {

        DriveGatewayChannel gatewayKey = this;
        int type = (int) dataView.getLittleEndian32();
		dataView.getLittleEndian32();
		String devName = dataView.getAsciiString(8);
		int len = (int) dataView.getLittleEndian32();
		AbstractDevice device;
		
		switch (type) {
		
            case 4: {
                
                device = new LocalPrinter();
                device.deviceType = type;
                device.dosName = devName;
                if(len > 0) {
                    // Extra data is parsed only when its declared length is positive, so a zero
                    // length leaves the printer with just its type and DOS name.
                    device.parseExtraData(dataView, len);
                }
                
                // The device is linked back to this channel before it is registered, so the
                // manager can reach the channel through the device.
                device.setOperation(gatewayKey);
                try {
                    gatewayKey.deviceManager.addDevice(device);
                } catch (CryptoException ex) {
                    throw new IOException(ex);
                }
                
                int responseLength = 8;
                int deviceId = device.deviceId;
                String devName2 = ((LocalPrinter) device).printerName;
                boolean result = true;
                // The reply is a 10-byte header followed by the printer name at two bytes per
                // character. For a 5-character name: (5 << 1) + 8 + 2 = 20 bytes.
                int length = (devName2.length() << 1) + responseLength + 2;
                DataView data = new DataView(length);
                data.setByte(0x01);
                // result is always true here, so the status byte is always 0.
                data.setByte(result ? 0 : 1);
                data.setLittleEndian32(deviceId);
                // Writes the length of the name part only. In the 5-character example this is 20 -
                // 8 - 2 = 10.
                data.setLittleEndian32(length - responseLength - 2);
                data.setUnicodeString(devName2);
                data.markEnd();
                gatewayKey.sendData(data);

                break;
            }

		default:
			logger.severe("Invalid Device Type:" + String.valueOf(type));
			return null;
		}

		return device;
	}

}
