/*
 * Answers smart card requests identified by a message code, reading each little-endian request
 * past a 16-byte header and acting through javax.smartcardio. A reader enumeration request fills
 * the shared reader map, and connect requests look reader names up in it. Connect then sets the
 * card, ATR, protocol and reader name that status, transmit, disconnect and release requests rely
 * on. Every reply starts with the same 36-byte prefix (marker words, 8 reserved bytes, sizes and
 * the header from writeHeader) followed by a result code. unsupportedRequest finally stamps the
 * session and operation ids into the reserved bytes.
 */
package com.privitra;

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
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import net.renvatec.utils.DataView;

public class SmartCardProtocol extends ProtocolHandler {

   private static final Logger logger = Logger.getLogger(SmartCardProtocol.class.getName());
   /**
    * Eight bytes appended after the fixed fields of the reader enumeration reply.
    */
   private static final byte[] header = { 0, 0, 0, 0, 1, 0, 0, (byte)0xcd };
   /**
    * Set by connectCard and the connect request, and read by the status, transmit, disconnect and
    * release handling.
    */
   private Card card;
   /**
    * Set when connectCard began exclusive access; releaseCard ends that access and clears it.
    */
   private boolean exclusive;
   private byte[] atr;
   private int protocol;
   private String readerName;
   private CardTerminal terminal;
   private boolean resetPending;
   /**
    * Readers known from the last enumeration request, keyed by terminal name.
    */
   private ReaderMap readers = new ReaderMap();

   /**
    * Reads the 32-bit value at the current position, then skips 4 more bytes, so together with
    * skipHeader it consumes the 16-byte request header.
    */
   private static int readTrailingInt(DataView request)
   {
      int usedEntryCount = (int)request.getLittleEndian32();
      request.skipPosition(4);
      return usedEntryCount;
   }

   /**
    * Consumes the first 8 header bytes (two single bytes, one 16-bit and one 32-bit value) without
    * checking them.
    */
   private static void skipHeader(DataView request)
   {
      request.getByte();
      request.getByte();
      request.getLittleEndian16();
      request.getLittleEndian32();
   }

   /**
    * Writes the 16-byte header that each builder places at offset 20, so the result code that
    * follows lands at offset 36; responseBodySize counts the bytes from the result code onward.
    */
   private static void writeHeader(int responseBodySize, DataView out)
   {
      out.setByte(1);
      out.setByte(0x10);
      out.setLittleEndian16(8);
      out.setLittleEndian32(0xCCCCCCCC);
      out.setLittleEndian32(responseBodySize);
      out.setLittleEndian32(0);
   }

   /**
    * Skips one 32-bit value and returns the following one, which several replies echo back.
    */
   private static int readProtocol(DataView request)
   {
      request.getLittleEndian32();
      return (int)request.getLittleEndian32();
   }

   @Override
   public final int[] createFile(int nSuccessOffset, int nSuccessCount, int nErrorOffset,
                                   int nErrorCount, int nDeleteOffset, int nDeleteCount, String currentSrcFilePath)
   {
      int[] result = new int[2];
      result[0] = 0;
      return result;
   }

   @Override
   public final int closeFile(int nStatusCode)
   {
      return 0;
   }

   @Override
   public final int readFile(int pathId, int[] p2, long p3, byte[] data)
   {
      return 0;
   }

   @Override
   public final int writeFile(int pathId, int nLockId, long p3, byte[] data, int size)
   {
      return 0;
   }

