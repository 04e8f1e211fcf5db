/*
 * Runs one SSH terminal session for a browser client on its own thread. run checks the port,
 * connects and authenticates through SSHWrapper, opens a shell and then passes each chunk of
 * server output to the session's processor until the stream ends or exit is called. Keystrokes
 * come back through sendResponse, which can hold them to a command allow-list. Authentication
 * prompts are sent to the client, and the thread waits on cfg as a monitor until addAnswer or exit
 * calls notifyAll. When history is enabled it keeps recent output so that a shadowing viewer added
 * later sees it replayed first.
 */
package com.privitra.websocket.ssh;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.CommandFilterInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.Sessions;
import com.privitra.gateway.tool.PortCheker;
import com.privitra.tools.BufferInterface;
import com.privitra.tools.JSON;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.trilead.ssh2.channel.ChannelListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

public class SSHRunner extends Runner implements AuthCallbackInterface, ChannelListener {
    /**
     * Wrapper for the SSH connection; null before run and again after exit or the end of the read
     * loop, so every use checks for null first.
     */
    SSHWrapper vsl;
    private SSHConfig cfg;
    private boolean connected;
    /**
     * Recent output chunks kept for replay to shadow viewers; non-null only when shadowing and the
     * SSH cache are both on, and guarded by this.
     */
    private List<byte[]> history;
    private SFTPFileManager fileManger;

    private int timesOfAuth = 0;
    private volatile boolean keepRunning;
    /**
     * Non-null only when the config has a command list, and its presence is what turns on
     * keystroke checking in sendResponse; it holds the characters typed since the last Enter.
     */
    private StringBuilder currentLine;

    public SSHRunner(DataProcessor processor, SSHConfig cfg) {
        super(processor);
        this.setName("SSHRunner");
        this.cfg = cfg;
        if (cfg.cmdList != null) {
            this.currentLine = new StringBuilder();
        }
    }

    @Override
    public void sendMouse(int x, int y, int btn) {
    }

    @Override
    public void sendScancode(int code, int down, int key) {
    }

    @Override
    public void sendUnicode(int code) {
    }

    @Override
    public void sendKeyboardSynchronize(boolean scrollLock, boolean numLock, boolean capsLock, int kanaLock) {

    }

