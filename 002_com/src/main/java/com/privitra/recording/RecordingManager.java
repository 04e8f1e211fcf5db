package com.privitra.recording;

import com.privitra.AsciiCodec;
import com.privitra.MessageTags;
import com.privitra.gateway.Config;
import com.privitra.protocol.websocket.client.WebSocket;
import com.privitra.tools.ExeRunner;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.file.PathTool;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

/**
 * This class streams data to the session recording file. Two kinds of
 * threads are associated with a client: 1. Server thread: responsible for
 * putting recording objects into the que of this object. 2. This thread:
 * responsible for retrieving objects from que and writing them to the
 * recording file.
 *
 */
public class RecordingManager extends Thread {

    /**
     * The queue for the recording data and event. This queue is NOT
     * synchronized. The caller must do it.
     */
    private ArrayDeque<RecordingObj> que = new ArrayDeque<>();
    /**
     * The default logger.
     */
    private static final Logger logger = Logger.getLogger(RecordingManager.class.getName());
    /**
     * The lock to wait.
     */
    private Object lock = new Object();
    /**
     * Set to false to exit.
     */
    private volatile boolean keepRunning;
    /**
     * TARGET FILE
     */
    private Path target;
    /**
     * The output stream to the recording file.
     */
    private DataOutputStream output;
    /**
     * The file type.
     */
    private static final String EXTENTION = ".rdpv";
    /**
     * file tag.
     */
    private static final byte[] FILE_TAG_RDP = {0x52, 0x44, 0x50, 0x56};
    /**
     * The start time of the recording file.
     */
    private long startTime;
    /**
     * The end time of the recording file.
     */
    private long endTime;
    /**
     * The version number of this RDP recording file.
     */
    private static final int VERSION = 1;
    /**
     * The file name.
     */
    public static final String FILE_NAME = "name";
    /**
     * Display width.
     */
    public static final String WIDTH = "width";
    /**
     * Display height.
     */
    public static final String HEIGHT = "height";
    /**
     * The number of bits for a color.
     */
    public static final String COLOR = "color";
    /**
     * The bit mask layout.
     */
    public static final String LAYOUT = "layout";
    /**
     * The host address.
     */
    public static final String HOST = "host";
    /**
     * The file tag.
     */
    public static final String FILE_TAG = "filetag";
    /**
     * The file name suffix.
     */
    public static final String NAME_SUFFIX = "namesuffix";
    /**
     * The remote session's ID.
     */
    public static final String SESSION_ID = "session";
    /**
     * The remote server's name.
     */
    public static final String SERVER = "server";
    /**
     * The user name.
     */
    public static final String USER = "user";
    /**
     * The header for each recording.
     */
    private Map<String, String> header;
    /**
     * The file closed?
     */
    private boolean closed = false;
    /**
     * The current file size.
     */
    private int currentFileSize = 64;
    /**
     * The callback.
     */
    private RecordingCallbackInterface callback;
    /**
     * The maximum file size.
     */
    private long maxFileByteLength = 0;
    /**
     * The command to execute when a recording starts.
     */
    private static final String beginExec;
    /**
     * The command to execute when a recording ends.
     */
    private static final String endExec;
    /**
     * The client web socket to the server.
     */
    private WebSocket ws;
    /**
     * Indicating do we have a monitor server to connect.
     */
    private boolean hasMonitorServer = false;
    /**
     * Indicates whether we need to write local recording file.
     */
    private boolean keepLocalRecording = false;

    static {
        // Read once at class load, so every instance uses the same begin and end commands and
        // later config changes are not seen.
        Config cnfg = Config.getInstance();
        beginExec = cnfg.getRecBeginExec();
        endExec = cnfg.getRecEndExec();
    }

    /**
     * The rail mode is on.
     */
    public static final int FLAG_RAIL = 0x1 << 0;

    /**
     * @return the header
     */
    public Map<String, String> getHeader() {
        return header;
    }

    /**
     * @param header the header to set
     */
    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    /**
     * @return the callback
     */
    public RecordingCallbackInterface getCallback() {
        return callback;
    }

    /**
     * Constructs a new object.
     *
     * @param header
     * @throws IOException
     */
    public RecordingManager(Map<String, String> header) throws IOException {
        super();
        this.setName("Recording");
        // A daemon thread does not keep the JVM alive; buffered data not yet written is lost if
        // the JVM exits first.
        this.setDaemon(true);
        this.header = header;
        // Opens the monitor connection and the recording file here, so a failure in either makes
        // construction throw.
        this.init();
    }

