/*
 * Stand-in for the maker's CLI library session (com.adventnet.cli.CLISession): an interactive shell on a
 * host or device over SSH (the com.trilead.ssh2 stand-in over ganymed-ssh2) or Telnet (commons-net). open() logs in,
 * hop by hop through landing servers when the SSH options carry a Credentials chain; syncSend() sends one command and
 * returns the output read until one of the expected prompts ends it (or the request times out).
 */
package com.adventnet.cli;

import com.adventnet.cli.transport.CLIProtocolOptions;
import com.adventnet.cli.transport.Credentials;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.telnet.TelnetClient;

public class CLISession {
    private static boolean debug;
    private final CLIProtocolOptions options;
    private String transportProviderClassName;
    private boolean pooling;
    private String cliPrompt;
    private Connection sshConnection;
    private Session sshSession;
    private TelnetClient telnet;
    private InputStream in;
    private OutputStream out;
    private String host;
    private String[] loginPrompts;

    public CLISession(CLIProtocolOptions options) {
        this.options = options;
    }

    public static void setDebug(boolean value) {
        debug = value;
    }

    public static boolean isSetDebug() {
        return debug;
    }

    public void setPooling(boolean pooling) {
        this.pooling = pooling;
    }

    public void setTransportProviderClassName(String name) {
        this.transportProviderClassName = name;
    }

    public void setCLIPrompt(String prompt) {
        this.cliPrompt = prompt;
    }

    public void open() throws Exception {
        if (options instanceof SshProtocolOptionsImpl) {
            SshProtocolOptionsImpl ssh = (SshProtocolOptionsImpl) options;
            Credentials[] chain = ssh.getCredentialsArray();
            if (chain == null || chain.length == 0 || chain[0] == null) {
                chain = new Credentials[] {new Credentials("SSH", ssh.getRemoteHost(), ssh.getLoginName(), ssh.getPassword(),
                        String.valueOf(ssh.getRemotePort()), ssh.getPromptList())};
            }
            openSsh(chain[0]);
            for (int i = 1; i < chain.length; i++) {
                if (chain[i] != null) {
                    hop(chain[i]);
                }
            }
        } else {
            openTelnet((TelnetProtocolOptionsImpl) options);
        }
    }

    private void openSsh(Credentials cred) throws Exception {
        Exception failure = null;
        for (Credentials c = cred; c != null; c = c.getAlternateServer()) {
            try {
                connectSsh(c);
                return;
            } catch (Exception e) {
                close();
                failure = e;
            }
        }
        throw failure;
    }

    private void connectSsh(Credentials c) throws Exception {
        host = c.getHost();
        CLIResourceManager.getInstance().acquire(host);
        int timeout = options.getLoginTimeout();
        sshConnection = new Connection(host, c.getPort());
        sshConnection.connect(null, timeout, timeout);
        String user = c.getLoginName();
        boolean ok;
        if (c.getPKContents() != null) {
            ok = sshConnection.authenticateWithPublicKey(user, new String(c.getPKContents(), StandardCharsets.UTF_8).toCharArray(), c.getPKPassPhrase());
        } else if (sshConnection.isAuthMethodAvailable(user, "password")) {
            ok = sshConnection.authenticateWithPassword(user, c.getPassword());
        } else {
            ok = sshConnection.authenticateWithKeyboardInteractive(user, (name, instruction, numPrompts, prompt, echo) -> {
                String[] answers = new String[numPrompts];
                java.util.Arrays.fill(answers, c.getPassword());
                return answers;
            });
        }
        if (!ok) {
            throw new Exception("Login authentication failed for " + user + " on " + host);
        }
        sshSession = sshConnection.openSession();
        sshSession.requestPTY("dumb", 200, 50, 0, 0, null);
        sshSession.startShell();
        in = sshSession.getStdout();
        out = sshSession.getStdin();
        afterLogin(c, timeout);
    }

    /** Logs in to the next host of the chain from the shell of the current one. */
    private void hop(Credentials c) throws Exception {
        int timeout = options.getLoginTimeout();
        String proto = c.getProtocol() == null ? "SSH" : c.getProtocol().toUpperCase();
        String[] hopPrompts = {"?", "word:", "ogin:"};
        String reply = proto.contains("TELNET")
                ? send("telnet " + c.getHost() + " " + c.getPort(), hopPrompts, timeout)
                : send("ssh -p " + c.getPort() + " " + c.getLoginName() + "@" + c.getHost(), hopPrompts, timeout);
        if (reply.contains("(yes/no")) {
            reply = send("yes", hopPrompts, timeout);
        }
        if (matchesPrompt(reply, new String[] {"ogin:"})) {
            reply = send(c.getLoginName(), c.getPasswordPrompt(), timeout);
        }
        send(c.getPassword(), null, 0);
        afterLogin(c, timeout);
    }

    private void afterLogin(Credentials c, int timeout) throws Exception {
        String[] prompts = c.getPrompt() != null && c.getPrompt().length > 0 ? c.getPrompt() : options.getPromptList();
        loginPrompts = prompts;
        String banner = read(concat(prompts, c.getPasswordPrompt()), timeout);
        checkLogin(banner);
        if (matchesPrompt(banner, c.getPasswordPrompt())) {
            throw new Exception("Login incorrect for " + c.getLoginName() + " on " + c.getHost());
        }
        if (c.getSuperUserCommand() != null) {
            send(c.getSuperUserCommand(), c.getPasswordPrompt(), timeout);
            checkLogin(send(c.getRootPassword(), prompts, timeout));
        }
    }

