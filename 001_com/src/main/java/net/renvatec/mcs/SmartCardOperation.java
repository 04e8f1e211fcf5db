/*
 * Handles smart card requests. sendData2 picks a handler by the numeric request type, reads
 * little-endian fields from the request DataView, acts on readers and cards through
 * javax.smartcardio, and builds a little-endian response. Every response has a 20-byte frame
 * prefix and a 16-byte block from writeHeader, then a body; the variable-size bodies are padded to
 * a multiple of 8 bytes. Request 589844 fills a reader registry that later requests look up by
 * name, so it must run before a connect can succeed. A connect stores the card, ATR, protocol and
 * reader name, which the ATR, status, transmit and disconnect handlers then reuse.
 */
package net.renvatec.mcs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

import net.renvatec.utils.DataView;

public class SmartCardOperation extends AbstractOperation {
    private static final Logger LOGGER = Logger.getLogger(SmartCardOperation.class.getName());

    // context bytes returned when a context is established
    private static final byte[] PREFIX_BYTES = new byte[]{
     0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, (byte) 0xCD
    };

    /**
     * Card from the most recent connectTerminal; transmit, disconnect and release act on it.
     */
    private Card card;
    /**
     * True only while connectTerminal holds an exclusive lock on card; releaseCard clears it and
     * ends the lock before disconnecting.
     */
    private boolean exclusiveHeld;
    /**
     * ATR of the connected card. The ATR and status replies copy it into their bodies.
     */
    private byte[] atr;
    /**
     * Protocol code taken from the connect or disconnect request. connectTerminal maps 1 to T=0
     * and 2 to T=1, and rewrites any other value to 8 after choosing "*".
     */
    private int protocol;
    /**
     * Reader name from the last connect request. It is reused when disconnect or transmit
     * reconnects, and it is echoed by the status reply.
     */
    private String terminalName;
    private CardTerminal terminal;
    private boolean resetPending;

    /**
     * Readers keyed by name, rebuilt from scratch by request 589844.
     */
    private TerminalRegistry registry = new TerminalRegistry();

    /**
     * This method and the next three overrides act on nothing and return fixed zero results.
     */
    @Override
    public final int[] openChannel(int dwClambdaID, int dwEvent, int dwBufferIn, int dwBufferOut, int dwFlags, int dwTimeOut, String context) {
        return new int[]{
            0, 0
        };
    }

    @Override
    public final int getChannelStatus(int value) {
        return 0;
    }

    @Override
    public final int encryptData(int dwType, int[] pdwHandle, long flags, byte[] buffer) {
        return 0;
    }

    @Override
    public final int decryptData(int dwType, int value, long dwChunkLength, byte[] data, int dataOut) {
        return 0;
    }

