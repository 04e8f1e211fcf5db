package com.privitra;

import net.renvatec.mcs.DeviceInfo;
import net.renvatec.utils.DataView;

/**
 * Handler for redirected drives: the requests go to a RemoteFileSystem that works on the folders
 * of the drives held by the DeviceRedirect, under the same device ids.
 */
public final class FileSystemHandler extends RdpdrComponent {
	private final RemoteFileSystem files = new RemoteFileSystem();
	private DeviceManager drives;

	/** Makes the drive with this id known to the file system; an unknown id makes the request fail. */
	private synchronized void share(int deviceId) {
		if (drives == null) {
			drives = new DeviceManager(deviceManager.host, null);
			files.setChannelHandler(drives);
		}
		if (drives.findDeviceById(deviceId) == null) {
			Device device = deviceManager.getDevice(deviceId);
			if (device instanceof DeviceInfo) {
				drives.devices.add((DeviceInfo) device);
			}
		}
	}

	@Override
	public int[] queryInfo(int deviceId, int desiredAccess, int createDisposition, int createOptions, String path) {
		share(deviceId);
		return files.createFile(deviceId, desiredAccess, 0, 0, createDisposition, createOptions, path);
	}

	@Override
	public int getResult(int fileId) {
		return files.closeFile(fileId);
	}

	@Override
	public int transmitControl(int fileId, int[] length, long offset, byte[] data) {
		return files.readFile(fileId, length, offset, data);
	}

	@Override
	public int transmitData(int fileId, int length, long offset, byte[] data, int dataOffset) {
		return files.writeFile(fileId, length, offset, data, dataOffset);
	}

	@Override
	public DataView handleRequest(int ioControlCode, int deviceId, int completionId, DataView data) {
		return files.sendData2(ioControlCode, deviceId, completionId, data);
	}

	@Override
	public void release() {
		files.closeAll();
	}
}
