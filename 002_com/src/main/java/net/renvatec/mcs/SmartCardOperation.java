/*
 * Serves the smart card requests named by the SCARD_IOCTL codes in handleCommand against local
 * readers through javax.smartcardio, building each binary reply with DataView. handleCommand reads
 * the request body in wire order, hands most work to a private method, then stamps the request and
 * session IDs into the reply. ESTABLISHCONTEXT rebuilds the reader table that listing, status
 * polling and connecting look up by reader name; until it has run the table is empty and
 * connecting fails. CONNECT stores the reader name, protocol, Card and ATR in fields that the
 * later STATE, STATUS, TRANSMIT, RECONNECT and DISCONNECT handlers read.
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

	/**
	 * Holds two kinds of record: entries of the reader table built by establishContext (name,
	 * terminal, atr, cardPresent and the last reported state), and reader states parsed from a
	 * status-change request in parseTerminals (index, flags, state, atr, name).
	 */
	final class TerminalEntry {
		int index;
		int flags;
		int state;
		byte[] atr;
		String name;
		int cardPresent;
		CardTerminal terminal;

		/**
		 * Returns false both when no terminal is attached, as for records parsed from a request,
		 * and when the presence query throws; the exception is logged rather than passed on.
		 */
		final boolean isPresent() {
			if (this.terminal != null) {
				try {
					return this.terminal.isCardPresent();
				} catch (final CardException cardException) {
					LOGGER.log(Level.SEVERE, cardException.getMessage(), cardException);
					return false;
				}
			}

			return false;
		}
	}

	/**
	 * Keyed by reader name, so a second reader with the same name replaces the first; getEntry
	 * gives null for any name not seen by the last establishContext.
	 */
	final class TerminalTable {
		Map<String, TerminalEntry> entries;

		TerminalTable() {
			this.entries = new HashMap<>();
		}

		final TerminalEntry getEntry(final String name) {
			return this.entries.get(name);
		}
	}

	/**
	 * Copied as the last 8 bytes of the ESTABLISHCONTEXT reply body.
	 */
	private static final byte[] PREFIX_BYTES = new byte[]{0, 0, 0, 0, 1, 0, 0, -51};

	private TerminalTable terminals;
	/**
	 * Connection opened by connectCard; null before the first connect and after releaseCard.
	 */
	private Card card;
	/**
	 * Taken from the last CONNECT or RECONNECT request; connectCard rewrites any value other than
	 * 1 or 2 to 8, and the STATE, STATUS and RECONNECT replies echo it.
	 */
	private int protocol;
	/**
	 * ATR of the card from the last connectCard that got past connect; STATE and STATUS copy it
	 * into their replies.
	 */
	private byte[] atr;
	private CardTerminal terminal;
	/**
	 * True only while beginExclusive is in effect, so releaseCard knows to call endExclusive.
	 */
	private boolean exclusive;
	/**
	 * Reader named in the last CONNECT request, reused by RECONNECT, the TRANSMIT retry and
	 * STATUS.
	 */
	private String readerName;
	private boolean resetPending;

	public SmartCardOperation() {
		super();

		this.terminals = new TerminalTable();
	}

	/**
	 * Ignores every argument and returns a new two-element array of zeros.
	 */
	@Override
	public final int[] getDeviceInfo(final int argIn1, final int argIn2, final int argIn3,
										final int argIn4, final int argOut1, final int argOut2, final String argOut3) {
		return new int[]{0, 0};
	}

	@Override
	public final int getStatus(final int argIn1) {
		// not supported
		return 0;
	}

	@Override
	public final int control(final int argIn1, final int[] argIn2, final long argIn3,
								final byte[] argOut1) {
		// not supported
		return 0;
	}

	@Override
	public final int write(final int argIn1, final int argIn2, final long argIn3,
								final byte[] argIn4, final int argOut1) {
		// not supported
		return 0;
	}

	/**
	 * Each branch either consumes the request body in order or ignores it, and yields a complete
	 * reply whose bytes 4 to 11 are still zero. Unsupported and unknown codes get the same fixed
	 * error reply.
	 */
	@Override
	public final DataView handleCommand(final int method, final int requestId, final int sessionId, final DataView oPdu) {

		DataView sPdu = null;

		switch (method) {
			case 589844: // SCARD_IOCTL_ESTABLISHCONTEXT
				sPdu = this.establishContext(oPdu);
				break;

			// Touches neither the reader table nor an open card; it only answers success.
			case 589848: // SCARD_IOCTL_RELEASECONTEXT
				sPdu = SmartCardOperation.errorResponse(0);
				break;

			// The context value is consumed and never checked, so the answer is always success.
			case 589852: // SCARD_IOCTL_ISVALIDCONTEXT
				SmartCardOperation.skipHeader(oPdu);
				SmartCardOperation.readLength(oPdu);
				oPdu.getLittleEndian32();
				sPdu = SmartCardOperation.errorResponse(0);
				break;

			case 589864: // SCARD_IOCTL_LISTREADERSA
			case 589868: { // SCARD_IOCTL_LISTREADERSW
				// The wide variants read and write strings at two bytes per character, the others
				// at one.
				final boolean wide = method != 589864;
				sPdu = this.listReaders(oPdu, wide);
			}
			break;

			case 589984: // SCARD_IOCTL_GETSTATUSCHANGEA
			case 589988: { // SCARD_IOCTL_GETSTATUSCHANGEW
				final boolean wide = method != 589984;
				sPdu = this.parseTerminals(oPdu, wide);
			}
			break;

			case 589992: // SCARD_IOCTL_CANCEL
				this.resetPending = true;
				sPdu = SmartCardOperation.errorResponse(-2146435038);
				break;

			case 589996: // SCARD_IOCTL_CONNECTA
			case 590000: { // SCARD_IOCTL_CONNECTW
				final boolean wide = method != 589996;
				sPdu = this.connectReader(oPdu, wide);
			}
			break;

			case 590004: // SCARD_IOCTL_RECONNECT
				// Served by disconnectCard, which drops and reopens the connection to the same
				// reader.
				sPdu = this.disconnectCard(oPdu);
				break;

			case 590008: { // SCARD_IOCTL_DISCONNECT
				SmartCardOperation.skipHeader(oPdu);
				SmartCardOperation.readLength(oPdu);

				oPdu.skipPosition(16); // redirectedContextHandle
				oPdu.getLittleEndian32(); // cardHandle
				// The card handle is only consumed; releaseCard acts on the single connection this
				// object holds, and a failed disconnect changes only the return code.
				final boolean released = this.releaseCard();

				final DataView dv = new DataView(44);
				dv.setLittleEndian16(17522);
				dv.setLittleEndian16(18755);
				dv.skipPosition(8); // Padding alignment
				dv.setLittleEndian32(0);
				dv.setLittleEndian32(24);// length
				SmartCardOperation.writeHeader(8, dv);
				dv.setLittleEndian32(released ? 0 : -2146434970);// ReturnCode
				dv.skipPosition(4); // padding
				dv.markEnd();
				sPdu = dv;
			}
			break;

			case 590012: { // SCARD_IOCTL_BEGINTRANSACTION
				// Replies success with the fixed 8-byte body; no transaction or exclusive call is
				// made here.
				final DataView dv = new DataView(44);
				dv.setLittleEndian16(17522);
				dv.setLittleEndian16(18755);
				dv.skipPosition(8); // Padding alignment
				dv.setLittleEndian32(0);
				dv.setLittleEndian32(24);// length
				SmartCardOperation.writeHeader(8, dv);
				dv.setLittleEndian32(0);// ReturnCode
				dv.skipPosition(4); // padding
				dv.markEnd();
				sPdu = dv;
			}
			break;

			case 590016: { // SCARD_IOCTL_ENDTRANSACTION
				SmartCardOperation.skipHeader(oPdu);
				SmartCardOperation.readLength(oPdu);

				oPdu.skipPosition(16); // redirectedContextHandle
				oPdu.getLittleEndian32(); // cardHandle

				sPdu = SmartCardOperation.errorResponse(0);
			}
			break;

			case 590020: { // SCARD_IOCTL_STATE
				SmartCardOperation.skipHeader(oPdu);
				SmartCardOperation.readLength(oPdu);
				SmartCardOperation.readProtocol(oPdu);

				// Body is five 32-bit words plus the ATR, padded to a multiple of 8: a 19-byte ATR
				// gives 39, alignment 1, body 40, total 76 and a length field of 56.
				final int size = 20 + this.atr.length;
				int alignment;
				if ((alignment = size % 8) > 0) {
					alignment = 8 - alignment;
				}
				final int bodyLength = size + alignment;
				final int total = bodyLength + 36;
				final DataView dv = new DataView(total);
				dv.setLittleEndian16(17522);
				dv.setLittleEndian16(18755);
				dv.skipPosition(8); // Padding alignment

				dv.setLittleEndian32(0);
				dv.setLittleEndian32(total - 20);// length

				SmartCardOperation.writeHeader(bodyLength, dv);
				dv.setLittleEndian32(0); //ReturnCode
				dv.setLittleEndian32(6);
				dv.setLittleEndian32(this.protocol);
				dv.setLittleEndian32(this.atr.length);
				dv.setLittleEndian32(131104);
				dv.setBytes(this.atr);
				dv.skipPosition(alignment); // padding
				dv.markEnd();
				sPdu = dv;
			}
			break;

			case 590024: // SCARD_IOCTL_STATUSA
			case 590028: { // SCARD_IOCTL_STATUSW
				final boolean wide = method != 590024;
				sPdu = this.cardStatus(oPdu, wide);
			}
			break;

			case 590032: // SCARD_IOCTL_TRANSMIT
				sPdu = this.transmitApdu(oPdu);
				break;

			case 590036: { // SCARD_IOCTL_CONTROL
				// CONTROL and GETATTRIB send the same error code with a 16-byte body of status and
				// three zero words, so total 52 = 36 + 16.
				final DataView dv = new DataView(52);
				dv.setLittleEndian16(17522);
				dv.setLittleEndian16(18755);
				dv.skipPosition(8); // Padding alignment
				dv.setLittleEndian32(0);
				dv.setLittleEndian32(32);// length
				SmartCardOperation.writeHeader(16, dv);
				dv.setLittleEndian32(-2146435038); // ReturnCode
				dv.setLittleEndian32(0);
				dv.setLittleEndian32(0);
				dv.setLittleEndian32(0);
				dv.skipPosition(0); // padding
				dv.markEnd();
				sPdu = dv;
			}
			break;

			case 590040: { // SCARD_IOCTL_GETATTRIB
				final DataView dv = new DataView(52);
				dv.setLittleEndian16(17522);
				dv.setLittleEndian16(18755);
				dv.skipPosition(8); // Padding alignment
				dv.setLittleEndian32(0);
				dv.setLittleEndian32(32);// length
				SmartCardOperation.writeHeader(16, dv);
				dv.setLittleEndian32(-2146435038); // ReturnCode
				dv.setLittleEndian32(0);
				dv.setLittleEndian32(0);
				dv.setLittleEndian32(0);
				dv.skipPosition(0); // padding
				dv.markEnd();
				sPdu = dv;
			}
			break;

			case 590048: { // SCARD_IOCTL_ACCESSSTARTEDEVENT
				// This reply does not call writeHeader: after the length it writes one fixed
				// 32-bit value and 20 zero bytes, which still fills exactly 44 bytes.
				oPdu.skipPosition(4); // padding

				final DataView dv = new DataView(44);
				dv.setLittleEndian16(17522);
				dv.setLittleEndian16(18755);
				dv.skipPosition(8); // Padding alignment
				dv.setLittleEndian32(0);
				dv.setLittleEndian32(24);// length
				dv.setLittleEndian32(528385);
				dv.skipPosition(20); // padding
				dv.markEnd();
				sPdu = dv;
			}
			break;

			case 590056: // SCARD_IOCTL_LOCATECARDSBYATRA
			case 590060: // SCARD_IOCTL_LOCATECARDSBYATRW
				sPdu = SmartCardOperation.errorResponse(-2146435038);
				break;

			default:
				// Unknown codes are logged and then answered like the unsupported ones.
				LOGGER.warning("Unknown smarcard operation:" + method);
				sPdu = SmartCardOperation.errorResponse(-2146435038);
				break;
		}

		// Fills the 8 bytes each builder reserved after its first two 16-bit values, so request
		// and session IDs reach every reply without any branch knowing them.
		sPdu.setPosition(4);
		sPdu.setLittleEndian32(requestId);
		sPdu.setLittleEndian32(sessionId);
		return sPdu;
	}

	/**
	 * Reads the 32-bit length after the 8-byte header and skips the 4 bytes after it; callers
	 * discard the value and need only the advance.
	 */
	private static int readLength(final DataView oPdu) {
		final int length = (int) oPdu.getLittleEndian32();
		oPdu.skipPosition(4); // padding
		return length;
	}

	/**
	 * Consumes the 8 bytes that correspond to the first two words writeHeader produces, without
	 * checking them.
	 */
	private static void skipHeader(final DataView oPdu) {
		oPdu.getByte();
		oPdu.getByte();
		oPdu.getLittleEndian16();
		oPdu.getLittleEndian32();
	}

	/**
	 * Writes 16 bytes: bytes 1 and 16, the 16-bit value 8, a constant filler word, the argument,
	 * which every caller passes as the body length after the 36-byte prefix, and a zero word.
	 */
	private static void writeHeader(final int position, final DataView dv) {
		dv.setByte(1);
		dv.setByte(16);
		dv.setLittleEndian16(8);

		dv.setLittleEndian32(0xCCCCCCCC);
		dv.setLittleEndian32(position);
		dv.setLittleEndian32(0);
	}

	/**
	 * Rebuilds the reader table on every call, so readers added or removed are picked up and
	 * stored states restart at 0. A card found in a reader is opened with T=1 only long enough to
	 * copy its ATR, then disconnected with reset; if that probe fails the entry is still stored,
	 * with no ATR and cardPresent left 0. If listing terminals fails the table stays empty and the
	 * reply still reports success.
	 */
	private DataView establishContext(final DataView oPdu) {
		// refresh the known terminals and the ATR of any inserted card
		this.terminals.entries.clear();

		try {
			final List<CardTerminal> list = TerminalFactory.getDefault().terminals().list();
			final int size = list.size();
			for (int index = 0; index < size; index++) {
				final CardTerminal cardTerminal = list.get(index);
				final TerminalEntry entry = new TerminalEntry();
				entry.name = cardTerminal.getName();
				entry.terminal = cardTerminal;
				try {
					if (cardTerminal.isCardPresent()) {
						Card probe = null;
						try {
							probe = cardTerminal.connect("T=1");
							entry.atr = probe.getATR().getBytes();
							entry.cardPresent = 1;
						} finally {
							if (probe != null) {
								probe.disconnect(true);
							}
						}
					}
				} catch (final CardException readerException) {
					LOGGER.log(Level.SEVERE, readerException.getMessage(), readerException);
				}
				this.terminals.entries.put(entry.name, entry);
			}
		} catch (final CardException e) {
			e.printStackTrace();
		}

		// The request body is read only after probing, and its scope value is discarded.
		SmartCardOperation.skipHeader(oPdu);
		SmartCardOperation.readLength(oPdu);
		oPdu.getLittleEndian32(); // dwScope

		// Body is 24 bytes: status, three fixed words and the 8 PREFIX_BYTES, so total 60 and
		// length 40.
		final DataView sPdu = new DataView(60);
		sPdu.setLittleEndian16(17522);
		sPdu.setLittleEndian16(18755);
		sPdu.skipPosition(8); // Padding alignment
		sPdu.setLittleEndian32(0);
		sPdu.setLittleEndian32(40);// length
		SmartCardOperation.writeHeader(24, sPdu);
		sPdu.setLittleEndian32(0); // ReturnCode
		sPdu.setLittleEndian32(8);
		sPdu.setLittleEndian32(131072);
		sPdu.setLittleEndian32(8);
		sPdu.setBytes(SmartCardOperation.PREFIX_BYTES);
		sPdu.markEnd();
		return sPdu;
	}

	/**
	 * Ignores the requested groups and returns every reader in the table as one string of names,
	 * each followed by a NUL, plus one final NUL; the order follows HashMap iteration and is not
	 * sorted.
	 */
	private DataView listReaders(final DataView oPdu, final boolean wide) {
		SmartCardOperation.skipHeader(oPdu);
		SmartCardOperation.readLength(oPdu);
		// This value is echoed in the reply between the two string lengths.
		final int handle = SmartCardOperation.readProtocol(oPdu);
		oPdu.getLittleEndian32();
		oPdu.getLittleEndian32();
		oPdu.getLittleEndian32();
		oPdu.getLittleEndian32();
		oPdu.getLittleEndian32();
		if (wide) {
			oPdu.getUnicodeString();
		} else {
			oPdu.getAsciiString();
		}

		final Iterator<TerminalEntry> entries = this.terminals.entries.values().iterator();
		final StringBuilder sb = new StringBuilder();

		while (entries.hasNext()) {
			sb.append(entries.next().name);
			sb.append('\0');
		}
		// With an empty table the string is a single NUL, length 1, or 2 in the wide form.
		sb.append('\0');

		final String s = sb.toString();

		int sLength = s.length();
		if (wide) {
			sLength <<= 1;
		}
		// Four 32-bit words plus the string, padded to 8: readers A and B give 5 single-byte
		// characters, size 21, pad 3, allocLength 24 and total 60; in the wide form 10 bytes give
		// size 26, pad 6 and allocLength 32.
		final int size = sLength + 16;
		int pad1;
		if ((pad1 = size % 8) > 0) {
			pad1 = 8 - pad1;
		}
		final int allocLength = size + pad1;
		final int total = allocLength + 36;

		final DataView dv = new DataView(total);
		dv.setLittleEndian16(17522);
		dv.setLittleEndian16(18755);
		dv.skipPosition(8); // Padding alignment
		dv.setLittleEndian32(0);
		dv.setLittleEndian32(total - 20);// length

		SmartCardOperation.writeHeader(allocLength, dv);
		dv.setLittleEndian32(0);//ReturnCode
		dv.setLittleEndian32(sLength);
		dv.setLittleEndian32(handle);
		dv.setLittleEndian32(sLength);
		if (wide) {
			dv.setUnicodeString(s);
		} else {
			dv.setAsciiString(s, sLength);
		}
		dv.skipPosition(pad1);
		dv.markEnd();

		return dv;
	}

	/**
	 * readerName and protocol are stored before connecting, so they keep the requested values even
	 * when connectCard fails; the reply echoes the request's context handle among otherwise fixed
	 * words.
	 */
	private DataView connectReader(final DataView oPdu, final boolean wide) {
		SmartCardOperation.skipHeader(oPdu);
		SmartCardOperation.readLength(oPdu);
		oPdu.getLittleEndian32();
		oPdu.getLittleEndian32();
		final int contextHandle = (int) oPdu.getLittleEndian32();
		final int dwShareMode = (int) oPdu.getLittleEndian32();
		this.protocol = (int) oPdu.getLittleEndian32(); //dwPreferredProtocols
		this.readerName = SmartCardOperation.readString(oPdu, wide);
		final boolean connected = this.connectCard(dwShareMode, this.readerName);

		final DataView dv = new DataView(68);
		dv.setLittleEndian16(17522);
		dv.setLittleEndian16(18755);
		dv.skipPosition(8); // Padding alignment
		dv.setLittleEndian32(0);
		dv.setLittleEndian32(48);// length
		SmartCardOperation.writeHeader(32, dv);
		// An unknown reader and a CardException both give this same failure code.
		dv.setLittleEndian32(connected ? 0 : -2146435059);// ReturnCode
		dv.skipPosition(8);
		dv.setLittleEndian32(4);
		dv.setLittleEndian32(23920436);
		dv.setLittleEndian32(8);
		dv.setLittleEndian32(4);
		dv.setLittleEndian32(contextHandle);
		dv.markEnd();
		return dv;
	}

	/**
	 * Reports the reader from the last CONNECT, followed by two NULs, together with the current
	 * protocol and the ATR from the last connect.
	 */
	private DataView cardStatus(final DataView oPdu, final boolean wide) {
		SmartCardOperation.skipHeader(oPdu);
		SmartCardOperation.readLength(oPdu);
		final int handle = SmartCardOperation.readProtocol(oPdu);

		final String s = this.readerName + "\0\0";
		int sLength = s.length();
		if (wide) {
			sLength <<= 1;
		}
		// Body is 60 fixed bytes (five words, the 32-byte ATR slot and two length words) plus the
		// name, padded to 8: reader R1 gives 4 single-byte characters, size 64 and no padding; in
		// the wide form 8 bytes give size 68, alignment 4 and body 72.
		final int size = sLength + 60;
		int alignment;
		if ((alignment = size % 8) > 0) {
			alignment = 8 - alignment;
		}
		final int bodyLength = size + alignment;
		final int total = bodyLength + 36;

		final DataView dv = new DataView(total);
		dv.setLittleEndian16(17522);
		dv.setLittleEndian16(18755);
		dv.skipPosition(8); // Padding alignment
		dv.setLittleEndian32(0);
		dv.setLittleEndian32(total - 20);// length
		SmartCardOperation.writeHeader(bodyLength, dv);
		dv.setLittleEndian32(0); // ReturnCode
		dv.setLittleEndian32(sLength);
		dv.setLittleEndian32(handle);
		dv.setLittleEndian32(6);
		dv.setLittleEndian32(this.protocol);
		// ATR is written into a fixed 32 byte field
		dv.setBytes(this.atr);
		dv.skipPosition(32 - this.atr.length);
		dv.setLittleEndian32(this.atr.length);
		dv.setLittleEndian32(sLength);
		if (wide) {
			dv.setUnicodeString(s);
		} else {
			dv.setAsciiString(s, sLength);
		}
		dv.skipPosition(alignment); // padding
		dv.markEnd();
		return dv;
	}

	/**
	 * Extracts the command APDU, sends it on the basic channel of the open card and returns the
	 * card's response bytes. Fields before the buffers are skipped at fixed offsets, the two
	 * counted blocks by the counts that precede them, and each buffer follows a 4-byte word that
	 * is skipped.
	 */
	private DataView transmitApdu(final DataView oPdu) {
		SmartCardOperation.skipHeader(oPdu);
		SmartCardOperation.readLength(oPdu);
		final int protocol = SmartCardOperation.readProtocol(oPdu);

		oPdu.skipPosition(8);
		oPdu.getLittleEndian32();
		final int dwSendLength = (int) oPdu.getLittleEndian32();
		oPdu.skipPosition(4);
		final int dwRecvLength = (int) oPdu.getLittleEndian32();
		oPdu.skipPosition(4);
		oPdu.skipPosition(4);
		oPdu.getLittleEndian32();
		oPdu.getLittleEndian32();
		int count;
		if ((count = (int) oPdu.getLittleEndian32()) > 0) {
			oPdu.skipPosition(count);
		}
		if ((count = (int) oPdu.getLittleEndian32()) > 0) {
			oPdu.skipPosition(count);
		}
		// A zero send length leaves bpSend empty and consumes nothing for it.
		final byte[] bpSend = new byte[dwSendLength];
		if (dwSendLength > 0) {
			oPdu.skipPosition(4);
			oPdu.getBytes(bpSend);
		}
		// The receive buffer is read only to move past its bytes; the reply carries the card's
		// response instead.
		final byte[] bpRecv = new byte[dwRecvLength];
		if (dwRecvLength > 0) {
			oPdu.skipPosition(4);
			oPdu.getBytes(bpRecv);
		}
		CardChannel channel;

		// If the channel cannot be obtained, the card is reopened once on the same reader with
		// share mode 2, which connectCard treats as non-exclusive; a second failure is not caught
		// here.
		try {
			channel = this.card.getBasicChannel();
		} catch (final Throwable channelThrowable) {
			// reconnect once and retry
			this.connectCard(2, this.readerName);
			channel = this.card.getBasicChannel();
		}

		byte[] recv;
		boolean transmitted = true;

		try {
			recv = channel.transmit(new CommandAPDU(bpSend)).getBytes();
		} catch (final CardException cardException) {
			transmitted = false;
			recv = new byte[0];
			LOGGER.log(Level.SEVERE, cardException.getMessage(), cardException);
		}

		int alignment;
		// Five 32-bit words plus the response, padded to 8: a 2-byte response gives 22, alignment
		// 2 and 24, then total 60, length 40 and a writeHeader argument of 24.
		int responseSize = 20 + recv.length;

		if ((alignment = responseSize % 8) > 0) {
			responseSize += alignment = 8 - alignment;
		}

		responseSize += 20 + 16;
		final DataView dv = new DataView(responseSize);
		dv.setLittleEndian16(17522);
		dv.setLittleEndian16(18755);
		dv.skipPosition(8); // Padding alignment

		dv.setLittleEndian32(0);
		dv.setLittleEndian32(responseSize - 20);// length

		SmartCardOperation.writeHeader(responseSize - 36, dv);

		dv.setLittleEndian32(transmitted ? 0 : -2146435052);// ReturnCode
		dv.skipPosition(4);
		dv.setLittleEndian32(recv.length);
		dv.setLittleEndian32(protocol);
		dv.setLittleEndian32(recv.length);//cbRecvLength
		dv.setBytes(recv);
		dv.skipPosition(alignment); // padding
		dv.markEnd();
		return dv;
	}

	/**
	 * Answers a status-change request by reporting, for each reader state the caller sends, what
	 * the table shows now. Each input record is four 32-bit values and a 36-byte ATR area, with an
	 * ATR length above 36 capped at 36; all names follow after the records.
	 */
	private DataView parseTerminals(final DataView oPdu, final boolean wide) {
		final int terminalCount;
		final TerminalEntry[] entries;
		int entryIndex;

		SmartCardOperation.skipHeader(oPdu);
		SmartCardOperation.readLength(oPdu);
		final int handle = SmartCardOperation.readProtocol(oPdu);

		// Two words and 4 bytes are skipped, then a length-prefixed block is read and discarded
		// before the record count.
		oPdu.getLittleEndian32();
		oPdu.getLittleEndian32();
		oPdu.skipPosition(4);
		oPdu.getBytes((int) oPdu.getLittleEndian32());

		entries = new TerminalEntry[terminalCount = (int) oPdu.getLittleEndian32()];
		for (entryIndex = 0; entryIndex < terminalCount; entryIndex++) {
			final TerminalEntry entry = entries[entryIndex] = new TerminalEntry();
			entry.index = (int) oPdu.getLittleEndian32();
			entry.flags = (int) oPdu.getLittleEndian32();
			entry.state = (int) oPdu.getLittleEndian32();
			int atrLength;
			if ((atrLength = (int) oPdu.getLittleEndian32()) > 36) {
				atrLength = 36;
			}
			entry.atr = oPdu.getBytes(atrLength);
			oPdu.skipPosition(36 - atrLength);
		}

		for (entryIndex = 0; entryIndex < terminalCount; entryIndex++) {
			entries[entryIndex].name = SmartCardOperation.readString(oPdu, wide);
		}

		// each reader state takes 48 bytes
		final int position = 16 + terminalCount * 48;
		// Each record below writes exactly 48 bytes: two state words, an ATR length and a 36-byte
		// ATR area; with 2 records the body is 112 bytes, total 148 and length 128.
		final int total = position + 36;
		final DataView dv = new DataView(total);
		dv.setLittleEndian16(17522);
		dv.setLittleEndian16(18755);
		dv.skipPosition(8); // Padding alignment

		dv.setLittleEndian32(0);
		dv.setLittleEndian32(total - 20);// length
		SmartCardOperation.writeHeader(position, dv);
		dv.setLittleEndian32(0);// ReturnCode
		dv.setLittleEndian32(terminalCount);
		dv.setLittleEndian32(handle);
		dv.setLittleEndian32(terminalCount);

		for (entryIndex = 0; entryIndex < terminalCount; entryIndex++) {
			final TerminalEntry entry = entries[entryIndex];
			final int readerCount = this.terminals.entries.size();
			// The notification name reports the table's reader count in the upper 16 bits of both
			// state words; 2 readers give 131072.
			if (entry.name.equals("\\\\?PnP?\\Notification")) {
				dv.setLittleEndian32(readerCount << 16);// dwCurrentState
				dv.setLittleEndian32(readerCount << 16);// dwEventState
				dv.setLittleEndian32(0);// cbAtr
				dv.skipPosition(36);
			} else {
				final TerminalEntry e = this.terminals.getEntry(entry.name);

				dv.setLittleEndian32(entry.flags);// dwCurrentState
				// Names missing from the table echo the caller's flags as the event state, with no
				// ATR.
				if (e == null) {
					dv.setLittleEndian32(entry.flags);
					dv.setLittleEndian32(entry.flags);
					dv.skipPosition(36);
				} else {
					final int previousState = e.state;
					int dwState;

					// An absent card gives 16; a present one 65568, or 66592 while the entry's
					// stored state is still 0, as on the first poll after establishContext.
					if (!e.isPresent()) {
						dwState = 16;
					} else {
						dwState = 65568;
						if (previousState == 0) {
							dwState = 66592;
						}
					}

					// The value 2 is cleared from the caller's flags before comparing and set on
					// the reply when the state differs; otherwise the flags return unchanged.
					// Example: flags 16 with a card now present and stored state nonzero give
					// 65568 != 16, so 65570; flags 18 with no card clear to 16, match, and 18
					// comes back.
					int dwCurrentState;
					if (((dwCurrentState = entry.flags) & 2) != 0) {
						dwCurrentState ^= 2;
					}

					final int dwEventState = (dwState != dwCurrentState) ? dwState | 2 : entry.flags;
					// The stored value is never 0, so later polls take the 65568 branch until
					// establishContext rebuilds the entry.
					e.state = dwEventState;
					dv.setLittleEndian32(dwEventState);//dwEventState
					final byte[] cardAtr = e.atr;
					// The ATR comes from the probe in establishContext, not from the request.
					if (cardAtr == null) {
						dv.setLittleEndian32(0);
						dv.skipPosition(36);
					} else {
						dv.setLittleEndian32(cardAtr.length);
						dv.setBytes(cardAtr);
						dv.skipPosition(36 - cardAtr.length);
					}
				}
			}
		}

		dv.markEnd();
		return dv;
	}

	/**
	 * Drops the current connection, with reset when the request's flag is nonzero, then reopens
	 * the same reader with the new share mode and protocol. The reply code reflects only a
	 * CardException from disconnect, and the protocol sent back may have been rewritten to 8 by
	 * connectCard.
	 */
	private DataView disconnectCard(final DataView oPdu) {
		SmartCardOperation.skipHeader(oPdu);
		SmartCardOperation.readLength(oPdu);

		oPdu.skipPosition(16 + 16); // redirectedContextHandle + cardHandle
		final int dwShareMode = (int) oPdu.getLittleEndian32();
		this.protocol = (int) oPdu.getLittleEndian32(); //dwPreferredProtocols
		final boolean reset = (int) oPdu.getLittleEndian32() != 0;
		boolean disconnected = true;

		try {
			this.card.disconnect(reset);
			this.connectCard(dwShareMode, this.readerName);
		} catch (final CardException e) {
			disconnected = false;
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}

		final DataView dv = new DataView(8 + 36);
		dv.setLittleEndian16(17522);
		dv.setLittleEndian16(18755);
		dv.skipPosition(8); // Padding alignment
		dv.setLittleEndian32(0);
		dv.setLittleEndian32(24);// length
		SmartCardOperation.writeHeader(8, dv);
		dv.setLittleEndian32(disconnected ? 0 : -2146434970);// ReturnCode
		dv.setLittleEndian32(this.protocol);
		dv.markEnd();
		return dv;
	}

	/**
	 * Opens the named reader with a protocol string chosen from this.protocol: 1 gives T=0, 2
	 * gives T=1, any other value the wildcard with protocol recorded as 8. A positive share mode
	 * other than 2 also takes exclusive access. Returns false for an unknown reader or a
	 * CardException; fields assigned before the failing call keep their new values.
	 */
	private final boolean connectCard(final int dwDesiredAccess, final String name) {
		boolean connected = true;

		try {
			final TerminalEntry e = this.terminals.getEntry(name);

			if (e == null || e.terminal == null) {
				return false;
			}

			this.terminal = e.terminal;
			String protocol;

			switch (this.protocol) {
				case 1:
					protocol = "T=0";
					break;

				case 2:
					protocol = "T=1";
					break;

				default:
					protocol = "*";
					this.protocol = 8;
					break;
			}

			this.card = this.terminal.connect(protocol);
			this.atr = this.card.getATR().getBytes();

			if ((dwDesiredAccess > 0) && (dwDesiredAccess != 2)) {
				this.exclusive = true;
				this.card.beginExclusive();
			}
		} catch (final CardException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			connected = false;
		}

		return connected;
	}

	/**
	 * Every reply starts with the same 36-byte prefix: two 16-bit values, 8 bytes reserved for the
	 * IDs handleCommand writes, a zero word, a length equal to total minus 20, and writeHeader's
	 * 16 bytes. Here the body is the status plus 4 padding bytes, so total 44 = 36 + 8 and length
	 * 24.
	 */
	public static DataView errorResponse(final int status) {
		final DataView dv = new DataView(8 + 36);
		dv.setLittleEndian16(17522);
		dv.setLittleEndian16(18755);
		dv.skipPosition(8); // Padding alignment
		dv.setLittleEndian32(0);
		dv.setLittleEndian32(24);// length
		SmartCardOperation.writeHeader(8, dv);
		dv.setLittleEndian32(status);// ReturnCode
		dv.skipPosition(4); // padding
		dv.markEnd();
		return dv;
	}

	/**
	 * Skips one 32-bit word and returns the next; callers use the result as a handle to echo or as
	 * a protocol value.
	 */
	private static int readProtocol(final DataView oPdu) {
		oPdu.getLittleEndian32();
		final int protocol = (int) oPdu.getLittleEndian32();
		return protocol;
	}

	/**
	 * Ends exclusive access if taken, logging rather than propagating a failure there, then
	 * disconnects with reset. card and exclusive are cleared even when disconnect fails, so a
	 * second call does nothing and returns true, as it does with no open card.
	 */
	private final boolean releaseCard() {
		boolean disconnected = true;

		if (this.card != null) {
			if (this.exclusive) {
				try {
					this.card.endExclusive();
				} catch (final CardException cardException) {
					LOGGER.log(Level.SEVERE, cardException.getMessage(), cardException);
				}
			}
			try {
				this.card.disconnect(true);
			} catch (final CardException e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				disconnected = false;
			}
			this.card = null;
			this.exclusive = false;
		}

		return disconnected;
	}

	@Override
	public final void close() {
		// The reader table is kept; only the card connection is released.
		this.releaseCard();
	}

	/**
	 * Skips 8 bytes, reads a character count, doubles it for the wide form to get bytes, reads
	 * them, then pads to a 4-byte boundary counted with the 12 prefix bytes. Example: 5
	 * single-byte characters give (5 + 12) % 4 = 1, so 3 bytes are skipped; 5 wide characters are
	 * 10 bytes, 22 % 4 = 2, so 2 are skipped.
	 */
	private static String readString(final DataView oPdu, final boolean wide) {
		int length;

		oPdu.skipPosition(8);
		length = (int) oPdu.getLittleEndian32();
		if (wide) {
			length <<= 1;
		}
		final String name = wide ? oPdu.getUnicodeString(length, true) :
				oPdu.getAsciiString(length, true);
		final int alignment;
		if ((alignment = (length + 12) % 4) > 0) {
			oPdu.skipPosition(4 - alignment);
		}

		return name;
	}
}
