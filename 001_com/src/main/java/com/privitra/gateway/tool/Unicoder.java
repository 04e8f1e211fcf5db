/*
 * Writes JavaScript files holding arrays of Unicode code points, decoded from every two-byte code
 * in given lead and trail byte ranges of the GBK or windows-932 charset. The codes for each lead
 * byte form one line. shiftjis calls shift_jis_area once per range and passes the running total
 * through. main builds only the Shift-JIS table.
 */
package com.privitra.gateway.tool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

public class Unicoder {

	public static void main(String[] args) throws UnsupportedEncodingException, IOException {
		shiftjis();
	}

	public static void gbk2312() throws IOException {
		FileOutputStream os = new FileOutputStream("lan_gb2312.js");
		byte[] buff = new byte[2];
		ByteBuffer bb = ByteBuffer.wrap(buff);
		String enc = "GBK";
		os.write("hi5.codec.gb2312map=".getBytes());
		os.write("[".getBytes());

		for (int i = 161; i <= 254; i++) {
			for (int j = 161; j <= 254; j++) {
				buff[0] = (byte) i;
				buff[1] = (byte) j;
				String str = null;
				try {
					bb.mark();
					str = new String(buff, enc);
					// A pair that does not decode to exactly one char prints "xx", but its first
					// code point is still written.
					if (str.length() != 1) {
						System.out.print("\nxx\n");
					}
					bb.reset();
					os.write((str.codePointAt(0) + ",").getBytes("UTF-8"));
				} catch (CharacterCodingException e) {
					System.out.print("\n" + Integer.toHexString(i) + ":" + Integer.toHexString(j) + "\n");
				}
			}
			os.write("\r\n".getBytes());
		}
		os.write("];".getBytes());
		System.out.println("gbk2312done");
		os.close();
	}

	public static void shiftjis() throws UnsupportedEncodingException, IOException {
		System.out.println("shift_jis begin");
		FileOutputStream os = null;
		os = new FileOutputStream("lan_shift_jis.js");
		os.write("hi5.codec.shiftjismap=".getBytes());
		os.write("[".getBytes());

		int count = 0;
		count = shift_jis_area(0x81, 0x9f, 0x40, 0xfc, os, count, 0);
		count = shift_jis_area(0xe0, 0xee, 0x40, 0xfc, os, count, 0);
		// The third area stops after 390 codes. With 189 trail bytes per lead, that is the two
		// full leads 0xfa and 0xfb (378 codes) plus the first 12 codes of lead 0xfc.
		count = shift_jis_area(0xfa, 0xfc, 0x40, 0xfc, os, count, 390);
		os.write("];".getBytes());
		System.out.println("shift_jis done");

		os.close();
	}

	/**
	 * Prints the decoding of a two-byte sample, then the code point of each single byte from 0xa1
	 * to 0xdf. It writes no file.
	 */
	public static void shift_jis_single() throws UnsupportedEncodingException {
		byte[] ba = new byte[2];
		ba[0] = 0x5c;
		ba[1] = 0x7e;
		String s = new String(ba, "SHIFT-JIS");
		System.out.println(s);
		String str;
		byte[] tmp = new byte[1];
		for (int k = 0xa1; k <= 0xdf; k++) {
			tmp[0] = (byte) k;
			str = new String(tmp, "SHIFT-JIS");
			System.out.print(str.codePointAt(0) + ",");
		}
	}

	public static int shift_jis_area(int firstLead, int lastLead, int firstTrail, int lastTrail, FileOutputStream os, int count, int max)
			throws UnsupportedEncodingException, IOException {
		String str;
		byte[] buff = new byte[2];
		System.out.println("totalIndex start " + count);
		// number of codes written in this call, limited by max when max > 0
		int c = 0;
		countEnd: for (int i = firstLead; i <= lastLead; i++) {// i: lead, j: trail
			for (int j = firstTrail; j <= lastTrail; j++) {
				// count keeps growing across calls as a running index. c restarts at zero on each
				// call and is the value compared with max.
				count++;
				c++;
				buff[0] = (byte) i;
				buff[1] = (byte) j;
				try {
					str = new String(buff, "windows-932");
					if(str.length()!=1) {
						String detail = str + ":"+str.codePointAt(0) + "("+Integer.toHexString(i)+","+Integer.toHexString(j)+"),";
					}
					os.write((str.codePointAt(0) + ",").getBytes("UTF-8"));
				} catch (CharacterCodingException e) {
					System.out.print("\n" + Integer.toHexString(i) + ":" + Integer.toHexString(j) + "\n");
				}

				if (max > 0 && c >= max) {
					// Breaking out of the outer loop skips this row's line break, so a capped area
					// ends without one.
					break countEnd;
				}
			}
			os.write("\r\n".getBytes());
		}
		System.out.println("totalIndex end " + count);
		return count;
	}
}