    /**
     *
     * @param callback
     */
    public void setCallback(RecordingCallbackInterface callback) {
        this.callback = callback;
    }

    /**
     *
     * @param size
     */
    public void setMaxFileSize(long size) {
        // A size of 0 or less turns off the size check in add().
        maxFileByteLength = size;
    }

    /**
     * Remove characters from a filename that are illegal to the most operating
     * systems.
     *
     * @param name
     * @param removeAllUnderScores
     * @return
     */
    public static final String removeIllegalCharacters(String name, boolean removeAllUnderScores) {
        // "a,b. c" becomes "ab__c", or "ab_c" when runs of underscores are collapsed. A null name
        // throws NullPointerException.
        name = name.trim();
        // remove all illegal characters
        name = name.replaceAll("[\\/|\\\\|\\*|\\:|\\||\"|'|\\<|\\>|\\{|\\}|\\?|\\%|,]", "");
        name = name.replaceAll("\\.", "_");
        // Only one trailing underscore is removed, and only before whitespace is turned into
        // underscores.
        if (name.endsWith("_")) {
            // remove a trailing underscore
            name = name.substring(0, name.length() - 1);
        }
        // the leading and tailing spaces may be removed already
        name = name.replaceAll("\\s+", "_");
        if (removeAllUnderScores) {
            // Runs of two or more underscores become one; single underscores stay.
            name = name.replaceAll("_{2,}", "_");
        }
        return name;
    }

    /**
     *
     * @param name
     * @param extension
     * @return
     * @throws IllegalArgumentException
     * @throws IOException
     */
    public static final Path getFileName(String name, String extension)
            throws IllegalArgumentException, IOException {
        // check path
        if (name.indexOf("..") != -1) {
            // Any "..", even inside an ordinary name, is rejected before the path is built.
            throw new IllegalArgumentException("Invalid file name: " + name);
        }

        // for the target directory
        Path targetDir;
        Config cnfg = Config.getInstance();
        // set the target directory
        targetDir = AsciiCodec.toPath(cnfg.getRecDir());
        if (!Files.exists(targetDir)) {
            Files.createDirectories(targetDir);
        }
        // check whehter to use subfolders in a path 
        //  with the name in the yyyymmdd format
        if (cnfg.isTimestampSubDir()) {
            // The day folder uses the current date in the default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            targetDir = targetDir.resolve(format.format(new Date()));
            if (!Files.exists(targetDir)) {
                Files.createDirectories(targetDir);
            }
        }
        //relativize file name
        name = PathTool.toRelative(name);

        // get target file
        Path target = targetDir.resolve(name + extension);

        // check path
        if (!PathTool.isSubDirectory(targetDir, target)) {
            // Second guard after resolving: the result must stay under the target directory.
            logger.severe("Invalid recording file name: " + name);
            throw new IllegalArgumentException();
        }

        // create sub-folders
        Path parent = target.getParent();
        // Subfolders named in the file name are created below the target directory.
        if (parent != null && !Files.exists(parent)) {
            Files.createDirectories(parent);
        }
        // check for conflictions
        int counter = 1;
        while (Files.exists(target)) {
            // Clashes get "_1", "_2" and so on before the extension, e.g. "rec.rdpv" then
            // "rec_1.rdpv".
            target = targetDir.resolve(name + "_" + (counter++) + extension);
        }

        return target;
    }

    /**
     * Create a new recording file.
     *
     * @param name
     * @param extension
     * @return
     * @throws IOException
     */
    private static final Path createFile(String name, String extension) throws IOException {
        // getFileName only checks existence; Files.createFile throws FileAlreadyExistsException if
        // the file appears in between.
        Path target = getFileName(name, extension);
        Files.createFile(target);
        return target;
    }

