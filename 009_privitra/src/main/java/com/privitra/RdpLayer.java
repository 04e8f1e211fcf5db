/*
 * Sends and reads packets over a SecureLayer, using one shared RdpConfig that the code both reads
 * and changes. connect builds a flag word and hands the credentials to the secure layer. The
 * caller then calls processNextPdu again and again; each call reads one PDU from a buffered
 * receive view and acts on its type. A type 1 PDU writes server capabilities into
 * config.serverCapability, answers with a confirm-active packet and several follow-up packets, and
 * only then sets connected. Every outgoing packet follows the same order: beginPacket, write the
 * body, markEnd, then sendPacket.
 */
package com.privitra;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class RdpLayer implements DataReceiver {

	/**
	 * connect ORs perfFlagA, perfFlagB and perfFlagH into config.performanceflags.
	 */
	public static int perfFlagA = 1;
	public static int perfFlagB = 2;
	public static int perfFlagC = 4;
	public static int perfFlagD = 8;
	public static int perfFlagE = 32;
	public static int perfFlagF = 64;
	public static int perfFlagG = 128;
	public static int perfFlagH = 256;

	/**
	 * Output stream for RDP layer. Contains code for basic RDP layer commands.
	 * 
	 */

	protected static Logger logger = Logger.getLogger(RdpLayer.class.getName());
	/**
	 * Five ASCII bytes written as the source descriptor in sendConfirmActive; its length 5 matches
	 * the lengthSourceDescriptor field and the 5 added to caps_size.
	 */
	private static final byte[] clientSignature = new byte[]{'M','S','T','S','C'};

	protected SecureLayer secureLayer = null;

	/**
	 * Absolute position in receivedView where the next PDU starts; processNextPdu advances it by
	 * each PDU's length, so several PDUs packed in one received buffer are read in turn.
	 */
	private int readOffset = 0;
	/**
	 * Taken from the server's type 1 PDU and echoed in every sendPacket header and in the
	 * confirm-active packet; it is 0 until then.
	 */
	private int sequenceNumber = 0;

	/**
	 * Set true only after all type 1 handshake replies are sent; the input senders return early
	 * while it is false.
	 */
	public boolean connected = false;

	private DataView receivedView = null;

	/**
	 * Cleared by disconnect; volatile makes the change visible to other threads at once.
	 */
	private volatile boolean running = true;

	protected RdpConfig config;

	protected DataProcessor dataProcessor;

	public RdpLayer(ChannelFactory cf, DataSender sender, RdpConfig config) {

		// Clearing bitmap_caching before any packet is built makes byte 3 of orderSupport in
		// sendConfirmActive report 0 for 8-bit or legacy sessions.
		if (config.server_bpp == 8 || config.legacyMode) {
			// disable bitmapcaching for palette
			config.bitmap_caching = false;
		}

		this.config = config;
		this.dataProcessor = config.dataProcessor;
		this.secureLayer = new SecureLayer(cf, sender, config);
	}

	/**
	 * Replaces the processor taken from config; processNextPdu uses whichever is current for
	 * slow-path data and for the ready notification.
	 */
	public final void setDataProcessor(DataProcessor dataProcessor) {
		this.dataProcessor = dataProcessor;
	}

	/**
	 * Begin a new packet, leaving room for the 18 byte header that is
	 * written later by {@link #sendPacket(DataView, int)}.
	 * 
	 * @return the packet view, positioned after the header
	 * @throws NtlmException
	 */
	public final DataView beginPacket(int minimum) throws NtlmException {

		// When encryption is on, 8 bytes of room go ahead of the data, the same amount sendPacket
		// passes to send; capacity is the 18-byte header plus the caller's minimum.
		final DataView dv = secureLayer.init(secureLayer.encryption ? 8
				: 0, 18 + minimum);
		// The saved position is the header start, which sendPacket pops back to so it can fill the
		// header once the body is written.
		dv.pushPosition();
		dv.skipPosition(18);
		return dv;
	}
	
	/**
	 * Writes 6 bytes: total length, the type with 0x0010 OR'ed in, and the secure layer's user id
	 * plus 1001. For example, type 7 is written as 0x0017.
	 */
	private final void writeHeader(DataView view, int type, int length) {
		view.setLittleEndian16(length);
		view.setLittleEndian16(type | 0x0010);
		view.setLittleEndian16(this.secureLayer.getUserID() + 1001);
	}

	public final void sendPacket(DataView view, int pduType)
			throws NtlmException, IOException, CryptoException {

		// Returns to the header start, so length covers the 18 header bytes plus the body up to
		// markEnd. Example: a 4-byte body gives 22.
		view.popPosition();
		int headerLength = 14;
		int length = view.getEnd() - view.getPosition();
		writeHeader(view, 7, length);
		view.setLittleEndian32(this.sequenceNumber);
		view.setByte(0);
		view.setByte(1);

		// Skips the first 14 header bytes, so the field counts the 4 header bytes after it plus
		// the body; with a 4-byte body that is 22 - 14 = 8.
		view.setLittleEndian16(length - headerLength);
		view.setByte(pduType);
		view.setByte(0);
		view.setLittleEndian16(0);

		this.secureLayer.send(view, secureLayer.encryption ? 8 : 0);
	}

	/**
	 * Does nothing unless a type 30 capability set was parsed; otherwise sends the height as a
	 * 4-byte body in PDU type 56.
	 */
	public final void sendDisplayUpdate(final int height)
			throws NtlmException, IOException, CryptoException {
		if (!this.config.serverCapability.frameAckSupported)
			return;
		int screenHeight = height;
		final DataView view = beginPacket(4);
		view.setLittleEndian32(screenHeight);
		view.markEnd();
		sendPacket(view, 56);
	}

	public final void connect(String user, String server, String host,
			String password, final String shell, final String directory)
			throws IOException, NtlmException, CryptoException,
			ProtocolException {

		// A null or empty hostname is replaced before the secure layer connects.
		if (config.hostname == null || config.hostname.length() == 0) {
			config.hostname = "localhost";
		}

		// The base value depends on playSound: 2 and 1 pick other values, and any other value
		// keeps this one. Bits are then OR'ed in. Example: playSound 1, a non-empty password and
		// compression without decompressingRDP61 give 0xB0173 | 0x8 | 0x100 | 0x200 | 0x80 =
		// 0xB03FB.
		int currentflags = 0x30173;

		if (config.playSound == 2) {
			currentflags = 0x32173;
		} else if (config.playSound == 1) {
			currentflags = 0xB0173;
		}

		// password must not be null; only its length matters here.
		if (password.length() > 0) {
			currentflags |= 0x0008;
		}

		currentflags |= 0x100;
		if (config.audioRecord) {
			currentflags |= 0x200000;
		}

		if (config.isRail) {
			currentflags |= 0x8000;
			// These bits are only ever added to config.performanceflags, so repeated connect calls
			// on the same config keep them.
			config.performanceflags |= perfFlagB | perfFlagA;
		}

		if (this.config.bitmapCodecs > 0) {
			config.performanceflags |= perfFlagH;
		}

		if (config.command != null && config.command.length() > 0) {
			config.performanceflags |= perfFlagB | perfFlagA;
		}

		if (config.compression) {
			if (config.decompressingRDP61) {
				currentflags |= 0x600;
			} else {
				currentflags |= 0x200;
			}
			currentflags |= 0x80;
		}

		if (config.passwordIsPin) {
			currentflags |= 0x40000;
		}

		// Connect to server
		logger.info("Connecting to:" + server + " user:" + user + " domain:"
				+ host + " keyboard:" + config.keylayout + " vmid:"
				+ config.vmid + " credSSP:" + config.useCredSSP + " color:"
				+ config.server_bpp + " port:" + config.port);
		// connected stays false after this returns; it becomes true only when processNextPdu
		// handles a type 1 PDU.
		this.secureLayer.connect(server, currentflags, host, user, password,
				shell, directory);
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Connected to:" + server + " user:" + user + " domain:"
					+ host + " keyboard:" + config.keylayout + " vmid:"
					+ config.vmid + " credSSP:" + config.useCredSSP + " color:"
					+ config.server_bpp + " port:" + config.port);
		}
	}

	/**
	 * Returns at once unless connected, so a call before the handshake, or a second call, does
	 * nothing; any Throwable from the secure layer is caught and ignored.
	 */
	public final void disconnect() {

		if (!this.connected) {
			return;
		}

		this.running = false;
		this.connected = false;
		config.isConnected = false;

		try {
			this.secureLayer.disconnect();
			this.secureLayer = null;
			this.receivedView = null;
		} catch (Throwable t) {
		}
	}

	/**
	 * One-element array reused across calls to hold the current PDU type.
	 */
	private int[] typeHolder = new int[1];
	/**
	 * The 16-bit value read after each PDU's type bytes; the latest one is echoed in the packet
	 * sent after confirm active.
	 */
	private int lastSeq;

	/**
	 * Reads one PDU per call and returns 0 on every path that does not throw. shouldBreak[0]
	 * becomes true on type 6 and false after type 1; other types leave it unchanged.
	 */
	public final int processNextPdu(boolean[] shouldBreak)
			throws NtlmException, IOException, CryptoException, InterruptedException {

		int[] type = this.typeHolder;

		DataView view;

		// A buffered view is reused while readOffset is before its end, and its position is reset
		// to readOffset because a handler may stop partway through a PDU. Otherwise a new buffer
		// is received and reading starts at its position.
		if (this.receivedView != null && this.readOffset < this.receivedView.getEnd()) {
			if (this.receivedView.getPosition() != this.readOffset) {
				this.receivedView.setPosition(this.readOffset);
			}
		} else {
			if ((this.receivedView = this.secureLayer.receive()) == null) {
				view = null;
			} else {
				this.readOffset = this.receivedView.getPosition();
			}
		}

		view = this.receivedView;

		if (view != null) {

			int length = view.getLittleEndian16();

			// Length 0x8000 is taken as an 8-byte PDU of type 0, which the switch ignores.
			if (length == 0x8000) {
				this.readOffset += 8;

				type[0] = 0;
			} else {
				// The type is the low 4 bits. The next byte is skipped, and if bytes remain a
				// 16-bit value goes to lastSeq.
				type[0] = view.getByte() & 0xf;
				view.skipPosition(1);

				if (view.getPosition() != view.getEnd()) {
					this.lastSeq = view.getLittleEndian16();
				}

				// Example: a PDU at offset 100 with length 26 makes the next call start at 126, in
				// the same buffer if its end lies beyond that.
				this.readOffset += length;
			}
		}

		if (view == null) {
			// A null receive returns 0 before the switch, leaving shouldBreak unchanged.
			logger.warning("RDP: warning, receiving zero bytes form server!");
			return 0;
		}

		switch (type[0]) {
		case 0:
			break;

		case 1: { // demand active pdu.
			// Replaces the sequence number used by every later sendPacket and by
			// sendConfirmActive.
			this.sequenceNumber = (int) view.getLittleEndian32();
			final int sourceDescriptorLength = view.getLittleEndian16();
			final int capabilitiesLength = view.getLittleEndian16();
			if (view.getPosition() + sourceDescriptorLength > view.getEnd())
				throw new NtlmException("Invalid source descriptor length: "
						+ sourceDescriptorLength);
			view.skipPosition(sourceDescriptorLength);

			final CapabilitiesBuilder capabilitiesBuilder = new CapabilitiesBuilder(this.config);

			// startIndex marks the count field. A set that starts past startIndex +
			// capabilitiesLength ends the loop early, which leaves capIndex below nCap.
			final int startIndex = view.getPosition();
			final int nCap = view.getLittleEndian16();
			view.skipPosition(2);

			boolean foundByPassCap = false;

			// iterate through capas
			int capIndex = 0;
			for (; capIndex < nCap; capIndex++) {

				if (view.getPosition() > startIndex + capabilitiesLength)
					break;

				final int capnumber = view.getLittleEndian16();
				final int lc = view.getLittleEndian16();

				// count is the end of this set, because lc includes the 4 bytes just read. Each
				// case ends at setPosition(count), so unread fields are skipped. Example: position
				// 50 after the header with lc 8 puts the next set at 54.
				int count = view.getPosition() + lc - 4;
				if (lc < 4 || count > view.getEnd())
					throw new NtlmException("Invalid capability length: " + lc);

				switch (capnumber) {

				case 1: {
					view.skipPosition(10);
					final int extraFlags = view.getLittleEndian16();
					final ServerCapability serverCapability = capabilitiesBuilder.config.serverCapability;
					serverCapability.fastPathOutput = (extraFlags & 1) != 0;
					serverCapability.noBitmapCompressionHeader = (extraFlags & 0x400) != 0;
					serverCapability.longCredentials = (extraFlags & 4) != 0;
					serverCapability.autoReconnect = (extraFlags & 8) != 0;
					serverCapability.saltedChecksum = (extraFlags & 0x10) != 0;
					view.skipPosition(6);
					// refreshRect and suppressOutput are stored so sendConfirmActive echoes them
					// in its general set.
					capabilitiesBuilder.config.serverCapability.refreshRect = view.getByte();
					capabilitiesBuilder.config.serverCapability.suppressOutput = view.getByte();
					break;
				}
				// changeFlags gets 2 when the depth differs from server_bpp and 1 OR'ed in when
				// width or height differs, so both give 3. onCapabilityChange runs even with 0,
				// and server_bpp itself is not changed.
				case 2: {
					final int bpp = view.getLittleEndian16();
					view.skipPosition(6);
					final int width = view.getLittleEndian16();
					final int height = view.getLittleEndian16();
					view.skipPosition(2);
					capabilitiesBuilder.config.serverCapability.desktopResize = view.getLittleEndian16();
					int changeFlags = 0;
					if (capabilitiesBuilder.config.server_bpp != bpp) {
						CapabilitiesBuilder.logger.fine("colour depth changed from "
								+ capabilitiesBuilder.config.server_bpp + " to " + bpp);
						changeFlags = 2;
						capabilitiesBuilder.config.serverCapability.colorDepth = bpp;
					}
					if (capabilitiesBuilder.config.width != width || capabilitiesBuilder.config.height != height) {
						CapabilitiesBuilder.logger.fine("screen size changed from "
								+ capabilitiesBuilder.config.width + "x" + capabilitiesBuilder.config.height
								+ " to " + width + "x" + height);
						capabilitiesBuilder.config.width = width;
						capabilitiesBuilder.config.height = height;
						changeFlags |= 1;
						capabilitiesBuilder.config.serverCapability.desktopWidth = width;
						capabilitiesBuilder.config.serverCapability.desktopHeight = height;
					}
					try {
						capabilitiesBuilder.config.dataProcessor.onCapabilityChange(changeFlags,
								capabilitiesBuilder.config.serverCapability);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
				case 13: {
					final int flags = view.getLittleEndian16();
					final ServerCapability serverCapability = capabilitiesBuilder.config.serverCapability;
					serverCapability.inputFlags = flags;
					// Example: flags 0x21 give fastPathInput true through bit 32 and unicodeInput
					// false.
					serverCapability.fastPathInput = (serverCapability.inputFlags & 8) != 0
							|| (serverCapability.inputFlags & 32) != 0;
					serverCapability.unicodeInput = (serverCapability.inputFlags & 16) != 0;
					break;
				}
				case 20: {
					CapabilitiesBuilder.readVirtualChannelCapability(view);
					break;
				}
				// Sets 23 and 24 both set foundByPassCap, so a later set overwrites an earlier
				// one.
				case 23: {
					view.skipPosition(2);
					foundByPassCap = (int) view.getLittleEndian32() != 0;
					break;
				}
				case 24: {
					view.skipPosition(2);
					foundByPassCap = (int) view.getLittleEndian32() != 0;
					view.getByte();
					view.getLittleEndian16();
					break;
				}
				case 26: {
					capabilitiesBuilder.config.serverCapability.maxRequestSize = (int) view.getLittleEndian32();
					break;
				}
				case 29: {
					// Each codec entry is a 16-byte GUID, a 1-byte id, a 2-byte properties length
					// and the properties, which must end within this set (count). The two known
					// GUIDs set bits 2 and 1.
					final int codecCount = view.getByte();
					int codecFlags = 0;
					for (int codec = 0; codec < codecCount; codec++) {
						final byte[] guid = view.getBytes(16);
						final int codecId = view.getByte();
						if (Arrays.equals(guid, CapabilitiesBuilder.firstCodecGuid)) {
							codecFlags |= 2;
						} else if (Arrays.equals(guid, CapabilitiesBuilder.secondCodecGuid)) {
							codecFlags |= 1;
						} else if (codecId > 0) {
							CapabilitiesBuilder.logger.info("Unknown bitmap codec:" + codecId);
						}
						final int codecPropertiesLength = view.getLittleEndian16();
						if (view.getPosition() + codecPropertiesLength > count)
							throw new NtlmException("Invalid codec properties length: "
									+ codecPropertiesLength);
						view.skipPosition(codecPropertiesLength);
					}
					capabilitiesBuilder.config.serverCapability.codecFlags = codecFlags;
					break;
				}
				case 30: {
					// Turns on sendDisplayUpdate; frameAckCount is echoed in sendConfirmActive's
					// frame acknowledge set.
					capabilitiesBuilder.config.serverCapability.frameAckSupported = true;
					capabilitiesBuilder.config.serverCapability.frameAckCount = (int) view.getLittleEndian32();
					break;
				}
				default: {
					break;
				}
				}
				view.setPosition(count);
			}

			// only checked when all announced capabilities were read
			if (capIndex >= nCap && capabilitiesBuilder.config.isRail && !foundByPassCap)
				throw new NtlmException(
						"Server does not support remote programms.");

			// update channel config and join
			final VirtualChannel channel = (VirtualChannel) this.secureLayer
					.getChannels().getChannelByName("rdpdr");
			// Only a channel registered as rdpdr gets useRdp8.
			if (channel != null)
				channel.useRdp8 = this.config.isRDP8();

			// Replies go in this order: confirm active, PDU 0x1f carrying 1 and lastSeq, frame
			// acks 4 then 1, then PDU 0x27. connected is set only after all are sent, so an
			// exception on the way leaves it false.
			this.sendConfirmActive();

			DataView dv;

			dv = this.beginPacket(4);
			dv.setLittleEndian16(1);
			dv.setLittleEndian16(this.lastSeq);
			dv.markEnd();
			this.sendPacket(dv, 0x1f);

			this.sendFrameAck(4);
			this.sendFrameAck(1);

			dv = this.beginPacket(8);
			dv.setLittleEndian16(0);
			dv.setLittleEndian16(0);
			dv.setLittleEndian16(3);
			dv.setLittleEndian16(50);
			dv.markEnd();
			this.sendPacket(dv, 0x27);

			this.connected = true;
			config.isConnected = true;
			this.dataProcessor.isReadyToSend(config.serverCapability);

			shouldBreak[0] = false;

			break;
		}

		case 6:
			shouldBreak[0] = true;
			// Dropping the buffer discards any PDUs left in it, so the next call receives fresh
			// data.
			this.receivedView = null;

			break;

		case 7: {
			view.skipPosition(6);
			// Returns directly after handing the view, positioned 6 bytes further, to the
			// processor.
			this.dataProcessor.processSlowPath(view);
			return 0;
		}

		case 10: {
			view.skipPosition(2);

			// On true, it disconnects while connected is still true and throws; otherwise only
			// connected is cleared and config.isConnected keeps its value.
			if (SecureLayer.processRedirectionPDU(view, this.config)) {

				this.disconnect();
				throw new RedirectionException();
			}
			this.connected = false;

			break;
		}

		default: {
			throw new NtlmException(
					"Unimplemented type in main loop :" + type[0]);

		}

		}
		return 0;

	}

	/**
	 * Writes every capability set into one buffer sized from capsLength, so each set length below
	 * must add up to it.
	 */
	protected void sendConfirmActive() throws NtlmException, IOException,
			CryptoException {

		final CapabilitiesBuilder cb = new CapabilitiesBuilder(this.config);

		// capsLength must equal the bytes written by every capability set below, and capsCount the
		// number of sets. For example, with codecs, rail and offscreen cache on, that is 575 + 19
		// + 12 = 606 bytes in 16 + 5 + 2 + 1 = 24 sets.
		int capsLength = 446;
		if (cb.config.bitmapCodecs > 0) {
			capsLength = 575;
		}
		if (cb.config.isRail) {
			capsLength += 19;
		}
		if (cb.config.offscreenBitmap) {
			capsLength += 12;
		}

		int capsCount = 16;
		if (cb.config.bitmapCodecs > 0) {
			capsCount += 5;
		}
		if (cb.config.isRail) {
			capsCount += 2;
		}
		if (cb.config.offscreenBitmap) {
			capsCount++;
		}

		final boolean encrypt = this.secureLayer.encryption;
		// Header room is 8 bytes larger with encryption, the same difference beginPacket uses.
		final int rdpHeaderSize = encrypt ? 56 : 48;
		// The 25 bytes are: 6 header, 4 sequence, 2, 2 source length, 2 combined length, 5
		// descriptor, 2 count and 2 pad. Example: the default 446 gives 471. The combined length
		// is capsLength + 4 because it includes count and pad.
		final int caps_size = capsLength + 20 + 5;

		final DataView view = this.secureLayer.init(rdpHeaderSize, caps_size);

		// header
		writeHeader(view, 3, caps_size);

		view.setLittleEndian32(this.sequenceNumber);
		view.setLittleEndian16(0x3ea);

		// lengthSourceDescriptor
		view.setLittleEndian16(5);
		// lengthCombinedCapabilites
		view.setLittleEndian16(capsLength + 4);
		// sourceDescriptor
		view.copyFromByteArray(clientSignature, 0, view.getPosition(), 5);
		view.skipPosition(5);

		// number of capabilities
		view.setLittleEndian16(capsCount);

		// pad
		view.skipPosition(2);

		// general capability set
		view.setLittleEndian16(1);
		// Each set starts with a 16-bit type and a 16-bit length that counts those 4 bytes, so
		// this set is 4 + 18 + 2 = 24.
		view.setLittleEndian16(24);
		view.setLittleEndian16(1);
		view.setLittleEndian16(3);
		view.setLittleEndian16(512);
		view.setLittleEndian16(0);
		view.setLittleEndian16(0);
		view.setLittleEndian16(cb.config.legacyMode ? 1032 : 1037);
		view.setLittleEndian16(0);
		view.setLittleEndian16(0);
		view.setLittleEndian16(0);
		view.setByte(cb.config.serverCapability.refreshRect);
		view.setByte(cb.config.serverCapability.suppressOutput);

		// bitmap capability set
		view.setLittleEndian16(2);
		view.setLittleEndian16(28);
		// legacyMode reports depth 8 whatever server_bpp is.
		view.setLittleEndian16(cb.config.legacyMode ? 8 : cb.config.server_bpp);
		view.setLittleEndian16(1);
		view.setLittleEndian16(1);
		view.setLittleEndian16(1);
		view.setLittleEndian16(cb.config.width);
		view.setLittleEndian16(cb.config.height);
		view.setLittleEndian16(0);
		view.setLittleEndian16(1);
		view.setLittleEndian16(1);
		view.setByte(0);
		view.setByte(24);
		view.setLittleEndian16(1);
		view.setLittleEndian16(0);

		// order capability set
		final byte[] orderSupport = new byte[32];
		orderSupport[0] = 1;
		orderSupport[1] = 1;
		orderSupport[2] = 1;
		orderSupport[3] = (byte) (cb.config.bitmap_caching ? 1 : 0);
		orderSupport[8] = 1;
		orderSupport[9] = 1;
		orderSupport[10] = 1;
		orderSupport[11] = 1;
		orderSupport[13] = 1;
		orderSupport[14] = 0;
		orderSupport[20] = (byte) (cb.config.polygon_ellipse_orders ? 1 : 0);
		orderSupport[21] = (byte) (cb.config.polygon_ellipse_orders ? 1 : 0);
		orderSupport[22] = 1;
		orderSupport[25] = (byte) (cb.config.polygon_ellipse_orders ? 1 : 0);
		orderSupport[26] = (byte) (cb.config.polygon_ellipse_orders ? 1 : 0);
		orderSupport[27] = 1;
		view.setLittleEndian16(3);
		// 88 = 4 header + 20 skipped + 12 + 32 orderSupport + 4 + 4 + 4 + 8.
		view.setLittleEndian16(88);
		view.skipPosition(20);
		view.setLittleEndian16(1);
		view.setLittleEndian16(20);
		view.setLittleEndian16(0);
		view.setLittleEndian16(1);
		view.setLittleEndian16(0);
		view.setLittleEndian16(170);
		view.copyFromByteArray(orderSupport, 0, view.getPosition(), 32);
		view.skipPosition(32);
		view.setLittleEndian16(0);
		view.setLittleEndian16(2);
		view.skipPosition(4);
		view.setLittleEndian32(230400);
		view.skipPosition(8);

		CapabilitiesBuilder.writeBitmapCacheCapability(view);

		// bitmap cache rev2 capability set
		view.setLittleEndian16(19);
		// 40 = 4 header + 2 flags + 2 bytes + 12 for three cells + 20 skipped.
		view.setLittleEndian16(40);
		int cacheFlags = 0;
		if (cb.config.persistentBitmap) {
			cacheFlags = 1;
		}
		view.setLittleEndian16(cacheFlags);
		view.setByte(0);
		view.setByte(3);
		view.setLittleEndian32(600);
		view.setLittleEndian32(600);
		// The persistent value is 600 with bit 31 set (0x80000258).
		if (cb.config.persistentBitmap) {
			// third cell is persistent
			view.setLittleEndian32(-2147483048);
		} else {
			view.setLittleEndian32(600);
		}
		view.skipPosition(20);

		CapabilitiesBuilder.writeActivationCapability(view);
		CapabilitiesBuilder.writeControlCapability(view);
		CapabilitiesBuilder.writePointerCapability(view);
		CapabilitiesBuilder.writeShareCapability(view);
		CapabilitiesBuilder.writeColorTableCapability(view);
		CapabilitiesBuilder.writeSoundCapability(view);

		// input capability set
		view.setLittleEndian16(13);
		// 88 = 4 header + 2 + 2 + 16 keyboard fields + 64 skipped.
		view.setLittleEndian16(88);
		view.setLittleEndian16(53);
		view.skipPosition(2);
		view.setLittleEndian32((int) cb.config.keylayout);
		view.setLittleEndian32(cb.config.keyboard_type);
		view.setLittleEndian32(cb.config.keyboard_subtype);
		view.setLittleEndian32(cb.config.keyboard_functionkeys);
		view.skipPosition(64);

		CapabilitiesBuilder.writeFontCapability(view);
		CapabilitiesBuilder.writeGlyphCacheCapability(view);
		CapabilitiesBuilder.writeBrushCapability(view);

		// This 12-byte set is the one counted by the offscreenBitmap additions to capsLength and
		// capsCount.
		if (cb.config.offscreenBitmap) {
			// offscreen bitmap cache capability set
			view.setLittleEndian16(17);
			view.setLittleEndian16(12);
			view.setLittleEndian32(cb.config.offscreenBitmap ? 1 : 0);
			view.setLittleEndian16(7680);
			view.setLittleEndian16(100);
		}
		CapabilitiesBuilder.writeVirtualChannelCapability(view);

		if (cb.config.isRail) {
			CapabilitiesBuilder.writeWindowActivationCapability(view);
			CapabilitiesBuilder.writeRailCapability(view);
		}

		if (cb.config.bitmapCodecs > 0) {
			// multifragment update capability set
			view.setLittleEndian16(26);
			view.setLittleEndian16(8);
			view.setLittleEndian32(cb.config.serverCapability.maxRequestSize);
			CapabilitiesBuilder.writeLargePointerCapability(view);
			CapabilitiesBuilder.writeSurfaceCommandsCapability(view);
			CapabilitiesBuilder.writeBitmapCodecsCapability(view);
			// frame acknowledge capability set
			view.setLittleEndian16(30);
			view.setLittleEndian16(8);
			int frameAckCount = cb.config.serverCapability.frameAckCount;
			// When the server sent no count, or 0, 2 is used.
			if (frameAckCount == 0) {
				frameAckCount = 2;
			}
			view.setLittleEndian32(frameAckCount);
		}

		view.markEnd();

		this.secureLayer.send(view, rdpHeaderSize);
	}

	/**
	 * Sends an 8-byte body (value, 0, 32-bit 0) as PDU type 20; the handshake calls it with 4 and
	 * then 1.
	 */
	private final void sendFrameAck(int value) throws NtlmException,
			IOException, CryptoException {

		DataView dv;
		dv = this.beginPacket(8);
		dv.setLittleEndian16(value);
		dv.setLittleEndian16(0);
		dv.setLittleEndian32(0);
		dv.markEnd();
		this.sendPacket(dv, 20);
	}

	/**
	 * Passes message type 0 with toggleflags in the y slot; nothing is sent until connected.
	 */
	public final void sendSyncFlags(int toggleflags) {

		this.sendInputEvent(0, 0, toggleflags, 0);
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Sync, flags:" + toggleflags);
		}

	}

	/**
	 * Bit 0x80 of flags is moved: cleared from flags and 0x100 set in toggleflags. Example: flags
	 * 0x81 send y 0x01 with x = toggleflags | 0x100, message type 4.
	 */
	public void sendPointerInput(int toggleflags, int flags) {
		if (!this.connected) {
			return;
		}
		if ((flags & 0x80) != 0) {
			this.sendInputEvent(4, toggleflags | 0x100, flags & 0xffffff7f,
					0);
		} else {
			this.sendInputEvent(4, toggleflags, flags, 0);
		}
	}

	/**
	 * The 16-byte body is 1, 0, a 32-bit 0, then the message type and three 16-bit values, sent as
	 * PDU 0x1c; exceptions from sending are caught and dropped.
	 */
	public void sendInputEvent(int toggleflags, int x, int y, int z) {
		if (!this.connected) {
			return;
		}

		DataView data_p = null;
		try {
			data_p = this.beginPacket(16);
		} catch (final NtlmException ex) {
		}

		data_p.setLittleEndian16(1);
		data_p.setLittleEndian16(0);
		data_p.setLittleEndian32(0);
		data_p.setLittleEndian16(toggleflags); // message type
		data_p.setLittleEndian16(x);
		data_p.setLittleEndian16(y);
		data_p.setLittleEndian16(z);
		data_p.markEnd();
		try {
			this.sendPacket(data_p, 0x1c);
		} catch (Exception sne) {
		}
	}
	
	@Override
	public void dataReceivedInChannel(DataView view) throws ChannelException {
		// Channel data goes straight to the secure layer.
		this.secureLayer.dataReceivedInChannel(view);
	}
}
