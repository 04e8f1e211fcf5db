/*
 * A DeviceInfo whose getOperationInstance returns null, so it supplies no channel service.
 */
package com.privitra.websocket.rdp.drive;

import com.privitra.ChannelService;

import net.renvatec.mcs.DeviceInfo;

public class DriveStub extends DeviceInfo {

	@Override
	public ChannelService getOperationInstance() {
		return null;
	}

}
