/*
 * Streams a recorded session to a websocket client, paced by the timestamps in the recording.
 * processHandShake stores the connection properties and starts a PlaybackThread. The thread gets a
 * StreamInfo through getInputStream, from the player plugin or from a file under the web root. It
 * parses a 64-byte header, sends a "3D" type 0 description, then sends each data unit after a type
 * 1 position message. onText runs on the socket side and steers the thread only through shared
 * flags and pauseLock: close, pause, resume and seek. A seek behind the current frame sets
 * restart, so the thread's do-while loop plays again from the start.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.PlayerInterface;
import com.privitra.gateway.plugin.StreamInfo;
import com.privitra.gateway.plugin.StreamInfoExt;
import com.privitra.websocket.Message;
import com.privitra.websocket.handler.AbstractHandler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The handler passes itself to the thread as the PlayerInterface, so the thread's stream requests
 * come back to getInputStream below.
 */
public class PlaybackHandler extends AbstractHandler implements PlayerInterface {
    private static final Logger logger = Logger.getLogger(PlaybackHandler.class.getName());
    /**
     * Name of the last stream obtained; it is used in the not-found error and in the final log
     * line.
     */
    private String fileName;
    private PlaybackThread playbackThread;

    @Override
    public void onText(String message) throws Exception {
        // The first two characters are a hex action code: "85" is 133 (close), "F2" is 242, "F3"
        // is 243 and "F4" is 244.
        int action = Integer.parseInt(message.substring(0, 2), 16);
        // Messages arriving before processHandShake has created the thread are ignored once the
        // code is parsed.
        if (playbackThread == null) return; // no playback thread created
        switch (action) {
            case 133: // close
                // Clearing playing ends the frame loop at its next check; the thread gets up to
                // 500 ms to finish, is interrupted if still alive, and then the socket is closed.
                playbackThread.playing = false;
                try {
                    if (playbackThread.isAlive()) {
                        playbackThread.join(500);
                    }
                    if (playbackThread.isAlive())
                        playbackThread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                out.close(null, null);
                break;
            case 242: // pause
                // The thread reads this flag before each frame and then waits on pauseLock.
                playbackThread.paused = true;
                break;
            case 243: // resume
                playbackThread.paused = false;
                // paused is cleared before the notify, so a thread that has not yet reached wait()
                // sees false inside the lock and does not block.
                synchronized (playbackThread.pauseLock) {
                    playbackThread.pauseLock.notifyAll();
                }
                break;
            case 244: // seek
                int pos = 0;
                // Format: the third character '1' enables seeking and a percentage follows a tab,
                // e.g. "F41\t50" seeks to half the duration; without a tab the position is 0.
                int p = message.indexOf("\t");
                if (p > 0) {
                    pos = Integer.parseInt(message.substring(p + 1));
                }
                playbackThread.seek(message.charAt(2) == '1', pos);
                break;
        }
    }

    @Override
    public void onBinaryReceived(byte[] data) {
    }

    @Override
    public void processHandShake(String target, Map<String, String> properties) throws Exception {
        // The properties are stored before the thread starts because the thread passes them to
        // getInputStream.
        this.properties = properties;

        playbackThread = new PlaybackThread(this);
        playbackThread.start();
    }

    @Override
    public StreamInfo getInputStream(Map<String, String> properties) {
        ManagerInterface mi = Config.getInstance().getPluginManager();
        PlayerInterface pi = null;
        if (mi != null) {
            pi = mi.getPlayerPlugin();
        }

        StreamInfo si;
        // Without a player plugin, the "f" property names a file relative to the web root.
        if (pi == null) {
            si = new StreamInfo();
            si.name = properties.get("f");
            logger.info("Play file:" + si.name);
            String wwwRoot = Config.getInstance().getWWWRoot().toAbsolutePath().toString();
            File file = new File(wwwRoot, si.name);
            // A path outside the root or a missing file leaves the StreamInfo without input, and
            // the thread then reports the file as not found.
            if (isInsideRoot(wwwRoot, file) && file.exists()) {
                try {
                    si.input = new FileInputStream(file);
                    si.length = file.length();
                } catch (FileNotFoundException e) {
                    //can't arrive here
                }
            }
        } else { // designed as plugin
            si = pi.getInputStream(properties);
        }
        if (si != null) {
            fileName = si.name;
        }
        return si;
    }

    // keeps requested file names from leaving the web root
    private static boolean isInsideRoot(String root, File file) {
        try {
            // Both paths are normalized so that ".." segments are resolved before the element-wise
            // prefix test; e.g. root /srv/www with the name "../etc/x" gives /srv/etc/x, which is
            // rejected.
            Path rootPath = new File(root).toPath().toAbsolutePath().normalize();
            return file.toPath().toAbsolutePath().normalize().startsWith(rootPath);
        } catch (RuntimeException e) {
            // Runtime failures, such as an invalid path string, count as outside the root.
            return false;
        }
    }

    public static String buildStatusMessage(int status, boolean warn) {
        // The thread sends status 2 when a restart begins and status 1 when a seek reaches its
        // target.
        return "3D{\"type\":2,\"status\":" + status + ",\"warn\":" + warn + "}";
    }

    /**
     * Reads the recording and sends frames on its own thread; onText changes the volatile flags,
     * paused and pauseLock to steer it.
     */
    final class PlaybackThread extends Thread {
        private PlayerInterface player;

        private StreamInfo streamInfo;
        private InputStream inputStream;
        private DataInputStream stream;
        private long fileSize;
        /**
         * Timestamp in ms of the frame that will be sent next; seek compares its target with it.
         */
        int currentFrameTime;

        volatile boolean paused;
        /**
         * Cleared by close and by a backward seek to leave the frame loop.
         */
        boolean playing;
        volatile boolean seeking;
        volatile boolean restart;
        volatile long seekTarget;

        long duration;
        Object pauseLock = new Object();

        PlaybackThread(PlayerInterface player) {
            this.setName("Player");
            this.player = player;
        }

        @Override
        public final void run() {
            try {

                do {
                    // Set by a backward seek; the loop has been left, and the status message
                    // announces the replay.
                    if (restart) {
                        restart = false;
                        out.send(buildStatusMessage(2, false));
                    }
                    StreamInfo si;
                    boolean newStream = true;
                    // A previous StreamInfoExt whose reentrantable flag is false is reused; in
                    // every other case the player is asked for a new stream.
                    if (streamInfo == null || !(streamInfo instanceof StreamInfoExt)) {
                        newStream = true;
                    } else {
                        newStream = ((StreamInfoExt) streamInfo).reentrantable;
                    }
                    if (newStream) {
                        si = player.getInputStream(properties);
                    } else {
                        si = streamInfo;
                    }
                    // The header is 4+2+2+2+1+8+8+4+33 = 64 bytes; after continue the loop runs
                    // again only if restart is set.
                    if (si == null || si.length < 64) { // file length must be great than 64 (the header length)
                        out.sendMessage(new Message(2,
                                Information.ERROR_FILE_NOT_FOUND, fileName));
                        out.close(null, null);
                        continue;
                    }
                    if (si instanceof StreamInfoExt) {
                        newStream = ((StreamInfoExt) si).reentrantable;
                    }

                    fileSize = si.length;
                    inputStream = si.input;

                    DataInputStream in;
                    playing = true;
                    int width, height;
                    long size = fileSize;

                    if (newStream || stream == null) {
                        in = new DataInputStream(new BufferedInputStream(inputStream));
                    } else {
                        in = stream;
                    }
                    // A reused stream is reset to the mark from the previous pass, then marked
                    // again with the whole length as read limit, so the next reset returns to the
                    // header.
                    if (!newStream) {
                        if (streamInfo != null) {
                            in.reset();
                        }
                        in.mark((int) si.length);
                        streamInfo = si;
                        stream = in;
                    }

                    byte[] header = new byte[4];
                    in.read(header);
                    short version = in.readShort();
                    width = in.readShort();
                    height = in.readShort();
                    // One byte: the font size for other recordings, the colour depth for RDPV and
                    // VNCV, as the two JSON variants below show.
                    int colorOrFontSize = in.read() & 0xff;
                    in.skip(8);
                    duration = in.readLong();
                    String headerStr = new String(header);
                    int flags = in.readInt();
                    in.skip(33);
                    boolean isRdp = "RDPV".equals(headerStr);
                    if (!isRdp && !headerStr.equals("VNCV")) {
                        out.send("3D{\"type\":0,\"width\":" + width + ",\"height\":" + height + ",\"fontSize\":" + colorOrFontSize + ",\"length\":"
                                + duration + ",\"isPlayer\": true,\"isRail\":" + ((flags & 0x01) != 0) + ",\"size\":" + size + ",\"version\":" + version + "}");
                    } else {
                        out.send("3D{\"type\":0,\"width\":" + width + ",\"height\":" + height + ",\"color\":" + colorOrFontSize + ",\"length\":"
                                + duration + ",\"isPlayer\": true,\"isRail\":" + ((flags & 0x01) != 0) + ",\"size\":" + size + ",\"version\":" + version + "}");
                    }

                    logger.info("Playing file, name: " + si.name + " duration:" + duration);
                    // Two units are swapped each round: previous is the frame to send and du reads
                    // ahead, and the timestamp gap between them sets the delay.
                    DataUnit previous = new DataUnit();
                    DataUnit du = new DataUnit();
                    previous.readFrom(in);
                    boolean seekPoint;
                    try {
                        while (playing && previous.data != null) {
                            // deal with pause
                            if (paused) {
                                // paused is checked again under the lock, so a resume between the
                                // first check and wait() is not missed.
                                synchronized (pauseLock) {
                                    try {
                                        if (paused)
                                            pauseLock.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            long startTime = System.currentTimeMillis();
                            out.send("3D{\"type\":1,\"duration\":" + previous.durationMs + "}");
                            // while seeking, frames with action 55 and first value 1 are not sent
                            int action = (previous.data[0] & 0xff) | ((previous.data[1] & 0xff) << 8);
                            // A frame is sent unless seeking is on, its action is 55 and its third
                            // byte is 1.
                            seekPoint = !seeking || action != 55 || previous.data[2] != 1;
                            if (seekPoint) {
                                // RDP recordings send the whole unit; others drop the two-byte
                                // action code.
                                if (isRdp)
                                    out.send(previous.data, 0, previous.length);
                                else
                                    out.send(previous.data, 2, previous.length - 2); // skip action code
                            }
                            du.readFrom(in);
                            if (du.data == null) break;
                            // Time spent sending is subtracted from the gap, e.g. timestamps 1000
                            // and 1040 with 15 ms of sending give a 25 ms sleep.
                            int sleepTime = (int) (System.currentTimeMillis() - startTime);
                            int time = du.durationMs - previous.durationMs - sleepTime;
                            DataUnit swap = previous;
                            previous = du;
                            du = swap;
                            currentFrameTime = previous.durationMs;
                            if (!seeking) {
                                if (time > 0) {
                                    try {
                                        Thread.sleep(time);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            } else {
                                // Seeking forward sends frames without delay until the timestamp
                                // reaches the target, then reports status 1, e.g. 50% of 600000 ms
                                // gives 300000.
                                if (seekTarget > 0) {
                                    if (previous.durationMs >= seekTarget && playing) {
                                        seekTarget = 0;
                                        seeking = false;
                                        out.send(buildStatusMessage(1, false));
                                    }
                                } else {
                                    // While seeking with no positive target, such as a seek to 0%,
                                    // frames whose gap exceeds 20 ms are sent 20 ms apart.
                                    if (time > 20) try {
                                        Thread.sleep(20);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                        }

                        // playing is still true only when the data ran out rather than being
                        // stopped, so the total duration is sent as the final position.
                        if (playing) { // playback finished
                            out.send("3D{\"type\":1,\"duration\":" + duration + "}");
                        }
                    } finally {
                        // Only a freshly opened stream is closed; a reused one stays open for the
                        // next reset.
                        if (newStream) in.close();
                    }
                } while (restart);
                // After the last pass the socket and any retained stream are closed.
                out.close(null, null);
                if (stream != null) {
                    stream.close();
                }
                if (streamInfo != null) {
                    streamInfo = null;
                }
                logger.info("Finished playing file:" + fileName);
            } catch (IOException e) {
                // An IOException ends the thread here without the close steps above.
                return;
            }

        }

        void seek(boolean enable, int percent) {
            seeking = enable;
            // E.g. 25% of an 80000 ms recording gives 20000; a target behind currentFrameTime
            // stops the loop and sets restart, so playback starts again and seeks forward from the
            // start.
            long target = (long) ((percent / 100.0) * duration);
            if (target < currentFrameTime) {
                restart = true;
                playing = false;
            }
            seekTarget = target;
        }
    }
}
