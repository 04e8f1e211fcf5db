/*
 * Describes a file-system folder redirected as a device. It records the folder path, its size in
 * blocks, a serial number and a bitmask of allowed actions, and it owns a FileOperation for its
 * I/O. The long name is kept both as a string and as NUL-terminated UTF-8 bytes, which serve as
 * the device data. setLongName keeps the two forms in step, and parseExtraData fills both from
 * received bytes. clone builds its copy through the private constructor, so the copy skips the
 * file store query.
 */
package net.renvatec.mcs;

import com.privitra.DeviceOperation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;

import net.renvatec.utils.DataView;

/**
 * 设备描述类
 */
public class DeviceInfo extends AbstractDevice implements Cloneable {
	public static final int ACTION_REDIRECT = 0x01;
	public static final int ACTION_DOWNLOAD = 0x02;
	public static final int ACTION_UPLOAD = 0x04;
	/**
	 * Bitmask of ACTION_* flags, with all three allowed by default.
	 */
	private int actions = ACTION_REDIRECT | ACTION_DOWNLOAD | ACTION_UPLOAD;
	private String longName;
	private Path devicePath;
	/**
	 * Hides the public deviceId inherited from AbstractDevice; getDeviceId and setDeviceId use
	 * only this field.
	 */
	private int deviceId;
	private long totalBlocks = 0xC80000;
	private long freeBlocks = 0xC80000;
	private int blockSize = 0x800;
	private int serial;
	private transient byte[] bLongName = {};

	private DeviceInfo() {
		this.deviceType = RDPDR_DTYP_FILESYSTEM;
	}

	public DeviceInfo(Path path) {
		this.deviceType = RDPDR_DTYP_FILESYSTEM;
		this.devicePath = path;
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		operation = new FileOperation();
		// If the path does not exist, the default block counts stay.
		if (!Files.exists(devicePath))
			return;
		try {
			FileStore store = Files.getFileStore(devicePath);
			// Bytes are divided by blockSize and rounded down, so 1,048,576 total bytes with
			// 2048-byte blocks give 512 blocks.
			totalBlocks = store.getTotalSpace() / blockSize;
			freeBlocks = store.getUsableSpace() / blockSize;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getActions() {
		return actions;
	}

	public void setActions(int actions) {
		this.actions = actions;
	}

	public String getLongName() {
		// Falls back to dosName on the first call and stores it, which also encodes the UTF-8
		// bytes.
		if (longName == null && dosName != null)
			setLongName(dosName);
		return longName;
	}
	
	private void initBinaryLongName(){
		if (longName != null) {
			try {
				// The appended '\0' gives a NUL-terminated byte form, so "D" encodes to the two
				// bytes 0x44 0x00.
				bLongName = (longName + "\0").getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported
			}
		}
	}

	/**
	 * 设置设备名称
	 * @param longName 名称.
	 */
	public void setLongName(String longName) {
		this.longName = longName;
		initBinaryLongName();
	}

	public Path getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(Path devicePath) {
		this.devicePath = devicePath;
		init();
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public long getTotalBlocks() {
		return totalBlocks;
	}

	public void setTotalBlocks(int totalBlocks) {
		this.totalBlocks = totalBlocks;
	}

	public long getFreeBlocks() {
		return freeBlocks;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public int getSerial() {
		return serial;
	}

	public void setSerial(int serialNo) {
		this.serial = serialNo;
	}

	@Override
	public Object clone() {
		DeviceInfo info = new DeviceInfo();
		info.deviceId = deviceId;
		info.deviceType = deviceType;
		if(this.operation != null)
			info.operation = this.operation;
		else
			info.operation = new FileOperation();
		info.blockSize = blockSize;
		info.deviceId = deviceId;
		info.devicePath = devicePath;
		info.dosName = dosName;
		info.freeBlocks = freeBlocks;
		info.setLongName(longName == null ? dosName : longName);
		info.serial = serial;
		info.totalBlocks = totalBlocks;
		info.actions = actions;
		info.operation = new FileOperation();
		return info;
	}

	@Override
	public byte[] getDeviceData() {
		if (longName != null && bLongName.length == 0) {
			initBinaryLongName();
		}
		return bLongName;
	}
	
	@Override
	public int getDeviceDataLength(){
		if (longName != null && bLongName.length == 0) {
			initBinaryLongName();
		}
		return bLongName.length;
	}

	/**
	 * @return 是否可下载
	 */
	public boolean downloadable() {
		return (actions & ACTION_DOWNLOAD) != 0;
	}

	
	/**
	 * @return 是否可重定向
	 */
	public boolean redirectable() {
		return (actions & ACTION_REDIRECT) != 0;
	}
	

	/**
	 * @return 是否可上传
	 */
	public boolean uploadable() {
		return (actions & ACTION_UPLOAD) != 0;
	}

	@Override
	public DeviceOperation getOperationInstance() {
		return operation;
	}

	@Override
	public void parseExtraData(DataView pv, int length) {
		if (length <= 0)
			return;
		// Reads length bytes and keeps them as the device data, trailing zeros included. The
		// string form drops trailing zero bytes, so 'C', 0, 0 becomes "C".
		bLongName = pv.getBytes(length);
		int endIndex = bLongName.length - 1;
		while(endIndex >= 0 && bLongName[endIndex] == 0){
			endIndex--;
		}
		try {
			longName = new String(bLongName, 0, endIndex + 1, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

}
