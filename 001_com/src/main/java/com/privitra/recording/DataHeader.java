package com.privitra.recording;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.renvatec.utils.DataView;

public class DataHeader {
	public static final String TAG_RDP = "RDPV";
	public static final String TAG_VNC = "VNCV";
	public static final String TAG_SSH = "SSHV";
	public static final String TAG_TELNET = "TELV";

	/** type of the recording file */
	public String tag;

	/**
	 * Version, width and height are written as 16-bit big-endian values, so only the low 16 bits
	 * survive a round trip.
	 */
	public int version;

	public int width;

	public int height;

	public int color;

	/**
	 * Time of connect
	 */
	public long startTime;

	public long duration;

	/** extra flags */
	public int flags;

	public void toStream(OutputStream os) throws IOException {
		int len;
		byte[] bytes = tag.getBytes();
		if ((len = bytes.length) > 4)
			len = 4;

		// The header is always 64 bytes; the fields fill 4+2+2+2+1+8+8+4 = 31 bytes and the rest
		// stay zero, which fromStream relies on by reading exactly 64.
		DataView dv = new DataView(64);
		for (int i = 0; i < len; i++)
			dv.setByte(bytes[i]);
		// the tag always takes 4 bytes
		dv.skipPosition(4 - len);
		
		dv.setBigEndian16(version);
		dv.setBigEndian16(width);
		dv.setBigEndian16(height);
		dv.setByte(color);
		// startTime begins at offset 0x0B and duration at 0x13, the offset Merger patches in
		// place.
		dv.setBigEndian64(startTime);
		dv.setBigEndian64(duration);
		dv.setBigEndian32(flags);

		os.write(dv.getData());
	}

	public void fromStream(InputStream stream) throws IOException {
		byte[] buf = new byte[64];
		DataView.readFully(stream, buf, 0, 64);
		DataView dv = new DataView(buf);
		// A tag shorter than 4 bytes reads back with its zero padding included, so it will not
		// equal the shorter string.
		tag = new String(dv.getBytes(4));
		version = dv.getBigEndian16();
		width = dv.getBigEndian16();
		height = dv.getBigEndian16();
		color = dv.getByte();
		startTime = dv.getBigEndian64();
		duration = dv.getBigEndian64();
		flags = (int) dv.getBigEndian32();
	}

	@Override
	public String toString() {
		return "tag:" + tag + " version:" + version + " width:" + width + " height:" + height + " color:" + color
				+ " duration:" + duration;
	}
}
