package net.renvatec.mcs;

import net.renvatec.utils.DataView;

/**
 * The redirected smart card reader (device type RDPDR_DTYP_SMARTCARD, DOS name "SCARD"); it
 * announces no device data.
 */
public class SmartCard extends AbstractDevice {

	public SmartCard() {
		this.deviceType = RDPDR_DTYP_SMARTCARD;
		this.dosName = "SCARD";
	}

	@Override
	public byte[] getDeviceData() {
		return new byte[0];
	}

	@Override
	public int getDeviceDataLength() {
		return 0;
	}

	@Override
	public void parseExtraData(DataView data, int length) {
	}
}
