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

    private Card card;
    private boolean exclusiveHeld;
    private byte[] atr;
    private int protocol;
    private String terminalName;
    private CardTerminal terminal;
    private boolean resetPending;

    private TerminalRegistry registry = new TerminalRegistry();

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
        DataView view = null;
        try {
        switch(dwType) {
        case 589844: {
            // refresh the list of known readers
            registry.terminals.clear();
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
                                c = t.connect("T=1");
                                entry.atr = c.getATR().getBytes();
                                entry.present = 1;
                            } finally {
                                if(c != null) {
                                    c.disconnect(true);
                                }
                            }
                        }
                    } catch (CardException e) {
                        LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    }
                    registry.terminals.put(entry.name, entry);
                }
            } catch (CardException e) {
                e.printStackTrace();
            }

            skipHeader(data);
            readLengthField(data);
            data.getLittleEndian32();

            DataView res = new DataView(60);

            // Write header, bytes 4 to 11 are filled in at the end of this method
            res.setLittleEndian16(17522);
            res.setLittleEndian16(18755);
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
            int cqh = dwType != 589864 ? 1 : 0;
            skipHeader(data);
            readLengthField(data);
            int context = readProtocol(data);
            data.getLittleEndian32();
            data.getLittleEndian32();
            data.getLittleEndian32();
            data.getLittleEndian32();
            data.getLittleEndian32();

            if(cqh != 0) {
                data.getUnicodeString();
            } else {
                data.getAscllString();
            }

            Iterator<TerminalEntry> tl = registry.terminals.values().iterator();
            StringBuilder sb = new StringBuilder();
            while(tl.hasNext()) {
                sb.append(tl.next().name);
                sb.append('\0');
            }
            sb.append('\0');
            String names = sb.toString();
            int length = names.length();
            if(cqh != 0) {
                length <<= 1;
            }

            int size = length + 16;
            int attrSize = size % 8;

            if(attrSize > 0) {
                attrSize = 8 - attrSize;
            }

            int vlen = size + attrSize;
            int scope = vlen + 36;
            DataView pc = new DataView(scope);

            // Write header
            pc.setLittleEndian16(17522);
            pc.setLittleEndian16(18755);
            pc.skipPosition(8);
            pc.setLittleEndian32(0);
            pc.setLittleEndian32(scope - 20);

            // Write vlen
            writeHeader(vlen, pc);
            pc.setLittleEndian32(0); // returnCode
            pc.setLittleEndian32(length);
            pc.setLittleEndian32(context);
            pc.setLittleEndian32(length);
            if(cqh != 0) {
                pc.setUnicodeString(names);
            } else {
                pc.setAscllString(names, length);
            }
            pc.skipPosition(attrSize);

            pc.markEnd();
            view = pc;
            break;
        }
        case 589984:
        case 589988: {
            // reader status change, 589988 uses unicode strings
            boolean unicode = dwType != 589984;
            skipHeader(data);
            readLengthField(data);
            int disposition = readProtocol(data);

            data.getLittleEndian32();
            data.getLittleEndian32();
            data.skipPosition(4);
            data.getBytes((int)data.getLittleEndian32());
            int len = (int)data.getLittleEndian32();

            TerminalEntry[] aCarddata = new TerminalEntry[len];
            for(int z=0; z< len;z++) {
                aCarddata[z] = new TerminalEntry();
                TerminalEntry c = aCarddata[z];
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

            for(int z=0; z<len; z++) {
                aCarddata[z].name = SmartCardOperation.readString(data, unicode);
            }

            int vlen = 16 + len * 48;

            int attrSize = vlen + 36;
            DataView view2 = new DataView(attrSize);

            // Write header
            view2.setLittleEndian16(17522);
            view2.setLittleEndian16(18755);
            view2.skipPosition(8);
            view2.setLittleEndian32(0);
            view2.setLittleEndian32(attrSize - 20);

            // Write vlen
            writeHeader(vlen, view2);
            view2.setLittleEndian32(0); // Return Code 0
            view2.setLittleEndian32(len);
            view2.setLittleEndian32(disposition);
            view2.setLittleEndian32(len);

            for(int z=0; z<len; z++) {
                TerminalEntry t = aCarddata[z];

                int sz=registry.terminals.size();
                if(t.name.equals("\\\\?PnP?\\Notification")) {
                    view2.setLittleEndian32(sz << 16);
                    view2.setLittleEndian32(sz << 16);
                    view2.setLittleEndian32(0);
                    view2.skipPosition(36);
                } else {
                    TerminalEntry entry = registry.findEntry(t.name);
                    view2.setLittleEndian32(t.flags);
                    if(entry == null) {
                        view2.setLittleEndian32(t.flags);
                        view2.setLittleEndian32(t.flags);
                        view2.skipPosition(36);
                    } else {
                        int state = entry.attributes;

                        int sc = !entry.isCardPresent() ? 16:(state == 0) ? 66592:65568;
                        int cc = t.flags;

                        if((cc&0x02) != 0) {
                             cc ^= 2;
                        }

                        if(sc != cc) {
                            cc = sc | 0x02;
                        } else {
                            cc = t.flags;
                        }

                        entry.attributes = cc;

                        view2.setLittleEndian32(cc);

                        byte[] r = entry.atr;
                        if(r == null) {
                            view2.setLittleEndian32(0);
                            view2.skipPosition(36);
                        } else {
                            view2.setLittleEndian32(r.length);
                            view2.setBytes(r);
                            view2.skipPosition(36 - r.length);
                        }
                    }
                }
            }
            view2.markEnd();
            view = view2 ;
            break;
        }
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
            protocol = (int)data.getLittleEndian32();
            terminalName = SmartCardOperation.readString(data, unicode);

            boolean connected = connectTerminal(shareMode, terminalName);

            DataView view1 = new DataView(68);

            // Write header
            view1.setLittleEndian16(17522);
            view1.setLittleEndian16(18755);
            view1.skipPosition(8);
            view1.setLittleEndian32(0);
            view1.setLittleEndian32(48);

            // Write vlen
            writeHeader(32, view1);
            view1.setLittleEndian32(connected ? 0 : -2146435059); // returnCode

            view1.skipPosition(8);

            view1.setLittleEndian32(4);

            view1.setLittleEndian32(23920436);
            view1.setLittleEndian32(8);

            view1.setLittleEndian32(4);
            view1.setLittleEndian32(scope);

            view1.markEnd();
            view = view1;
            break;
        }
        case 590004:
            view = this.disconnectCard(data);
            break;
        case 590008: {
            skipHeader(data);
            readLengthField(data);
            data.skipPosition(16);
            data.getLittleEndian32();
            boolean success = releaseCard();
            DataView dv8 = new DataView(44);

            // Write header
            dv8.setLittleEndian16(17522);
            dv8.setLittleEndian16(18755);
            dv8.skipPosition(8);
            dv8.setLittleEndian32(0);
            dv8.setLittleEndian32(24);

            // Write vlen
            writeHeader(8, dv8);
            dv8.setLittleEndian32(success ? 0 : -2146434970);
            dv8.skipPosition(4);

            dv8.markEnd();
            view = dv8;
            break;
        }
        case 590012: {
            DataView dv9 = new DataView(44);
            dv9.setLittleEndian16(17522);
            dv9.setLittleEndian16(18755);
            dv9.skipPosition(8);
            dv9.setLittleEndian32(0);
            dv9.setLittleEndian32(24);
            writeHeader(8, dv9);
            dv9.setLittleEndian32(0);
            dv9.skipPosition(4);
            dv9.markEnd();
            view = dv9;
            break;
        }
        case 590016: {
            skipHeader(data);
            readLengthField(data);
            data.skipPosition(16);
            data.getLittleEndian32();
            view = SmartCardOperation.createStatusResponse(0);
            break;
        }
        case 590020: {
            // reply with the ATR of the connected card
            skipHeader(data);
            readLengthField(data);
            readProtocol(data);
            int size = 20 + atr.length;
            int pad = size % 8;
            if(pad > 0) {
                pad = 8 - pad;
            }
            int vlen = size + pad;
            int total = vlen + 36;
            DataView dv10 = new DataView(total);
            dv10.setLittleEndian16(17522);
            dv10.setLittleEndian16(18755);
            dv10.skipPosition(8);
            dv10.setLittleEndian32(0);
            dv10.setLittleEndian32(total - 20);
            writeHeader(vlen, dv10);
            dv10.setLittleEndian32(0);
            dv10.setLittleEndian32(6);
            dv10.setLittleEndian32(protocol);
            dv10.setLittleEndian32(atr.length);
            dv10.setLittleEndian32(131104);
            dv10.setBytes(atr);
            dv10.skipPosition(pad);
            dv10.markEnd();
            view = dv10;
            break;
        }
        case 590024:
        case 590028: {
            // reader name, protocol and ATR of the connected card, 590028 uses unicode strings
            int cqh = dwType != 590024 ? 1 : 0;
            skipHeader(data);
            readLengthField(data);
            int context = readProtocol(data);
            String s = terminalName + "\0\0";
            int length = s.length();
            if(cqh != 0) {
                length <<= 1;
            }
            int size = length + 60;
            int pad = size % 8;
            if(pad > 0) {
                pad = 8 - pad;
            }
            int vlen = size + pad;
            int total = vlen + 36;
            DataView dv11 = new DataView(total);
            dv11.setLittleEndian16(17522);
            dv11.setLittleEndian16(18755);
            dv11.skipPosition(8);
            dv11.setLittleEndian32(0);
            dv11.setLittleEndian32(total - 20);
            writeHeader(vlen, dv11);
            dv11.setLittleEndian32(0);
            dv11.setLittleEndian32(length);
            dv11.setLittleEndian32(context);
            dv11.setLittleEndian32(6);
            dv11.setLittleEndian32(protocol);
            dv11.setBytes(atr);
            dv11.skipPosition(32 - atr.length);
            dv11.setLittleEndian32(atr.length);
            dv11.setLittleEndian32(length);
            if(cqh != 0) {
                dv11.setUnicodeString(s);
            } else {
                dv11.setAscllString(s, length);
            }
            dv11.skipPosition(pad);
            dv11.markEnd();
            view = dv11;
            break;
        }
        case 590032:
            view = this.transmitApdu(data);
            break;
        case 590036: {
            DataView dv13 = new DataView(52);
            dv13.setLittleEndian16(17522);
            dv13.setLittleEndian16(18755);
            dv13.skipPosition(8);
            dv13.setLittleEndian32(0);
            dv13.setLittleEndian32(32);
            writeHeader(16, dv13);
            dv13.setLittleEndian32(-2146435038);
            dv13.setLittleEndian32(0);
            dv13.setLittleEndian32(0);
            dv13.setLittleEndian32(0);
            dv13.skipPosition(0);
            dv13.markEnd();
            view = dv13;
            break;
        }
        case 590040: {
            DataView dv17 = new DataView(52);

            // Write header
            dv17.setLittleEndian16(17522);
            dv17.setLittleEndian16(18755);
            dv17.skipPosition(8);
            dv17.setLittleEndian32(0);
            dv17.setLittleEndian32(32);
            writeHeader(16, dv17);
            dv17.setLittleEndian32(-2146435038);
            dv17.setLittleEndian32(0);
            dv17.setLittleEndian32(0);
            dv17.setLittleEndian32(0);
            dv17.skipPosition(0);

            dv17.markEnd();
            view = dv17;
            break;
        }
        case 590048: {
            data.skipPosition(4);
            DataView dv19 = new DataView(44);
            dv19.setLittleEndian16(17522);
            dv19.setLittleEndian16(18755);
            dv19.skipPosition(8);
            dv19.setLittleEndian32(0);
            dv19.setLittleEndian32(24);
            dv19.setLittleEndian32(528385);
            dv19.skipPosition(20);

            dv19.markEnd();

            view = dv19;
            break;
        }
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

        view.setPosition(4);
        view.setLittleEndian32(dwFlags);
        view.setLittleEndian32(dwHandle);

        return view;
    }

    private static int readLengthField(DataView data) {
        int length = (int)data.getLittleEndian32();
        data.skipPosition(4);
        return length;
    }

    private static void skipHeader(DataView data) {
        data.getByte();
        data.getByte();
        data.getLittleEndian16();
        data.getLittleEndian32();
    }

    private static void writeHeader(int length, DataView view) {
        view.setByte(1);
        view.setByte(16);
        view.setLittleEndian16(8);
        view.setLittleEndian32(0xCCCCCCCC); // filler
        view.setLittleEndian32(length);
        view.setLittleEndian32(0);
    }

    private DataView transmitApdu(DataView data) throws CardException {
        int scope;
        byte[] result3;
        int offset3_;

        skipHeader(data);
        readLengthField(data);
        int protocl=readProtocol(data);
        data.skipPosition(8*1);

        data.getLittleEndian32();
        int sendBuff = (int)data.getLittleEndian32();
        data.skipPosition(4);

        int recvBuff = (int)data.getLittleEndian32();
        data.skipPosition(4);
        data.skipPosition(4);

        data.getLittleEndian32();
        data.getLittleEndian32();

        if((scope = (int)data.getLittleEndian32()) > 0) {
            data.skipPosition(scope);
        }
        if((scope = (int)data.getLittleEndian32()) > 0) {
            data.skipPosition(scope);
        }

        byte[] apduSend = new byte[sendBuff];
        byte[] apduRecv = new byte[recvBuff];

        if(sendBuff > 0) {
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

        boolean b = true;
        try {
            result3 = channel.transmit(new CommandAPDU(apduSend)).getBytes();
        } catch (CardException e) {
            b = false;
            result3 = new byte[0];
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        offset3_ = 20 + result3.length;

        scope = (8 - (offset3_ % 8)) % 8;

        offset3_ += scope;

        int pc_offset = offset3_ + 36;

        DataView pc = new DataView(pc_offset);

        // Write header
        pc.setLittleEndian16(17522);
        pc.setLittleEndian16(18755);
        pc.skipPosition(8);
        pc.setLittleEndian32(0);
        pc.setLittleEndian32(pc_offset - 20);

        // Write vlen
        writeHeader(offset3_, pc);
        pc.setLittleEndian32(b ? 0 : -2146435052);
        pc.skipPosition(4);

        pc.setLittleEndian32(result3.length);
        pc.setLittleEndian32(protocl);

        pc.setLittleEndian32(result3.length);
        pc.setBytes(result3);

        pc.skipPosition(scope);
        pc.markEnd();
        return pc;
    }

    private DataView disconnectCard(DataView data) {
        int scope;
        boolean success_;

        skipHeader(data);
        readLengthField(data);
        data.skipPosition(8 * 4);
        scope = (int)data.getLittleEndian32();
        this.protocol = (int)data.getLittleEndian32();
        success_ = (int)data.getLittleEndian32() != 0;

        boolean b = true;
        try {
            card.disconnect(success_);
            connectTerminal(scope, terminalName);
        } catch (CardException e) {
            b = false;
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        DataView dv4 = new DataView(44);

        // Write header
        dv4.setLittleEndian16(17522);
        dv4.setLittleEndian16(18755);
        dv4.skipPosition(8);
        dv4.setLittleEndian32(0);
        dv4.setLittleEndian32(24);
        writeHeader(8, dv4);
        dv4.setLittleEndian32(b ? 0 : -2146434970);
        dv4.setLittleEndian32(this.protocol);

        dv4.markEnd();
        return dv4;
    }

    private final boolean connectTerminal(int scope, String tReader) {
        boolean result = true;

        try {
            TerminalEntry entry = registry.findEntry(tReader);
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

                if(scope > 0 && scope != 2) {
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

    private static int readProtocol(DataView data) {
        data.getLittleEndian32();
        return (int)data.getLittleEndian32();
    }

    final class TerminalRegistry {
        Map<String, TerminalEntry> terminals;

        TerminalRegistry() {
            terminals = new HashMap<String, TerminalEntry>();
        }

        final TerminalEntry findEntry(String name) {
            return terminals.get(name);
        }
    }

    final class TerminalEntry {
        int index;
        int flags;
        int attributes;
        byte atr[];
        String name;
        int present;
        CardTerminal cardTerminal;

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
        releaseCard();
    }

    private static String readString(DataView data, boolean uni) {
        String s;

        data.skipPosition(8);

        int slen = (int)data.getLittleEndian32();

        if(uni) {
            slen <<= 1;
        }

        if(uni) {
            s = data.getUnicodeString(slen, true);
        } else {
            s = data.getAscllString(slen, true);
        }

        // align to 4 bytes
        int r = (slen + 12) % 4;
        if(r > 0) {
            data.skipPosition(4 - r);
        }

        return s;
    }
}