    /**
     * Write the file header.
     *
     * @param properties
     * @throws IOException
     */
    private final void writeFileHeader(Map<String, String> properties) throws IOException {
        // No local file is written without a recording directory; the monitor copy is sent
        // separately.
        if (!keepLocalRecording) {
            return;
        }

        // Big-endian 64-byte header with a 4-byte tag: tag 4, version 2, width 2, height 2, color
        // 1, start 8, end 8, flags 4, layout 4, reserved 29. close() patches the end field at
        // offset 19, so a FILE_TAG of another length shifts it.
        if (properties.get(FILE_TAG) != null) {
            output.write(properties.get(FILE_TAG).getBytes());
        } else {
            // this the RDP file
            output.write(FILE_TAG_RDP);
        }
        // version
        output.writeShort(VERSION);
        // width
        output.writeShort(NumberUtil.parseInt(properties.get(WIDTH)));
        // height
        output.writeShort(NumberUtil.parseInt(properties.get(HEIGHT)));
        // color
        output.writeByte(NumberUtil.parseInt(properties.get(COLOR)));
        // start time
        output.writeLong(startTime);
        // the end time
        output.writeLong(0);
        // the flags
        output.writeInt(FLAG_RAIL);
        // the layout
        if (properties.get(LAYOUT) != null) {
            output.writeInt(NumberUtil.parseInt(properties.get(LAYOUT)));
        } else {
            output.writeInt(0);
        }
        // reserved, 29 bytes
        for (int i = 0; i < 29; i++) {
            output.writeByte(0);
        }

    }

    /**
     * Send the file header to the monitor server.
     *
     * @param properties
     * @throws IOException
     */
    private final void sendFileHeader(Map<String, String> properties) throws IOException {
        //check web socket
        if (ws == null) {
            return;
        }
        // USER and HOST must be present; a missing one throws NullPointerException here.
        String user = properties.get(USER);
        String host = properties.get(HOST);
        String suf = properties.get(NAME_SUFFIX);
        // User and host, each with a 2-byte length, plus one type byte precede the 64-byte header.
        // User "bob" and host "h1" give 64+2+3+2+2+1 = 74, counting one byte per character.
        int len = 64 + 2 + user.length() + 2 + host.length() + 1;
        DataView dv = new DataView(len);
        // user length
        dv.setBigEndian16(user.length());
        // user
        dv.setAsciiString(user, user.length());
        // host length
        dv.setBigEndian16(host.length());
        // host        
        dv.setAsciiString(host, host.length());
        // file type
        dv.setByte(getTypeFromSuffix(suf));
        if (properties.get(FILE_TAG) != null) {
            dv.setBytes(properties.get(FILE_TAG).getBytes());
        } else {
            // this the RDP file
            dv.setBytes(FILE_TAG_RDP);
        }
        // version
        dv.setBigEndian16(VERSION);
        // width
        dv.setBigEndian16(NumberUtil.parseInt(properties.get(WIDTH)));
        // height

        dv.setBigEndian16(NumberUtil.parseInt(properties.get(HEIGHT)));
        // color
        dv.setByte(NumberUtil.parseInt(properties.get(COLOR)));
        // start time
        dv.setBigEndian64(startTime);
        // the end time
        dv.setBigEndian64(0);
        // the flags
        dv.setBigEndian32(FLAG_RAIL);
        // the layout
        if (properties.get(LAYOUT) != null) {
            dv.setBigEndian32(NumberUtil.parseInt(properties.get(LAYOUT)));
        } else {
            dv.setBigEndian32(0);
        }
        // reserved, 29 bytes
        for (int i = 0; i < 29; i++) {
            dv.setByte(0);
        }

        // Every message to the monitor server starts with MessageTags.messageHeader.
        ws.send(concatByteArrays(MessageTags.messageHeader, dv.getData()));
    }

    /**
     * @param suf
     * @return
     */
    private int getTypeFromSuffix(String suf) {
        // unknown
        int type = 4;
        // 0 RDP, 1 VNC, 2 SSH, 3 Telnet, and 4 for unknown, null or empty. Matching ignores case;
        // the Telnet suffix must include the dot, the others need not.
        if (suf == null || suf.isEmpty()) {
            //empty string
        } else if (suf.toLowerCase().endsWith("rdpv")) {
            //RDP
            type = 0;
        } else if (suf.toLowerCase().endsWith("vncv")) {
            //VNC
            type = 1;
        } else if (suf.toLowerCase().endsWith("sshv")) {
            //SSH
            type = 2;
        } else if (suf.toLowerCase().endsWith(".telv")) {
            //Telnet
            type = 3;
        }
        return type;
    }

