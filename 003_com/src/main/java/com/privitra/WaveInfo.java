package com.privitra;

/**
 * One received audio wave: its block number, timestamp and arrival time in ms
 * (length); status starts at zero.
 */
public final class WaveInfo {
    public long length;
    public int blockNo;

    public int status;
    public int timestamp;

    public WaveInfo(final int blockNo, final int timestamp, final long length) {
        this.blockNo = blockNo;
        this.timestamp = timestamp;
        this.length = length;
        this.status = 0;
    }

}
