/*
 * Describes a printer device and converts its record to and from one byte layout: six
 * little-endian 32-bit fields (flags, reserved, comment, device name, driver name and extra data
 * lengths), then the strings at two bytes per character with a trailing nul, then the extra bytes.
 * getDeviceDataLength must give exactly the size getDeviceData fills, so the two change together.
 */
package net.renvatec.mcs.printer;

import com.privitra.ChannelService;

import net.renvatec.mcs.AbstractDevice;
import net.renvatec.utils.DataView;

public class PrinterDevice extends AbstractDevice {
	public String deviceName;
	public String driverName;
	private String comment;
	private boolean ready;
	private byte[] extraData;
	private int flags = 0;

	public PrinterDevice(String name, String driverName, boolean ready, ChannelService operation) {
		this.deviceType = RDPDR_DTYP_PRINT;
		// always port 2
		this.dosName = "PRN2";
		this.deviceName = name;
		this.driverName = driverName;
		// The ready argument only sets flag bit 0x00000002; this field itself stays false.
		this.ready = false;
		this.operation = operation;
		if (ready) {
			this.flags |= 0x00000002;
		}
	}

	@Override
	public byte[] getDeviceData() {
		DataView data = new DataView(getDeviceDataLength());
		data.setLittleEndian32(flags);
		// reserve 4
		data.skipPosition(4);
		// Byte length includes the nul, e.g. "HP" gives (2 + 1) << 1 = 6; a null comment writes
		// length 0 and no string.
		int commentLen = comment == null ? 0 : (comment.length() + 1) << 1;
		data.setLittleEndian32(commentLen);
		data.setLittleEndian32((deviceName.length() + 1) << 1);
		data.setLittleEndian32((driverName.length() + 1) << 1);
		int extraLen = getExtraDataLength();
		data.setLittleEndian32(extraLen);
		// add a final nil as per the spec
		if (commentLen > 0) {
			data.setUnicodeString(comment + (char) 0);
		}
		data.setUnicodeString(deviceName + (char) 0);
		data.setUnicodeString(driverName + (char) 0);
		if (extraLen > 0) {
			data.setBytes(extraData);
		}
		return data.getData();
	}

	/**
	 * Returns the required length of the extra data for the device.
	 * 
	 * @return the required length in bytes.
	 */
	private final int getExtraDataLength() {
		return extraData == null ? 0 : extraData.length;
	}

	@Override
	public int getDeviceDataLength() {
		// 24 is the six 4-byte header fields.
		return 24 + (comment == null ? 0 : (comment.length() + 1) << 1) + ((deviceName.length() + 1) << 1)
				+ ((driverName.length() + 1) << 1) + getExtraDataLength();
	}

	@Override
	public ChannelService getOperationInstance() {
		return this.operation;
	}

	@Override
	public void parseExtraData(DataView is, int length) {
		this.flags = (int) is.getLittleEndian32();
		// reserved
		is.skipPosition(4);
		int commentLen = (int) is.getLittleEndian32();
		int deviceNameLen = (int) is.getLittleEndian32();
		int driverNameLen = (int) is.getLittleEndian32();
		int extraLen = (int) is.getLittleEndian32();

		// A zero length clears only deviceName; comment, driverName and extraData keep their
		// earlier values.
		if (commentLen > 0) {
			comment = is.getUnicodeString(commentLen, true);
		}
		if (deviceNameLen > 0) {
			deviceName = is.getUnicodeString(deviceNameLen, true);
		}else{
			deviceName="";
		}
		if (driverNameLen > 0) {
			driverName = is.getUnicodeString(driverNameLen, true);
		}
		if (extraLen > 0) {
			extraData = is.getBytes(extraLen);
		}
	}

}
