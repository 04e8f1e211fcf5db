package com.privitra;

/**
 * One received audio wave: its block number, timestamp (flags) and arrival time in ms
 * (length); status starts at zero.
 */
public final class WaveInfo {
    public long length;
    public int blockNo;

    public int status;
    public int flags;

    public WaveInfo(final int blockNo, final int flags, final long length) {
        this.blockNo = blockNo;
        this.flags = flags;
        this.length = length;
        this.status = 0;
    }

}