    /**
     * Write one recording object.
     *
     * @param obj
     *
     * @throws IOException
     */
    private final void writeRecordinObj(RecordingObj obj) throws IOException {
        // Each record has a 4-byte length, a 4-byte time, an optional 2-byte type, then data; the
        // length excludes the first 8 bytes.
        if (!keepLocalRecording) {
            return;
        }

        // check whether the object constitute a dynamic size
        if (obj.ignorType) {
            // the object lenght, 4 bytes
            output.writeInt(obj.length);
            // Milliseconds since startTime; the int cast wraps after about 24.8 days.
            output.writeInt((int) (obj.time - startTime));
            // the data
            output.write(obj.data, obj.offset, obj.length);
        } else {
            // 2 bytes for the object type 
            output.writeInt(obj.length + 2);
            // the time
            output.writeInt((int) (obj.time - startTime));
            // the data, little-endian: low, high
            output.write(obj.type & 0xff);
            // The type goes low byte first, unlike the big-endian fields; write keeps only 8 bits,
            // so types above 0xFFFF lose their high bits.
            output.write(obj.type >> 8);
            output.write(obj.data, obj.offset, obj.length);
        }
    }

    /**
     * Send one recording object to the monitor server.
     *
     * @param obj
     *
     * @throws IOException
     */
    private final void sendRecordinObj(RecordingObj obj) throws IOException {
        //check web socket
        if (ws == null) {
            return;
        }
        DataView dv;
        // check whether the object constitute a dynamic size
        if (obj.ignorType) {
            // Same layout as the file record: 100 data bytes need 108.
            int len = obj.length + 8;
            dv = new DataView(len);
            // Message length
            dv.setBigEndian32(obj.length);
            dv.setBigEndian32((int) (obj.time - startTime));
            // the data
            dv.setBytes(Arrays.copyOfRange(obj.data, obj.offset, obj.offset + obj.length));
        } else {
            // Two more bytes for the type: 100 data bytes need 110, with 102 in the length field.
            int len = obj.length + 8 + 2;
            dv = new DataView(len);
            // Message length, 2 bytes for the object type 
            dv.setBigEndian32(obj.length + 2);
            dv.setBigEndian32((int) (obj.time - startTime));
            // the data, little-endian: low, high
            dv.setByte(obj.type & 0xff);
            dv.setByte(obj.type >> 8);
            dv.setBytes(Arrays.copyOfRange(obj.data, obj.offset, obj.offset + obj.length));
        }
        ws.send(concatByteArrays(MessageTags.messageHeader, dv.getData()));
    }

    /**
     * Send a close message with session duration to the server.
     *
     * @param duration
     * @throws IOException
     */
    private void sendCloseMessageWithDuration(long duration) throws IOException {
        //check web socket
        if (ws == null) {
            return;
        }
        // The payload is only the 8-byte big-endian duration in milliseconds.
        DataView dv = new DataView(8);
        dv.setBigEndian64(duration);
        ws.send(concatByteArrays(MessageTags.messageHeader, dv.getData()));
    }

    /**
     * Add a new object to que.
     *
     * @param obj
     */
    public void add(RecordingObj obj) {
        // is active?
        if (keepRunning) {
            // add this new object to que
            synchronized (lock) {
                // Objects offered before start() or after stopping are dropped. The queue is not
                // thread-safe, so it is touched only under lock; notifyAll wakes run() waiting on
                // an empty queue.
                que.addLast(obj);
                lock.notifyAll();
            }
            // the maximal vlue
            if (maxFileByteLength > 0) {
                // object type
                if (obj.ignorType) {
                    // Counted the way the file grows, starting from the 64-byte header, even when
                    // no local file is written.
                    currentFileSize += 8 + obj.length;
                } else {
                    currentFileSize += 8 + 2 + obj.length;
                }
                // check whether the maximum file size reached
                if (currentFileSize > maxFileByteLength) {
                    if (callback != null) {
                        // Called on every add once over the limit, not just once.
                        callback.onSizeReachLimit(maxFileByteLength);
                    }
                }
            }
        }
    }

    /**
     * Initializes this object.
     *
     * @throws IOException
     */
    private final void init() throws IOException {
        //Setup monitor server
        initMonitorServer();

        //Init local recording file, if needed
        initLocalRecordingFile();
    }

    /**
     * Initializes the web socket to the Monitor Server.
     *
     * @throws IOException
     */
    private void initMonitorServer() throws IOException {
        //check the web socket
        Config cnfg = Config.getInstance();
        // Without a configured host there is no monitor server; recording goes on locally and
        // hasMonitorServer stays false.
        String host = cnfg.getMonitorServerHost();
        if (host == null) {
            logger.severe("Monitor Server address is not provided "
                    + "in the gateway configuration.");
            return;
        }
        int port = cnfg.getMonitorServerPort();
        String url = new StringBuilder("ws://").append(host).append(":")
                .append(port).append("/QUERY").toString();
        ws = new WebSocket(url);
        try {
            ws.open();
            // Set only after open succeeds. A failure throws from the constructor before the local
            // file is created, since init opens the monitor first.
            hasMonitorServer = true;
        } catch (KeyManagementException | NoSuchAlgorithmException | IOException ex) {
            ex.printStackTrace();
            throw new IOException("Failed to build websocket to the "
                    + "Monitor Server with URL: " + url);
        }
    }

