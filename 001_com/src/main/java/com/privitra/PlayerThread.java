/*
 * Replays a recorded session over an output connection on its own thread. playStream opens the
 * recording from the player source, reads its fixed header and announces the session as a JSON
 * message. It then sends each playable data unit, sleeping between units so they arrive at their
 * recorded time offsets. Other threads steer playback through the public fields: pause and resume
 * through paused and pauseLock, fast-forward through seeking and seekTime, replay through looping,
 * and stop by clearing playing. run repeats playStream while looping is set and closes the output
 * when done.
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

public final class PlayerThread extends Thread {
    private PlayerInterface playerSource;
    /**
     * Set to play the recording once more after the current pass; run clears it before each
     * replay.
     */
    public volatile boolean looping;
    public volatile boolean seeking,paused;
    public boolean playing;
    /**
     * Offset to fast-forward to while seeking is set; 0 means seeking with no target, which only
     * shortens the waits.
     */
    public volatile long seekTime;
    /**
     * A paused player waits on this monitor, so resuming needs paused cleared and a notify on this
     * lock.
     */
    public Object pauseLock = new Object();
    private long fileSize;
    public long duration;
    private Map<String,String> streamParams;
    private StreamInfo currentStream;
    private DataInputStream dataStream;
    private Logger logger;
    /**
     * Offset of the unit about to be sent, updated as playback advances.
     */
    public int currentDuration;

    private OutputInterface output;
    private String fileName;
    private InputStream inputStream;

    public PlayerThread(PlayerInterface playerSource, OutputInterface ou,Map<String,String> streamParams,Logger logger){
        setName("Player");
        this.playerSource = playerSource;
        this.output = ou;
        this.logger = logger;
        this.streamParams = streamParams;
    }
    @Override
    public final void run(){
        try{
            do{
                // On a replay the client first gets status 2, and the flag is cleared so that each
                // request plays one extra pass.
                if(this.looping){
                    this.looping = false;
                    output.send(PlayHandler.commandStatausToJson(2, false));
                }
                playStream();
            }while(this.looping);

            output.close(null,null);
            if(dataStream != null) dataStream.close();
            if(currentStream != null) {
                currentStream = null;
            }
            logger.info("Finished playing file:"+fileName);
        }catch (IOException e){
            //ignore
        }
    }
    /**
     * Reads units until the end of the stream (data null) or the first unit whose little-endian
     * type in bytes 0–1 is below 0x42, a unit to play. Types from 0x42 on (recorded input, file
     * operations) are dropped.
     */
    private static void skipNonControlUnits(DataUnit drawUnit,DataInputStream input){
        while(true){
            drawUnit.fromStream(input);
            if (drawUnit.data==null){
                break;
            }
            final int type = drawUnit.data[0] | (drawUnit.data[1]<<8);
            if(type < 0x42){
                break;
            }
        }
    }
    private void playStream() throws IOException {
        long length;
        boolean reentrant = true;
        // Whether to reopen depends on the stream kept from the previous pass; the first pass
        // always opens one.
        if(currentStream != null && currentStream instanceof StreamInfoExt){
            reentrant = ((StreamInfoExt)currentStream).reentrantable;
        }
        // a non-reentrant stream is kept and rewound with mark/reset instead of being reopened
        StreamInfo si = reentrant ? playerSource.getInputStream(this.streamParams) : currentStream;
        // 64 bytes is the size of the header read below: 4+2+2+2+1+8+8+4+33.
        if(si == null || si.length < 64){
            output.sendMessage(new Message(2, Information.ERROR_FILE_NOT_FOUND,fileName));
            output.close(null,null);
            return;
        }
        if(si instanceof StreamInfoExt){
            reentrant = ((StreamInfoExt)si).reentrantable;
        }
        this.fileSize = si.length;
        this.inputStream = si.input;
        this.fileName = si.name;
        this.playing = true;
        length = this.fileSize;

        DataInputStream input = (!reentrant && dataStream != null)?dataStream:new DataInputStream(new BufferedInputStream(this.inputStream));
        // The mark covers the whole stream, so the reset on the next pass returns to the header.
        if(!reentrant){
            if(currentStream != null)input.reset();
            input.mark((int)si.length);
            currentStream = si;
            dataStream = input;
        }

        byte [] magic = new byte[4];
        input.read(magic);
        short version = input.readShort();
        short width = input.readShort();
        short height = input.readShort();
        int c = ((int)input.read())&0xFF;
        input.skip(8);
        this.duration = input.readLong();
        String header = new String(magic);
        int options = input.readInt();
        input.skip(33);
        final boolean isRDPV = "RDPV".equals(header);
        boolean isWebRec = false;
        // Headers other than RDPV or VNCV are web recordings: the fifth field is reported as
        // fontSize instead of color, and only units whose first byte is 0x30 are sent, without
        // their two type bytes.
        if(!isRDPV && !header.equals("VNCV"))
        {
            isWebRec = true;
            output.send("3D{\"type\":0,\"width\":"+width+",\"height\":"+height+",\"fontSize\":"+c+",\"length\":"+duration+",\"isPlayer\": true,\"isRail\":"+((options & 0x01) != 0)+",\"size\":"+length+",\"version\":"+version+"}");
        }
        else
        {
            output.send("3D{\"type\":0,\"width\":"+width+",\"height\":"+height+",\"color\":"+c+",\"length\":"+duration+",\"isPlayer\": true,\"isRail\":"+((options & 0x01) != 0)+",\"size\":"+length+",\"version\":"+version+"}");
        }
        logger.info("Playing file, name: "+si.name+" duration:"+duration);
        DataUnit dataUnit = new DataUnit();
        DataUnit last = new DataUnit();

        // Two units alternate as current and next, so the next unit's offset is known before
        // sleeping and no unit object is allocated per step.
        DataUnit currentUnit = dataUnit;
        DataUnit nextUnit = last;
        skipNonControlUnits(currentUnit,input);
        try{
            while(playing && currentUnit.data != null){
                // paused is checked again under the lock so the thread does not wait once it has
                // already been cleared.
                if (this.paused) {
                    synchronized (this.pauseLock) {
                        try {
                            if (this.paused)
                                pauseLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                long start = System.currentTimeMillis();
                output.send("3D{\"type\":1,\"duration\":"+currentUnit.duration+"}");
                int type = (currentUnit.data[0]&0xFF) | ((currentUnit.data[1]&0xFF)<<8);
                // While seeking, units of type 0x37 whose third byte is 1 are not sent; every
                // other unit is sent, and in either case the duration message goes first.
                if(!this.seeking || type != 0x37 || currentUnit.data[2] != 1){
                    if (isWebRec == false)
                    {
                        output.send(currentUnit.data, 0, currentUnit.length);
                    }
                    else
                    {
                        if (currentUnit.data[0]==0x30)
                        {
                            output.send(currentUnit.data, 2, currentUnit.length-2);
                        }
                    }
                }

                skipNonControlUnits(nextUnit,input);

                if(nextUnit.data == null){
                    break;
                }
                // Wait time is the gap between the two units' offsets minus the time spent
                // sending; e.g. offsets 1000 and 1250 with 30 ms spent give 220 ms, and a negative
                // result means no sleep.
                int sleepTime = (int)(System.currentTimeMillis()-start);
                sleepTime = (nextUnit.duration - currentUnit.duration) - sleepTime;

                DataUnit temp = currentUnit;
                currentUnit = nextUnit;
                nextUnit = temp;

                this.currentDuration = currentUnit.duration;
                if(!this.seeking){
                    if(sleepTime > 0)try{
                        Thread.sleep(sleepTime);
                    }catch (InterruptedException e){
                        //ignore interrupts
                    }
                }else{
                    // With a target, units are sent without pauses until one reaches seekTime,
                    // then the seek ends and status 1 is reported; without a target, gaps above 20
                    // ms are cut to 20 ms and shorter ones skipped.
                    if(this.seekTime > 0){
                        if(currentUnit.duration >= this.seekTime && this.playing){
                            this.seekTime = 0;
                            this.seeking = false;
                            output.send(PlayHandler.commandStatausToJson(1, false));
                        }
                    }else if (sleepTime > 20){
                        try{
                            Thread.sleep(20);
                        }catch (InterruptedException e){
                            //ignore interrupts
                        }
                    }
                }
            }
            // A pass that reached the end while still playing reports the full duration as the
            // last position.
            if(this.playing)output.send("3D{\"type\":1,\"duration\":"+duration+"}");
        }finally{
            // A non-reentrant stream stays open so the next pass can reset it.
            if(reentrant)input.close();
        }
    }


}
