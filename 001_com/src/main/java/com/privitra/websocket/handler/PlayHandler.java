/*
 * Relays playback commands from a websocket client to a PlayerThread and supplies that thread with
 * its media stream. processHandShake keeps the parameters and starts the thread. onText then reads
 * a two-hex-digit header and changes the thread's fields (paused, looping, seekTime, seeking,
 * playing), which the thread shares with this handler. getInputStream prefers a player plugin from
 * the plugin manager; without one it opens the file named by the "f" parameter under the web root.
 * Messages go to the client with a "1A" prefix.
 */
package com.privitra.websocket.handler;

import com.privitra.PlayerThread;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.PlayerInterface;
import com.privitra.gateway.plugin.StreamInfo;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.file.PathTool;
import com.privitra.websocket.Message;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

public class PlayHandler extends AbstractHandler implements PlayerInterface {

    final static int CMD_PLAY_INFO = 0;
    final static int CMD_DURATION = 1;
    private final static int CMD_SCAN_STATUS = 2;

    /**
     * These carry the same values as the case labels in onText, which uses the literals directly.
     */
    private final static int CMD_PAUSE = 0xf2;
    private final static int CMD_PLAY = 0xf3;
    private final static int CMD_SCAN = 0xf4;

    public final static int STATUS_PAUSE = 0;
    public final static int STATUS_RESUME = 1;
    public final static int STATUS_RESTART = 2;

    private static final Logger logger = Logger.getLogger(PlayHandler.class.getName());
    

    /**
     * Writes a "3D"-prefixed JSON object of type CMD_SCAN_STATUS; status 1 with warn false gives
     * 3D{"type":2,"status":1,"warn":false}.
     */
    public static String commandStatausToJson(int status, boolean warn) {
        StringBuilder sb = new StringBuilder();
        sb.append("3D{\"type\":").append(CMD_SCAN_STATUS)
                .append(",\"status\":").append(status)
                .append(",\"warn\":").append(warn)
                .append("}");
        return sb.toString();
    }

    /**
     * Set by processHandShake, so onText ignores every command that arrives before the handshake.
     */
    private PlayerThread player;

    @Override
    public void onText(String data) throws Exception {

        // Parsed before the player check, so a message shorter than two characters makes substring
        // throw even when no player exists.
        int header = NumberUtil.parseHexInt(data.substring(0, 2));

        if (player == null) {
            return;
        }
        switch (header) {
            case 0xf2:
                // Pausing only sets the flag and sends no signal to the thread.
                player.paused = true;
                break;
            case 0xf3:
                PlayerThread playerThread = player;
                playerThread.paused = false;
                // paused is cleared before notifyAll, so a thread waiting on pauseLock sees it
                // false when it wakes.
                synchronized (playerThread.pauseLock) {
                    playerThread.pauseLock.notifyAll();
                }
                break;
            case 0xf4:
                int percent = -1;
                boolean loop;
                int pos;
                // A scan message has the loop flag as its third character and an optional percent
                // after a tab; "f41\t25" turns looping on and seeks to 25%. Without a tab percent
                // stays -1, so only looping changes.
                if ((pos = data.indexOf("\t")) > 0) {
                    percent = NumberUtil.parseInt(data.substring(pos + 1));
                }
                loop = data.charAt(2) == '1';;
                player.looping = loop;
                if (percent >= 0) {
                    PlayerThread p = player;
                    // With a duration of 200000 and a percent of 25, position is 200000 * 0.25 =
                    // 50000, in the same units as duration.
                    long position = (long) (percent / 100.0 * p.duration);
                    // seeking backwards ends the current run
                    if (position < p.currentDuration) {
                        p.looping = true;
                        p.playing = false;
                    }
                    p.seekTime = position;
                    // A seek to 0 stores seekTime but leaves seeking false.
                    p.seeking = position > 0;
                }
                return;
            // Stop: clear playing, wait up to 500 ms for the thread to end, interrupt it if it is
            // still alive, then close the client connection.
            case 0x85:
                player.playing = false;
                try {
                    if (player.isAlive()) {
                        player.join(500);
                    }
                    if (player.isAlive()) {
                        player.interrupt();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs even when join or interrupt throws, because that exception is caught and
                // printed above.
                out.close(null, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBinaryReceived(byte[] data) {
    }

    @Override
    public void processHandShake(String src, Map<String, String> params) throws Exception {

        properties = params;
        player = new PlayerThread(this, out, params, logger);
        player.start();
    }

    @Override
    public StreamInfo getInputStream(Map<String, String> properties) {

        StreamInfo info = null;

        ManagerInterface manager = Config.getInstance().getPluginManager();
        PlayerInterface player = null;

        if (manager != null) {
            player = manager.getPlayerPlugin();
        }
        if (player == null) {
            info = new StreamInfo();
            info.name = properties.get("f");

            logger.info("Play file:" + info.name);

            Path root = Config.getInstance().getWWWRoot();
            // Path.resolve returns an absolute argument unchanged, so the client's name is made
            // relative before it is resolved against the web root.
            Path file = root.resolve(PathTool.toRelative(info.name));
            // A missing file, or an IOException while opening it, returns a StreamInfo that has
            // its name set but no input stream.
            if (Files.exists(file)) {
                try {
                    info.input = Files.newInputStream(file);
                    info.length = Files.size(file);
                } catch (IOException ex) {
                    logger.severe("Failed to get input stream from " + file.toString());
                }
            }
        } else {
            // When a player plugin exists, it supplies the stream and the local file is never
            // read.
            info = player.getInputStream(properties);
        }
        return info;
    }

    @Override
    public void showMessage(Message msg) throws IOException {
        out.send("1A" + msg.toJSON());
    }

    @Override
    public void showMessage(String src) throws IOException {
        out.send("1A" + Message.toJSON(Message.TYPE_INFO, Information.INFO_NOTIFY, src));
    }
}
