/*
 * Fans one connection's output out to a list of attached sessions and can record input and agent
 * events to a file. The first non-joined session added becomes the parent; later ones count as
 * joined sessions and are reported to a shadowing plugin when one is configured. The send methods
 * walk the list from last to first and drop any session whose output throws. The record methods
 * add typed entries to the RecordingManager that startSessionRecording creates, and only while
 * level is above zero. Two timers watch a monitor agent through processMonitorAgentData. close
 * stops the recording, wakes paused threads and exits every session.
 */
package com.privitra.websocket.general;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.OutputSource;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.FileOptMonitorInterface;
import com.privitra.gateway.plugin.FileReaderInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.ShadowingInterface;
import com.privitra.recording.RecordingCallbackInterface;
import com.privitra.recording.RecordingManager;
import com.privitra.recording.RecordingObj;
import com.privitra.tools.DataUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.RdpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

/**
 * Base class for connection data processing
 */
public abstract class DataProcessor<T extends SessionInformation & OutputSource> implements FileOptMonitorInterface, FileReaderInterface {

    private static final Logger logger = Logger.getLogger(DataProcessor.class.getName());

    /**
     * Null until startSessionRecording succeeds, and set back to null by stopRecording; every
     * record method checks it together with level.
     */
    protected RecordingManager record;
    /**
     * Bit mask: any value above zero turns on event recording, and the bit tested with
     * RECRODING_SOUND sets recordingSound; close sets it to 0 so later record calls add nothing.
     */
    protected volatile int level;
    /**
     * Walked from the end so that removeChild during a loop only shifts entries that were already
     * visited.
     */
    protected List<T> children = new ArrayList<T>();
    public static final int TYPE_MAIN = 0;
    public static final int TYPE_JOIN = 1;
    public int type = TYPE_MAIN;
    protected volatile boolean recordingSound;
    private static final int RECRODING_SOUND = 2;
    /**
     * Cached so getRecordingFile still returns the name after stopRecording has set record to
     * null.
     */
    private String recordingFile = null;
    private boolean isClosed = false;

    /**
     * Volatile because pause and resume run on other threads than the one blocked in
     * checkPauseStatus.
     */
    private volatile boolean paused = false;
    private Object pauseObj = new Object();

    /**
     * The first non-joined session given to addChild; removing it sets this back to null so a
     * later non-joined session can take its place.
     */
    private T parent;

    /**
     * A null child leaves the list empty; any other child goes through addChild and so becomes the
     * parent unless it is a joined session.
     */
    public DataProcessor(T child) {
        if (child != null) {
            addChild(child);
        }
    }

    public boolean isClosed() {
        return isClosed;
    }

    public void startSessionRecording(Map<String, String> params, int level) {
        startSessionRecording(params, level, 0L, null);
    }

    /**
     * If the manager cannot be built, the IOException is logged and the method returns with all
     * fields as they were. Example: level 3 gives 3 & 2 = 2, so sound is recorded; level 1 gives
     * 0, so it is not. The callback is only set when maxSize is positive.
     */
    public void startSessionRecording(Map<String, String> params, int level,
                                      long maxSize, RecordingCallbackInterface callback) {
        try {
            record = new RecordingManager(params);
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return;
        }
        recordingFile = record.getRecordingFile();
        this.level = level;
        recordingSound = (level & RECRODING_SOUND) != 0;
        record.setParams(params);
        record.setMaxFileSize(maxSize);
        if (maxSize > 0) {
            record.setCallback(callback);
        }
        record.start();
    }

    /**
     * Returns null when no recording is active.
     */
    public Map<String, String> getRecordingProperties() {
        if (record != null) {
            return record.getHeader();
        } else {
            return null;
        }
    }

    public int getRecordingLevel() {
        return this.level;
    }

    /**
     * Check recording file is running.
     */
    public boolean isRecording() {
        if (record == null) {
            return false;
        }
        return record.isRunning();
    }