   /**
    * Dispatches on messageCode, parses the request where the branch needs it and builds the reply;
    * every branch leaves bytes 4 to 11 empty so the ids can be written there at the end.
    */
   @Override
   public final DataView unsupportedRequest(int messageCode, int nSessionId, int nOpId, DataView request)
   {
      DataView out = null;
      try{

      switch(messageCode){
         case 0x90014: {
            // The shared map is cleared first so readers that disappeared since the last
            // enumeration are dropped; entries with the same name overwrite each other.
            ReaderMap readers = this.readers;
            readers.readers.clear();

            // Read data from card reader
            try
            {
               // List of terminals
               List<CardTerminal> readerList = TerminalFactory.getDefault().terminals().list();
               ReaderEntry entry;
               for(int i = 0, size = readerList.size(); i < size; ++i)
               {
                  CardTerminal terminal = readerList.get(i);
                  entry = readers.owner.new ReaderEntry();
                  entry.name = terminal.getName();
                  entry.terminal = terminal;
                  // A present card is connected briefly with T=1 only to record its ATR, then
                  // disconnected with a reset; this local card does not touch the card field.
                  if (terminal.isCardPresent())
                  {
                     Card card = null;
                     try {
                        card = terminal.connect("T=1");
                        entry.data = card.getATR().getBytes();
                        entry.cardState = 1;
                     } catch (CardException e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                     } finally {
                        if (card != null) {
                           card.disconnect(true);
                        }
                     }
                  }
                  readers.readers.put(entry.name, entry);
               }
            }
            catch (CardException e)
            {
               // A listing failure is only printed, leaving the map with whatever entries were
               // added before it.
               e.printStackTrace();
            }

            // The request fields are consumed but not used by this reply.
            skipHeader(request);
            readTrailingInt(request);
            request.getLittleEndian32();

            // 60 bytes: the 36-byte prefix plus a 24-byte body of result code, three 32-bit values
            // and the 8-byte header constant.
            int size = 60;
            out = new DataView(size);
            // The two 16-bit marker values start every reply.
            out.setLittleEndian16(0x4472);
            out.setLittleEndian16(0x4943);
            out.skipPosition(8);
            out.setLittleEndian32(0);
            // The size field counts the bytes after the first 20, here 40.
            out.setLittleEndian32(size - 20);
            writeHeader(24, out);
            out.setLittleEndian32(0);

            out.setLittleEndian32(8);
            out.setLittleEndian32(0x20000);
            out.setLittleEndian32(8);
            out.setBytes(header);
            out.markEnd();
            break;
         }
         case 0x90018: { // Context
            out = errorResponse(0);
            break;
         }
         case 0x9001C: {
            skipHeader(request);
            readTrailingInt(request);
            request.getLittleEndian32();
            out = errorResponse(0);
            break;
         }
         case 0x90028:
         case 0x9002C: { // ListReaders or ListReadersWithDefaultInterface
            // Both variants share parsing; the Unicode one reads and writes names at two bytes per
            // character.
            final boolean unicode = messageCode == 0x9002C;
            skipHeader(request);
            readTrailingInt(request);
            int protocol = readProtocol(request);
            request.getLittleEndian32();
            request.getLittleEndian32();
            request.getLittleEndian32();
            request.getLittleEndian32();
            request.getLittleEndian32();
            // The trailing request string is read only to advance the position.
            if (unicode) {
               request.getUnicodeString();
            } else {
               request.getAsciiString();
            }
            // Builds a multi-string where each reader name ends with NUL and one more NUL ends the
            // list; readers "A" and "BC" give "A\0BC\0\0", length 6.
            StringBuilder sb = new StringBuilder();
            Iterator<ReaderEntry> it = readers.readers.values().iterator();
            for (; it.hasNext();) {
               sb.append(it.next().name).append('\0');
            }
            sb.append('\0'); // last string terminal
            String readerList = sb.toString();
            int readerListLength = readerList.length();
            if (unicode) {
               readerListLength <<= 1;
            }
            // Body is 16 bytes of result code and three 32-bit fields plus the list, rounded up to
            // a multiple of 8; an ASCII list of length 6 gives 22, pad 2, body 24 and size 60,
            // while in Unicode it gives 28, pad 4, body 32 and size 68.
            int headerLength = readerListLength + 16;
            int rest = headerLength % 8;
            int pad = 0;
            if (rest > 0) {
               pad = 8 - rest;
            }
            headerLength += pad;
            int size = headerLength + 36;
            out = new DataView(size);
            out.setLittleEndian16(0x4472);
            out.setLittleEndian16(0x4943);
            out.skipPosition(8);
            out.setLittleEndian32(0);
            out.setLittleEndian32(size - 20);
            writeHeader(headerLength, out);
            out.setLittleEndian32(0);

            // The list length is written twice around the echoed value, in bytes for Unicode.
            out.setLittleEndian32(readerListLength);
            out.setLittleEndian32(protocol);
            out.setLittleEndian32(readerListLength);
            if (unicode) {
               out.setUnicodeString(readerList);
            } else {
               out.setAsciiString(readerList, readerListLength);
            }
            out.skipPosition(pad);
            out.markEnd();
            break;
         }
         case 0x900A0: // Get Status Change Asc
         case 0x900A4: {  // Get Status Change Unicode
            final boolean unicode = messageCode == 0x900A4;
            out = readReaderStates(request, unicode);
            break;
         }
         case 0x900A8: {
            resetPending = true;
            out = errorResponse(0x80100022);
            break;
         }
         case 0x900AC: // Connect (Asc)
         case 0x900B0: {  // Connect (Unicode)
            final boolean unicode = messageCode == 0x900B0;
            skipHeader(request);
            readTrailingInt(request);

            request.getLittleEndian32();
            request.getLittleEndian32();
            // The context value is echoed at the end of the reply; shareMode decides in
            // connectCard whether exclusive access is taken.
            int context = (int)request.getLittleEndian32();
            int shareMode = (int)request.getLittleEndian32();
            // Stored in the field before connecting because connectCard picks T=0, T=1 or any
            // protocol from it.
            protocol = (int)request.getLittleEndian32();

            // Kept for later status replies and reconnects.
            readerName = readString(request, unicode);

            boolean connected = connectCard(shareMode, readerName);

            // 68 bytes: the 36-byte prefix and a 32-byte body of result code, 8 empty bytes and
            // five 32-bit values ending with the context.
            int size = 68;

            out = new DataView(size);
            out.setLittleEndian16(0x4472);
            out.setLittleEndian16(0x4943);
            out.skipPosition(8);
            out.setLittleEndian32(0);
            out.setLittleEndian32(48);
            writeHeader(32, out);
            out.setLittleEndian32(connected ? 0x00 : 0x8010000D);                //  connect result

            out.skipPosition(8);
            out.setLittleEndian32(4);
            out.setLittleEndian32(0x016CFF34);
            out.setLittleEndian32(8);
            out.setLittleEndian32(4);
            out.setLittleEndian32(context);
            out.markEnd();
            break;
         }
         case 0x900B4:
            out = disconnectCard(request);
            break;
         case 0x900B8: {
            skipHeader(request);
            readTrailingInt(request);
            request.skipPosition(16);
            request.getLittleEndian32();
            // Releases any connected card; a failed disconnect puts an error code in place of 0.
            boolean released = releaseCard();
            int size = 44;
            out = new DataView(size);
            out.setLittleEndian16(0x4472);
            out.setLittleEndian16(0x4943);
            out.skipPosition(8);
            out.setLittleEndian32(0);
            out.setLittleEndian32(24);
            writeHeader(8, out);
            out.setLittleEndian32(released ? 0x00 : 0x80100066);

            out.skipPosition(4);
            out.markEnd();
            break;
         }
         case 0x900BC: {
            // Replies with success without reading the request.
            int size = 44;
            out = new DataView(size);
            out.setLittleEndian16(0x4472);
            out.setLittleEndian16(0x4943);
            out.skipPosition(8);
            out.setLittleEndian32(0);
            out.setLittleEndian32(24);
            writeHeader(8, out);
            out.setLittleEndian32(0);

            out.skipPosition(4);
            out.markEnd();
            break;
         }
         case 0x900C0: {
            // Consumes the request and replies with success without touching the card.
            skipHeader(request);
            readTrailingInt(request);

            request.skipPosition(16);
            request.getLittleEndian32();
            out = errorResponse(0);
            break;
         }
         case 0x900C4: {
            skipHeader(request);
            readTrailingInt(request);
            readProtocol(request);

            // Reports the ATR of the connected card, so a connect must have succeeded first; the
            // body is result code, four 32-bit values and the ATR padded to a multiple of 8, e.g.
            // a 19-byte ATR gives 39, pad 1, body 40 and size 76.
            int headerLength = 20 + atr.length;
            int rest = headerLength % 8;
            int pad = 0;
            if (rest > 0) {
               pad = 8 - rest;
            }
            headerLength += pad;

            int size = headerLength + 36;
            out = new DataView(size);
            out.setLittleEndian16(0x4472);
            out.setLittleEndian16(0x4943);
            out.skipPosition(8);
            out.setLittleEndian32(0);
            out.setLittleEndian32(size - 20);
            writeHeader(headerLength, out);
            out.setLittleEndian32(0);

            out.setLittleEndian32(6);
            // The value read from the request is discarded and the protocol stored at connect time
            // is written.
            out.setLittleEndian32(protocol);
            out.setLittleEndian32(atr.length);
            out.setLittleEndian32(0x20020);
            out.setBytes(atr);
            out.skipPosition(pad);
            out.markEnd();
            break;
         }
         case 0x900C8: // Status (Asc)
         case 0x900CC: {  // Status (Unicode)
            final boolean unicode = messageCode == 0x900CC;
            skipHeader(request);
            readTrailingInt(request);
            // This request value is echoed first, while the protocol stored at connect time is
            // written after the constant 6.
            int protocol = readProtocol(request);

            // Reader name followed by two NULs; its length is counted in bytes for Unicode.
            String readerNameResponse = this.readerName + "\0\0"; // имя ридера
            int readerNameLength = readerNameResponse.length();
            if (unicode) {
               readerNameLength <<= 1;
            }

            // 60 covers the result code, six 32-bit fields and a 32-byte ATR slot; ASCII name
            // "ABC" gives length 5, 65, pad 7, body 72 and size 108.
            int headerLength = readerNameLength + 60;
            int rest = headerLength % 8;
            int pad = 0;
            if (rest > 0) {
               pad = 8 - rest;
            }
            headerLength += pad;

            int size = headerLength + 36;
            out = new DataView(size);
            out.setLittleEndian16(0x4472);
            out.setLittleEndian16(0x4943);
            out.skipPosition(8);
            out.setLittleEndian32(0);
            out.setLittleEndian32(size - 20);
            writeHeader(headerLength, out);
            out.setLittleEndian32(0);

            out.setLittleEndian32(readerNameLength);
            out.setLittleEndian32(protocol);

            out.setLittleEndian32(6);

            out.setLittleEndian32(this.protocol);
            out.setBytes(atr);
            // The ATR fills a fixed 32-byte slot, so this layout assumes an ATR of at most 32
            // bytes.
            out.skipPosition(32 - atr.length);

            out.setLittleEndian32(atr.length);

            out.setLittleEndian32(readerNameLength);

            if (unicode) {
               out.setUnicodeString(readerNameResponse);
            } else {
               out.setAsciiString(readerNameResponse, readerNameLength);
            }

            out.skipPosition(pad);
            out.markEnd();
            break;
         }
         case 0x900D0: { // Transmit
            out = transmitApdu(request);
            break;
         }
         case 0x900D4: {
            // Replies with an error code and three zero fields in a 16-byte body, 52 bytes in all.
            int size = 52;
            out = new DataView(size);
            out.setLittleEndian16(0x4472);
            out.setLittleEndian16(0x4943);
            out.skipPosition(8);
            out.setLittleEndian32(0);
            out.setLittleEndian32(32);
            writeHeader(16, out);
            out.setLittleEndian32(0x80100022);

            out.setLittleEndian32(0);
            out.setLittleEndian32(0);
            out.setLittleEndian32(0);
            out.skipPosition(0);
            out.markEnd();
            break;
         }
         case 0x900D8: {
            // Same reply as the previous case.
            int size = 52;
            out = new DataView(size);
            out.setLittleEndian16(0x4472);
            out.setLittleEndian16(0x4943);
            out.skipPosition(8);
            out.setLittleEndian32(0);
            out.setLittleEndian32(32);
            writeHeader(16, out);
            out.setLittleEndian32(0x80100022);

            out.setLittleEndian32(0);
            out.setLittleEndian32(0);
            out.setLittleEndian32(0);
            out.skipPosition(0);
            out.markEnd();
            break;
         }
         case 0x900E0: {
            request.skipPosition(4);

            // Builds its reply without writeHeader: after the size field it writes one value at
            // offset 20 and leaves the next 20 bytes zero, 44 bytes in all.
            int size = 44;
            out = new DataView(size);
            out.setLittleEndian16(0x4472);
            out.setLittleEndian16(0x4943);
            out.skipPosition(8);
            out.setLittleEndian32(0);
            out.setLittleEndian32(24);
            out.setLittleEndian32(0x81001);
            out.skipPosition(20);
            out.markEnd();
            break;
         }
         case 0x900E8: {
            out = errorResponse(0x80100022);
            break;
         }
         case 0x900EC: {
            out = errorResponse(0x80100022);
            break;
         }
         default: {
            // Unknown codes are logged and answered with an error reply.
            logger.warning("Unknown smarcard operation:" + messageCode);
            out = errorResponse(0x80100022);
            break;
         }
      }

      } catch(CardException e){
         logger.log(Level.SEVERE, e.getMessage(), e);
      }

      // Every builder reserved bytes 4 to 11 with skipPosition(8), so the session id and operation
      // id are written there.
      out.setPosition(4);
      out.setLittleEndian32(nSessionId);
      out.setLittleEndian32(nOpId);

      return out;
   }