    @Override
    public final DataView sendData2(int dwType, int dwFlags, int dwHandle, DataView data) {
        // Stays null if a CardException escapes a handler before a response is built.
        DataView view = null;
        try {
        switch(dwType) {
        // Rebuilds the registry, briefly opens each present card with T=1 to record its ATR, then
        // answers with a fixed 60-byte reply.
        case 589844: {
            // refresh the list of known readers
            registry.terminals.clear();
            // If listing the terminals fails, the registry stays empty, so later connects find no
            // entry.
            try {
                List<CardTerminal> list = TerminalFactory.getDefault().terminals().list();
                int size = list.size();
                for(int k=0; k<size; k++) {
                    CardTerminal t = list.get(k);
                    TerminalEntry entry = new TerminalEntry();
                    entry.name = t.getName();
                    entry.cardTerminal = t;
                    try {
                        if(t.isCardPresent()) {
                            Card c = null;

                            try {
                                // A card that cannot be opened with T=1 only gets its error
                                // logged, and its entry is still stored without an ATR.
                                c = t.connect("T=1");
                                entry.atr = c.getATR().getBytes();
                                entry.present = 1;
                            } finally {
                                if(c != null) {
                                    // Disconnecting in finally releases the probe connection even
                                    // when reading the ATR throws.
                                    c.disconnect(true);
                                }
                            }
                        }
                    } catch (CardException e) {
                        LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    }
                    // Entries are keyed by name, so two readers that report the same name leave
                    // only the last one.
                    registry.terminals.put(entry.name, entry);
                }
            } catch (CardException e) {
                e.printStackTrace();
            }

            skipHeader(data);
            readLengthField(data);
            data.getLittleEndian32();

            // 60 bytes = 20-byte prefix + 16-byte writeHeader block + 24-byte body (four 32-bit
            // words and the 8 PREFIX_BYTES); the length word 40 is 60 - 20.
            DataView res = new DataView(60);

            // Write header, bytes 4 to 11 are filled in at the end of this method
            res.setLittleEndian16(17522);
            res.setLittleEndian16(18755);
            // These 8 bytes are left blank here; the code after the switch writes dwFlags and
            // dwHandle into them for every reply.
            res.skipPosition(8);
            res.setLittleEndian32(0);

            // Length
            res.setLittleEndian32(40);

            writeHeader(24, res);

            res.setLittleEndian32(0);
            res.setLittleEndian32(8);
            res.setLittleEndian32(131072);
            res.setLittleEndian32(8);
            res.setBytes(PREFIX_BYTES);

            res.markEnd();
            view = res;
            break;
        }
        case 589848:
            view = SmartCardOperation.createStatusResponse(0);
            break;
        // Reads the request fields and answers with a plain success status.
        case 589852: {
            skipHeader(data);
            readLengthField(data);
            data.getLittleEndian32();
            view = SmartCardOperation.createStatusResponse(0);
            break;
        }
        case 589864:
        case 589868: {
            // list readers, 589868 uses unicode strings
            int unicode = dwType != 589864 ? 1 : 0;
            skipHeader(data);
            readLengthField(data);
            // readProtocol returns the second of two words. That word is echoed in the reply, so
            // it is kept as context.
            int context = readProtocol(data);
            data.getLittleEndian32();
            data.getLittleEndian32();
            data.getLittleEndian32();
            data.getLittleEndian32();
            data.getLittleEndian32();

            if(unicode != 0) {
                data.getUnicodeString();
            } else {
                data.getAsciiString();
            }

            // The multi-string lists every name, each followed by a NUL, plus one closing NUL.
            // HashMap order decides the reader order.
            Iterator<TerminalEntry> tl = registry.terminals.values().iterator();
            StringBuilder sb = new StringBuilder();
            while(tl.hasNext()) {
                sb.append(tl.next().name);
                sb.append('\0');
            }
            sb.append('\0');
            String names = sb.toString();
            int length = names.length();
            if(unicode != 0) {
                // UTF-16 takes two bytes per character, so the byte length doubles.
                length <<= 1;
            }

            // The 16 bytes are the four body words (return code, length, context, length).
            // Example: one ASCII reader "R1" gives "R1\0\0", length 4, size 20, pad 4, vlen 24,
            // total 60.
            int size = length + 16;
            int pad = size % 8;

            if(pad > 0) {
                pad = 8 - pad;
            }

            int vlen = size + pad;
            int total = vlen + 36;
            DataView response = new DataView(total);

            // Write header
            response.setLittleEndian16(17522);
            response.setLittleEndian16(18755);
            response.skipPosition(8);
            response.setLittleEndian32(0);
            // The frame length counts everything after the 20-byte prefix, which is the 16-byte
            // header block plus vlen.
            response.setLittleEndian32(total - 20);

            // Write vlen
            writeHeader(vlen, response);
            response.setLittleEndian32(0); // returnCode
            response.setLittleEndian32(length);
            response.setLittleEndian32(context);
            response.setLittleEndian32(length);
            if(unicode != 0) {
                response.setUnicodeString(names);
            } else {
                response.setAsciiString(names, length);
            }
            response.skipPosition(pad);

            response.markEnd();
            view = response;
            break;
        }
        case 589984:
        case 589988: {
            // reader status change, 589988 uses unicode strings
            boolean unicode = dwType != 589984;
            skipHeader(data);
            readLengthField(data);
            // The second word of this pair is echoed back in the reply as disposition.
            int disposition = readProtocol(data);

            data.getLittleEndian32();
            data.getLittleEndian32();
            data.skipPosition(4);
            // Reads a counted byte block and discards it, only to move past it.
            data.getBytes((int)data.getLittleEndian32());
            int len = (int)data.getLittleEndian32();

            // TerminalEntry is reused here to hold each reader state from the request, not a
            // registry entry.
            TerminalEntry[] readerStates = new TerminalEntry[len];
            // Each request state takes 52 bytes: index, flags, attributes, an ATR length capped at
            // 36, and a 36-byte ATR area. The skip after the ATR keeps the fixed stride even when
            // the ATR is shorter.
            for(int z=0; z< len;z++) {
                readerStates[z] = new TerminalEntry();
                TerminalEntry c = readerStates[z];
                c.index = (int)data.getLittleEndian32();
                c.flags = (int)data.getLittleEndian32();
                c.attributes = (int)data.getLittleEndian32();
                int strl = (int)data.getLittleEndian32();
                if(strl > 36) {
                    strl = 36;
                }
                c.atr = data.getBytes(strl);
                data.skipPosition(36 - strl);
            }

            // The reader names follow after all the fixed-size state records, in the same order.
            for(int z=0; z<len; z++) {
                readerStates[z].name = SmartCardOperation.readString(data, unicode);
            }

            // Each reply state is 48 bytes: current state, event state, ATR length, and a 36-byte
            // ATR area. The 16 bytes are the body words. Example: 2 states give vlen 112 and total
            // 148.
            int vlen = 16 + len * 48;

            int total = vlen + 36;
            DataView response = new DataView(total);

            // Write header
            response.setLittleEndian16(17522);
            response.setLittleEndian16(18755);
            response.skipPosition(8);
            response.setLittleEndian32(0);
            response.setLittleEndian32(total - 20);

            // Write vlen
            writeHeader(vlen, response);
            response.setLittleEndian32(0); // Return Code 0
            response.setLittleEndian32(len);
            response.setLittleEndian32(disposition);
            response.setLittleEndian32(len);

            for(int z=0; z<len; z++) {
                TerminalEntry t = readerStates[z];

                int sz=registry.terminals.size();
                // This pseudo-reader name gets the registry size shifted into the upper 16 bits,
                // written twice. Example: 3 readers give 196608.
                if(t.name.equals("\\\\?PnP?\\Notification")) {
                    response.setLittleEndian32(sz << 16);
                    response.setLittleEndian32(sz << 16);
                    response.setLittleEndian32(0);
                    response.skipPosition(36);
                } else {
                    TerminalEntry entry = registry.findEntry(t.name);
                    response.setLittleEndian32(t.flags);
                    // Unknown readers get their request flags echoed back three times and an empty
                    // ATR area.
                    if(entry == null) {
                        response.setLittleEndian32(t.flags);
                        response.setLittleEndian32(t.flags);
                        response.skipPosition(36);
                    } else {
                        int state = entry.attributes;

                        // The target is 16 when no card is present. With a card it is 66592 when
                        // the stored state is still 0 (first report after a refresh) and 65568
                        // otherwise.
                        int newState = !entry.isCardPresent() ? 16:(state == 0) ? 66592:65568;
                        int eventState = t.flags;

                        // Bit 0x02 is cleared before comparing, so a caller's flag with only that
                        // bit set still counts as matching.
                        if((eventState&0x02) != 0) {
                             eventState ^= 2;
                        }

                        // On a change the reply sets bit 0x02. Example: first poll with a card and
                        // request flags 0 gives 66592 | 2 = 66594. That value is stored, so the
                        // next poll targets 65568.
                        if(newState != eventState) {
                            eventState = newState | 0x02;
                        } else {
                            eventState = t.flags;
                        }

                        // The stored value decides whether the next poll sees state 0 or not.
                        entry.attributes = eventState;

                        response.setLittleEndian32(eventState);

                        byte[] r = entry.atr;
                        if(r == null) {
                            response.setLittleEndian32(0);
                            response.skipPosition(36);
                        } else {
                            response.setLittleEndian32(r.length);
                            response.setBytes(r);
                            // The ATR is written into a fixed 36-byte area, so it must fit within
                            // 36 bytes.
                            response.skipPosition(36 - r.length);
                        }
                    }
                }
            }
            response.markEnd();
            view = response ;
            break;
        }
        // Sets resetPending and answers with a fixed non-zero status.
        case 589992:
            resetPending = true;
            view = SmartCardOperation.createStatusResponse(-2146435038);
            break;
        case 589996:
        case 590000: {
            // connect to a reader, 590000 uses unicode strings
            boolean unicode = dwType != 589996;
            skipHeader(data);
            readLengthField(data);
            data.getLittleEndian32();
            data.getLittleEndian32();
            int scope = (int)data.getLittleEndian32();
            int shareMode = (int)data.getLittleEndian32();
            // Stored before connecting because connectTerminal picks the protocol string from this
            // field.
            protocol = (int)data.getLittleEndian32();
            terminalName = SmartCardOperation.readString(data, unicode);

            boolean connected = connectTerminal(shareMode, terminalName);

            // 68 bytes = 20 prefix + 16 header + 32-byte body. The body has the return code, 8
            // blank bytes, four fixed words and the scope echoed from the request.
            DataView response = new DataView(68);

            // Write header
            response.setLittleEndian16(17522);
            response.setLittleEndian16(18755);
            response.skipPosition(8);
            response.setLittleEndian32(0);
            response.setLittleEndian32(48);

            // Write vlen
            writeHeader(32, response);
            // Fails when the reader name is not in the registry or the card connect throws.
            response.setLittleEndian32(connected ? 0 : -2146435059); // returnCode

            response.skipPosition(8);

            response.setLittleEndian32(4);

            response.setLittleEndian32(23920436);
            response.setLittleEndian32(8);

            response.setLittleEndian32(4);
            response.setLittleEndian32(scope);

            response.markEnd();
            view = response;
            break;
        }
        case 590004:
            view = this.disconnectCard(data);
            break;
        // Ends any exclusive hold and disconnects the card, reporting the disconnect result in a
        // 44-byte reply.
        case 590008: {
            skipHeader(data);
            readLengthField(data);
            data.skipPosition(16);
            data.getLittleEndian32();
            boolean success = releaseCard();
            DataView response = new DataView(44);

            // Write header
            response.setLittleEndian16(17522);
            response.setLittleEndian16(18755);
            response.skipPosition(8);
            response.setLittleEndian32(0);
            response.setLittleEndian32(24);

            // Write vlen
            writeHeader(8, response);
            response.setLittleEndian32(success ? 0 : -2146434970);
            response.skipPosition(4);

            response.markEnd();
            view = response;
            break;
        }
        // Answers with success without reading the request or touching the card.
        case 590012: {
            DataView response = new DataView(44);
            response.setLittleEndian16(17522);
            response.setLittleEndian16(18755);
            response.skipPosition(8);
            response.setLittleEndian32(0);
            response.setLittleEndian32(24);
            writeHeader(8, response);
            response.setLittleEndian32(0);
            response.skipPosition(4);
            response.markEnd();
            view = response;
            break;
        }
        // Reads the request fields and answers with success and no card action.
        case 590016: {
            skipHeader(data);
            readLengthField(data);
            data.skipPosition(16);
            data.getLittleEndian32();
            view = SmartCardOperation.createStatusResponse(0);
            break;
        }
        // Uses the ATR saved by the last connect. Example: a 19-byte ATR gives size 39, pad 1,
        // vlen 40 and total 76.
        case 590020: {
            // reply with the ATR of the connected card
            skipHeader(data);
            readLengthField(data);
            readProtocol(data);
            // The 20 bytes are the five body words written below, before the ATR.
            int size = 20 + atr.length;
            int pad = size % 8;
            if(pad > 0) {
                pad = 8 - pad;
            }
            int vlen = size + pad;
            int total = vlen + 36;
            DataView response = new DataView(total);
            response.setLittleEndian16(17522);
            response.setLittleEndian16(18755);
            response.skipPosition(8);
            response.setLittleEndian32(0);
            response.setLittleEndian32(total - 20);
            writeHeader(vlen, response);
            response.setLittleEndian32(0);
            response.setLittleEndian32(6);
            response.setLittleEndian32(protocol);
            response.setLittleEndian32(atr.length);
            response.setLittleEndian32(131104);
            response.setBytes(atr);
            response.skipPosition(pad);
            response.markEnd();
            view = response;
            break;
        }
        case 590024:
        case 590028: {
            // reader name, protocol and ATR of the connected card, 590028 uses unicode strings
            int unicode = dwType != 590024 ? 1 : 0;
            skipHeader(data);
            readLengthField(data);
            int context = readProtocol(data);
            // Two NULs end the single reader name as a multi-string.
            String s = terminalName + "\0\0";
            int length = s.length();
            if(unicode != 0) {
                length <<= 1;
            }
            // The 60 bytes are eight 32-bit words plus a 32-byte ATR area. Example: ASCII "Rdr"
            // gives length 5, size 65, pad 7, vlen 72, total 108.
            int size = length + 60;
            int pad = size % 8;
            if(pad > 0) {
                pad = 8 - pad;
            }
            int vlen = size + pad;
            int total = vlen + 36;
            DataView response = new DataView(total);
            response.setLittleEndian16(17522);
            response.setLittleEndian16(18755);
            response.skipPosition(8);
            response.setLittleEndian32(0);
            response.setLittleEndian32(total - 20);
            writeHeader(vlen, response);
            response.setLittleEndian32(0);
            response.setLittleEndian32(length);
            response.setLittleEndian32(context);
            response.setLittleEndian32(6);
            response.setLittleEndian32(protocol);
            response.setBytes(atr);
            // The ATR sits in a fixed 32-byte area, and its real length follows it.
            response.skipPosition(32 - atr.length);
            response.setLittleEndian32(atr.length);
            response.setLittleEndian32(length);
            if(unicode != 0) {
                response.setUnicodeString(s);
            } else {
                response.setAsciiString(s, length);
            }
            response.skipPosition(pad);
            response.markEnd();
            view = response;
            break;
        }
        case 590032:
            view = this.transmitApdu(data);
            break;
        // This request and 590040 build the same 52-byte reply: a fixed non-zero status and three
        // zero words.
        case 590036: {
            DataView response = new DataView(52);
            response.setLittleEndian16(17522);
            response.setLittleEndian16(18755);
            response.skipPosition(8);
            response.setLittleEndian32(0);
            response.setLittleEndian32(32);
            writeHeader(16, response);
            response.setLittleEndian32(-2146435038);
            response.setLittleEndian32(0);
            response.setLittleEndian32(0);
            response.setLittleEndian32(0);
            response.skipPosition(0);
            response.markEnd();
            view = response;
            break;
        }
        case 590040: {
            DataView response = new DataView(52);

            // Write header
            response.setLittleEndian16(17522);
            response.setLittleEndian16(18755);
            response.skipPosition(8);
            response.setLittleEndian32(0);
            response.setLittleEndian32(32);
            writeHeader(16, response);
            response.setLittleEndian32(-2146435038);
            response.setLittleEndian32(0);
            response.setLittleEndian32(0);
            response.setLittleEndian32(0);
            response.skipPosition(0);

            response.markEnd();
            view = response;
            break;
        }
        // Unlike the other replies, this one writes a single fixed word in place of the
        // writeHeader block and then jumps 20 bytes to the end.
        case 590048: {
            data.skipPosition(4);
            DataView response = new DataView(44);
            response.setLittleEndian16(17522);
            response.setLittleEndian16(18755);
            response.skipPosition(8);
            response.setLittleEndian32(0);
            response.setLittleEndian32(24);
            response.setLittleEndian32(528385);
            response.skipPosition(20);

            response.markEnd();

            view = response;
            break;
        }
        // These request types, and any unknown type, answer with the same fixed non-zero status.
        case 590056:
        case 590060:
            view = SmartCardOperation.createStatusResponse(-2146435038);
            break;
        default:
            LOGGER.warning("Unknown smarcard operation:"+dwType);
            view = SmartCardOperation.createStatusResponse(-2146435038);
            break;
        }
        } catch(CardException e) {

            LOGGER.log(Level.SEVERE, e.getMessage(), e);

        }

        // Bytes 4 to 11 of every reply take the caller's flags and handle. This is why each
        // builder leaves 8 bytes blank after its first two 16-bit values.
        view.setPosition(4);
        view.setLittleEndian32(dwFlags);
        view.setLittleEndian32(dwHandle);

        return view;
    }

