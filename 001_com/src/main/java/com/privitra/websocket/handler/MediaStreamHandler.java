/*
 * Streams a media file from the configured web root to the client, frame by frame. The handshake
 * resolves the file named by the f parameter inside the root and feeds it to a NalUnitParser,
 * which calls onFrame back with each frame. Each frame slice is sent on the socket, and a send
 * failure leads to onFinished, which closes the output. Most session-handler methods return null,
 * false or nothing, as this handler keeps no user, config or runner.
 */
package com.privitra.websocket.handler;

import com.privitra.FrameListener;
import com.privitra.NalUnitParser;
import com.privitra.ResultHolder;
import com.privitra.FileStreamType;
import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.connection.User;
import com.privitra.tools.file.PathTool;
import com.privitra.websocket.general.Runner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

public class MediaStreamHandler extends AbstractSessionHandler implements FrameListener{

    @Override
    public int getSessioinType() {
        return 5;
    }

    @Override
    public User getUser() {
        return null;
    }

    @Override
    public SessionConfig getConfig() {
        return null;
    }

    @Override
    public String getRecordingFile() {
        return null;
    }

    @Override
    public void startRecording(String email, int id, long startTime) {
    }

    @Override
    public void onBinaryReceived(byte[] msg) throws Exception {
    }

    @Override
    public Runner getRunner() {
        return null;
    }

    @Override
    public ResultHolder getCopyToText(String data, int index) {
        return null;
    }

    @Override
    public String toJsonTableRow() {
        return null;
    }

    @Override
    public String getProtocol() {
        return "MEDIA";
    }

    @Override
    public boolean getFileStream(OutputStream stream, String locatePath) {
        return false;
    }

    @Override
    public FileStreamType getFileStreamType(String locatePath) {
        return null;
    }

    @Override
    public void processHandShake(String auth, Map<String, String> params) throws Exception {
        String fn = params.get("f");
        // A missing file name is reported as FileNotFoundException with the text "null".
        if(fn==null) throw new FileNotFoundException("null");

        Path root = Config.getInstance().getWWWRoot().toAbsolutePath().normalize();
        Path path = root.resolve(fn).normalize();
        // The name is resolved and normalised before the prefix check; example: root /srv/www and
        // f="../etc/x" give /srv/etc/x, which does not start with the root and is rejected.
        if(!path.startsWith(root))
            throw new FileNotFoundException("Invalid path");

        NalUnitParser nalParser = new NalUnitParser(this);
        // The input stream is closed when parse returns or throws.
        try(InputStream in = Files.newInputStream(path, StandardOpenOption.READ)){
            nalParser.parse(in);
        }
    }

    @Override
    public void onText(String msg) throws Exception {
    }

    @Override
    public void onFrame(byte[] data, int from, int frameEndIdx) {
        try{
            System.out.println("fromIdx:"+from+" frameEndIdx:"+frameEndIdx);
            // frameEndIdx is an exclusive end index; example: from 100 and frameEndIdx 350 send
            // 250 bytes starting at offset 100.
            out.send(data, from, (frameEndIdx-from));
        }catch(IOException e){
            // A failed send closes the output.
            this.onFinished();
        }
    }

    @Override
    public void onFinished() {
        out.close(null, null);
    }

    @Override
    public void onStart() {
    }

    @Override
    public boolean isJoinedSession() {
        return false;
    }

    @Override
    protected String getLoggedinUserName() {
        return null;
    }

    @Override
    public Path getFile(String fileName) {
        return null;
    }

    @Override
    protected String getExtraJson() {
        return null;
    }
}