   /**
    * Parses a transmit request, sends the second buffer as a command APDU on the card's basic
    * channel and returns the response bytes with the echoed protocol value.
    */
   private DataView transmitApdu(DataView request) throws CardException {
      skipHeader(request);
      readTrailingInt(request);
      int protocol = readProtocol(request);
      request.skipPosition(8);
      request.getLittleEndian32();

      // dataIn and dataInMax are the byte lengths of the two buffers that follow the
      // variable-length extra fields.
      int dataIn = (int)request.getLittleEndian32();
      request.skipPosition(4);
      int dataInMax = (int)request.getLittleEndian32();
      request.skipPosition(4);
      request.skipPosition(4);
      request.getLittleEndian32();
      request.getLittleEndian32();
      int extraLengthBefore = (int)request.getLittleEndian32();
      // Negative extra lengths are not skipped.
      if (extraLengthBefore > 0) {
         request.skipPosition(extraLengthBefore);
      }
      int extraLengthAfter = (int)request.getLittleEndian32();
      if (extraLengthAfter > 0) {
         request.skipPosition(extraLengthAfter);
      }
      // Each length is checked on its own to be non-negative and to fit in the remaining bytes
      // before arrays are sized from it; otherwise an error reply is returned.
      if (!fitsRemaining(request, dataIn) || !fitsRemaining(request, dataInMax)) {
         return errorResponse(0x80100004);
      }
      byte[] dataArrayIn = new byte[dataIn];
      // Each present buffer is preceded by 4 skipped bytes; a zero length reads nothing and leaves
      // an empty array.
      if (dataIn > 0) {
         request.skipPosition(4);
         request.getBytes(dataArrayIn);
      }
      byte[] dataArrayInMax = new byte[dataInMax];
      if (dataInMax > 0) {
         request.skipPosition(4);
         request.getBytes(dataArrayInMax);
      }

      byte[] dataArrayOut;
      boolean result = true;
      CardChannel channel;
      // If the basic channel cannot be obtained, the card is reconnected in shared mode and the
      // channel requested once more.
      try {
         channel = card.getBasicChannel();
      } catch (Throwable t) {
         // reconnect in shared mode and retry
         connectCard(SCARD_SHARE_SHARED, readerName);
         channel = card.getBasicChannel();
      }
      try {
         // Only dataArrayInMax is sent; a CardException becomes an empty response with a failure
         // result code.
         ResponseAPDU response = channel.transmit(new CommandAPDU(dataArrayInMax));
         dataArrayOut = response.getBytes();
      } catch (CardException e) {
         result = false;
         dataArrayOut = new byte[0];
         logger.log(Level.SEVERE, e.getMessage(), e);
      }

      // Body is result code, 4 empty bytes, three 32-bit fields and the response, padded to a
      // multiple of 8; a 2-byte response gives 22, pad 2, body 24 and size 60, and a failed
      // transmit gives 20, pad 4, body 24.
      int headerLength = 20 + dataArrayOut.length;
      int rest = headerLength % 8;
      int pad = 0;
      if (rest > 0) {
         pad = 8 - rest;
      }
      headerLength += pad;

      int size = headerLength + 36;
      DataView out = new DataView(size);
      out.setLittleEndian16(0x4472);
      out.setLittleEndian16(0x4943);
      out.skipPosition(8);
      out.setLittleEndian32(0);
      out.setLittleEndian32(size - 20);
      writeHeader(headerLength, out);
      out.setLittleEndian32(result ? 0x00 : 0x80100014);                //  apdu result

      out.skipPosition(4);
      out.setLittleEndian32(dataArrayOut.length);
      out.setLittleEndian32(protocol);
      out.setLittleEndian32(dataArrayOut.length);
      out.setBytes(dataArrayOut);
      out.skipPosition(pad);
      out.markEnd();
      return out;
   }

