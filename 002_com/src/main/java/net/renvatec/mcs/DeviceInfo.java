package net.renvatec.mcs;

import com.privitra.ChannelService;
import com.privitra.RemoteFileSystem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;

import net.renvatec.utils.DataView;

public class DeviceInfo extends AbstractDevice implements Cloneable {
    public static final int ACTION_REDIRECT = 1;
    public static final int ACTION_DOWNLOAD = 2;
    public static final int ACTION_UPLOAD = 4;
    private int actions = 7;
    private String longName;
    private Path devicePath;
    private int deviceId;
    private long totalBlocks = 13107200L;
    private long freeBlocks = 13107200L;
    private int blockSize = 2048;
    private int serial;
    private transient byte[] bLongName;


    protected DeviceInfo() {
        this.bLongName = new byte[0];
        this.deviceType = RDPDR_DTYP_FILESYSTEM;
    }

    public DeviceInfo(Path devicePath) {
        this.bLongName = new byte[0];
        this.deviceType = RDPDR_DTYP_FILESYSTEM;
        this.devicePath = devicePath;
        this.init();
    }

    private void init() {
        this.operation = new RemoteFileSystem();
        if (Files.exists(this.devicePath)) {
            try {
                FileStore fs = Files.getFileStore(this.devicePath);
                this.totalBlocks = fs.getTotalSpace() / this.blockSize;
                this.freeBlocks = fs.getUsableSpace() / this.blockSize;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    public int getActions() {
        return this.actions;
    }

    public void setActions(int actions) {
        this.actions = actions;
    }

    public String getLongName() {
        if (this.longName == null && this.dosName != null) {
            this.setLongName(this.dosName);
        }

        return this.longName;
    }

    private void initBinaryLongName() {
        if (this.longName != null) {
            try {
                this.bLongName = (this.longName + "\u0000").getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

        }
    }

    public void setLongName(String longName) {
        this.longName = longName;
        this.initBinaryLongName();
    }

    public Path getDevicePath() {
        return this.devicePath;
    }

    public void setDevicePath(Path devicePath) {
        this.devicePath = devicePath;
        this.init();
    }

    public int getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public long getTotalBlocks() {
        return this.totalBlocks;
    }

    public void setTotalBlocks(int totalBlocks) {
        this.totalBlocks = totalBlocks;
    }

    public long getFreeBlocks() {
        return this.freeBlocks;
    }

    public int getBlockSize() {
        return this.blockSize;
    }

    public int getSerial() {
        return this.serial;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    @Override
    public Object clone() {
        DeviceInfo dev = new DeviceInfo();
        dev.deviceId = this.deviceId;
        dev.deviceType = this.deviceType;
        if (this.operation != null) {
            dev.operation = this.operation;
        } else {
            dev.operation = new RemoteFileSystem();
        }

        dev.blockSize = this.blockSize;
        dev.deviceId = this.deviceId;
        dev.devicePath = this.devicePath;
        dev.dosName = this.dosName;
        dev.freeBlocks = this.freeBlocks;
        dev.setLongName(this.longName != null ? this.longName : this.dosName);
        dev.serial = this.serial;
        dev.totalBlocks = this.totalBlocks;
        dev.actions = this.actions;
        dev.operation = new RemoteFileSystem();
        return dev;
    }

    @Override
    public byte[] getDeviceData() {
        if (this.longName != null && this.bLongName.length == 0) {
            this.initBinaryLongName();
        }

        return this.bLongName;
    }

    @Override
    public int getDeviceDataLength() {
        if (this.longName != null && this.bLongName.length == 0) {
            this.initBinaryLongName();
        }

        return this.bLongName.length;
    }

    public boolean downloadable() {
        return (this.actions & ACTION_DOWNLOAD) != 0;
    }

    public boolean redirectable() {
        return (this.actions & ACTION_REDIRECT) != 0;
    }

    public boolean uploadable() {
        return (this.actions & ACTION_UPLOAD) != 0;
    }

    @Override
    public ChannelService getOperationInstance() {
        return this.operation;
    }

    @Override
    public void parseExtraData(DataView data, int length) {
        if (length > 0) {
            this.bLongName = data.getBytes(length);

            // strip trailing null terminators
            int idx;
            for(idx = this.bLongName.length - 1; idx >= 0 && this.bLongName[idx] == 0; --idx) {
            }

            try {
                this.longName = new String(this.bLongName, 0, idx + 1, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }
}