    /**
     * exit asks the manager to stop and join waits for it to end; if the wait is interrupted the
     * trace is printed and record is still cleared.
     */
    public void stopRecording() {
        if (record != null) {
            record.exit();
            try {
                record.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            record = null;
        }
    }

    /**
     * Prefers the name cached at start and reads it from the manager only when the cache is empty.
     */
    public String getRecordingFile() {
        if ((recordingFile == null) && (record == null)) {
            return null;
        }
        if (recordingFile == null) {
            recordingFile = record.getRecordingFile();
        }
        return recordingFile;
    }

    /**
     * The message is recorded when recording is on, then sent to every session except out.
     */
    public void processMouseInput(int mouseCode, int x, int y, T out) {
        // The layout is 11 bytes: a type byte of 32, then mouseCode, x and y as
        // little-endian 16-bit values at offsets 1, 3 and 5, then the sender's numeric id as a
        // 32-bit value at offset 7.
        byte[] msg = new byte[11];
        msg[0] = 32;
        DataUtil.setLittleEndian16(msg, 1, mouseCode);
        DataUtil.setLittleEndian16(msg, 3, x);
        DataUtil.setLittleEndian16(msg, 5, y);
        DataUtil.setLittleEndian32(msg, 7, out.getNumericId());
        try {
            sendInputToClient(msg, out);
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Each record method writes its values little-endian into a DataView sized to match and adds
     * one typed entry; here two 32-bit values make 8 bytes.
     */
    public void recordScancode(int flags, int scancode) {
        if (level > 0 && record != null) {
            DataView data = new DataView(8);
            data.setLittleEndian32(flags);
            data.setLittleEndian32(scancode);
            record.add(new RecordingObj(66, data.getData()));
        }
    }

    /**
     * A null key is skipped; the payload is the 32-bit keyCode followed by the UTF-8 bytes, so a
     * key of two UTF-8 bytes gives a 6-byte buffer.
     */
    public void recordKeyboardEventKey(int keyCode, String key) {
        if (level > 0 && record != null && key != null) {
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            DataView data = new DataView(4 + keyBytes.length);
            data.setLittleEndian32(keyCode);
            data.setBytes(keyBytes);
            record.add(new RecordingObj(68, data.getData()));
        }
    }

    public void recordKeysymNum(int isDown, int keysymNum) {
        if (level > 0 && record != null) {
            DataView data = new DataView(8);
            data.setLittleEndian32(isDown);
            data.setLittleEndian32(keysymNum);
            record.add(new RecordingObj(69, data.getData()));
        }
    }

    public void recordUnicode(int unicodeChar) {
        if (level > 0 && record != null) {
            DataView data = new DataView(4);
            data.setLittleEndian32(unicodeChar);
            record.add(new RecordingObj(67, data.getData()));
        }
    }

    public void recordSshKey(byte data[]) {
        if (level > 0 && record != null) {
            record.add(new RecordingObj(70, data));
        }
    }

    public void recordTelnetKey(byte[] keys) {
        if (level > 0 && record != null) {
            record.add(new RecordingObj(71, keys));
        }
    }

    public void send(String data) throws IOException {
        send(data, null);
    }

    public void send(String data, T exclude) throws IOException {
        // exclude is compared by reference. This method is not synchronized, so removeChild on
        // another thread can shrink the list between size and get, and that
        // IndexOutOfBoundsException is ignored; any other failure drops that session.
        for (int i = children.size() - 1; i >= 0; i--) {
            try {
                if (children.get(i) != exclude) {
                    children.get(i).getOutput().send(data);
                }
            } catch (IndexOutOfBoundsException ignored) {
            } catch (Throwable ex) {
                removeChild(children.get(i));
            }
        }
    }

    /**
     * Same loop as the String version, but sends a slice of a byte array.
     */
    public void send(byte[] data, int offset, int length, T exclude) throws IOException {
        for (int i = children.size() - 1; i >= 0; i--) {
            try {
                if (children.get(i) != exclude) {
                    children.get(i).getOutput().send(data, offset, length);
                }
            } catch (IndexOutOfBoundsException ignored) {
            } catch (Throwable ex) {
                removeChild(children.get(i));
            }
        }
    }

    /**
     * addChild calls this before adding info, so the joining session itself gets no notice; the
     * message is "3E1" followed by the session's JSON.
     */
    private void sendSessionJoin(SessionInformation info) {
        String json = AbstractSessionHandler.sessionInfo2Json(info, true);
        // 3E1 = session joined
        String msg = "3E" + "1" + json;
        for (int i = children.size(); i > 0; ) {
            try {
                children.get(--i).getOutput().send(msg);
            } catch (Throwable ex) {
                // ignore
            }
        }
    }

    /**
     * Set once a handshake packet arrives; the handshake timer checks it to cancel itself.
     */
    private boolean monitorAgentHandshaked = false;
    /**
     * Time of the last agent packet of any flag, read by the keep-alive task.
     */
    private long monitorAgentMsgTime;
    private Timer monitorAgentHandshakeTimer;
    private Timer monitorAgentKeepAliveTimer;
    private static final String RESTARTING_MONITOR_AGENT_MSG = "Monitor Agent stopped, restart it now...";

    /**
     * Both timers wait 8000 ms before their first run; afterwards the handshake task repeats every
     * 5000 ms and the keep-alive task every 4000 ms.
     */
    private static final int MONITOR_AGENT_HANDSHAKE_TIMER_OFFSET = 8000;
    private static final int MONITOR_AGENT_KEEP_ALIVE_TIMER_OFFSET = 8000;
    private static final int MONITOR_AGENT_HANDSHAKE_TIMEOUT = 5000;
    private static final int MONITOR_AGENT_MAX_MSG_INTERVAL = 4000;

    /**
     * The timestamp is refreshed before the level check, so agent packets keep the keep-alive
     * check satisfied even when nothing is recorded.
     */
    public void processMonitorAgentData(DataView data) throws IOException {
        monitorAgentMsgTime = System.currentTimeMillis();
        if (level > 0 && record != null) {
            // Taken before the flag byte is read, so the logged length includes it.
            int len = data.getEnd() - data.getPosition();
            int flag = data.getByte();
            logger.info("==== DataProcessor processMonitorAgentData() flag = " + flag);
            switch (flag) {
                case 0:
                    // handshake received
                    logger.info("==== DataProcessor handshake received");
                    // Clears read-only on each session, then starts the keep-alive check.
                    monitorAgentHandshaked = true;
                    for (int i = children.size() - 1; i >= 0; i--) {
                        children.get(i).setReadOnly(false, true);
                    }
                    startMonitorAgentKeepAliveTimer();  // start MonitorAgent keep-alive check timer
                    break;
                case 1:
                    // just refresh monitorAgentMsgTime time, save nothing
                    break;
                case 2:
                    // The bytes after the flag byte are recorded.
                    recordMonitorAgentData(data);
                    break;
                default:
                    logger.warning("Unknown MonitorAgentData flag = " + flag + ", dataLen = " + len);
                    break;
            }
        }
    }

    /*
     * Start MonitorAgent handshake timer
     */
    public void startMonitorAgentHandshakeTimer() {
        // A new Timer with its own thread; each run either cancels the timer once a handshake has
        // been seen or asks the last RdpHandler found in the list to start the agent again. With
        // no RdpHandler attached the run does nothing and the next one tries again.
        this.monitorAgentHandshakeTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (monitorAgentHandshaked) {
                    monitorAgentHandshakeTimer.cancel();
                    monitorAgentHandshakeTimer.purge();
                    monitorAgentHandshakeTimer = null;
                } else {
                    logger.finest("monitor agent handshake was not done, try to start agent again... ");
                    SessionInformation info;
                    for (int i = children.size() - 1; i >= 0; i--) {
                        info = children.get(i);
                        if (info instanceof RdpHandler) {
                            ((RdpHandler) info).runMonitorAgent();
                            break;
                        }
                    }
                }
            }
        };
        this.monitorAgentHandshakeTimer.schedule(task, MONITOR_AGENT_HANDSHAKE_TIMER_OFFSET, MONITOR_AGENT_HANDSHAKE_TIMEOUT);
    }

    /*
     * Start MonitorAgent keep-alive timer
     */
    public void startMonitorAgentKeepAliveTimer() {
        // Each run compares the time since the last agent packet with 4000 ms. Example: last
        // packet at 10000, check at 14500 gives 4500 > 4000, so an error message goes to all
        // sessions, the agent is restarted through the last RdpHandler found, and the timer
        // cancels itself. The check resumes only when a new handshake calls this method again.
        this.monitorAgentKeepAliveTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if ((System.currentTimeMillis() - monitorAgentMsgTime) > MONITOR_AGENT_MAX_MSG_INTERVAL) {
                    logger.finest("monitor agent has stopped, restart it now");
                    SessionInformation info;
                    for (int i = children.size() - 1; i >= 0; i--) {
                        info = children.get(i);
                        if (info instanceof RdpHandler) {
                            try {
                                showMessge(Information.ERROR_GENERAL, RESTARTING_MONITOR_AGENT_MSG);
                            } catch (IOException e) {
                            }
                            try {
                                // Short pause between the message and the agent restart.
                                Thread.sleep(40);
                            } catch (InterruptedException ex) {
                            }
                            ((RdpHandler) info).runMonitorAgent();
                            break;
                        }
                    }
                    monitorAgentKeepAliveTimer.cancel();
                    monitorAgentKeepAliveTimer.purge();
                    monitorAgentKeepAliveTimer = null;
                }
            }
        };
        this.monitorAgentKeepAliveTimer.schedule(task, MONITOR_AGENT_KEEP_ALIVE_TIMER_OFFSET, MONITOR_AGENT_MAX_MSG_INTERVAL);
    }

    /**
     * A timer that was never started or has already stopped is left alone; both fields end as
     * null.
     */
    public void stopMonitorAgentTimer() {
        if (this.monitorAgentHandshakeTimer != null) {
            this.monitorAgentHandshakeTimer.cancel();
            this.monitorAgentHandshakeTimer.purge();
            this.monitorAgentHandshakeTimer = null;
        }
        if (this.monitorAgentKeepAliveTimer != null) {
            this.monitorAgentKeepAliveTimer.cancel();
            this.monitorAgentKeepAliveTimer.purge();
            this.monitorAgentKeepAliveTimer = null;
        }
    }

    /**
     * Unlike processMonitorAgentData, this does not check level or record, so callers must only
     * use it while a recording is active. It records from the current position to the end.
     */
    public void recordMonitorAgentData(DataView data) throws IOException {
        int len = data.getEnd() - data.getPosition();
        record.add(new RecordingObj(72, data.getData(), data.getPosition(), len));
    }

    /**
     * Payload is the operation byte, the path at two bytes per char as the size shows, and two
     * zero bytes as terminator; for the 5-char path "a.txt" that is 1 + 10 + 2 = 13 bytes.
     */
    @Override
    public void recordFileOperation(String path, int msg) {
        if (level > 0 && record != null) {
            int len = path.length();
            DataView data = new DataView(len * 2 + 2 + 1);
            data.setByte(msg);
            data.setUnicodeString(path);
            data.setByte(0);
            data.setByte(0);
            record.add(new RecordingObj(73, data.getData()));
        }
    }

    @Override
    public void recordFileRename(Path oldpath, Path newpath) {
        if (level > 0 && record != null) {
            String oldName = oldpath.toString();
            int len1 = oldName.length();
            String newName = newpath.toString();
            int len2 = newName.length();

            DataView data = new DataView(len1 * 2 + len2 * 2 + 4 + 1);
            data.setByte(2);
            data.setUnicodeString(oldName);
            data.setByte(0);
            data.setByte(0);
            data.setUnicodeString(newName);
            data.setByte(0);
            data.setByte(0);

            record.add(new RecordingObj(73, data.getData()));
        }
    }

    /**
     * Null or empty strings are skipped; unlike file operations there is no leading operation
     * byte.
     */
    public void recordPrintOpt(String optString) {
        if (level > 0 && record != null && optString != null && optString.length() > 0) {
            int strLen = optString.length();
            DataView data = new DataView(2 + strLen * 2);
            data.setUnicodeString(optString);
            data.setByte(0);
            data.setByte(0);
            record.add(new RecordingObj(74, data.getData()));
        }
    }

    /**
     * Synchronized with removeChild. The existing sessions are told about the join before info is
     * added. The plugin manager and shadowing plugin are each checked for null before onJoin is
     * called.
     */
    public synchronized void addChild(T info) {
        sendSessionJoin(info);
        this.children.add(info);
        if (parent == null && info.isJoinedSession() == false) {
            this.parent = info;
        } else {
            ManagerInterface mi = Config.getInstance().getPluginManager();
            ShadowingInterface si;
            if (mi != null && (si = mi.getShadowingPlugin()) != null) {
                si.onJoin(info);
            }
            logger.info("Session " + info.getNumericId() + " joined");
        }
    }

    /**
     * The "3E2" notice is built and sent to the remaining sessions even when info was not in the
     * list. Removing the parent only clears parent; onExit and the log line apply to joined
     * sessions alone.
     */
    public synchronized void removeChild(T info) {
        String json = AbstractSessionHandler.sessionInfo2Json(info, true);
        String msg;
        // 3E2 = session left
        msg = "3E2" + json;
        if (children.contains(info)) {
            children.remove(info);
            if (info != parent) {
                ManagerInterface mi = Config.getInstance().getPluginManager();
                ShadowingInterface si;
                if (mi != null && (si = mi.getShadowingPlugin()) != null) {
                    si.onExit(info);
                }
                logger.info("Session " + info.getNumericId() + " stop joining");
            } else {
                parent = null;
            }
        }
        // Runs after the removal, so the departing session gets no notice.
        for (int i = children.size(); i > 0; ) {
            try {
                children.get(--i).getOutput().send(msg);
            } catch (IndexOutOfBoundsException ignored) {
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Returns a new list in reverse order of addition; changes to it do not affect the sessions.
     */
    public List<SessionInformation> getChildren() {
        ArrayList<SessionInformation> l = new ArrayList<SessionInformation>();
        for (int i = children.size() - 1; i >= 0; i--) {
            try {
                l.add(children.get(i));
            } catch (Throwable ex) {
            }
        }
        return l;
    }

    /**
     * Same reverse copy, keeping only sessions that report isJoinedSession.
     */
    public List<SessionInformation> getJoinedChildren() {
        ArrayList<SessionInformation> l = new ArrayList<SessionInformation>();
        SessionInformation info;
        for (int i = children.size() - 1; i >= 0; i--) {
            try {
                info = children.get(i);
                if (info.isJoinedSession()) {
                    l.add(info);
                }
            } catch (Throwable ex) {
            }
        }
        return l;
    }

    public T getParent() {
        return parent;
    }

    /**
     * Get the very first active connection, or just first internal connection.
     */
    public synchronized T getFirstChild() {
        T ret = null;
        T info;
        int size = children.size();
        if (size == 0) {
            return null;
        }
        for (int i = 0; i < size; i++) {
            info = children.get(i);
            switch (info.getAliveStatus()) {
                case 1:
                    return info;
                case 2:
                    if (ret == null) {
                        ret = info;
                    }
                    break;
                default:
                    break;
            }
        }
        if (ret == null) {
            ret = children.get(0);
        }
        return ret;
    }

    /**
     * True as soon as more than one session is attached.
     */
    public boolean isShadowing() {
        if (children.size() > 1) {
            return true;
        }
        return false;
    }

    @Override
    public void showMessge(int messageId, String data) throws IOException {
        sendMessage(new Message(Message.TYPE_ERROR, messageId, data));
    }

    /**
     * removeChild is also synchronized, and Java monitors are reentrant, so calling it inside this
     * loop does not block.
     */
    public synchronized void sendMessage(Message data) {
        for (int i = children.size() - 1; i >= 0; i--) {
            try {
                children.get(i).getOutput().sendMessage(data);
            } catch (IndexOutOfBoundsException ignored) {
            } catch (Throwable ex) {
                removeChild(children.get(i));
            }
        }
    }

    /**
     * True if any session differs from info by reference; with a null info it is true whenever the
     * list is not empty.
     */
    public synchronized boolean hasMore(T info) {
        int size = children.size();
        for (int i = 0; i < size; i++) {
            if (children.get(i) != info) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
        if (isClosed) {
            return;
        }
        isClosed = true;
        level = 0;
        if (paused) {
            resume();
        }
        stopRecording();
        try {
            // The try encloses the whole loop, so an exception from one session's exit ends the
            // loop; the list is cleared either way.
            for (int i = children.size() - 1; i >= 0; i--) {
                children.get(i).exit();
            }
        } catch (Throwable ex) {
        }
        children.clear();
    }

    /**
     * buf is recorded as is, then a 16-bit header is put in front before sending: the 11-byte
     * mouse message becomes 13 bytes. Each session except info gets it, and a session whose send
     * fails is removed.
     */
    private void sendInputToClient(byte[] buf, T info) throws IOException {
        if (level > 0 && record != null) {
            record.add(new RecordingObj(60, buf));
        }
        byte[] msg = new byte[buf.length + 2];
        DataUtil.setLittleEndian16(msg, 0, 60);
        System.arraycopy(buf, 0, msg, 2, buf.length);
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i) != info) {
                try {
                    children.get(i).getOutput().send(msg, 0, msg.length);
                } catch (Throwable ex) {
                    removeChild(children.get(i));
                }
            }
        }
    }

    /**
     * pause forward data to client until resume() is called.
     */
    public void pause() {
        // Only sets the flag; blocking happens when forwarding code calls checkPauseStatus.
        paused = true;
    }

    public void resume() {
        // Cleared before notifyAll so woken threads see false and leave their wait loop.
        paused = false;
        synchronized (pauseObj) {
            pauseObj.notifyAll();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * The while loop sends a thread back to waiting after any wakeup while paused is still true;
     * an interrupt is swallowed and the thread keeps waiting.
     */
    protected void checkPauseStatus() {
        synchronized (pauseObj) {
            while (paused) {
                try {
                    pauseObj.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    // ---------------- Methods for subclass or interface ---------------

    public abstract void onReset(int width, int height, int scale, int rotation, boolean immediate) throws IOException;

    @Override
    public void fileList(String path) throws IOException {
        send("3A5" + path);
    }

    @Override
    public void closeFile(int handleId) throws IOException {
        send("3A4" + handleId);
    }

    @Override
    public void reqFile(int handleId, long offset, long length) throws IOException {
        // Example: reqFile(7, 0, 4096) sends "3A27\t0\t4096".
        send("3A2" + handleId + '\t' + offset + '\t' + length);
    }

    @Override
    public void openFile(int handleId, String name, long size) throws IOException {
        send("3A1" + handleId + '\t' + name + '\t' + size);
    }

    @Override
    public void readyToDownload(String name, String tarFile) throws IOException {
        send("3A9" + name + '\t' + tarFile);
    }

    /**
     * Builds an 8-byte message with 0x92 at byte 0, byte 1 left zero, 5 at byte 2, flag at byte 3
     * and value as little-endian 32 bits at bytes 4 to 7, sent to every session.
     */
    public void sendServerCapability(byte flag, int value) throws IOException {
        byte[] message = new byte[8];
        message[0] = (byte) 0x92;
        // len
        message[2] = (byte) 5;
        // flag
        message[3] = flag;
        DataUtil.setLittleEndian32(message, 4, value);
        send(message, 0, 8, null);
    }

    /**
     * A 7-byte message with flags at bytes 3 to 6; the session whose numeric id equals sourceId is
     * skipped so the status is not sent back to where it came from. A failed send removes that
     * session.
     */
    public synchronized void sendKeyboardStatus(int flags, int sourceId) throws IOException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Update lock key flags:" + flags + " from " + sourceId);
        }
        byte[] buf = new byte[7];
        buf[0] = (byte) 0x92;
        // total len
        buf[2] = (byte) 6;
        // flags
        DataUtil.setLittleEndian32(buf, 3, flags);
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                try {
                    SessionInformation info = children.get(i);
                    if (info.getNumericId() != sourceId) {
                        ((OutputSource) info).getOutput().send(buf, 0, buf.length);
                    }
                } catch (IndexOutOfBoundsException ignored) {
                } catch (Throwable ex) {
                    removeChild(children.get(i));
                }
            }
        }
    }
}
