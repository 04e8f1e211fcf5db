package com.privitra;

/**
 * ChannelCounters is the per-session counter block of {@link DecoderState}.
 */
public final class ChannelCounters {
}
