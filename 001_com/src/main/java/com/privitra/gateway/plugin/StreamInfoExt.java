package com.privitra.gateway.plugin;

/**
 * A recording that also says whether the player may ask for it again (reentrantable) or must keep
 * playing the stream it has.
 */
public class StreamInfoExt extends StreamInfo {

	public boolean reentrantable = true;
}
