package com.privitra.gateway.plugin;

import java.io.InputStream;

/**
 * A recording to play: its data, length and name.
 */
public class StreamInfo {

	public InputStream input;

	public long length;

	public String name;
}
