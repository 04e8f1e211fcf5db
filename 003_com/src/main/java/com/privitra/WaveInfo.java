package com.privitra;

/**
 * One received audio wave: its block number, timestamp and start time (arrival time in ms);
 * the audio format tag starts at zero.
 */
public final class WaveInfo {
    public long startTime;
    public int blockNo;

    public int formatTag;
    public int timestamp;

    public WaveInfo(final int blockNo, final int timestamp, final long startTime) {
        this.blockNo = blockNo;
        this.timestamp = timestamp;
        this.startTime = startTime;
        this.formatTag = 0;
    }

}