    /**
     * Initializes the local recording file.
     *
     * @throws IOException
     */
    private void initLocalRecordingFile() throws IOException {
        // Local recording depends only on a configured recording directory, not on the monitor
        // server.
        keepLocalRecording = Config.getInstance().getRecDir() != null;

        if (keepLocalRecording) {
            // create the file before the file can be opened
            String sfx = header.get(RecordingManager.NAME_SUFFIX);
            if (sfx == null) {
                sfx = RecordingManager.EXTENTION;
            }
            // The file is created first so the chosen name is taken before the stream opens it.
            target = RecordingManager.createFile(
                    header.get(RecordingManager.FILE_NAME), sfx);
            logger.info(new StringBuilder("Recording RDP session to ")
                    .append(this.target.toString()).append(" from ")
                    .append(header.get("host")).toString());

            // 40960-byte buffer; data reaches the disk only on flush or close.
            output = new DataOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(target), 40960));
        }
    }

    /**
     * Indicating whether we have a monitor server to send data. this flag is
     * ready only after the init() method has been called to init web sockets.
     *
     * @return true if has a web socket initialized.
     */
    public boolean hasMonitorServer() {
        // Stays false when no monitor host is configured.
        return hasMonitorServer;
    }

    /**
     * Reset the start and end time to now.
     */
    public void resetTime() {
        // run() sets both again when the thread starts, so this only has effect afterwards.
        startTime = System.currentTimeMillis();
        endTime = startTime;
    }

    @Override
    public void run() {
        // the start time
        startTime = System.currentTimeMillis();
        // endTime stays equal to startTime until the first object arrives, so an empty recording
        // has duration 0.
        endTime = startTime;
        try {
            // write the header
            writeFileHeader(header);
            if (hasMonitorServer) {
                // send the header to the monitor server
                sendFileHeader(header);
            }
        } catch (IOException ex) {
            // A header failure ends the thread before the loop; close() still runs.
            keepRunning = false;
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }

        RecordingObj obj;
        // keep running
        while (keepRunning) {
            obj = null;
            synchronized (lock) {
                //remove the first object from que
                if (que.isEmpty()) {
                    try {
                        // After waking, the loop checks keepRunning and the queue again. One
                        // object is taken per pass and processed outside the lock, so add() is not
                        // blocked during I/O.
                        lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt is logged and the loop goes on; only keepRunning ends it.
                        e.printStackTrace();
                    }
                } else {
                    obj = que.pollFirst();
                }
            }
            if (obj != null) {
                try {
                    this.processRecordingObject(obj);
                } catch (Throwable ex) {
                    logException(ex);
                    // Any processing error stops recording; queued objects are then dropped by
                    // close().
                    break;
                }
            }
        }
        // close() may also be reached from exit(); the closed flag makes the second call return at
        // once.
        close();
    }

    /**
     * Stop this object.
     */
    public void exit() {
        // Cleared before the notify so the woken thread leaves its loop.
        this.keepRunning = false;
        synchronized (lock) {
            lock.notifyAll();
        }
        close();
        // Runs after close so the command sees the finished file, and before the header is cleared
        // because execCmd reads server, user and session from it.
        execCmd(endExec);

        if (header != null) {
            // This is the map passed in, not a copy, so the caller's map is emptied too.
            header.clear();
            header = null;
        }
    }

    /**
     *
     * @param ex
     */
    private final void logException(Throwable ex) {
        logger.log(Level.SEVERE, ex.getMessage(), ex);
    }

    /**
     * Write the whole buffer to the channel.
     */
    private void writeFully(WritableByteChannel channel, ByteBuffer buffer) throws IOException {
        int toWrite = buffer.remaining();
        // channel.write may write fewer bytes than remain, so it repeats until the buffer is
        // empty.
        while (toWrite > 0) {
            int written = channel.write(buffer);
            toWrite -= written;
        }
    }

    /**
     * Close the file.
     */
    private final synchronized void close() {
        // Synchronized, with the closed flag, so calls from run() and exit() close only once.
        if (closed) {
            return;
        }
        closed = true;
        keepRunning = false;
        this.logger.info(new StringBuilder("*** closing recording file:")
                .append(target).toString());
        // clear que
        synchronized (lock) {
            // Objects still queued are discarded, not written.
            que.clear();
        }
        // write to the file
        if (keepLocalRecording) {
            try {
                // Closing flushes the buffered stream before the header is patched through a
                // second channel.
                output.close();
                output = null;
            } catch (IOException ex) {
                logException(ex);
            }
            // write the duration
            SeekableByteChannel channel;
            try {
                channel = Files.newByteChannel(target, StandardOpenOption.READ,
                        StandardOpenOption.WRITE);
            } catch (IOException ex) {
                logException(ex);
                // Returning here also skips the close message and the websocket close below.
                return;
            }
            // Offset 19 is the end field of the 64-byte header; it receives the duration in
            // milliseconds, not an absolute time.
            try {
                // the end time field in the file header
                channel.position(19);
                long duration = endTime - startTime;
                ByteBuffer dbuf = ByteBuffer.wrap(new byte[8]);
                dbuf.putLong(duration);
                dbuf.position(0);
                writeFully(channel, dbuf);
            } catch (Throwable ex) {
                logException(ex);
            } finally {
                callback = null;
                try {
                    channel.close();
                    logger.info(new StringBuilder("Recording file closed:")
                            .append(target.toString()).toString());
                    System.gc();
                    System.runFinalization();
                } catch (IOException ex) {
                    logException(ex);
                }
            }
        }

        try {
            // The monitor server gets the duration even when no local file is kept.
            sendCloseMessageWithDuration(endTime - startTime);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            //Close web socket
            if (ws != null) {
                ws.close();
            }
        }
    }

    /**
     * Process an recording object. Subclasses may override this to customize
     * the recording.
     *
     * @param obj
     * @throws IOException
     */
    protected void processRecordingObject(RecordingObj obj) throws IOException {
        if (obj != null) {
            // The duration ends at the last processed object's time, not at close.
            this.endTime = obj.time;
            writeRecordinObj(obj);
            // check monitor server
            if (hasMonitorServer) {
                sendRecordinObj(obj);
            }
        }
    }

    /**
     * @return the target
     */
    public String getRecordingFile() {
        // target is set only when a recording directory is configured.
        return (target.toString());
    }

    /**
     * Execute the command.
     *
     * @param cmmd
     */
    private final void execCmd(String cmmd) {
        // Nothing runs without a command or without a local file.
        if (cmmd != null && target != null) {
            // Arguments are the command, file path, server, user and session; missing or empty
            // values become "NULL", and with no header map the last three stay null. The working
            // folder is the recording file's folder.
            String[] params = new String[5];
            params[0] = cmmd;
            params[1] = target.toString();
            if (header != null) {
                params[2] = header.get("server");
                if (params[2] == null || params[2].length() == 0) {
                    params[2] = "NULL";
                }
                params[3] = header.get("user");
                if (params[3] == null || params[3].length() == 0) {
                    params[3] = "NULL";
                }
                params[4] = header.get("session");
                if (params[4] == null || params[4].length() == 0) {
                    params[4] = "NULL";
                }
            }
            // create the executor and start it
            new ExeRunner(params, null, target.getParent().toFile(), null).run();
        }
    }

    @Override
    public synchronized void start() {
        // Set before the thread starts so run() enters its loop and add() accepts objects from now
        // on.
        this.keepRunning = true;
        super.start();
        // The begin command runs on the caller's thread after the recording thread has started.
        execCmd(beginExec);
    }

    /**
     * @param header the header to set
     */
    public void setParams(Map<String, String> header) {
        if (header != null) {
            if (this.header != null) {
                // Merges into the existing map; keys given here replace existing ones.
                this.header.putAll(header);
            } else {
                this.header = header;
            }
        }
    }

    /**
     * Is this thread running?
     *
     * @return
     */
    public boolean isRunning() {
        return keepRunning;
    }

    /**
     * Concatenate byte arrays.
     *
     * @param a1
     * @param a2
     * @throws java.io.IOException
     * @return
     */
    private byte[] concatByteArrays(byte[] a1, byte[] a2) throws IOException {
        ByteArrayOutputStream outputStream;
        outputStream = new ByteArrayOutputStream();
        // Message tag first, then the payload.
        outputStream.write(a1);
        outputStream.write(a2);
        return outputStream.toByteArray();
    }

}