   /**
    * Parses the reader state records of a status-change request, recomputes each reader's state
    * from the shared map and writes one 48-byte record per requested reader.
    */
   private DataView readReaderStates(DataView request, boolean unicode) {
      skipHeader(request);
      readTrailingInt(request);
      int protocol = readProtocol(request);
      request.getLittleEndian32();
      request.getLittleEndian32();
      request.skipPosition(4);
      // The first length-prefixed block is bounds-checked and read only to advance the position.
      int info1Size = (int)request.getLittleEndian32();
      if (!fitsRemaining(request, info1Size)) {
         return errorResponse(0x80100004);
      }
      byte[] info1 = request.getBytes(info1Size);
      int rdrToWtchCount = (int)request.getLittleEndian32();
      // Each fixed record takes 52 bytes (four 32-bit values and a 36-byte data slot), so the
      // count may not exceed the remaining bytes divided by 52; e.g. 110 bytes left allow at most
      // 2.
      if (rdrToWtchCount < 0 || rdrToWtchCount > (request.getEnd() - request.getPosition()) / 52) {
         return errorResponse(0x80100004);
      }
      ReaderEntry[] readers = new ReaderEntry[rdrToWtchCount];
      for (int i = 0; i < rdrToWtchCount; ++i) {
         readers[i] = new ReaderEntry();
         ReaderEntry entry = readers[i];
         entry.code = (int)request.getLittleEndian32();
         entry.flags = (int)request.getLittleEndian32();
         entry.state = (int)request.getLittleEndian32();
         int entrySize = (int)request.getLittleEndian32();
         // The data length is clamped to 0..36 and the rest of the slot is skipped, so every
         // record consumes exactly 52 bytes.
         if (entrySize > 36) {
            entrySize = 36;
         }
         if (entrySize < 0) {
            entrySize = 0;
         }
         entry.data = request.getBytes(entrySize);
         request.skipPosition(36 - entrySize);
      }

      // Names follow all fixed records, in the same order, each in readString's format.
      for (int i = 0; i < rdrToWtchCount; ++i) {
         ReaderEntry entry = readers[i];
         entry.name = readString(request, unicode);
      }

      // 16 bytes for result code, count, echoed value and count again, then 48 per reader: flags,
      // state, data length and a 36-byte data slot.
      int responseSize = 16 + rdrToWtchCount * 48;
      int size = responseSize + 36;
      DataView out = new DataView(size);
      out.setLittleEndian16(0x4472);
      out.setLittleEndian16(0x4943);
      out.skipPosition(8);
      out.setLittleEndian32(0);
      out.setLittleEndian32(size - 20);
      writeHeader(responseSize, out);
      out.setLittleEndian32(0);

      out.setLittleEndian32(rdrToWtchCount);
      out.setLittleEndian32(protocol);

      out.setLittleEndian32(rdrToWtchCount);
      for (int i = 0; i < rdrToWtchCount; ++i) {
         ReaderEntry e = readers[i];

         // если пришел запрос на ожидание появления/исчезновения ридетеров
         if (e.name.equals("\\\\?PnP?\\Notification")) {
            // The notification name gets the number of known readers shifted into the upper 16
            // bits of both state fields instead of a lookup.
            int value = this.readers.readers.size();
            out.setLittleEndian32(value << 16);
            out.setLittleEndian32(value << 16);
            out.setLittleEndian32(0);
            out.skipPosition(36);
            continue;
         }

         ReaderEntry readerEntry = this.readers.findReader(e.name);
         out.setLittleEndian32(e.flags);
         if (readerEntry != null) {
            // The current state is no card, card present, or card present while the stored state
            // is still 0, which holds only until this method first stores a value.
            int state = readerEntry.state;

            int value = 0x10; // нет карты в ридере
            if (readerEntry.isCardPresent()) {
               value = 0x10020;
               if (state == 0) {
                  value = 0x10420;
               }
            }

            // The 0x2 bit is cleared from the caller's flags before comparing and set in the reply
            // when the state differs: flags 0 with a card first give 0x10420, which differs, so
            // 0x10422 is stored and sent; next, flags 0x10422 compare 0x10420 with 0x10020 and
            // send 0x10022; then flags 0x10022 match and 0x10022 is echoed.
            int flags = e.flags;

            if ((flags & 2) != 0) {
               flags ^= 2;
            }

            if (value != flags) {
               value |= 2;
            } else {
               value = e.flags;
            }
            readerEntry.state = value;

            out.setLittleEndian32(value);
            // Readers enumerated without a card have no data and get a zero length and an empty
            // slot; otherwise the stored ATR fills the 36-byte slot.
            if (readerEntry.data == null) {
               out.setLittleEndian32(0);
               out.skipPosition(36);
            } else{
               out.setLittleEndian32(readerEntry.data.length);
               out.setBytes(readerEntry.data);
               out.skipPosition(36 - readerEntry.data.length);
            }
         } else {
            // Readers not in the map echo the caller's flags in all three 32-bit fields.
            out.setLittleEndian32(e.flags);
            out.setLittleEndian32(e.flags);
            out.skipPosition(36);
         }

      }
      out.markEnd();
      return out;
   }