    @Override
    public void exit() {
        // keepRunning is only set true in run after the port check, so exit does nothing before
        // that point, and clearing it first makes the nested onClose call from vsl.disconnect
        // return at once.
        if (keepRunning) {//using keepRunning to decide whether the exit is called to avoid repeat
            keepRunning = false;
            connected = false;
            if (history != null) {
                history.clear();
                history = null;
            }

            // Wakes an onAuth call that may be waiting for user answers, so a closing session does
            // not sit out the two-minute timeout.
            synchronized (cfg) {
                cfg.notifyAll();
            }
            if (fileManger != null) {
                fileManger.exit();
            }
            if (vsl != null) {
                vsl.disconnect();
                vsl = null;
            }
            super.exit();
        }
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public void refresh(int width, int height, int widthmm, int heightmm) {

    }

    @Override
    public void reconnect(int fullWidth, int fullHeight) {
    }

    @Override
    public int getReconnectDelay() {
        return 0;
    }

    @Override
    public void syncKeyboard(int keyboardType, int keyboardSubType) {
    }

    @Override
    public void keepAlive() {
    }

    private boolean verifyPort() {
        // A check count of zero or less skips probing entirely and reports success.
        if (cfg.portCheckTimes > 0) {
            PortCheker cheker = new PortCheker(cfg.server, cfg.port,
                    cfg.portCheckTimes, cfg.portCheckInterval);
            cheker.run();
            if (cheker.isUnknownHost) {
                logger.severe("Checker: Unknown host: " + cfg.server);
                try {
                    this.processor.showMessge(Information.ERROR_UNKNOW_HOST, null);
                } catch (IOException e) {
                }
                return false;
            } else if (!cheker.connected) {
                logger.severe("Checker: Port: " + cfg.port + " is not open");
                try {
                    this.processor
                    .showMessge(Information.ERROR_CONNECTION_REFUSED, null);
                } catch (IOException e) {
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void run() {
        if (!verifyPort()) {
            return;
        }
        keepRunning = true;
        try {
            vsl = new SSHWrapper(this, cfg);
            logger.info(new StringBuilder("Connecting to SSH server, server:").append(cfg.server)
                    .append(" port:").append(cfg.port).append(" user:").append(cfg.username).append(" keyfile:")
                    .append(cfg.keyfile != null).toString());
            // The wrapper's constructor has already opened the transport; connect only
            // authenticates, trying the public key first and then keyboard-interactive or password
            // in the order the global setting prefers.
            connected = vsl.connect(this, Config.getInstance().isPreferInteractive());
            if (!connected) {
                SSHDataProcessor ssh = (SSHDataProcessor) processor;
                ssh.onAuthenticationException();
                exit();
                return;
            }
            Sessions.login(sessionId, processor.getParent());
            // The session is registered as logged in before the shell is opened, so a failure in
            // requestShell reaches the Throwable handler below and still calls exit.
            vsl.requestShell();
        } catch (UnknownHostException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            try {
                this.processor.showMessge(Information.ERROR_UNKNOW_HOST, cfg.server);
            } catch (IOException e1) {
            }
            exit();
            return;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            try {
                this.processor.showMessge(Information.ERROR_GENERAL, this.getErrMsg(e));
            } catch (IOException e1) {
                logger.log(Level.SEVERE, e1.getMessage(), e1);
            }
            exit();
            return;
        }

        Config config = Config.getInstance();

        if (config.isShadowing() && config.hasSSHCache()) {
            history = new ArrayList<>();
        }

        int length;
        BufferInterface data;
        SSHDataProcessor ssh = (SSHDataProcessor) processor;
        try {
            // The ready message goes out before the read loop starts; a failure to send it is
            // logged but does not stop the session.
            this.processor.send(this.getReadyMessage());
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        try {
            // A filter plugin may take over the shell's streams here; an IOException from it shows
            // an error, waits 300 ms and ends the session.
            vsl.runFilterPlugin(this.processor.getParent());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to run filter plugin", e);
            try {
                this.processor.showMessge(Information.ERROR_GENERAL, e.toString());
                Thread.sleep(300);
            } catch (Exception e1) {
                logger.log(Level.SEVERE, "Failed to run filter plugin", e1);
            }
            exit();
            return;
        }
        while (keepRunning) {
            try {
                // receive hands back the same refilled buffer on each call, so any data kept past
                // this iteration has to be copied, as the history branch does.
                data = vsl.receive();
                if (data == null) {
                    break;
                }
                length = data.getLength();
                if (length > 0) {
                    if (history != null) {
                        synchronized (this) {
                            // The list is trimmed only once it holds more than 77 entries, so it
                            // settles at 78: at size 78 one is removed and one added.
                            if (history.size() > 77) {// save last 77 message
                                history.remove(0);
                            }
                            byte[] d = new byte[length];
                            System.arraycopy(data.getData(), 0, d, 0, length);
                            history.add(d);
                            // Processing stays inside the lock so addShadowProcessor cannot
                            // register a viewer between the history append and the live send,
                            // which would give it a gap or a duplicate.
                            ssh.process(data.getData(), length);
                        }
                    } else {
                        ssh.process(data.getData(), length);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        if (vsl != null) {
            vsl.disconnect();
            vsl = null;
        }
        exit();
    }

    /**
     * send response to ssh server
     *
     * @param buf  buffer
     * @param path the start offset of response
     * @param to   the length of response
     * @throws IOException thrown if sending response failed
     */
    public void sendResponse(byte[] buf, int path, int to) throws IOException {
        if (vsl != null) {
            // When checking is on, verifyNewChars returns how many bytes may be forwarded; a
            // result of 0, from Esc or a rejected command, sends the two bytes 5 and 21 in their
            // place by writing over the start of the caller's buffer.
            if (currentLine != null && (to = verifyNewChars(buf, path, to)) == 0) {
                to = 2;
                path = 0;
                buf[0] = 5;
                buf[1] = 15 + 6;// ENQ + NAK
            }
            try {
                vsl.send(buf, path, to);
            } catch (IOException e) {
                this.processor.send(e.getMessage());
                logger.log(Level.SEVERE, "Send", e);
                exit();
            }
            // Recording happens after the send attempt and takes the bytes from the given offset
            // to the end of the array.
            if (cfg.sessionRecord > 0 && processor != null) {
                byte[] a = Arrays.copyOfRange(buf, path, buf.length);
                processor.recordSshKey(a);
            }
        }
    }

    /**
     * The plugin manager, when it implements CommandFilterInterface, has the last word and may
     * reverse the allow-list decision either way; otherwise the allow-list result is kept.
     */
    private boolean onCommand(String cmd, boolean allowed) {
        ManagerInterface m = Config.getInstance().getPluginManager();
        boolean a = allowed;
        if (m != null && m instanceof CommandFilterInterface) {
            a = ((CommandFilterInterface) m).onCommand(cmd, allowed, this.processor.getParent());
        }
        return a;
    }

    /**
     * Scans count bytes from arrayIndex, adding non-newline bytes to currentLine. With no CR or LF
     * and no Esc, all count bytes are forwarded. At the first CR or LF the buffered line is
     * checked and cleared: for "ls\rpwd" (count 6) the command "ls" is checked, a
     * multiple-commands message is shown, and 3 is returned if it is allowed, so "pwd" is dropped;
     * 0 is returned if it is rejected.
     */
    private int verifyNewChars(byte[] buf, int arrayIndex, int count) throws IOException {
        int s = count;
        byte current;
        for (int i = 0; i < count; i++) {
            current = buf[arrayIndex + i];
            if (current == 27) {
                s = 0;
                // Esc, including arrow key/copy/paste/..., reset to not allowed
                break;
            } else if (current != 13 && current != 10) {
                currentLine.append((char) current);
                continue;
            } else {
                String cmd = currentLine.toString();
                boolean allowed = cfg.cmdList.isAllowed(cmd);
                allowed = onCommand(cmd, allowed);
                if (!allowed) {
                    String a = new StringBuilder("`").append(currentLine.toString()).append("` is not allowed.").toString();
                    logger.info(a);
                    this.processor.showMessge(Information.ERROR_GENERAL, a + cfg.cmdList.toString());
                }
                s = i + 1;// enter key found, from header send to be sent to remote
                if (s < count) {
                    this.processor.showMessge(Information.ERROR_GENERAL, "Multiple commands are not allowed");
                }
                currentLine.setLength(0);
                if (allowed) {
                    s = i + 1;
                } else {
                    s = 0;
                }
                break;
            }
        }
        return s;
    }

    public void sendReSize(String[] sizes, SessionInformation ki) throws IOException {
        if (vsl != null) {
            // Sizes are expected in the order cols, rows, pixel width, pixel height; they are
            // stored in cfg before anything is sent, because sendSize reads them back from there.
            cfg.cols = NumberUtil.parseInt(sizes[0]);
            cfg.rows = NumberUtil.parseInt(sizes[1]);
            cfg.width = NumberUtil.parseInt(sizes[2]);
            cfg.height = NumberUtil.parseInt(sizes[3]);
            String c = cfg.toJson();
            // notify client size changed
            this.processor.send("3E7" + c, ki);
            try {
                if (sizes != null && sizes.length == 4) {
                    vsl.sendSize();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public SessionConfig getConfig() {
        return this.cfg;
    }

    @Override
    public void suppressOutput(boolean b, int scaledx, int scaledy, int w, int h) {
    }

    @Override
    public boolean ping() {
        // Returns true on every path; a failed keep-alive closes the session through exit instead
        // of reporting false.
        if (vsl != null) {
            try {
                vsl.ping();
            } catch (IOException e) {
                logger.severe(e.getMessage());
                this.exit();
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void addShadowProcessor(AbstractSessionHandler p) {
        // The replay and the registration share the lock that run uses for appending, so the
        // viewer gets every chunk exactly once, first the history and then live output.
        if (this.history != null) {
            synchronized (this) {
                try {
                    // replay history
                    for (byte[] b : history) {
                        p.getOutput().send(b, 0, b.length);
                    }
                } catch (IOException e) {
                }
                // Add to processor after replay the history
                super.addShadowProcessor(p);
            }
        } else {
            super.addShadowProcessor(p);
        }
    }

    public void addFile(byte[] data) {
        if (connected && cfg.enableSFTP) {
            // A new manager rooted at "/" is made on first use or after the previous one has lost
            // its connection; later uploads reuse it.
            if (fileManger == null || !fileManger.isConnected()) {
                fileManger = new SFTPFileManager(Paths.get("/"), processor,
                        false, processor.getFirstChild(),
                        vsl.getSFTPClientInstance());
            }
            fileManger.add(data);
        }
    }

    /**
     * Uses the manager that addFile creates, so addFile must have run first.
     */
    public long getSFTPFileSize(String name) {
        return fileManger.getFileSize(name);
    }

    public void getSFTPFileStream(OutputStream outputStream, String remoteFile) {
        fileManger.getFileStream(outputStream, remoteFile);
    }

    @Override
    public void disableClipboard() {
    }

    /**
     * Builds the 0F ready message, for example 0F{"thumbnail":{"width":200,"interval":5},
     * "protocolVersion":2} with width 200, interval 5 and server version 2.
     */
    public String getReadyMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("0F").append("{");
        sb.append("\"thumbnail\":{");
        sb.append("\"width\":").append(Config.getInstance().getThumbnailWidth()).append(",");
        sb.append("\"interval\":").append(Config.getInstance().getThumbnailInterval()).append("}, ");
        sb.append("\"protocolVersion\":").append(cfg.getServerVersion());
        sb.append("}");
        return sb.toString();
    }

    /**
     * Channel callback, also called by SSHWrapper.disconnect: sends 3EC to the client and then
     * runs exit, whose keepRunning guard makes a repeated call harmless.
     */
    @Override
    public void onClose() {
        try {
            this.processor.send("3EC", null);
        } catch (Exception e) {
        }
        this.exit();
    }

    @Override
    public String[] onAuth(String method, String name, String instruction, String[] prompt, boolean[] echo) {
        timesOfAuth++;
        if (logger.isLoggable(Level.FINEST)) {// debug
            logger.finest(new StringBuilder("on login callback, method: ").append(method).append(" name: ").append(name)
                    .append(" instruction: ").append(instruction).append(" prompt: ").append(prompt[0]).append(" echo: ")
                    .append(echo[0]).append(" times:").append(timesOfAuth).toString());
        }
        // Only the first callback of the session, and only a keyboard-interactive one, gets the
        // stored password without asking the user; later rounds and password prompts always go to
        // the client.
        if (timesOfAuth == 1 && SSHWrapper.KEYBOARD_INTERACTIVE
                .equals(method)) {
            if (cfg.pwd != null
                    && cfg.pwd.length() > 0) {
                String[] answers = new String[1];
                answers[0] = cfg.pwd;
                return answers;
            }
        }
        try {
            StringBuilder sb = new StringBuilder();
            // Sends the prompt to the client as 5D followed by JSON with name, instruction, the
            // prompt array and the echo flags.
            sb.append("5D").append("{");
            sb.append("\"name\":\"").append(JSON.escape(name))
            .append("\",\"instruction\":\"")
            .append(JSON.escape(instruction))
            .append("\",\"prompt\":").append(JSON.toJSON(prompt))
            .append(",\"echo\":").append(JSON.toJSON(echo));
            sb.append("}");
            this.processor.send(sb.toString());
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }

        // The answer list is emptied before waiting so old replies are not reused; the wait ends
        // when addAnswer or exit notifies, or after 120000 ms, and in each case an empty list
        // gives null, which the wrapper treats as a cancelled login.
        synchronized (cfg) {
            if (answers == null) {
                answers = new ArrayList<>();
            } else {
                answers.clear();
            }
            try {
                cfg.wait(120000);
            } catch (InterruptedException e) {
                logger.warning("No user response in 2 minutes. sessoin terminated");
            }
        }
        if (answers.size() == 0) {
            return null;
        }

        // The recording clock is reset once the user has answered.
        this.processor.resetRecordingTime();
        return answers.toArray(new String[answers.size()]);
    }

    /**
     * Answers collected from the client for the pending onAuth call; created on the first onAuth
     * call and changed only while holding cfg.
     */
    private volatile List<String> answers;

    /**
     * Splits one client reply on tabs into separate answers, so "alice\tsecret" adds two entries,
     * then notifyAll on cfg releases the waiting onAuth.
     */
    public void addAnswer(String item) {
        if (item != null) {
            if (logger.isLoggable(Level.FINEST)) {// debug
                logger.finest("Answer received");
            }
            synchronized (cfg) {
                for (String s : item.split("\t")) {
                    answers.add(s);
                }
                cfg.notifyAll();
            }
        }
    }
}
