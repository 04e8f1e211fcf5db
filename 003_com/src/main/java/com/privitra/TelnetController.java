package com.privitra;

import com.privitra.websocket.telnet.TelnetParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Telnet连接处理类
 */
public final class TelnetController {
    Socket socket = null;

    InputStream inputStream = null;
    OutputStream outputStream = null;

    private byte[] readBuffer = new byte[400 * 1024];
    private int readCount;

    // Option state negotiated on this connection, indexed by option code.
    final boolean[] locopts = new boolean[40];
    final boolean[] remopts = new boolean[40];

    /**
     * 发送终端类型给服务器
     *
     * @throws IOException failed
     * @例如 IAC SB TTYPE IS terminal-type IAC SE => FF FA 18 00 VT220 FF F0
     */
    public final synchronized void sendTerminalType() throws IOException {
        String terminalType = "VT220";
        char[] terminalTypeChars = terminalType.toCharArray();
        byte[] responseBuf = new byte[6 + terminalTypeChars.length];
        int i = 0;
        responseBuf[i++] = (byte) 0xFF; // IAC
        responseBuf[i++] = (byte) 0xFA; // SB
        responseBuf[i++] = (byte) 0x18; // TTYPE
        responseBuf[i++] = (byte) 0; // IS
        for (int j = 0; j < terminalTypeChars.length; j++) {
            responseBuf[i++] = (byte) terminalTypeChars[j];
        }
        responseBuf[i++] = (byte) 0xFF; // IAC
        responseBuf[i] = (byte) 0xF0; // SE
        writeBytes(responseBuf);
    }

    /**
     * 发送终端速度
     * 例如： IAC SB TERMINAL-SPEED IS 52000,52000 IAC SE => FF FA 20 0 35 32 30 30 30 2C 35 32 30 30 30 FF F0
     *
     * @throws IOException failed
     */
    public final synchronized void sendTerminalSpeed() throws IOException {
        if (this.locopts[32]) {
            // 0-52000,52000
            byte[] responseBuf = new byte[20];
            int i = 0;
            responseBuf[i++] = (byte) 0xFF;
            responseBuf[i++] = (byte) 0xFA;
            responseBuf[i++] = (byte) 0x20;
            responseBuf[i++] = (byte) 0;
            responseBuf[i++] = (byte) 0x35; // 5
            responseBuf[i++] = (byte) 0x32; // 2
            responseBuf[i++] = (byte) 0x30; // 0
            responseBuf[i++] = (byte) 0x30; // 0
            responseBuf[i++] = (byte) 0x30; // 0
            responseBuf[i++] = (byte) 0x2c; // ,
            responseBuf[i++] = (byte) 0x35; // 5
            responseBuf[i++] = (byte) 0x32; // 2
            responseBuf[i++] = (byte) 0x30; // 0
            responseBuf[i++] = (byte) 0x30; // 0
            responseBuf[i++] = (byte) 0x30; // 0
            responseBuf[i++] = (byte) 0xFF;
            responseBuf[i++] = (byte) 0xF0;
            writeBytes(responseBuf, i);
        }
    }

    private static int writeEscapedByte(final byte[] buf, final int i, final byte b) {
        buf[i] = b;
        if (((b) & 0x00FF) == 0xFF) {
            buf[i + 1] = b;
            return i + 2;
        }
        return i + 1;
    }

    /**
     * @param columns int 窗口列数
     * @param rows    int 窗口行数
     * @throws IOException failed to send bytes through the socket
     */
    public final synchronized void sendWindowSize(int columns, int rows) throws IOException {
        if (this.locopts[31]) {
            int i = 0;
            byte[] responseBuf = new byte[14];
            responseBuf[i++] = (byte) 0xFF;
            responseBuf[i++] = (byte) 0xFA;
            responseBuf[i++] = (byte) 31;
            i = writeEscapedByte(responseBuf, i, (byte) (columns >> 8));
            i = writeEscapedByte(responseBuf, i, (byte) (columns));
            i = writeEscapedByte(responseBuf, i, (byte) (rows >> 8));
            i = writeEscapedByte(responseBuf, i, (byte) (rows));
            responseBuf[i++] = (byte) 0xFF;
            responseBuf[i++] = (byte) 0xF0;
            writeBytes(responseBuf, i);
        }
    }

