package com.privitra.recording;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataUnit {
	public int length;
	public int duration;
	public byte[] data;
	
	private Logger logger = Logger.getLogger(DataUnit.class.getName());
	
	/**
	 * Each unit is a 4-byte length, a 4-byte duration, then length bytes of data. data is left
	 * null at end of stream or on bad input, which callers use as the stop signal.
	 */
	public void fromStream(DataInputStream dis) {
		length = 0;
		int len;
		try {
			length = dis.readInt();
			duration = dis.readInt();
			if (length < 0) {
				logger.log(Level.SEVERE, "Invalid data length:" + length + ", file corrupted?");
				data = null;
				return;
			}
			data = readData(dis, length);
			if (data == null) {
				return;
			}
			// A short read keeps the partial data and shrinks length to match, so a truncated last
			// unit is still written out consistently.
			if ((len = data.length) != length) {
				logger.log(Level.SEVERE, "No engough data, file corrupted?"); 
				length = len;
			}
			
		} catch (IOException e) {
			// length is still 0 when the stream ends cleanly before a new unit, so a normal end of
			// file is not logged.
			if (length != 0) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
			data = null;
		}
	}
	
	private static byte[] readData(DataInputStream dis, int size) throws IOException {
		if (size == 0) {
			return new byte[0];
		}
		byte[] buf = new byte[Math.min(size, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		int remaining = size;
		while (remaining > 0) {
			int n = dis.read(buf, 0, Math.min(remaining, buf.length));
			if (n == -1) {
				break;
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		// Returns null when no bytes at all could be read, ending the caller's loop rather than
		// yielding an empty unit.
		if (out.size() == 0) {
			return null;
		}
		return out.toByteArray();
	}

	public void toSteam(DataOutputStream dos) throws IOException {
		dos.writeInt(length);
		dos.writeInt(duration);
		dos.write(data);
	}

	public String toString() {
		return "Data Unit, length:" + length + " duration:" + duration; 
	}
}
