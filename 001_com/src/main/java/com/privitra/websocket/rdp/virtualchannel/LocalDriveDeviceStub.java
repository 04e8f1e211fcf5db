/*
 * An AbstractDevice whose overrides each return null or zero: no device data, zero data length and
 * no channel service.
 */
package com.privitra.websocket.rdp.virtualchannel;

import com.privitra.ChannelService;

import net.renvatec.mcs.AbstractDevice;

public class LocalDriveDeviceStub extends AbstractDevice {

	@Override
	public byte[] getDeviceData() {
		return null;
	}

	@Override
	public int getDeviceDataLength() {
		return 0;
	}

	@Override
	public ChannelService getOperationInstance() {
		return null;
	}

}
