/*
 * Describes one redirected device backed by a local path: its id, serial, volume name and
 * block-based capacity, plus a bitmask of the redirect, download and upload actions it allows. The
 * public constructor sizes totalBlocks and freeBlocks from the file system at that path in
 * 2048-byte blocks. The volume name is also kept as NUL-terminated UTF-8 bytes, and getDeviceData
 * returns those bytes. clone builds a copy through the private constructor, assigning each field
 * and duplicating the byte array.
 */
package net.renvatec.mcs;

import com.privitra.Device;

import java.io.File;
import java.io.UnsupportedEncodingException;

public final class DeviceInfo extends Device implements Cloneable {

    public static final int ACTION_REDIRECT = 0x0001;

    public static final int ACTION_DOWNLOAD = 0x0002;

    public static final int ACTION_UPLOAD = 0x0004;

    /**
     * 设备支持的操作
     */
    private int actions = ACTION_REDIRECT | ACTION_DOWNLOAD | ACTION_UPLOAD;

    private String longName;

    private String devicePath;

    /**
     * 此设备的编号
     */
    private int deviceId;

    /**
     * 总块数
     */
    private int totalBlocks = 13107200;

    /**
     * 剩余块数
     */
    private int freeBlocks = totalBlocks;

    /**
     * 块大小
     */
    private int blockSize = 2048;

    /**
     * 设备的序列号
     */
    private int serial;

    /**
     * Starts empty, so getDeviceDataLength is 0 until setLongName receives a non-null name.
     */
    private byte[] bLongName = new byte[0];

    /**
     * Only clone calls this constructor, and it skips init, so cloning never queries the file
     * system.
     */
    private DeviceInfo() {
        this.deviceType = 0x00000008;
    }

    /**
     * 构造一个DeviceInfo
     * 
     * @param devicePath
     */
    public DeviceInfo(String devicePath) {
        this.deviceType = 0x00000008;
        this.devicePath = devicePath;
        init();
    }

    private void init() {
        File f = new File(devicePath);
        // For a path that does not exist, the defaults stay: 13107200 total blocks with free
        // blocks equal to total.
        if (!f.exists()) {
            return;
        }
        try {
            // If these methods are missing at runtime, the NoSuchMethodError is swallowed and the
            // default block counts remain.
            long total = f.getTotalSpace();
            long freeSpace = f.getFreeSpace();
            // For example, 107374182400 bytes / 2048 gives 52428800 blocks. The int cast keeps
            // only the low 32 bits, so counts of 2^31 blocks (4 TiB) or more wrap.
            this.totalBlocks = (int) (total / blockSize);
            freeBlocks = (int) (freeSpace / blockSize);
        } catch (NoSuchMethodError e) {
        }
    }

    /**
     * @return 设备支持的操作
     */
    public final int getActions() {
        return actions;
    }

    /**
     * 设置设备支持的操作
     * 
     * @param actions
     */
    public final void setActions(int actions) {
        this.actions = actions;
    }

    /**
     * @return 卷标
     */
    public final String getLongName() {
        return longName;
    }

    /**
     * 设置卷标
     * 
     * @param longName
     */
    public final void setLongName(final String longName) {
        this.longName = longName;
        // A null name leaves bLongName at its previous bytes, so getDeviceData can then disagree
        // with getLongName.
        if (longName != null) {
            try {
                // "DATA" becomes 5 bytes, the four letters followed by a zero byte; UTF-8 is
                // always supported by Java, so the catch does not run.
                this.bLongName = (longName + "\0")
                        .getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    /**
     * @return 设备路径
     */
    public final String getDevicePath() {
        return devicePath;
    }

    /**
     * @return 设备Id
     */
    public final int getDeviceId() {
        return deviceId;
    }

    /**
     * @param deviceId
     *            设置设备Id
     */
    public final void setDeviceId(final int deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @return 总块数
     */
    public final int getTotalBlocks() {
        return totalBlocks;
    }

    /**
     * 设置总块数
     * 
     * @param totalBlocks
     */
    public final void setTotalBlocks(final int totalBlocks) {
        this.totalBlocks = totalBlocks;
    }

    /**
     * @return 空闲块数
     */
    public final int getFreeBlocks() {
        return freeBlocks;
    }

    /**
     * @return 块大小
     */
    public final int getBlockSize() {
        return blockSize;
    }

    /**
     * @return 序列号
     */
    public final int getSerial() {
        return serial;
    }

    /**
     * 设置序列号
     * 
     * @param serial
     */
    public final void setSerial(final int serial) {
        this.serial = serial;
    }

    @Override
    public final Object clone() {
        DeviceInfo di = new DeviceInfo();
        di.deviceId = deviceId;
        di.deviceType = deviceType;
        di.blockSize = blockSize;
        di.deviceId = deviceId;
        di.devicePath = devicePath;
        di.dosName = dosName;
        di.freeBlocks = freeBlocks;
        di.longName = longName;
        // The copy gets its own array, so the two objects share no byte buffer.
        di.bLongName = bLongName.clone();
        di.serial = serial;
        di.totalBlocks = totalBlocks;
        di.actions = actions;
        return di;
    }

    @Override
    public final byte[] getDeviceData() {
        // Returns the internal array itself, so writes into it change this device's data.
        return this.bLongName;
    }

    @Override
    public final int getDeviceDataLength() {
        return this.bLongName.length;
    }

    /**
     * Each of these tests one action bit; with the default actions 0x0007, all three return true.
     */
    public final boolean downloadable() {
        return (actions & ACTION_DOWNLOAD) != 0;
    }

    public final boolean redirectable() {
        return (actions & ACTION_REDIRECT) != 0;
    }

    public final boolean uploadable() {
        return (actions & ACTION_UPLOAD) != 0;
    }

}
