/*
 * Repairs and joins session recordings that share one layout: a 64-byte header whose 8-byte
 * duration sits at offset 19, followed by records made of a 4-byte length, a 4-byte timestamp and
 * length bytes of payload. The two fix methods recompute the duration from the last record's
 * timestamp, one over an in-memory copy and one by streaming the file and patching it in place.
 * merge reads both headers through RecordHeader and writes a combined header. It then copies the
 * first file's DataUnits, followed by the second file's units shifted by the first file's
 * duration. main chooses between fixing one file and merging two, based on the argument count.
 */
package com.privitra.recording;

import com.privitra.DataUnit;
import com.privitra.RecordHeader;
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

import net.renvatec.utils.DataView;

public class Merger {
    private static Logger logger = Logger.getLogger(Merger.class.getName());

    /**
     * Returns true only when the buffer was changed, and the caller must then write it back; data
     * shorter than 8 bytes returns false without being parsed.
     */
    public static boolean fix(byte[] data) {
        long duration = DataUtil.getBigEndian64(data, 19);
        long endTime = 0;
        int offset = 64;
        int maxOffset = data.length - 8;
        if (maxOffset < 0) {
            return false;
        }
        int length;
        // each record: 4 bytes length, 4 bytes timestamp, then length bytes of payload
        while (offset < maxOffset) {
            length = DataUtil.getBigEndian32(data, offset);
            offset += 4;
            endTime = DataUtil.getBigEndian32(data, offset);
            // Adding length + 4 moves past the timestamp and the payload; the last record's
            // timestamp is kept even if its payload runs past the end of the buffer.
            offset += length + 4;
        }
        // Differences under one minute are left alone. A stored 100000 against a last timestamp of
        // 130000 differs by 30000, so nothing changes, while a stored 0 against 120000 rewrites
        // the duration to 120000.
        if (Math.abs(endTime - duration) < 60 * 1000) {
            return false;
        }
        DataUtil.setBigEndian64(data, 19, endTime);
        System.out.println("fixed, old duration:" + duration + " new duration:" + endTime);
        return true;
    }

    /**
     * Unlike fix(byte[]), this version always writes the last timestamp seen (0 when there are no
     * records) and returns true once the scan reaches end of file.
     */
    public static boolean fix(File path) throws IOException {
        DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
        RecordHeader header = new RecordHeader();
        header.read(dis);
        System.out.println(header.toString());
        long endTime = 0;
        try {
            while (true) {
                int length = dis.readInt();
                long timestamp = dis.readInt();

                endTime = timestamp;
                // skipBytes may skip fewer bytes than requested, so the loop repeats; a return of
                // zero or less is treated as end of input so the loop cannot spin forever.
                while (length > 0) {
                    int skipped = dis.skipBytes(length);
                    if (skipped <= 0) {
                        throw new EOFException();
                    }
                    length -= skipped;
                }
            }
        } catch (EOFException e) {
            dis.close();
        } catch (Throwable e) {
            dis.close();
            throw e;
        }
        // The input stream is closed before the file is reopened for writing, and only the 8
        // duration bytes at offset 19 are overwritten.
        RandomAccessFile output = new RandomAccessFile(path, "rw");
        try {
            output.seek(19);
            output.writeLong(endTime);
        } finally {
            output.close();
        }
        return true;
    }

    public static void merge(String sourceFile1, String sourceFile2, String destinationFile) throws IOException {
        merge(new File(sourceFile1), new File(sourceFile2), new File(destinationFile));
    }

    /**
     * The three streams are handed to the stream overload, which closes them in its finally block.
     */
    public static void merge(File sourceFile1, File sourceFile2, File destinationFile) throws IOException {
        InputStream source1 = new FileInputStream(sourceFile1);
        InputStream source2 = new FileInputStream(sourceFile2);
        OutputStream destination = new FileOutputStream(destinationFile);
        merge(source1, source2, destination);
    }

    public static void merge(InputStream source1, InputStream source2, OutputStream destination) throws IOException {
        DataInputStream dis1 = new DataInputStream(new BufferedInputStream(source1));
        DataInputStream dis2 = new DataInputStream(new BufferedInputStream(source2));
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(destination));
        try {
            RecordHeader header1 = new RecordHeader();
            header1.read(dis1);

            RecordHeader header2 = new RecordHeader();
            header2.read(dis2);

            // The tags must match because the output keeps the first file's header.
            if (!header1.tag.equals(header2.tag)) {
                throw new RuntimeException(
                        "Invalid format. File 1:" + header1.tag + " File 2:" + header2.tag);
            }
            // The first file's duration becomes the time base for the second file: if it is 90000,
            // a unit at 5000 in file 2 is written at 95000.
            int timeOffset = (int) header1.duration;
            header1.duration += header2.duration;
            // The header is written before any unit and already carries the summed duration.
            header1.write(dos);

            DataUnit unit = new DataUnit();
            // The unit object is reused, and reading stops when readFrom leaves data null at the
            // end of input.
            while (true) {
                unit.readFrom(dis1);
                if (unit.data != null) {
                    unit.writeTo(dos);
                } else {
                    break;
                }
            }

            // For RDPV and VNCV recordings, an extra unit at the join time carries file 2's width,
            // height and color as UTF-16LE text, placed after a two-byte prefix of '>' and a zero
            // byte.
            boolean dataRecord = "RDPV".equals(header1.tag) || "VNCV".equals(header1.tag);
            if (dataRecord) {
                String info = "0{\"width\":" + header2.width + ",\"height\":" + header2.height + ",\"color\":"
                        + header2.colorDepth + "}";
                byte[] data = info.getBytes("UTF-16LE");
                unit.durationMs = timeOffset;
                // The length counts the two prefix bytes plus the encoded text.
                unit.length = data.length + 2;
                byte[] buffer = new byte[unit.length];
                buffer[0] = '>';
                System.arraycopy(data, 0, buffer, 2, data.length);
                unit.data = buffer;
                unit.writeTo(dos);
            }

            while (true) {
                unit.readFrom(dis2);
                if (unit.data != null) {
                    unit.durationMs += timeOffset;
                    unit.writeTo(dos);
                } else {
                    break;
                }
            }
        } finally {
            // Each close is attempted separately, so a failure on one is logged and does not stop
            // the others; closing the data streams also closes the streams they wrap.
            try {
                dos.close();
            } catch (IOException e1) {
                logger.log(Level.SEVERE, e1.getMessage(), e1);
            }
            try {
                dis1.close();
            } catch (IOException e1) {
                logger.log(Level.SEVERE, e1.getMessage(), e1);
            }
            try {
                dis2.close();
            } catch (IOException e1) {
                logger.log(Level.SEVERE, e1.getMessage(), e1);
            }
        }
    }

    public static void main(String[] args) {
        // With one argument, the file is read whole, fixed in memory and rewritten only if fix
        // changed it. With none or two arguments, usage is printed, and with three or more, the
        // first three are merged.
        if (args.length < 3) {
            if (args.length == 1) {
                try {
                    File file1 = new File(args[0]);
                    FileInputStream fis = new FileInputStream(file1);
                    // The whole file must fit in an int-sized array.
                    byte[] data = new byte[(int) file1.length()];
                    DataView.readFully(fis, data, 0, data.length);
                    fis.close();
                    boolean result = fix(data);
                    if (result) {
                        FileOutputStream fos = new FileOutputStream(file1);
                        try {
                            fos.write(data);
                        } finally {
                            fos.close();
                        }
                    }
                    System.out.println("file fix finished, result:" + result);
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
