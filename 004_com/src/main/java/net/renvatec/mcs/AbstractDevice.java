/*
 * Base for a redirected device. Public fields carry the device type, id and DOS name, and a
 * DeviceOperation handles its I/O. Subclasses supply the device data bytes sent with the device
 * and parse the extra data received for it.
 */
package net.renvatec.mcs;

import com.privitra.DeviceOperation;

import net.renvatec.utils.DataView;

public abstract class AbstractDevice {
	public static final int RDPDR_DTYP_PRINT = 0x00000004;
	public static final int RDPDR_DTYP_FILESYSTEM = 0x00000008;
	public static final int RDPDR_DTYP_SMARTCARD = 0x00000020;

	public transient int deviceType;
	public transient int deviceId;
	public String dosName;
	public int writeDelay;
	protected static int _id = 0;
	protected transient DeviceOperation operation;

	
	public abstract byte[] getDeviceData();
	
	public abstract int getDeviceDataLength();
	
	public DeviceOperation getOperationInstance(){
		return this.operation;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Formats as, for example, "dos name:C type:8 id:1".
		sb.append("dos name:").append(dosName).append(" type:").append(deviceType).append(" id:").append(deviceId);
		return sb.toString();
	}

	public void setOperation(DeviceOperation operation) {
		this.operation = operation;
	}
	
	/**
	 * 解析设备扩展数据
	 * @param pv 原始扩展数据
	 * @param length 数据长度
	 */
	public abstract void parseExtraData(DataView pv, int length);
}