   /**
    * Disconnects the current card, using the request flag as the reset argument, and reconnects to
    * the same reader with the first value read as share mode.
    */
   private DataView disconnectCard(DataView request) {
      skipHeader(request);
      readTrailingInt(request);
      // Skips 32 bytes of fields not used here.
      request.skipPosition(32);
      int disconnect = (int)request.getLittleEndian32();
      protocol = (int)request.getLittleEndian32();
      boolean connect = (int)request.getLittleEndian32() != 0;

      boolean result = true;
      try
      {
         card.disconnect(connect);
         // Reconnecting uses the protocol just read, so a new value switches between T=0, T=1 and
         // any protocol.
         connectCard(disconnect, readerName);
      }
      catch (CardException e)
      {
         result = false;
         logger.log(Level.SEVERE, e.getMessage(), e);
      }

      int size = 44;
      DataView out = new DataView(size);
      out.setLittleEndian16(0x4472);
      out.setLittleEndian16(0x4943);
      out.skipPosition(8);
      out.setLittleEndian32(0);
      out.setLittleEndian32(24);
      writeHeader(8, out);
      out.setLittleEndian32(result ? 0x00 : 0x80100066); //  disconnect result
      out.setLittleEndian32(protocol); // protocol
      out.markEnd();
      return out;
   }

