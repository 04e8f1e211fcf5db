/*
 * Runs one VNC session as a thread between a client and a VNC server. It connects and relays the
 * server's handshake (version, security type, challenge, result, ServerInit) to the client, then
 * loops reading whole server messages and forwarding them. Client data goes through handleData,
 * which computes the DES challenge response and sets the shared flag during the handshake. When a
 * shadow processor joins, the read loop pauses until broadcast resumes it; exit stops the loop,
 * wakes it and closes the connection. Mouse, keyboard and size methods do nothing.
 */
package com.privitra;

import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.Information;
import com.privitra.tools.DataUtil;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.vnc.VncConfig;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * VNC连接线程
 */
public class VncRunner extends Runner {

    private Logger logger = Logger.getLogger(VncRunner.class.getName());

    /**
     * Both flags are written by exit and broadcast from other threads and read by the run loop,
     * hence volatile.
     */
    private volatile boolean running;
    private volatile boolean sessionPending;

    /**
     * VNC连接类
     */
    public VncConnection connection;

    private Object lock = new Object();
    public boolean connected = false;
    private VncConfig config;
    public boolean initPending;
    /**
     * Handshake progress: 3 waits for the client's authentication reply, 5 waits for ClientInit, 7
     * follows ServerInit, and 15 follows the first SetPixelFormat.
     */
    private int handshakeState = 0;
    /**
     * Holds a copy of the server's 16-byte challenge, which handleData encrypts in place.
     */
    private byte[] authChallenge = null;
    private ArrayList<DataProcessor> shadowProcessors = new ArrayList<>();

    /**
     * @param processor       数据处理器
     * @param outputInterface 通道信道
     * @param config          会话配置信息
     */
    public VncRunner(DataProcessor processor, OutputInterface outputInterface, VncConfig config) {
        super(processor, outputInterface);
        this.setName("VNC");
        this.config = config;
    }

    /**
     * @param x       鼠标x
     * @param y       鼠标y
     * @param buttons 鼠标点击的buttons
     */
    @Override
    public void sendMouse(int x, int y, int buttons) {

    }

    /**
     * @param scans   code
     * @param buttons flag
     */
    @Override
    public void sendScancode(int scans, int buttons) {

    }

    @Override
    public void sendUnicode(int arg0) {

    }

    @Override
    public void sendKeyboardSynchronize(boolean param0, boolean param1, boolean param2) {

    }