    /**
     * 发送选项 12 的子协商：IAC SB 12 0 0 IAC SE
     * @throws IOException failed
     */
    public final synchronized void sendFormFeed() throws IOException {
        if (this.locopts[12]) {
            byte[] responseBuf = new byte[14];
            int i = 0;
            responseBuf[i++] = (byte) 0xFF;
            responseBuf[i++] = (byte) 0xFA;
            responseBuf[i++] = (byte) 12;
            responseBuf[i++] = (byte) 0;
            responseBuf[i++] = (byte) 0;
            responseBuf[i++] = (byte) 0xFF;
            responseBuf[i++] = (byte) 0xF0;
            writeBytes(responseBuf, i);
        }
    }

    //     * command	*
    //     * WILL	251	0xfb	1	want begin	performing, or confirm that you are doing		the	*
    //     * WON'T	252	0xfc	2	confirm you are now	NOT performing		this option		*
    //     * DO	253	0xfd	3	request that other side perform, or confirm that you want them to		*
    //     * DON'T	254	0xfe	4	demand other side STOP performing        or confirm you        *
    //     * no longer wish the other side to                    *
    //     * option	*

    /**
     * @param command int
     * @param option  int
     */
    public final synchronized void sendNegotiation(int command, int option, boolean willOrWont) throws IOException {
        boolean needResponse = false;
        if (isRemoteSupported(option) && command == 254 && this.remopts[option]) {
            needResponse = true;
        }
        if (command == 253 && !this.remopts[option]) {
            needResponse = true;
        }

        if (isLocalSupported(option) && command == 252 && this.locopts[option]) {
            needResponse = true;
        }
        if (command == 251 && !this.locopts[option]) {
            needResponse = true;
        }

        if (willOrWont || needResponse) {
            byte[] responseBuf = new byte[3];
            responseBuf[0] = (byte) 255;
            responseBuf[1] = (byte) command;
            responseBuf[2] = (byte) option;
            writeBytes(responseBuf);
        }
        if (command == 251) {
            if (isLocalSupported(option)) {
                this.locopts[option] = true;
            }
        } else if (command == 252) {
            if (isLocalSupported(option)) {
                this.locopts[option] = false;
            }
        } else if (command == 253) {
            if (isRemoteSupported(option)) {
                this.remopts[option] = true;
            }
        } else if (command == 254) {
            if (isRemoteSupported(option)) {
                this.remopts[option] = false;
            }
        }
    }

    /**
     * @param b byte[]
     * @throws IOException 向SOCKET发送字节流，但未成功
     */
    public final void writeBytes(byte[] b) throws IOException {
        if (outputStream == null) {
            return;
        }
        outputStream.write(b);
        outputStream.flush();
    }

    /**
     * @param buf byte[]
     * @param num int
     * @throws IOException failed to send bytes through the socket
     */
    private void writeBytes(byte[] buf, int num) throws IOException {
        if (outputStream == null) {
            return;
        }
        outputStream.write(buf, 0, num);
        outputStream.flush();
    }

    /**
     * 从InputStream里读取所有字节，直至所有字节读尽，并将字节都存入BYTE[]，返回之。
     *
     * @return byte[]
     * @throws IOException while reading data
     */
    public final byte[] readPacket() throws IOException {
        try {
            int currentByte;
            while ((currentByte = inputStream.read()) != -1) {
                if (inputStream.available() > 0 && readCount < readBuffer.length - 1) {
                    readBuffer[readCount++] = (byte) currentByte;
                } else {
                    readBuffer[readCount++] = (byte) currentByte;
                    byte[] packetBuf = new byte[readCount];
                    System.arraycopy(readBuffer, 0, packetBuf, 0, readCount);
                    readCount = 0;
                    return packetBuf;
                }
            }
            throw new IOException("closed by remote host.");
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * @param option int
     * @return boolean
     */
    private static boolean isValidOption(int option) {
        if ((option > 39) || (option < 0)) {
            return false;
        }
        return true;
    }

    /**
     * @param option int
     * @return boolean
     */
    private static boolean isLocalSupported(int option) {
        if (isValidOption(option) && TelnetParameter.implocopts[option]) {
            return true;
        }
        return false;
    }

    /**
     * @param option int
     * @return boolean
     */
    private static boolean isRemoteSupported(int option) {
        if (isValidOption(option) && TelnetParameter.impremopts[option]) {
            return true;
        }
        return false;
    }

    public final void disconnect() {
        if (socket == null)
            return;
        try {
            socket.shutdownInput();
            socket.shutdownOutput();
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            socket.close();
            socket = null;
        } catch (IOException e) {
        }
        outputStream = null;
        socket = null;
    }
}
