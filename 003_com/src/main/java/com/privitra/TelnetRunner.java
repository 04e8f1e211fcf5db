/*
 * Runs a telnet session on its own thread. run opens a TCP socket to the configured server and
 * port, then forwards each non-empty received packet to the ForwardingProcessor until a read fails
 * or exit clears the running flag. sendData writes client bytes to the same connection. The Runner
 * methods for screen size, keyboard, mouse, refresh, reconnect and keep-alive do nothing or return
 * 0 here. A failure while connecting is shown through the processor and closes the output.
 */
package com.privitra;

import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.Information;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.telnet.TelnetConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TelnetRunner extends Runner
{
    private Logger LOGGER;
    public TelnetController connection;
    public TelnetConfig telnetConfig;
    /**
     * Volatile so that exit, called on another thread, is seen by the read loop at its next check.
     */
    private volatile boolean running;
    
    public TelnetRunner(final DataProcessor processor, final OutputInterface out, final TelnetConfig config) {
        super(processor, out);
        this.LOGGER = Logger.getLogger(TelnetRunner.class.getName());
        this.setName("Telnet");
        this.telnetConfig = config;
    }
    
    @Override
    public void sendKeyboardSynchronize(final boolean a, final boolean b, final boolean c) {
    }
    
    @Override
    public void exit() {
        // Clearing the flag comes before disconnecting, so the loop does not go round again. run
        // also calls this after a connect failure, where the null check covers a connection that
        // was never set.
        this.running = false;
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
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
    public void refresh() {
    }
    
    @Override
    public void reconnect(final int w, final int h) {
    }
    
    @Override
    public int getReconnectDelay() {
        return 0;
    }
    
    @Override
    public void sendScancode(final int code, final int flag) {
    }
    
    @Override
    public void sendUnicode(final int code) {
    }
    
    @Override
    public void syncKeyboard(final int flag) {
    }
    
    @Override
    public void keepAlive() {
    }
    
    @Override
    public void run() {
        this.running = true;
        this.connection = new TelnetController();
        try {
            // Local copies keep the setup working on the same controller and config, even if exit
            // nulls the field meanwhile.
            final TelnetController connection = this.connection;
            final TelnetConfig config = this.telnetConfig;
            final InetAddress address = InetAddress.getByName(config.server);
            final int port = config.port;
            // reset the negotiated telnet options before connecting
            for (int i = 0; i < connection.locopts.length; ++i) {
                connection.remopts[i] = false;
                connection.locopts[i] = false;
            }
            connection.socket = new Socket();
            // The connect attempt gives up after 32000 ms; a timeout lands in the Throwable branch
            // and shows a general error.
            connection.socket.connect(new InetSocketAddress(address, port), 32000);
            connection.input = new BufferedInputStream(connection.socket.getInputStream());
            connection.output = connection.socket.getOutputStream();
        }
        catch (UnknownHostException e) {
            this.LOGGER.log(Level.SEVERE, e.getMessage(), e);
            e.printStackTrace();
            try {
                // An unresolvable host gets its own message naming the configured server.
                this.processor.showMessge(Information.ERROR_UNKNOW_HOST, this.telnetConfig.server);
            }
            catch (IOException ex) {}
            this.outInterface.close(0, null);
            this.exit();
            return;
        }
        catch (Throwable e) {
            this.LOGGER.log(Level.SEVERE, e.getMessage(), e);
            try {
                this.processor.showMessge(Information.ERROR_GENERAL, this.getErrMsg(e));
            }
            catch (IOException e2) {
                this.LOGGER.log(Level.SEVERE, e2.getMessage(), e2);
            }
            this.outInterface.close(0, null);
            this.exit();
            return;
        }
        // The processor passed to the constructor must be a ForwardingProcessor, or this cast
        // throws.
        final ForwardingProcessor fp = (ForwardingProcessor)this.processor;
        while (this.running) {
            try {
                final byte[] data = this.connection.readPacket();
                if (data.length > 0) {
                    fp.forwardData(data, data.length);
                }
                continue;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.running = false;
            }
            break;
        }
        this.running = false;
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
        this.outInterface.close(0, null);
    }
    
    public final void sendData(final byte[] data) throws IOException {
        // Sending does nothing before run connects or after exit, because the field is null then.
        if (this.connection != null) {
            this.connection.writeBytes(data);
        }
    }
    
    @Override
    public SessionConfig getConfig() {
        return this.telnetConfig;
    }
    
    @Override
    public void sendMouse(final int deviceFlags, final int xPos, final int yPos) {
    }
}
