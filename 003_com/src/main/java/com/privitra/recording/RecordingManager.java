/*
 * Writes one session recording on a dedicated daemon thread: producers call enqueue with
 * TimedPackets, and run drains them in order into a file. The constructor creates a unique file in
 * a per-day subfolder of the configured recording directory. start must be called to set running
 * before enqueue accepts packets. run writes the header and then one record per packet. close,
 * called when the loop ends or directly, patches width, height, color and duration into the header
 * at fixed offsets and then releases the file. The queue is shared between threads and guarded by
 * lock.
 */
package com.privitra.recording;

import com.privitra.TimedPacket;
import com.privitra.gateway.Config;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RecordingManager extends Thread {

    private ArrayDeque<TimedPacket> pendingEvents = new ArrayDeque<TimedPacket>();

    private Logger logger = Logger.getLogger(RecordingManager.class.getName());

    /**
     * Guards pendingEvents and carries the wait/notify signalling between enqueue and run.
     */
    public Object lock = new Object();

    public volatile boolean running;
    private RandomAccessFile file;
    private final static byte[] defaultFileTag = new byte[] { 'R', 'D', 'P', 'V' };

    private long startTime;
    /**
     * Timestamp of the last written packet; close stores lastTime - startTime as the duration.
     */
    private long lastTime;

    public String filePath;
    private boolean closed = false;
    /**
     * width, height and color, when positive at close time, overwrite the values written from
     * params at start.
     */
    public int width;
    public int height;
    public int color;

    public Map<String, String> params;

    /**
     * params must hold name and host, and run later parses width, height and color from it;
     * namesuffix defaults to .rdpv.
     */
    public RecordingManager(Map<String, String> params) throws IOException {
        setName("Recording");
        setDaemon(true);
        this.params = params;
        String nameSuffix = this.params.get("namesuffix");
        if (nameSuffix == null) {
            nameSuffix = ".rdpv";
        }

        File recordingFile = createRecordingFile(this.params.get("name"), nameSuffix);
        this.filePath = recordingFile.getAbsolutePath();
        logger.info("Recording RDP session to " + filePath + " from " + this.params.get("host"));

        file = new RandomAccessFile(recordingFile, "rw");
    }

    private final static File createRecordingFile(String deviceName, String nameSuffix) throws IOException {
        File recordingFilePath = new File(Config.getInstance().getRecDir());
        if (!recordingFilePath.exists()) {
            recordingFilePath.mkdirs();
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        // Recordings are grouped into a folder named with the current date in yyyyMMdd form.
        File directory = new File(recordingFilePath, df.format(new Date()));
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File recordingFile = resolveInDirectory(directory, deviceName + nameSuffix);
        int fileIndex = 1;
        // An existing name gets a counter: with a.rdpv and a_1.rdpv present, the next file is
        // a_2.rdpv.
        while (recordingFile.exists()) {
            recordingFile = resolveInDirectory(directory, deviceName + "_" + (fileIndex++) + nameSuffix);
        }
        recordingFile.createNewFile();
        return recordingFile;
    }

    /**
     * Comparing canonical paths makes any name that resolves outside the directory, such as one
     * with .. segments, fail with an IOException.
     */
    private static File resolveInDirectory(File directory, String name) throws IOException {
        File file = new File(directory, name);
        String base = directory.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid recording file name: " + name);
        }
        return file;
    }

    public final void enqueue(TimedPacket event) {
        // Packets that arrive before start, or after running is cleared, are dropped without
        // notice.
        if (!running) {
            return;
        }
        // The deque is modified only under lock while run() polls it on another thread.
        synchronized (lock) {
            pendingEvents.addLast(event);
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        lastTime = startTime;
        try {
            // header: tag, reserved short, width, height, color, start time, duration, version; records start at 64
            file.seek(0);
            // A custom filetag is written in the platform charset, and close relies on the fixed
            // offsets 6, 10 and 19, so the tag must encode to exactly 4 bytes to keep those
            // offsets aligned.
            if (params.get("filetag") != null) {
                file.write(params.get("filetag").getBytes());
            } else {
                file.write(defaultFileTag);
            }
            file.writeShort(0);
            file.writeShort(Integer.parseInt(params.get("width")));
            file.writeShort(Integer.parseInt(params.get("height")));
            file.writeByte(Integer.parseInt(params.get("color")));
            file.writeLong(startTime);
            // duration is written when the file is closed
            file.writeLong(0);
            file.writeInt(1);
            // Records start at offset 64 whatever the header's written length, which leaves the
            // bytes between the header and offset 64 untouched.
            file.seek(64);
        } catch (IOException e2) {
            // A failed header write clears running, so the loop is skipped and the file is closed.
            running = false;
            logger.log(Level.SEVERE, e2.getMessage(), e2);
        }
        while (running) {
            // The isEmpty check and the wait are inside the lock, and adding and notify happen
            // under the same lock.
            synchronized (lock) {
                if (pendingEvents.isEmpty()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // After waking, the loop re-checks running before it looks at the queue again.
                    continue;
                }
            }
            try {
                TimedPacket event;
                synchronized (lock) {
                    // Polling takes the lock again because the previous block released it; the
                    // file write then happens outside the lock, so producers are not held up by
                    // I/O.
                    event = pendingEvents.pollFirst();
                }
                if (event != null) {
                    lastTime = event.timestamp;
                    // The record length counts the two type bytes plus the data, and the timestamp
                    // is relative to startTime; for example, a 10-byte packet 1500 ms in writes 12
                    // and then 1500.
                    file.writeInt(event.length + 2);
                    file.writeInt((int) (event.timestamp - startTime));
                    // The type is stored low byte first, and write(int) keeps only the low 8 bits
                    // of its argument.
                    file.write(event.type & 0xFF);
                    file.write((byte) (event.type >> 8));
                    file.write(event.data, 0, event.length);
                }
            } catch (Throwable e) {
                logError(e);
                break;
            }
        }
        close();
    }

    private final void logError(Throwable e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
    }

    /**
     * Being synchronized and checking the closed flag makes the body run once, whether close is
     * reached from run or from another thread.
     */
    public final synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        logger.info("*** closing recording file:" + this.filePath);
        try {
            try {
                if (width > 0 && height > 0) {
                    file.seek(6);
                    file.writeShort(width);
                    file.writeShort(height);
                }
                if (color > 0) {
                    file.seek(10);
                    file.writeByte(color);

                }
                file.seek(19);
                // The duration is the last packet's time minus the start time: starting at 1000
                // with a last packet at 61000 gives 60000, and with no packets it is 0.
                file.writeLong(this.lastTime - this.startTime);
            } catch (Throwable e) {
                logError(e);
            }
        } finally {
            try {
                file.close();
                logger.info("Recording file closed:" + this.filePath);
                file = null;
                System.gc();
                System.runFinalization();
            } catch (IOException e) {
                logError(e);
            }
        }
    }

    @Override
    public synchronized void start() {
        running = true;
        super.start();
    }
}
