/*
 * Answers smartcard device requests. queryInfo, getResult, transmitControl and transmitData return
 * zeros, and release does nothing. handleRequest builds each reply: it writes a fixed header into
 * a packet from createPacket, fills a body chosen by the control code in irpMajor, and only then
 * writes the return code into a slot before the body. Listing readers queries the local
 * javax.smartcardio terminals and reports only those with a card present.
 */
package com.privitra;

import java.util.List;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import net.renvatec.utils.DataView;

public class SmartcardDevice extends DeviceBase {
    private static final Logger logger = Logger.getLogger(SmartcardDevice.class.getName());

    @Override
    public final int[] queryInfo(int id, int desiredAccess, int shareMode, int createDisposition, String path) {
        // Both elements stay zero.
        int[] result = new int[2];
        result[0] = 0;
        return result;
    }

    @Override
    public final int getResult(final int informationClass) {
        return 0;
    }

    @Override
    public final int transmitControl(final int number, final int[] arguments, final long size, final byte[] out) {

        return 0;
    }

    @Override
    public final int transmitData(final int offset, final int length, final long position, final byte[] out,
            final int newPosition) {

        return 0;
    }

    @Override
    public final DataView handleRequest(final int irpMajor, final int requestId, final int sessionID, final DataView data) {
        DataView result = createPacket(2048, 2028, requestId, sessionID, 0);
        // Slot for the return code, eight bytes before the body start; it is written last, after
        // markEnd, once the body is complete.
        int valueOffset = result.getPosition() - 8;
        result.setByte(0x01);
        result.setByte(0x10);
        result.setLittleEndian16(8);

        result.setLittleEndian32(0xCCCCCCCC);
        result.setLittleEndian32(2012);
        result.setLittleEndian32(0);

        int returnCode = 0;
        switch (irpMajor) {
            // Writes two fixed pairs of values without reading any input.
            case 0x90014: {
                result.setLittleEndian32(4);
                result.setLittleEndian32(0x20001);
                result.setLittleEndian32(4);
                result.setLittleEndian32(0x20002);
                break;
            }
            case 0x90018: {
                data.getLittleEndian32();
                break;
            }
            case 0x9001C: {
                data.getLittleEndian32();
                break;
            }
            // 0x90028 yields one-byte characters, 0x9002C two-byte characters.
            case 0x90028:
            case 0x9002C: {

                returnCode = writeReaderNames(data, result, irpMajor != 0x90028);
                break;
            }
            case 0x900A0:
            case 0x900A4:
            case 0x900A8:
            case 0x900AC:
            case 0x900B0:
            case 0x900B4:
            case 0x900B8:
            case 0x900BC:
            case 0x900C0:
            case 0x900C4:
            case 0x900C8:
            case 0x900CC:
            case 0x900D0:
            case 0x900D4:
            case 0x900D8:
            case 0x900E0:
            case 0x900E8:
            case 0x900EC: {

                break;
            }
            // An unknown code is logged, returns 0x80100014 and skips 256 bytes of body.
            default: {
                logger.severe("Unknown smarcard operation:" + irpMajor);
                returnCode = 0x80100014;
                result.skipPosition(256);
                break;
            }
        }
        result.markEnd();
        result.setPosition(valueOffset);
        result.setLittleEndian32(returnCode);
        return result;
    }

    // Writes the names of the terminals holding a card, each null-terminated, followed by a final null.
    private static int writeReaderNames(final DataView in, final DataView out, final boolean multistring) {
        // Skips two length-prefixed byte blocks and two 32-bit values of input; none of them
        // affect the output.
        int len = (int) in.getLittleEndian32();
        in.getBytes(len);
        len = (int) in.getLittleEndian32();
        in.getBytes(len);
        in.getLittleEndian32();
        in.getLittleEndian32();

        try {

            List<CardTerminal> list = TerminalFactory.getDefault().terminals().list();

            StringBuilder builder = new StringBuilder();
            for (int i = 0, size = list.size(); i < size; i++) {
                CardTerminal terminal = list.get(i);
                if (terminal.isCardPresent()) {
                    builder.append(terminal.getName());
                    builder.append('\0');
                }
            }
            // A single reader "R1" gives "R1\0\0", 4 characters; with no card present the string
            // is one lone null.
            builder.append('\0');

            String readers = builder.toString();
            if (multistring) {
                // The length counts bytes: 8 for that example as UTF-16, 4 as ASCII.
                len = readers.length() * 2;
                out.setLittleEndian32(len);
                out.setUnicodeString(readers);
            } else {
                len = readers.length();
                out.setLittleEndian32(len);
                out.setAsciiString(readers, readers.length());
            }

            return 0;
        } catch (CardException e) {

            // If listing terminals or checking a card throws CardException, nothing is written to
            // out and handleRequest reports this code.
            return 0x80100001;
        }
    }

    @Override
    public final void release() {
    }

}
