/*
 * Stand-in for com.trilead.ssh2.Session of the vendor's trilead-ssh2 build: a session channel (PTY and window size, shell or
 * command, its streams, exit status), handing on to ch.ethz.ssh2.Session of the served ganymed-ssh2. getSessionChannel() gives
 * the channel that the vendor's close listener is set on (see channel/Channel). requestWindowChange doesn't wait: see there.
 */
package com.trilead.ssh2;

import com.trilead.ssh2.channel.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Session {
    private final ch.ethz.ssh2.Session session;
    private final Channel channel;

    Session(ch.ethz.ssh2.Session session) {
        this.session = session;
        this.channel = new Channel(session);
    }

    public void requestPTY(String term, int cols, int rows, int width, int height, byte[] terminalModes) throws IOException {
        session.requestPTY(term, cols, rows, width, height, terminalModes);
    }

    /**
     * Sends a "window-change" request, which asks for no reply (RFC 4254, 6.7). ganymed-ssh2 262 sends it so but then waits
     * for a reply all the same, until the channel closes; so it is handed on from a daemon thread of its own, which ends then.
     */
    public void requestWindowChange(int cols, int rows, int width, int height) throws IOException {
        Thread sender = new Thread(() -> {
            try {
                session.requestWindowChange(cols, rows, width, height);
            } catch (IOException e) {
                // the channel has closed
            }
        }, "WindowChange");
        sender.setDaemon(true);
        sender.start();
    }

    public void startShell() throws IOException {
        session.startShell();
    }

    public void execCommand(String command) throws IOException {
        session.execCommand(command);
    }

    public InputStream getStdout() {
        return session.getStdout();
    }

    public OutputStream getStdin() {
        return session.getStdin();
    }

    /** Waits until one of the ChannelCondition bits in conditions holds (or the timeout in ms passes, 0: none). */
    public int waitForCondition(int conditions, long timeout) throws IOException {
        return session.waitForCondition(conditions, timeout);
    }

    public Integer getExitStatus() {
        return session.getExitStatus();
    }

    public Channel getSessionChannel() {
        return channel;
    }

    public void close() {
        session.close();
    }
}