   private final static int
           SCARD_SHARE_SHARED = 0x2;

   /**
    * Looks the reader up in the shared map and connects with a protocol string chosen from the
    * protocol field (1 gives T=0, 2 gives T=1, anything else any protocol and sets the field to
    * 8), storing terminal, card and ATR; returns false if the reader is unknown, has no terminal
    * or connecting fails.
    */
   private final boolean connectCard(int mode, String reader) {
      try
      {
         ReaderEntry readerEntry = readers.findReader(reader);
         if (readerEntry != null && readerEntry.terminal != null)
         {
            terminal = readerEntry.terminal;
            String param;
            switch (protocol) {
            case 0x1:
               param = "T=0";
               break;
            case 0x2:
               param = "T=1";
               break;
            default:
               param = "*";
               protocol = 8;
               break;
            }
            card = terminal.connect(param);
            atr = card.getATR().getBytes();
            // Any positive mode other than shared takes exclusive access, recorded so releaseCard
            // can end it; mode 0 or below stays shared.
            if (mode > 0 && mode != SCARD_SHARE_SHARED)
            {
               exclusive = true;
               card.beginExclusive();
            }
         }
         else
         {
            return false;
         }
      }
      catch (CardException e)
      {
         logger.log(Level.SEVERE, e.getMessage(), e);
         return false;
      }
      return true;
   }

