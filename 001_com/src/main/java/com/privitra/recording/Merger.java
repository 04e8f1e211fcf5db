package com.privitra.recording;

import com.privitra.tools.DataUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Merger {
	private static Logger logger = Logger.getLogger(Merger.class.getName());

	/**
	 * Walks the units after the 64-byte header and takes the last unit's time as the real
	 * duration. The stored value is rewritten only if it differs by a minute or more.
	 */
	public static boolean fix(byte[] buf) {
		long duration = DataUtil.getBigEndian64(buf, 0x13);
		int i = 0x40, j, len;
		long tt = 0;

		if ((len = buf.length - 8) < 0)
			return false;

		while (i < len) {
			j = (int) DataUtil.getBigEndian32(buf, i);
			i += 4;
			tt = DataUtil.getBigEndian32(buf, i);
			// Skips the 4-byte time and the j data bytes to reach the next unit's length field.
			i += j + 4;
		}
		if (Math.abs(tt - duration) < 60000) {
			return false;
		}
		DataUtil.setBigEndian64(buf, 0x13, tt);
		System.out.println("fixed, old duration:" + duration + " new duration:" + tt);
		return true;
	}

	/**
	 * Unlike the byte-array version, this always overwrites the header duration with the last
	 * unit's time, even if it was already correct.
	 */
	public static boolean fix(File fileToFix) throws IOException {
		DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(fileToFix)));
		DataHeader dh = new DataHeader();
		dh.fromStream(input);
		System.out.println(dh.toString());
		
		long tt = 0;
		int len;
        try {
            for (;;) {
                len = input.readInt();
                tt = input.readInt();
                // skipBytes may skip fewer bytes than asked, so it loops until the whole payload
                // is passed.
                for (; len > 0;) {
                    len -= input.skipBytes(len);
                }
            }
            
        } catch (EOFException e) {
        	
        } finally {
        	input.close();
        }

		/**
		 * Found out total time, let's fix the time
		 */
        RandomAccessFile raf = new RandomAccessFile(fileToFix, "rw");
		try {
	        // 0x13 is the duration field inside the 64-byte header.
	        raf.seek(0x13);
	        raf.writeLong(tt);			
		} finally {
			raf.close();
		}
		return true;
	}

	/**
	 * Note1: if source is a live stream, Merger must stop the reading when
	 * source return -1. Otherwise, it will wait forever. Note2. if source is a
	 * live stream, source will wait forever until destination output stream is
	 * closed.
	 * 
	 * @param sourceFile1
	 * @param sourceFile2
	 * @param destinationFile
	 * @throws IOException
	 */
	public static void merge(String sourceFile1, String sourceFile2, String destinationFile) throws IOException {
		merge(new File(sourceFile1), new File(sourceFile2), new File(destinationFile));
	}

	/**
	 * @see merge(String sourceFile1, String sourceFile2, String
	 *      destinationFile)
	 * 
	 * @param sourceFile1
	 * @param sourceFile2
	 * @param destinationFile
	 * @throws IOException
	 */
	public static void merge(File sourceFile1, File sourceFile2, File destinationFile) throws IOException {
		merge(new FileInputStream(sourceFile1), new FileInputStream(sourceFile2), new FileOutputStream(
				destinationFile));

	}

	public static DataHeader getHeader(File file) throws IOException {
		DataHeader dh = null;
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			(dh = new DataHeader()).fromStream(dis);
			return dh;
		} finally {
			dis.close();
		}
	}

	/**
	 * @see merge(String sourceFile1, String sourceFile2, String
	 *      destinationFile)
	 * 
	 * @param source1
	 * @param source2
	 * @param destination
	 * @throws IOException
	 */
	public static void merge(InputStream source1, InputStream source2, OutputStream destination) throws IOException {
		DataInputStream input1 = new DataInputStream(new BufferedInputStream(source1));
		DataInputStream input2 = new DataInputStream(new BufferedInputStream(source2));
		DataOutputStream output = new DataOutputStream(new BufferedOutputStream(destination));
		try {
			DataHeader header1 = new DataHeader();
			header1.fromStream(input1);
			DataHeader header2 = new DataHeader();
			header2.fromStream(input2);

			if (!header1.tag.equals(header2.tag))
				throw new RuntimeException("Invalid format. File 1:" + header1.tag + " File 2:" + header2.tag);

			// File 2's unit times are offset by file 1's duration so they continue after file 1.
			// The cast limits this to int range.
			int deltaTime = (int) header1.duration;
			header1.duration = header1.duration + header2.duration;
			header1.toStream(output);

			DataUnit du = new DataUnit();
			for (;;) {
				du.fromStream(input1);
				if (du.data == null)
					break;
				du.toSteam(output);
			}

			// For RDP and VNC, a resize event is inserted between the two recordings so playback
			// switches to file 2's screen size and color depth. It carries time deltaTime and
			// starts with 0x3e, then a zero byte, then the UTF-16LE text.
			if (DataHeader.TAG_RDP.equals(header1.tag) || DataHeader.TAG_VNC.equals(header1.tag)) {
				String resizeEvent = "{\"width\":" + header2.width + ",\"height\":" + header2.height + ",\"color\":"
						+ header2.color + "}";
				byte[] rd = ("0" + resizeEvent).getBytes("UTF-16LE");
				du.duration = deltaTime;
				du.length = rd.length + 2;
				byte[] data = new byte[du.length];
				data[0] = 0x3e;
				System.arraycopy(rd, 0, data, 2, rd.length);
				du.data = data;
				du.toSteam(output);
			}

			for (;;) {
				du.fromStream(input2);
				if (du.data == null)
					break;
				du.duration += deltaTime;
				du.toSteam(output);
			}
		} finally {
			try {
				// Output is closed first so buffered data is flushed even if closing an input
				// fails.
				output.close();
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
			try {
				input1.close();
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
			try {
				input2.close();
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * One argument repairs that file's duration; three arguments merge; any other count prints
	 * usage.
	 */
	public static void main(String[] args) {
		if (args.length < 3) {
			if (args.length == 1) {
				try {
					boolean fixed = fix(new File(args[0]));
					System.out.println("file fix finished, result:" + fixed);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				System.out.println("Usage: sourceFile1 sourceFile2 destinationFile");
			}
			return;
		}

		try {
			merge(args[0], args[1], args[2]);
			System.out.println("Merge file finished.");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