    /**
     * Reads a 32-bit length and skips the next 4 bytes. Together with skipHeader it consumes the
     * 16-byte block whose layout writeHeader produces.
     */
    private static int readLengthField(DataView data) {
        int length = (int)data.getLittleEndian32();
        data.skipPosition(4);
        return length;
    }

    /**
     * Consumes 8 bytes: two single bytes, a 16-bit value and a 32-bit value.
     */
    private static void skipHeader(DataView data) {
        data.getByte();
        data.getByte();
        data.getLittleEndian16();
        data.getLittleEndian32();
    }

    /**
     * Writes the 16-byte block between the frame prefix and the body. The length argument must be
     * the body size vlen, which callers pad to a multiple of 8 in the variable-size replies.
     */
    private static void writeHeader(int length, DataView view) {
        view.setByte(1);
        view.setByte(16);
        view.setLittleEndian16(8);
        view.setLittleEndian32(0xCCCCCCCC); // filler
        view.setLittleEndian32(length);
        view.setLittleEndian32(0);
    }

    /**
     * Parses the buffer sizes from the request, sends the command bytes on the card's basic
     * channel, and returns the card's reply framed like the other responses.
     */
    private DataView transmitApdu(DataView data) throws CardException {
        int skip;
        byte[] apduResponse;
        int vlen;

        skipHeader(data);
        readLengthField(data);
        int protocl=readProtocol(data);
        data.skipPosition(8*1);

        data.getLittleEndian32();
        int sendBuff = (int)data.getLittleEndian32();
        data.skipPosition(4);

        // This length sizes apduRecv below. Bytes of that count are read from the request, but
        // they are not used afterwards.
        int recvBuff = (int)data.getLittleEndian32();
        data.skipPosition(4);
        data.skipPosition(4);

        data.getLittleEndian32();
        data.getLittleEndian32();

        // Each of these two counted blocks is skipped only when its length is positive.
        if((skip = (int)data.getLittleEndian32()) > 0) {
            data.skipPosition(skip);
        }
        if((skip = (int)data.getLittleEndian32()) > 0) {
            data.skipPosition(skip);
        }

        byte[] apduSend = new byte[sendBuff];
        byte[] apduRecv = new byte[recvBuff];

        if(sendBuff > 0) {
            // Each buffer is preceded by a 4-byte word that is skipped before the data.
            data.skipPosition(4);

            data.getBytes(apduSend);
        }

        if(apduRecv.length > 0) {
            data.skipPosition(4);
            data.getBytes(apduRecv);
        }

        CardChannel channel;
        try {
            channel = card.getBasicChannel();
        } catch (Throwable e1) {
            // reconnect and try again
            connectTerminal(2, terminalName);
            channel = card.getBasicChannel();
        }

        boolean transmitted = true;
        try {
            apduResponse = channel.transmit(new CommandAPDU(apduSend)).getBytes();
        } catch (CardException e) {
            transmitted = false;
            // A failed transmit still yields a reply, with an empty body and a non-zero status.
            apduResponse = new byte[0];
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        // The 20 bytes are the five body words. Example: a 2-byte reply gives vlen 22, skip 2,
        // vlen 24 and total 60.
        vlen = 20 + apduResponse.length;

        // The outer modulo turns a remainder of 0 into 0 padding instead of 8.
        skip = (8 - (vlen % 8)) % 8;

        vlen += skip;

        int total = vlen + 36;

        DataView response = new DataView(total);

        // Write header
        response.setLittleEndian16(17522);
        response.setLittleEndian16(18755);
        response.skipPosition(8);
        response.setLittleEndian32(0);
        response.setLittleEndian32(total - 20);

        // Write vlen
        writeHeader(vlen, response);
        response.setLittleEndian32(transmitted ? 0 : -2146435052);
        response.skipPosition(4);

        response.setLittleEndian32(apduResponse.length);
        response.setLittleEndian32(protocl);

        response.setLittleEndian32(apduResponse.length);
        response.setBytes(apduResponse);

        response.skipPosition(skip);
        response.markEnd();
        return response;
    }

    /**
     * Reads the share mode, protocol and reset flag, disconnects the card with that reset choice,
     * then reconnects to the same reader. The reply carries the status and the protocol, which
     * connectTerminal may have rewritten to 8.
     */
    private DataView disconnectCard(DataView data) {
        int shareMode;
        boolean reset;

        skipHeader(data);
        readLengthField(data);
        data.skipPosition(8 * 4);
        shareMode = (int)data.getLittleEndian32();
        this.protocol = (int)data.getLittleEndian32();
        reset = (int)data.getLittleEndian32() != 0;

        boolean success = true;
        try {
            card.disconnect(reset);
            // Any failure here makes connectTerminal return false, but only an exception from
            // disconnect changes success.
            connectTerminal(shareMode, terminalName);
        } catch (CardException e) {
            success = false;
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        DataView response = new DataView(44);

        // Write header
        response.setLittleEndian16(17522);
        response.setLittleEndian16(18755);
        response.skipPosition(8);
        response.setLittleEndian32(0);
        response.setLittleEndian32(24);
        writeHeader(8, response);
        response.setLittleEndian32(success ? 0 : -2146434970);
        response.setLittleEndian32(this.protocol);

        response.markEnd();
        return response;
    }

    /**
     * Returns false when the reader is not in the registry or the connect throws. On success it
     * updates terminal, card and atr.
     */
    private final boolean connectTerminal(int shareMode, String readerName) {
        boolean result = true;

        try {
            TerminalEntry entry = registry.findEntry(readerName);
            if(entry != null && entry.cardTerminal != null) {
                terminal = entry.cardTerminal;

                String smProtocol = null;
                switch(protocol) {
                    case 1:
                        smProtocol = "T=0";
                        break;
                    case 2:
                        smProtocol = "T=1";
                        break;
                    default:
                        // any card
                        smProtocol = "*";
                        protocol = 8;
                        break;
                }

                this.card =  terminal.connect(smProtocol);
                this.atr = card.getATR().getBytes();

                // Share mode 0 or 2 leaves the card shared. Any other positive mode takes an
                // exclusive lock that releaseCard later ends.
                if(shareMode > 0 && shareMode != 2) {
                    exclusiveHeld = true;
                    card.beginExclusive();
                }

                result = true;
            } else {
                result = false;
            }
        } catch(CardException e) {

            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            result = false;
        }
        return result;
    }

    /**
     * Builds a 44-byte reply: 20-byte prefix, 16-byte header block for an 8-byte body, then the
     * return code and 4 blank bytes. The length word 24 is 44 - 20.
     */
    public static DataView createStatusResponse(int returnCode) {
        DataView view = new DataView(44);

        // Write header
        view.setLittleEndian16(17522);
        view.setLittleEndian16(18755);
        view.skipPosition(8);
        view.setLittleEndian32(0);
        view.setLittleEndian32(24);

        writeHeader(8, view);
        view.setLittleEndian32(returnCode);
        view.skipPosition(4);

        view.markEnd();

        return view;
    }

    /**
     * Discards one 32-bit word and returns the next. Callers treat the result as a context or
     * disposition value to echo back.
     */
    private static int readProtocol(DataView data) {
        data.getLittleEndian32();
        return (int)data.getLittleEndian32();
    }

    /**
     * Wraps the name-keyed map filled by request 589844. findEntry returns null for names not
     * listed there.
     */
    final class TerminalRegistry {
        Map<String, TerminalEntry> terminals;

        TerminalRegistry() {
            terminals = new HashMap<String, TerminalEntry>();
        }

        final TerminalEntry findEntry(String name) {
            return terminals.get(name);
        }
    }

    /**
     * Used two ways. Registry entries use name, cardTerminal, atr, present and attributes, where
     * attributes holds the last reported state. Entries parsed from a status request use index,
     * flags, attributes, atr and name.
     */
    final class TerminalEntry {
        int index;
        int flags;
        int attributes;
        byte atr[];
        String name;
        int present;
        CardTerminal cardTerminal;

        /**
         * Asks the terminal directly each time and reports false when no terminal is set or the
         * query throws.
         */
        final boolean isCardPresent() {
            if(cardTerminal != null) {
                try {
                    return cardTerminal.isCardPresent();
                } catch(CardException e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    return false;
                }
            }
            return false;
        }

        private TerminalEntry() {
        }
    }

    /**
     * Returns true when no card is held. Otherwise success depends only on the disconnect, since a
     * failed endExclusive is only logged.
     */
    private final boolean releaseCard() {
        boolean success = true;
        if(card != null) {
            if(exclusiveHeld) {
                exclusiveHeld = false;
                try {
                    card.endExclusive();
                } catch(CardException e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
            }
            try {
                card.disconnect(true);
            } catch(CardException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                success = false;
            }
        }
        return success;
    }

    @Override
    public final void connect() {
        // Opening a new session first ends any exclusive hold and disconnects any card left from
        // an earlier connect.
        releaseCard();
    }

    /**
     * Reads one string field and leaves the position 4-byte aligned. It skips 8 bytes, reads a
     * character count, then reads that many characters, doubling the byte count for UTF-16.
     */
    private static String readString(DataView data, boolean unicode) {
        String s;

        data.skipPosition(8);

        int slen = (int)data.getLittleEndian32();

        if(unicode) {
            slen <<= 1;
        }

        if(unicode) {
            s = data.getUnicodeString(slen, true);
        } else {
            s = data.getAsciiString(slen, true);
        }

        // align to 4 bytes
        int r = (slen + 12) % 4;
        if(r > 0) {
            data.skipPosition(4 - r);
        }

        return s;
    }
}