   /**
    * Builds the minimal 44-byte reply: prefix, header with an 8-byte body, the given result code
    * and 4 empty bytes, with 24 in the size field.
    */
   public static DataView errorResponse(int code) {
      int size = 44;
      DataView out = new DataView(size);
      out.setLittleEndian16(0x4472);
      out.setLittleEndian16(0x4943);
      out.skipPosition(8);
      out.setLittleEndian32(0);
      out.setLittleEndian32(24);
      writeHeader(8, out);
      out.setLittleEndian32(code);
      out.skipPosition(4);
      out.markEnd();
      return out;
   }

   /**
    * Ends exclusive access first, then disconnects with reset; only a failed disconnect makes the
    * result false, and with no card it returns true.
    */
   private final boolean releaseCard()
   {
      boolean result = true;
      if (card != null) {
         if (exclusive) {
            exclusive = false;
            try {
               card.endExclusive();
            } catch (CardException e) {
               logger.log(Level.SEVERE, e.getMessage(), e);
            }
         }
         try {
            card.disconnect(true);
         } catch (CardException e) {
            result = false;
            logger.log(Level.SEVERE, e.getMessage(), e);
         }
      }
      return result;
   }

   @Override
   public final void closeAll()
   {
      // Closing releases the card the same way a release request does.
      releaseCard();
   }

