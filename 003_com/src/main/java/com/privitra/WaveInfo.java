package com.privitra;

/**
 * One received audio wave: its block number (type), timestamp (flags) and arrival time in ms
 * (length); status starts at zero.
 */
public final class WaveInfo {
    public long length;
    public int type;

    public int status;
    public int flags;

    public WaveInfo(final int type, final int flags, final long length) {
        this.type = type;
        this.flags = flags;
        this.length = length;
        this.status = 0;
    }

}