    private void checkLogin(String output) throws Exception {
        String lower = output.toLowerCase();
        if (lower.contains("login incorrect") || lower.contains("permission denied") || lower.contains("authentication failure")) {
            throw new Exception("Login incorrect on " + host + ": " + output.trim());
        }
    }

    private void openTelnet(TelnetProtocolOptionsImpl o) throws Exception {
        host = o.getRemoteHost();
        CLIResourceManager.getInstance().acquire(host);
        int timeout = o.getLoginTimeout();
        telnet = new TelnetClient("VT100");
        telnet.setConnectTimeout(timeout);
        telnet.connect(host, o.getRemotePort());
        in = telnet.getInputStream();
        out = telnet.getOutputStream();
        if (o.getLoginPrefix() != null && o.getLoginPrefixPrompt() != null) {
            read(new String[] {o.getLoginPrefixPrompt()}, timeout);
            send(o.getLoginPrefix(), null, 0);
        }
        if (o.getLoginName() != null) {
            expect(new String[] {o.getLoginPrompt()}, timeout, "No login prompt from " + host);
            send(o.getLoginName(), null, 0);
        }
        expect(new String[] {o.getPasswdPrompt()}, timeout, "No password prompt from " + host);
        send(o.getPassword(), null, 0);
        String[] done = concat(o.getPromptList(), new String[] {o.getLoginPrompt()});
        String banner = read(done, Math.max(timeout, 10000));
        if (banner.toLowerCase().contains("login incorrect") || matchesPrompt(banner, new String[] {o.getLoginPrompt()})) {
            throw new Exception("Login incorrect on " + host);
        }
    }

    private void expect(String[] prompts, int timeout, String error) throws Exception {
        if (!matchesPrompt(read(prompts, timeout), prompts)) {
            throw new Exception(error);
        }
    }

    public CLIMessage syncSend(CLIMessage msg) throws Exception {
        if (out == null) {
            throw new Exception("CLI session is not open");
        }
        String[] prompts = msg.getPrompts();
        if (prompts == null) {
            prompts = cliPrompt != null ? new String[] {cliPrompt} : options.getPromptList() != null ? options.getPromptList() : loginPrompts;
        }
        int timeout = msg.getRequestTimeout() > 0 ? msg.getRequestTimeout() : 5000;
        String command = msg.getData();
        String reply = send(command, prompts, timeout);
        if (!msg.isCommandEcho()) {
            String sent = command.trim();
            String trimmed = reply.replace("\r", "");
            if (!sent.isEmpty() && trimmed.startsWith(sent)) {
                int nl = trimmed.indexOf('\n');
                reply = nl < 0 ? "" : trimmed.substring(nl + 1);
            }
        }
        CLIMessage answer = new CLIMessage(reply);
        answer.setCLIPromptList(prompts);
        return answer;
    }

    /** Writes the line (a newline is added unless it already ends with one) and reads up to a prompt. */
    private String send(String line, String[] prompts, int timeout) throws Exception {
        in.skip(in.available());
        String data = line.endsWith("\r") || line.endsWith("\n") ? line : line + "\n";
        out.write(data.getBytes(StandardCharsets.UTF_8));
        out.flush();
        return prompts == null ? "" : read(prompts, timeout);
    }

    /** Reads until the output, quiet for a moment, ends with one of the prompts; returns what was read. */
    private String read(String[] prompts, int timeout) throws Exception {
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[4096];
        long deadline = System.currentTimeMillis() + timeout;
        long lastData = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            int n = in.available();
            if (n > 0) {
                n = in.read(buf, 0, Math.min(n, buf.length));
                if (n < 0) {
                    break;
                }
                sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                lastData = System.currentTimeMillis();
                continue;
            }
            if (System.currentTimeMillis() - lastData >= 150 && matchesPrompt(sb.toString(), prompts)) {
                break;
            }
            Thread.sleep(20);
        }
        String text = sb.toString().replaceAll("\u001B\\[[0-9;?]*[A-Za-z]", "");
        if (debug) {
            System.err.println("CLI<< " + text);
        }
        return text;
    }

    private static boolean matchesPrompt(String text, String[] prompts) {
        String end = text.replaceAll("\u001B\\[[0-9;?]*[A-Za-z]", "").stripTrailing();
        if (prompts == null || end.isEmpty()) {
            return false;
        }
        for (String p : prompts) {
            if (p != null && !p.trim().isEmpty() && end.endsWith(p.trim())) {
                return true;
            }
        }
        return false;
    }

    private static String[] concat(String[] a, String[] b) {
        if (a == null) {
            return b;
        }
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    public void close() {
        try {
            if (sshSession != null) {
                sshSession.close();
            }
            if (sshConnection != null) {
                sshConnection.close();
            }
            if (telnet != null && telnet.isConnected()) {
                telnet.disconnect();
            }
        } catch (Exception ignored) {
            // the connection is gone either way
        } finally {
            if (out != null || sshConnection != null || telnet != null) {
                CLIResourceManager.getInstance().release(host);
            }
            sshSession = null;
            sshConnection = null;
            telnet = null;
            in = null;
            out = null;
        }
    }
}
