/*
 * Plays a recorded session on its own thread. It reads a 64-byte header, sends the client a JSON
 * description, then sends each recorded unit, timed by the gap between unit timestamps. The public
 * fields steer playback: paused blocks the loop on pauseLock, fastForward drops the normal sleeps,
 * seekTarget ends fast forward at a timestamp, playing stops the loop, and statusRequested makes
 * run play the stream again. Reentrantable streams are fetched fresh from the player on each pass;
 * others are kept and rewound with mark and reset.
 */
package com.privitra;

import com.privitra.gateway.client.Information;
import com.privitra.gateway.plugin.PlayerInterface;
import com.privitra.gateway.plugin.StreamInfo;
import com.privitra.gateway.plugin.StreamInfoExt;
import com.privitra.recording.DataUnit;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.handler.PlayHandler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Logger;

public final class StreamPlayer extends Thread
{

    public StreamPlayer(PlayerInterface player, OutputInterface output, Map<String, String> streamParams, Logger logger)
    {
        pauseLock = new Object();
        this.player = player;
        this.output = output;
        this.logger = logger;
        this.streamParams = streamParams;
        setName("Player");
    }

    /**
     * Plays again as long as statusRequested was set during the previous pass, sending status 2
     * first; afterwards the output and any kept stream are closed. An IOException ends the thread
     * without closing the output.
     */
    public final void run()
    {
        try
        {
            do
            {
                if(statusRequested)
                {
                    statusRequested = false;
                    output.send(PlayHandler.commandStatausToJson(2, false));
                }
                playStream();
            } while(statusRequested);
            output.close(null, null);
            if(currentInput != null)
                currentInput.close();
            if(currentStream != null)
                currentStream = null;
            logger.info("Finished playing file:" + fileName);
            return;
        }
        catch(IOException e)
        {
            return;
        }
    }

    // Reads units until one with a command code below 66 (or the end of the stream)
    private static void skipToPlayableUnit(DataUnit unit, DataInputStream stream)
    {
        do
        {
            unit.fromStream(stream);
            if(unit.data == null)
                break;
            int cmd = unit.data[0] | unit.data[1] << 8;
            if(cmd < 66)
                return;
        } while(true);
    }

