/*
 * An AbstractDevice that is also a ProtocolHook, reporting no channel service, null device data
 * and a data length of zero.
 */
package com.privitra.websocket.rdp.virtualchannel;

import com.privitra.ChannelService;
import com.privitra.ProtocolHook;

import net.renvatec.mcs.AbstractDevice;

public class DriveStubDevice extends AbstractDevice implements ProtocolHook {

	@Override
	public ChannelService getOperationInstance() {
		return null;
	}

	@Override
	public byte[] getDeviceData() {
		return null;
	}

	@Override
	public int getDeviceDataLength() {
		return 0;
	}

}
