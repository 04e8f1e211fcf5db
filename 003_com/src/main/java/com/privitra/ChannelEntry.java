package com.privitra;

/**
 * Plain holder of a channel's type, flags and length; status starts at zero.
 */
public final class ChannelEntry {
    public long length;
    public int type;

    public int status;
    public int flags;

    public ChannelEntry(final int type, final int flags, final long length) {
        this.type = type;
        this.flags = flags;
        this.length = length;
        this.status = 0;
    }

}