    private void playStream() throws IOException
    {
        // cache true means a fresh stream on each pass; it starts true and follows the kept
        // stream's reentrantable flag.
        boolean cache = true;
        if(currentStream != null && (currentStream instanceof StreamInfoExt))
            cache = ((StreamInfoExt)currentStream).reentrantable;
        StreamInfo streamInfo = cache ? player.getInputStream(streamParams) : currentStream;
        // 64 bytes is the header read below: 4 magic, 2+2+2 for version, width and height, 1 byte,
        // 8 skipped, 8 duration, 4 flags and 33 skipped.
        if(streamInfo == null || streamInfo.length < 64L)
        {
            output.sendMessage(new Message(2, Information.ERROR_FILE_NOT_FOUND, fileName));
            output.close(null, null);
            return;
        }
        if(streamInfo instanceof StreamInfoExt)
            cache = ((StreamInfoExt)streamInfo).reentrantable;
        fileSize = streamInfo.length;
        input = streamInfo.input;
        fileName = streamInfo.name;
        playing = true;
        long file_size = fileSize;
        // A kept stream is reset to the mark set on its first pass. That mark's read limit is the
        // full stream length, so the rewind stays valid.
        DataInputStream stream = (cache || currentInput == null) ? new DataInputStream(new BufferedInputStream(input)) : currentInput;
        if(!cache)
        {
            if(currentStream != null)
                stream.reset();
            stream.mark((int)streamInfo.length);
            currentStream = streamInfo;
            currentInput = stream;
        }
        byte magic[] = new byte[4];
        stream.read(magic);
        short version = stream.readShort();
        short width = stream.readShort();
        short height = stream.readShort();
        int fontSizeOrColor = stream.read() & 0xff;
        stream.skip(8L);
        duration = stream.readLong();
        String magicStr = new String(magic);
        int xflags = stream.readInt();
        stream.skip(33L);
        boolean xterm = false;
        // RDPV and VNCV recordings report the header byte as color; any other magic is played as
        // terminal output with that byte as the font size. Bit 0 of the flags becomes isRail.
        if("RDPV".equals(magicStr) || magicStr.equals("VNCV"))
            output.send("3D{\"type\":0,\"width\":" + width + ",\"height\":" + height + ",\"color\":" + fontSizeOrColor + ",\"length\":" + duration + ",\"isPlayer\": true,\"isRail\":" + ((xflags & 1) != 0) + ",\"size\":" + file_size + ",\"version\":" + version + "}");
        else
        {
            xterm = true;
            output.send("3D{\"type\":0,\"width\":" + width + ",\"height\":" + height + ",\"fontSize\":" + fontSizeOrColor + ",\"length\":" + duration + ",\"isPlayer\": true,\"isRail\":" + ((xflags & 1) != 0) + ",\"size\":" + file_size + ",\"version\":" + version + "}");
        }
        logger.info("Playing file, name: " + streamInfo.name + " duration:" + duration);
        DataUnit unit = new DataUnit();
        DataUnit nextUnit = new DataUnit();
        // unit holds the unit about to be sent, and nextUnit is read ahead to compute the delay.
        skipToPlayableUnit(unit, stream);
        try
        {
            do
            {
                if(!playing || unit.data == null)
                    break;
                // Rechecking paused under the lock avoids waiting after the flag has already been
                // cleared.
                if(paused)
                    synchronized(pauseLock)
                    {
                        try
                        {
                            if(paused)
                                pauseLock.wait();
                        }
                        catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                long startTime = System.currentTimeMillis();
                output.send("3D{\"type\":1,\"duration\":" + unit.duration + "}");
                // Unsigned little-endian command code: bytes 0x37, 0x00 give 55.
                int cmd = (unit.data[0] & 0xff) | (unit.data[1] & 0xff) << 8;
                boolean zoomRetained = false;
                // During fast forward, command 55 units whose third byte is 1 are not sent.
                if(fastForward && cmd == 55 && unit.data[2] == 1)
                    zoomRetained = true;
                // Terminal recordings send only units whose first byte is 48, without their two
                // leading bytes.
                if(!zoomRetained)
                    if(!xterm)
                        output.send(unit.data, 0, unit.length);
                    else
                    if(unit.data[0] == 48)
                        output.send(unit.data, 2, unit.length - 2);
                skipToPlayableUnit(nextUnit, stream);
                if(nextUnit.data != null)
                {
                    // Sleep time is the gap between timestamps minus the time spent sending. Units
                    // at 1000 and 1250 with 10 ms spent sending give a wait of 240 ms.
                    int offset = (int)(System.currentTimeMillis() - startTime);
                    int delay = (nextUnit.duration - unit.duration) - offset;
                    // Swapping the two units lets the next read reuse the buffer just played.
                    DataUnit swap = unit;
                    unit = nextUnit;
                    nextUnit = swap;
                    position = unit.duration;
                    if(!fastForward)
                    {
                        if(delay > 0)
                            try
                            {
                                Thread.sleep(delay);
                            }
                            catch(InterruptedException ignored) { }
                        continue;
                    }
                    // A seek plays without any sleep until a unit reaches seekTarget, then clears
                    // the seek, leaves fast forward and sends status 1.
                    if(seekTarget > 0L)
                    {
                        if(unit.duration >= seekTarget && playing)
                        {
                            seekTarget = 0L;
                            fastForward = false;
                            output.send(PlayHandler.commandStatausToJson(1, false));
                        }
                        continue;
                    }
                    // Plain fast forward caps each wait at 20 ms.
                    if(delay > 20)
                        try
                        {
                            Thread.sleep(20L);
                        }
                        catch(InterruptedException ignored) { }
                    continue;
                }
                break;
            } while(true);
            // A stopped playback skips this final position update.
            if(playing)
                output.send("3D{\"type\":1,\"duration\":" + duration + "}");
        }
        finally
        {
            // Only a fresh stream is closed; a kept one stays open for the next rewind.
            if(cache)
                stream.close();
        }
        return;
    }

    private StreamInfo currentStream;
    private DataInputStream currentInput;
    private Logger logger;
    private PlayerInterface player;
    /**
     * Cleared to stop playback; it is checked before each unit.
     */
    public boolean playing;
    public volatile boolean paused;
    public volatile boolean fastForward;
    public volatile boolean statusRequested;
    public volatile long seekTarget;
    public long duration;
    /**
     * Timestamp of the unit about to be sent.
     */
    public int position;
    private String fileName;
    private InputStream input;
    private long fileSize;
    private OutputInterface output;
    public Object pauseLock;
    private Map<String, String> streamParams;
}
