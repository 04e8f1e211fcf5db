/*
 * Base for device services: it keeps the device manager passed to initialize and a message counter
 * starting at 5, and builds the fixed message header.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public abstract class RdpdrComponent implements DeviceService {
	public DeviceRedirect deviceManager = null;
	public int sequenceCounter = 5;

	/**
	 * @see com.privitra.DeviceRedirect
	 */
	@Override
	public final void initialize(DeviceRedirect deviceManagr) {
		this.deviceManager = deviceManagr;
	}

	public final int nextSequenceId() {
		return sequenceCounter++;
	}

	public static DataView newHeader(int messageID, int type, int clientID) {
		return buildHeader(21, 0, messageID, type, clientID);
	}

	/**
	 * Writes 20 header bytes (two 16-bit and four 32-bit values), so packetSize must be at least
	 * 20; newHeader's 21 leaves one byte for the body.
	 */
	protected static DataView buildHeader(int packetSize, int optionalLength, int messageID, int type, int clientID) {
		DataView buf = new DataView(packetSize);
		// packet header
		buf.setLittleEndian16(17522);
		buf.setLittleEndian16(18755);
		buf.setLittleEndian32(messageID);
		buf.setLittleEndian32(type);
		buf.setLittleEndian32(clientID);
		buf.setLittleEndian32(optionalLength);
		
		return buf;
	}
}
