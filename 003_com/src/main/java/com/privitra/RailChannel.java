/*
 * Drives a channel that, once the server's handshake order arrives, replies with a fixed series of
 * orders and ends by sending an execute order for exePath with its arguments and working
 * directory. process reads a 16-bit order type and length, then dispatches on the type. Error
 * order 0x80 with a nonzero code throws NtlmFormatException with a matching message, language-bar
 * text goes to the overridable onStatusText, and other known orders are read and ignored. Every
 * outgoing order comes from createOrder, whose length argument must equal the bytes later written.
 * left and top are read while the handshake replies are built, so setOffset must come before that
 * order.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class RailChannel extends AbstractChannel {

    /**
     * Used by sendExec once the handshake arrives; a null workingDir or arguments value is left
     * out of that order.
     */
    public String exePath;
    public String arguments;
    public String workingDir;
    public int left;
    public int top;

    /**
     * Argument order is exe, directory, then arguments, unlike the field order.
     */
    public RailChannel(String exe, String dir, String args) {
        this.exePath = exe;
        this.workingDir = dir;
        this.arguments = args;
    }

    public final void setOffset(int left, int top) {
        this.left = left;
        this.top = top;
    }

    @Override
    public void close() {

    }

    /**
     * getName and getFlags are what McsConnection.buildClientData writes for each queued channel:
     * an 8-byte ASCII name and this flag word.
     */
    @Override
    public int getFlags() {

        return 0xC0A00000;
    }

    @Override
    public String getName() {
        return "rail";
    }

    @Override
    public void open() {

    }

    @Override
    public void process(DataView data) throws IOException, CryptoException, InterruptedException, NtlmMessageException {

        // orderLength is read only to move past it; each case parses its own fields.
        int order_type = data.getLittleEndian16();
        @SuppressWarnings("unused")
        int orderLength = data.getLittleEndian16();

        // default sits in the middle of the switch, which does not change matching; unknown types
        // only print a line.
        switch (order_type) {
            case 0x80: {

                // Skips two bytes before the 16-bit error code; code 0 passes silently, and
                // unlisted nonzero codes such as 4 throw with the text Unknown.
                data.skipPosition(2);

                int error_code = data.getLittleEndian16();
                String errtxt = "Unknown";
                switch (error_code) {
                    case 1:
                        errtxt = "The Client Execute request could not be satisfied because the server "
                                + "is not monitoring the current input desktop.";
                        break;
                    case 2:
                        errtxt = "The Execute request could not be satisfied because the request PDU was malformed.";
                        break;
                    case 3:
                        errtxt = "The Client Execute request could not be satisfied because the requested "
                                + "application was blocked by policy from being launched on the server.";
                        break;
                    case 5:
                        errtxt = "The Client Execute request could not be satisfied because the application "
                                + "or file path could not be found.";
                        break;
                    case 6:
                        errtxt = "The Client Execute request could not be satisfied because an "
                                + "unspecified error occurred on the server.";
                        break;

                    case 7:
                        errtxt = "The Client Execute request could not be satisfied because the remote " + "session is locked.";
                        break;
                    default:
                        break;
                }

                if (error_code != 0) {
                    throw new NtlmFormatException(errtxt);
                }
                break;
            }
            default: {
                System.out.println("XXXXXXXXX Rail order, type=" + order_type);
                break;
            }

            case 0x03: {

                @SuppressWarnings("unused")
                int flags = data.getLittleEndian32();

                @SuppressWarnings("unused")
                int cb = data.getByte();

                break;
            }
            // Replies in this order: echo the received 32-bit value in a handshake, client status
            // 1, high-contrast settings, window info, three one-byte settings, sendHandshake and
            // finally the execute order.
            case TS_RAIL_ORDER_HANDSHAKE: {
                DataView msg;

                int windowId = data.getLittleEndian32();

                msg = createOrder(TS_RAIL_ORDER_HANDSHAKE, 8);
                msg.setLittleEndian32(windowId);
                msg.markEnd();
                sendData(msg);

                msg = createOrder(TS_RAIL_ORDER_CLIENTSTATUS, 8);
                msg.setLittleEndian32(1);
                msg.markEnd();
                sendData(msg);

                {
                    // Order length 18 = 4 header + 4 + 4 + 4 + 2 for the single UTF-16 null
                    // character, which colorSchemeLength 2 counts.
                    int highContrastFlags = 126;
                    int colorSchemeLength = 2;
                    String colorScheme = "\0";

                    msg = createOrder(TS_RAIL_ORDER_SYSPARAM, 18);
                    msg.setLittleEndian32(SPI_SET_HIGH_CONTRAST);
                    msg.setLittleEndian32(highContrastFlags);
                    msg.setLittleEndian32(colorSchemeLength);
                    msg.setUnicodeString(colorScheme);
                    msg.markEnd();
                    sendData(msg);
                }
                sendWindowInfo();
                // Each of these is 9 bytes: 4 header, a 4-byte parameter id and a value byte of 0.
                msg = createOrder(TS_RAIL_ORDER_SYSPARAM, 9);
                msg.setLittleEndian32(SPI_SET_MOUSE_BUTTON_SWAP);
                msg.setByte(0);
                msg.markEnd();
                sendData(msg);

                msg = createOrder(TS_RAIL_ORDER_SYSPARAM, 9);
                msg.setLittleEndian32(SPI_SET_KEYBOARD_PREF);
                msg.setByte(0);
                msg.markEnd();
                sendData(msg);

                msg = createOrder(TS_RAIL_ORDER_SYSPARAM, 9);
                msg.setLittleEndian32(SPI_SET_DRAG_FULL_WINDOWS);
                msg.setByte(0);
                msg.markEnd();
                sendData(msg);

                msg = createOrder(TS_RAIL_ORDER_SYSPARAM, 9);
                msg.setLittleEndian32(SPI_SET_KEYBOARD_CUES);
                msg.setByte(0);
                msg.markEnd();
                sendData(msg);

                sendHandshake();
                sendExec(exePath, arguments, workingDir);

                break;
            }
            // Fields are read but their values are not used.
            case TS_RAIL_ORDER_LOCALMOVESIZE: {

                data.getLittleEndian32();
                data.getLittleEndian16();
                data.getLittleEndian16();
                data.getLittleEndian16();
                data.getBigEndian16();
                break;
            }
            case TS_RAIL_ORDER_MINMAXINFO: {

                data.getLittleEndian32();
                data.getLittleEndian16();
                data.getLittleEndian16();
                data.getLittleEndian16();
                data.getLittleEndian16();
                break;
            }
            case TS_RAIL_ORDER_NOTIFY: {

                data.getLittleEndian32();
                data.getLittleEndian16();
                data.getLittleEndian16();
                data.getLittleEndian16();
                data.getLittleEndian16();
                data.getLittleEndian16();
                data.getLittleEndian16();
                data.getLittleEndian16();
                data.getLittleEndian16();
                break;
            }
            case TS_RAIL_ORDER_LANGBARINFO: {

                // The code and text go to onStatusText, whose base body is empty, so only a
                // subclass override reacts.
                int code = data.getLittleEndian32();

                String text = data.getUnicodeString(512);

                onStatusText(code, text);
                break;
            }

        }
    }

    public void onStatusText(int code, String text) {

    }

    private static final int TS_RAIL_ORDER_EXEC = 0x0001;
    private static final int TS_RAIL_ORDER_HANDSHAKE = 0x0005;
    private static final int TS_RAIL_ORDER_LOCALMOVESIZE = 0x0008;
    private static final int TS_RAIL_ORDER_MINMAXINFO = 0x0009;
    private static final int TS_RAIL_ORDER_NOTIFY = 0x000A;
    private static final int TS_RAIL_ORDER_CLIENTSTATUS = 0x000B;
    private static final int TS_RAIL_ORDER_LANGBARINFO = 0x000F;
    private static final int TS_RAIL_ORDER_SYSPARAM = 0x0003;

    private static final int RAIL_EXEC_FLAG_EXPAND_WORKINGDIRECTORY = 0x0001;
    private static final int RAIL_EXEC_FLAG_TRANSLATE_FILES = 0x0002;
    private static final int RAIL_EXEC_FLAG_FILE = 0x0004;
    private static final int RAIL_EXEC_FLAG_EXPAND_ARGUMENTS = 0x0008;

    private static final int SPI_SET_MOUSE_BUTTON_SWAP = 0x21;
    private static final int SPI_SET_HIGH_CONTRAST = 0x43;
    private static final int SPI_SET_KEYBOARD_PREF = 0x45;
    private static final int SPI_SET_DRAG_FULL_WINDOWS = 0x25;
    private static final int SPI_SET_KEYBOARD_CUES = 0x100B;

    /**
     * 16 bytes: 4 header, a 32-bit value and four 16-bit values built from setOffset's top and
     * left, the last being top + 40, e.g. top 100 gives 100 and 140.
     */
    public final void sendWindowInfo() throws IOException, CryptoException {
        DataView msg = createOrder(TS_RAIL_ORDER_SYSPARAM, 16);
        int WS_EX_TOPMOST = 0x0000F000;

        msg.setLittleEndian32(WS_EX_TOPMOST);
        msg.setLittleEndian16(0);
        msg.setLittleEndian16(top);
        msg.setLittleEndian16(left);
        msg.setLittleEndian16(top + 40);
        msg.markEnd();
        sendData(msg);

    }

    /**
     * Also 16 bytes: header, the 32-bit value 0x2F, two zero words, then left and top.
     */
    public final void sendHandshake() throws IOException, CryptoException {
        DataView msg = createOrder(TS_RAIL_ORDER_SYSPARAM, 16);

        int buildNumber = 0x0000002F;
        msg.setLittleEndian32(buildNumber);
        int railHandshakeFlags = 0;
        msg.setLittleEndian16(railHandshakeFlags);
        msg.setLittleEndian16(0);
        msg.setLittleEndian16(left);
        msg.setLittleEndian16(top);
        msg.markEnd();
        sendData(msg);
    }

    public final void sendExec(String exe, String arguments, String workingDir) throws IOException, CryptoException {
        // A null or empty exe sends nothing.
        if (exe == null || exe.length() <= 0)
            return;
        // Lengths are in bytes at two per character, e.g. "notepad" gives 14 and orderLength 26,
        // and a 3-character workingDir adds 6 for 32.
        int executableFileLength = exe.length() << 1;
        // order header, flags and the three length fields
        int orderLength = 4 + 2 + 2 + 2 + 2 + executableFileLength;
        int workingDirLength = 0;
        int envectoryNameLength = 0;

        // Flags are 0x8 always, plus 0x1 when workingDir is non-null (even when empty), plus 0x2 |
        // 0x4 unless exe starts with "||"; e.g. "notepad" with a directory gives 0xF.
        int flags = RAIL_EXEC_FLAG_EXPAND_ARGUMENTS;

        if (workingDir != null) {
            workingDirLength = workingDir.length() << 1;
            flags |= RAIL_EXEC_FLAG_EXPAND_WORKINGDIRECTORY;
            orderLength += workingDirLength;
        }
        if (arguments != null) {
            envectoryNameLength = arguments.length() << 1;

            orderLength += envectoryNameLength;
        }
        DataView msg = createOrder(TS_RAIL_ORDER_EXEC, orderLength);

        if (!exe.startsWith("||")) {
            flags |= (RAIL_EXEC_FLAG_TRANSLATE_FILES | RAIL_EXEC_FLAG_FILE);
        }
        msg.setLittleEndian16(flags);
        msg.setLittleEndian16(executableFileLength);
        msg.setLittleEndian16(workingDirLength);

        msg.setLittleEndian16(arguments == null ? 0 : arguments.length() << 1);

        // Strings follow in the same order as their length fields; a null one writes no bytes and
        // was given length 0.
        writeOptionalString(msg, exe);
        writeOptionalString(msg, workingDir);
        writeOptionalString(msg, arguments);
        msg.markEnd();
        sendData(msg);
    }

    private static final void writeOptionalString(DataView msg, String value) {
        if (value == null || value.length() < 0)
            return;
        msg.setUnicodeString(value);
    }

    /**
     * Writes a 4-byte header of type and length; order_length is both the buffer size and the
     * declared length, so it must count the header.
     */
    public static final DataView createOrder(int order_type, int order_length) {
        DataView msg = new DataView(order_length);
        msg.setLittleEndian16(order_type);
        msg.setLittleEndian16(order_length);
        return msg;
    }

}