    /**
     * 退出连接
     */
    @Override
    public void exit() {
        // Flags are cleared and waiters woken before the connection closes, so a paused loop
        // wakes, sees running false and ends.
        this.connected = false;
        running = false;
        sessionPending = false;
        synchronized (lock) {
            lock.notifyAll();
        }
        if (this.connection != null) {
            this.connection.close();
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

    /**
     * @param param0 int
     * @param param1 int
     */
    @Override
    public void reconnect(int param0, int param1) {

    }

    @Override
    public int getReconnectDelay() {
        return 0;
    }

    @Override
    public void syncKeyboard(int param0) {

    }

    @Override
    public void keepAlive() {

    }

    /**
     * VNC连接线程
     */
    @Override
    public void run() {
        running = true;
        ReadBuffer data;
        VncDataProcessor processor;
        int len;

        this.connection = new VncConnection();
        try {
            this.connection.connect(config);
            this.connected = true;
        } catch (UnknownHostException e) {
            // An unknown host gives its own message and any other failure a general one; both
            // close the client channel and end the thread.
            logger.log(Level.SEVERE, e.getMessage(), e);
            e.printStackTrace();
            try {
                this.processor.showMessge(
                     Information.ERROR_UNKNOW_HOST, config.server);
            } catch (IOException e2) {
            }
            outInterface.close(0, null);
            this.exit();
            return;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, t.getMessage(), t);
            try {
                this.processor.showMessge(Information.ERROR_GENERAL,getErrMsg(t));
            } catch (IOException ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
            outInterface.close(0, null);
            this.exit();
            return;
        }

        // 向客户端转发RFB版本和支持的认证方式
        // 读取服务器版本号及认证补充回应
        processor = (VncDataProcessor)this.processor;

        try {
            // 版本信息，固定12Bytes
            data = this.connection.readBytes(12, true);
            processor.forward(data.data, data.length);

            data = this.connection.readBytes(4, true);
            processor.forward(data.data, data.length);

            // Security type 1 needs no authentication; type 2 is followed by a 16-byte challenge
            // and later a 4-byte result. Any other value leaves handshakeState at 0.
            switch (DataUtil.getBigEndian32(data.data, 0)) {
                case 1:
                    this.handshakeState = 5;
                    break;
                case 2:				// VNC authentication
                    data = this.connection.readBytes(16, true);
                    this.authChallenge = new byte[16];
                    System.arraycopy(data.data, 0, this.authChallenge, 0, 16);
                    processor.forward(data.data, data.length);

                    this.handshakeState = 3;
                    // 读取认证结果（OK/Fail）
                    data = this.connection.readBytes(4, true);
                    processor.forward(data.data, data.length);
                    this.handshakeState = 5;
                    break;
            }

            // 读取服务器初始化消息
            data = this.connection.readBytes(24, true);

            len = DataUtil.getBigEndian32(data.data, 20);

            this.connection.readBytes(len, false);
            processor.forward(data.data, data.length);

            this.handshakeState = 7;


            // 保存一些状态数据
            this.config.spareA = DataUtil.getBigEndian16(data.data, 0);
            this.config.spareB = DataUtil.getBigEndian16(data.data, 2);

            if (this.config.recording > 0) {
                Map<String, String> param = new HashMap<>();
                param.put("width", String.valueOf(this.config.spareA));
                param.put("height", String.valueOf(this.config.spareB));
                param.put("color", String.valueOf(this.config.bitsPerPixel));
                this.processor.startSessionRecording(param, this.config.recording);
            }
        } catch (IOException e) {
            this.exit();
            return;
        }

        while (running) {
            try {
                synchronized (lock) {
                    // Holds the read loop while a shadow session is pending. An interrupt only
                    // prints and waits again.
                    while (sessionPending && running) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!running) {
                    break;
                }
                // A read failure ends the loop, and the connection is then closed below.
                data = this.connection.readUpdate();
                if (data.length > 0) {
                    processor.forward(data.data, data.length);
                }
            } catch (IOException e) {
                break;
            }
        }
        this.connected = false;
        running = false;
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
    }

    /**
     * @param data 处理数据
     * @throws IOException failed
     */
    public final void handleData(byte[] data) throws IOException {
        if (this.connection == null) {
            return;
        }
        // During setup some client bytes are replaced or consumed according to handshakeState.
        if (this.initPending) {
            switch (this.handshakeState) {
                case 3: // need auth?
                {
                    VncRunner vncRunner = this;
                    // The client's 16 bytes are only checked for size; the reply is computed here
                    // from the configured password.
                    if (data.length != 16) {
                        throw new IOException("Auth PDU exprected");
                    }
                    // VNC Authentication: DES-encrypt the challenge...
                    if (vncRunner.authChallenge != null) {
                        // The password is cut to 8 characters and zero-padded into the key. Each
                        // 8-byte half of the challenge is DES-encrypted separately and sent to the
                        // server.
                        String pwd = vncRunner.config.password;
                        // trim to 8 bytes at most
                        if (pwd.length() > 8) {
                            pwd = pwd.substring(0, 8);
                        }

                        byte k[] = new byte[8];
                        System.arraycopy(pwd.getBytes(), 0, k, 0, pwd.length());
                        // encrypt...
                        DesCipher cipher = new DesCipher(k);
                        cipher.encrypt(vncRunner.authChallenge, 0, vncRunner.authChallenge, 0);
                        cipher.encrypt(vncRunner.authChallenge, 8, vncRunner.authChallenge, 8);
                        vncRunner.connection.write(vncRunner.authChallenge);
                    }
                    // Returns here so the client's own 16 bytes never reach the server.
                    return;
                }
                case 5: // need shared
                    // The first ClientInit byte is overwritten with the configured shared flag.
                    data[0] = (byte) (config.shared ? 1 : 0);
                    this.initPending = false;
                    break;
                default:
                    break;
            }
        }

        this.connection.write(data);
        if (this.handshakeState == 7) {
            // Only the first SetPixelFormat (type 0) after ServerInit is examined, since the state
            // then moves to 15. Byte 4 holds bits per pixel, so 32 gives 4 bytes per pixel and 16
            // gives 2.
            if (data[0] == 0 /*SetPixelFormat*/) {
                config.bitsPerPixel = data[4];
                this.connection.bytesPerPixel = (config.bitsPerPixel / 8);
                this.handshakeState = 15;
            }
        }
    }

    /**
     * 添加代理连接处理类
     *
     * @param processor 数据处理类
     */
    @Override
    public synchronized void addShadowProcessor(DataProcessor processor) {
        super.addShadowProcessor(processor);
        // The first shadow to join pauses the read loop and sends "3EA" to the client. If that
        // send fails, the pause is cancelled and the loop is woken.
        if (!sessionPending) {
            sessionPending = true;
            try {
                outInterface.send("3EA");
            } catch (IOException e) {
                sessionPending = false;
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
        this.shadowProcessors.add(processor);
    }

    /**
     * @param string 广播告诉代理客户连接恢复
     */
    public final synchronized void broadcast(String string) {
        // Sends "3EA" plus the string to each waiting shadow, ignoring send failures. It then
        // clears the list and resumes the read loop.
        int size = this.shadowProcessors.size();
        if (size <= 0) {
            return;
        }
        for (int i = 0; i < size; ++i) {
            try {
                shadowProcessors.get(i).send("3EA" + string);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.shadowProcessors.clear();
        sessionPending = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public SessionConfig getConfig() {
        return this.config;
    }
}
