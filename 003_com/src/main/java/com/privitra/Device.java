package com.privitra;

public abstract class Device {
	public static final int RDPDR_DTYP_PRINT = 0x00000004;
	public static final int RDPDR_DTYP_FILESYSTEM = 0x00000008;
	public static final int RDPDR_DTYP_SMARTCARD = 0x00000020;
	protected static int _id = 0;
	/**
	 * Transient, so Java serialization skips it. DeviceRedirect assigns it when the device is
	 * added.
	 */
	public transient int deviceId = 0;
	public transient int deviceType;
	/* DOS name of the device, e.g. PRN2 for printers */
	public String dosName;
	public abstract int getDeviceDataLength();
	public abstract byte[] getDeviceData();
}