   /**
    * True only for a non-negative length no larger than the bytes between position and end; with
    * 40 bytes left, 40 passes and 41 or -1 fails.
    */
   private static boolean fitsRemaining(DataView request, int length)
   {
      return length >= 0 && length <= request.getEnd() - request.getPosition();
   }

   /**
    * Reads a string record of 8 skipped bytes, a 32-bit character count (doubled to bytes for
    * Unicode) and the text, then skips padding so the 12 header bytes plus the text end on a
    * 4-byte boundary; 5 ASCII characters give 17 and skip 3, and 5 Unicode characters give 22 and
    * skip 2.
    */
   private static String readString(DataView request, boolean unicode)
   {
      request.skipPosition(8);
      int length = (int)request.getLittleEndian32();
      if (unicode) {
         length <<= 1;
      }
      String str;
      if (unicode) {
         str = request.getUnicodeString(length, true);
      } else {
         str = request.getAsciiString(length, true);
      }
      int headerLength = length + 12;
      int rest = headerLength % 4;
      if (rest > 0) {
         request.skipPosition(4 - rest);
      }
      return str;
   }

   /**
    * Table keyed by reader name; findReader returns null for names not seen in the last
    * enumeration, and owner lets the enumeration code create ReaderEntry objects through it.
    */
   final class ReaderMap {

      Map<String, ReaderEntry> readers;
      SmartCardProtocol owner;

      ReaderMap() {
         owner = SmartCardProtocol.this;
         readers = new HashMap<>();
      }

      final ReaderEntry findReader(String s) {
         return readers.get(s);
      }
   }

   /**
    * Holds either a reader found at enumeration (name, terminal, ATR in data, card state, last
    * reported state) or one record parsed from a status-change request (code, flags, state, data,
    * name).
    */
   final class ReaderEntry {
      int code;
      int flags;
      int state;
      byte[] data;
      String name;
      int cardState;
      CardTerminal terminal;

      private ReaderEntry() {}

      /**
       * Asks the terminal each time instead of using cardState; no terminal or a CardException
       * counts as no card.
       */
      final boolean isCardPresent() {
         if (terminal != null) {
            try {
               return terminal.isCardPresent();
            } catch (CardException e) {
               logger.log(Level.SEVERE, e.getMessage(), e);
            }
         }
         return false;
      }
   }
}
