package com.privitra;

import net.renvatec.utils.DataView;

/**
 * Base for a redirected device's handler that answers with its own reply packets.
 */
public abstract class DeviceBase extends RdpdrComponent {

	/**
	 * Reply packet with the common header: see RdpdrComponent.buildHeader.
	 */
	protected static DataView createPacket(int packetSize, int optionalLength, int messageID, int type, int clientID) {
		return buildHeader(packetSize, optionalLength, messageID, type, clientID);
	}
}
