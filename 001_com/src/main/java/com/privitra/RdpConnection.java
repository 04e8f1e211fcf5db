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

/**
 * Drives one session's share-level exchange over a SecureLayer: it answers the server's capability
 * announcement, sends input and control PDUs, and splits received packets into PDUs.
 */
public class RdpConnection {
	public static int PERF_DISABLE_WALLPAPER = 1;
	public static int PERF_DISABLE_FULLWINDOWDRAG = 2;
	public static int PERF_DISABLE_MENUANIMATIONS = 4;
	public static int PERF_DISABLE_THEMING = 8;
	public static int PERF_DISABLE_CURSOR_SHADOW = 32;
	public static int PERF_DISABLE_CURSOR_SETTINGS = 64;
	public static int PERF_ENABLE_FONT_SMOOTHING = 128;
	public static int PERF_ENABLE_DESKTOP_COMPOSITION = 256;

	protected static Logger logger = Logger.getLogger(RdpConnection.class.getName());

	private static final byte[] magic = { 0x4D, 0x53, 0x54, 0x53, 0x43 };

	protected SecureLayer secureLayer = null;
	private int nextPacketOffset = 0;
	private int shareId = 0;
	public boolean connected = false;
	private DataView currentPacket = null;
	private volatile boolean running = true;
	protected RdpConfig config;

	protected RdpEventHandler dataProcessor;

	private int mcsChannelId;

	/**
	 * Mutates the caller's config: at 8 bpp or in legacy mode, bitmap caching is switched off
	 * before the SecureLayer sees it.
	 */
	public RdpConnection(ChannelFactory channelFactory, RdpConfig cfg) {
		if (cfg.server_bpp == 8 || cfg.legacyMode == true) {
			cfg.bitmap_caching = false;
		}
		config = cfg;
		dataProcessor = cfg.dataProcessor;
		secureLayer = new SecureLayer(channelFactory, cfg);
	}

	public final void setDataProcessor(RdpEventHandler dataProcessor) {
		this.dataProcessor = dataProcessor;
	}

	/**
	 * Reserves 18 bytes for the share header that sendPacket fills in later, and saves that start
	 * with pushPosition. Callers must write the body next and then markEnd.
	 */
	public final DataView newPacket(int packetSize) throws ProtocolException2 {
		int headerSize = 0;
		if (secureLayer.encryption) {
			headerSize += 8;
		}
		// With encryption on, 8 more header bytes are reserved. sendPacket passes the same 8 to
		// send, so the two must stay in step.
		DataView view = secureLayer.init(headerSize, packetSize + 18);
		view.pushPosition();
		view.skipPosition(18);
		return view;
	}

	private final void writeShareHeader(DataView dataView, int mcsChannel, int packetLen) {
		dataView.setLittleEndian16(packetLen);
		dataView.setLittleEndian16(mcsChannel | 0x10);
		dataView.setLittleEndian16(this.secureLayer.getUserID() + 1001);
	}

	/**
	 * Must only receive views from newPacket: popPosition returns to the reserved 18-byte header.
	 */
	public final void sendPacket(DataView dataView, int kind) throws ProtocolException2, IOException, CryptoException {
		dataView.popPosition();
		// Counts the 18 header bytes too. For newPacket(4) this is 22, and the inner length
		// written below is 22 - 14 = 8.
		int packetLength = dataView.getEnd() - dataView.getPosition();

		int mcsChannel = 7;
		writeShareHeader(dataView, mcsChannel, packetLength);
		// Uses the shareId from the last capability PDU, so packets sent before one arrives carry
		// 0.
		dataView.setLittleEndian32(this.shareId);
		dataView.setByte(0);
		dataView.setByte(1);
		dataView.setLittleEndian16(packetLength - 14);
		dataView.setByte(kind);
		dataView.setByte(0);
		dataView.setLittleEndian16(0);
		this.secureLayer.send(dataView, secureLayer.encryption ? SecureLayer.SEC_ENCRYPT : 0);
	}

	/**
	 * Only sent when the server's capability set 30 set supportsRail.
	 */
	public final void sendFrameAck(int askId) throws ProtocolException2, IOException, CryptoException {
		if (!this.config.serverCapability.supportsRail) {
			return;
		}

		DataView frameAck = this.newPacket(4);
		frameAck.setLittleEndian32(askId);
		frameAck.markEnd();

		this.sendPacket(frameAck, 56);
	}

	public final void connect(String user, String host, String domain, String password, String shell,
			String workingDir) throws IOException, ProtocolException2, CryptoException, CredentialsRejectedException {
		int proto = 0;
		// A null or empty hostname is replaced in the config itself.
		if (config.hostname == null || config.hostname.length() == 0) {
			config.hostname = "localhost";
		}
		proto = 196979;

		if (this.config.playSound == 2) {
			proto = 205171;
		} else if (config.playSound == 1) {
			proto = 721267;
		}

		if (password.length() > 0) {
			proto |= 8;
		}
		proto |= 0x100;

		if (this.config.audioRecord) {
			proto |= 0x200000;
		}
		
		if (this.config.isRail) {
			proto |= 0x8000;
			// These flags are ORed into the shared config, so they stay set for later connects.
			this.config.performanceflags |= (PERF_DISABLE_FULLWINDOWDRAG | PERF_DISABLE_WALLPAPER);
		}

		if (this.config.bitmapCodecs > 0) {
			this.config.performanceflags |= PERF_ENABLE_DESKTOP_COMPOSITION;
		}

		if (this.config.command != null && this.config.command.length() > 0) {
			this.config.performanceflags |= (PERF_DISABLE_FULLWINDOWDRAG | PERF_DISABLE_WALLPAPER);
		}

		if (this.config.compression) {
			if (this.config.decompressingRDP61) {
				proto |= 0x0680;
			} else {
				proto |= 0x0280;
			}
		}
		
		if (this.config.passwordIsPin) {			
			proto |= 0x40000;
		}

		
		logger.info("Connecting to:" + host + " user:" + user + " domain:" + domain + " keyboard:"
				+ this.config.keylayout + " vmid:" + this.config.vmid + " credSSP:" + this.config.useCredSSP + " color:"
				+ this.config.server_bpp + " port:" + this.config.port);

		this.secureLayer.connect(host, proto, domain, user, password, shell, workingDir);
		
		if (logger.isLoggable(Level.FINE)) {
		logger.fine("Connected to:" + host + " user:" + user + " domain:" + domain + " keyboard:"
				+ this.config.keylayout + " vmid:" + this.config.vmid + " credSSP:" + this.config.useCredSSP + " color:"
				+ this.config.server_bpp + " port:" + this.config.port);
		}
	}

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
			this.currentPacket = null;
		} catch (Throwable exception) {

		}
	}

	/**
	 * Reused on every call so no array is allocated per PDU.
	 */
	private int[] pduTypeHolder = new int[1];

	/**
	 * One received packet can hold several PDUs. nextPacketOffset marks where the next one starts,
	 * and a new packet is read only once it reaches the end.
	 */
	public final int processNextPdu(boolean[] completed) throws ProtocolException2, IOException, CryptoException, InterruptedException {
		final int[] pduTypeHolder = this.pduTypeHolder;
		DataView dataView;
		int pduLength;

		// The loop runs once; break is used to leave early.
		do {
			if (this.currentPacket == null || this.nextPacketOffset >= this.currentPacket.getEnd()) {
				this.currentPacket = this.secureLayer.receive();
				if (this.currentPacket == null) {
					dataView = null;
					break;
				}

				this.nextPacketOffset = this.currentPacket.getPosition();
			} else if (this.currentPacket.getPosition() != this.nextPacketOffset) {
				this.currentPacket.setPosition(nextPacketOffset);
			}

			// A length of 0x8000 is taken as an 8-byte PDU of type 0, and the call returns 0
			// without further handling.
			if ((pduLength = this.currentPacket.getLittleEndian16()) == 0x8000) {
				this.nextPacketOffset += 8;
				pduTypeHolder[0] = 0;
				dataView = this.currentPacket;
				break;
			}
			// A length under 4 cannot cover the length and type fields. The packet is dropped so
			// the next call reads a fresh one.
			if (pduLength < 4) {
				this.currentPacket = null;
				throw new ProtocolException2("Invalid PDU length: " + pduLength);
			}
			pduTypeHolder[0] = this.currentPacket.getByte() & 0xF;
			this.currentPacket.skipPosition(1);
			if (this.currentPacket.getPosition() != this.currentPacket.getEnd()) {
				// The source channel is only read when bytes remain after the type.
				this.mcsChannelId = this.currentPacket.getLittleEndian16();
			}
			// The length counts from the PDU start, which is where nextPacketOffset pointed.
			this.nextPacketOffset += pduLength;
			dataView = this.currentPacket;
		} while ((false));

		DataView d = dataView;

		if (d == null) {
			logger.warning("RDP: warning, receiving zero bytes form server!");
			return 0;
		}

		
		switch (this.pduTypeHolder[0]) {
		case 1: {
			this.shareId = (int) dataView.getLittleEndian32();
			final int addLen = dataView.getLittleEndian16();
			final int idSource = dataView.getLittleEndian16();
			// Keeps the descriptor skip inside the packet.
			if (dataView.getPosition() + addLen > dataView.getEnd()) {
				throw new ProtocolException2("Invalid source descriptor length: " + addLen);
			}
			dataView.skipPosition(addLen);
			final DataView capFrame = dataView;
			final CapsWriter caps = new CapsWriter(this.config);
			int setsStart = capFrame.getPosition();
			int setsCount = capFrame.getLittleEndian16();

			capFrame.skipPosition(2);
			boolean foundRail = false;
			int i = 0;
			// Stops at the announced set count, or once the position passes the combined length
			// counted from the set-count field.
			for (; i < setsCount && capFrame.getPosition() <= setsStart + idSource; i++) {
				final int type = capFrame.getLittleEndian16();
				final int length = capFrame.getLittleEndian16();
				// A set's length includes its 4-byte header, so this is where the next set begins.
				// Any set shorter than 4, or running past the packet, is rejected.
				final int resetPosition = capFrame.getPosition() + length - 4;
				if (length < 4 || resetPosition > capFrame.getEnd()) {
					throw new ProtocolException2("Invalid capability set length: " + length);
				}
				switch (type) {
				case 1: {
					capFrame.skipPosition(10);
					final int supported = capFrame.getBigEndian16();
					final ConnectionFlags flags = caps.config.serverCapability;
					flags.enableNla = ((supported & 0x1) != 0);
					flags.enableTls = ((supported & 0x400) != 0);
					flags.enableCompression = ((supported & 0x4) != 0);
					flags.enableAudio = ((supported & 0x8) != 0);
					flags.enableClipboard = ((supported & 0x10) != 0);
					capFrame.skipPosition(6);
					caps.config.serverCapability.reconnectAttempts = capFrame.getByte();
					caps.config.serverCapability.channelCount = capFrame.getByte();

					break;
				}
				case 2: {
					final int bpp = capFrame.getLittleEndian16();

					capFrame.skipPosition(6);
					final int w = capFrame.getLittleEndian16();
					final int h = capFrame.getLittleEndian16();
					capFrame.skipPosition(2);
					caps.config.serverCapability.encryptionLevel = capFrame.getLittleEndian16();

					int stateChanged = 0;
					if (caps.config.server_bpp != bpp) {
						CapsWriter.LOGGER
								.fine("colour depth changed from " + caps.config.server_bpp + " to " + bpp + "");
						stateChanged = 2;
						caps.config.serverCapability.colorDepth = bpp;
					}
					if (caps.config.width != w || caps.config.height != h) {
						CapsWriter.LOGGER.fine("screen size changed from " + caps.config.width + "x" + caps.config.height
								+ " to " + w + "x" + h);
						caps.config.width = w;
						caps.config.height = h;
						stateChanged |= 0x1;
						caps.config.serverCapability.desktopWidth = w;
						caps.config.serverCapability.desktopHeight = h;
					}
					try {
						caps.config.dataProcessor.onCapabilityChange(stateChanged, caps.config.serverCapability);
					} catch (IOException exception) {
						exception.printStackTrace();
					}
					break;
				}
				case 13: {

					final int pduSize = capFrame.getLittleEndian16();

					final ConnectionFlags capabilities = caps.config.serverCapability;
					capabilities.maxPduSize = pduSize;
					capabilities.allowRedirect = ((capabilities.maxPduSize & 8) != 0
							|| (capabilities.maxPduSize & 32) != 0);
					capabilities.allowMultiMonitor = ((capabilities.maxPduSize & 16) != 0);
					break;
				}
				case 20: {

					CapsWriter.writePadding(capFrame);
					break;
				}
				case 23: {

					capFrame.skipPosition(2);
					foundRail = (((int) capFrame.getLittleEndian32()) != 0);
					break;
				}
				case 24: {

					capFrame.skipPosition(2);
					foundRail = (((int) capFrame.getLittleEndian32()) != 0);

					capFrame.getByte();
					capFrame.getLittleEndian16();

					break;
				}
				case 26: {

					final int timeOut = (int) capFrame.getLittleEndian32();
					caps.config.serverCapability.sessionTimeout = timeOut;
					break;
				}
				case 30: {

					caps.config.serverCapability.supportsRail = true;
					final int frameAckCount = (int) capFrame.getLittleEndian32();
					caps.config.serverCapability.frameAckCount = frameAckCount;
					break;
				}
				case 29: {

					final int guidCount = capFrame.getByte();
					int bitmapInfo = 0;
					for (int j = 0; j < guidCount; ++j) {
						final byte[] guid = capFrame.getBytes(16);
						final int codeId = capFrame.getByte();
						if (Arrays.equals(guid, CapsWriter.firstCodecGuid)) {
							bitmapInfo |= 0x2;
						} else if (Arrays.equals(guid, CapsWriter.secondCodecGuid)) {
							bitmapInfo |= 0x1;
						} else if (codeId > 0) {
							CapsWriter.LOGGER.info("Unknown bitmap codec:" + codeId);
						}
						final int propertiesLength = capFrame.getLittleEndian16();
						// Keeps each codec's properties inside its own capability set.
						if (capFrame.getPosition() + propertiesLength > resetPosition) {
							throw new ProtocolException2("Invalid bitmap codec properties length: " + propertiesLength);
						}
						capFrame.skipPosition(propertiesLength);
					}

					caps.config.serverCapability.maxFps = bitmapInfo;
					break;
				}
				}
				// Every set, known or unknown, ends here, so a handler that reads too little or
				// too much does not shift the next set.
				capFrame.setPosition(resetPosition);
			}

			// only checked when all announced capability sets were read
			if (i >= setsCount && this.config.isRail && !foundRail) {
				throw new ProtocolException2("Server does not support remote programms.");
			}

			RdpdrChannel dr = (RdpdrChannel) this.secureLayer.getChannels().getChannelByName("rdpdr");
			if (dr != null) {
				dr.useClassDriver = this.config.isRDP8();
			}
			// Response order: client capabilities, the kind-31 packet carrying mcsChannelId,
			// control actions 4 and then 1, and the kind-39 packet.
			this.sendClientCapabilities();

			final DataView frame = this.newPacket(4);
			frame.setLittleEndian16(1);
			frame.setLittleEndian16(this.mcsChannelId);
			frame.markEnd();
			this.sendPacket(frame, 31);
			this.sendControlAction(4);
			this.sendControlAction(1);

			final DataView fontList = this.newPacket(8);
			fontList.setLittleEndian16(0);
			fontList.setLittleEndian16(0);
			fontList.setLittleEndian16(3);
			fontList.setLittleEndian16(50);
			fontList.markEnd();
			this.sendPacket(fontList, 39);

			// Set only after the responses above, so input sent earlier is dropped by
			// sendInputEvent.
			this.connected = true;
			config.isConnected = true;
			
			this.dataProcessor.isReadyToSend(config.serverCapability);

			completed[0] = false;
			break;
		}
		case 6: {
			completed[0] = true;
			// Any PDUs left in this packet are discarded.
			this.currentPacket = null;
			return 0;
		}
		case 10: {
			// Cleared before the redirection PDU is handled, so input stops right away.
			this.connected = false;

			dataView.skipPosition(2);
			boolean bDisconnectPdu = false;
			if (!SecureLayer.processRedirectionPDU(dataView, this.config)) {
				bDisconnectPdu = false;
			} else {
				this.disconnect();
				bDisconnectPdu = true;
			}

			if (bDisconnectPdu) {
				throw new ReconnectException();
			}
			break;
		}
		case 0: {
			return 0;
		}
		case 7: {

			dataView.skipPosition(6);
			this.dataProcessor.processSlowPath(dataView);
			return 0;
		}
		default: {
			throw new ProtocolException2("Unimplemented type in main loop :" + this.pduTypeHolder[0]);
		}
		}
		return 0;
	}

	/**
	 * capsLength and numSets must match the bytes and sets written below. Adding or removing a set
	 * means updating both.
	 */
	protected void sendClientCapabilities() throws ProtocolException2, IOException, CryptoException {
		CapsWriter caps = new CapsWriter(config);
		int capsLength = 446;

		if (caps.config.bitmapCodecs > 0) {
			// 575 replaces the base of 446 rather than adding to it. It covers the five sets
			// written in the bitmapCodecs block.
			capsLength = 575;
		}

		if (caps.config.isRail) {
			// The 19 bytes and two sets cover the rail and window-list capability sets.
			capsLength += 19;
		}

		if (caps.config.offscreenBitmap) {
			// The 12 bytes match the offscreen set written below: 2 + 2 + 4 + 2 + 2.
			capsLength += 12;
		}

		int numSets = 16;
		if (caps.config.bitmapCodecs > 0) {
			numSets += 5;
		}

		if (caps.config.isRail) {
			numSets += 2;
		}

		if (caps.config.offscreenBitmap) {
			numSets++;
		}

		// 8 bytes larger with encryption, the same difference as in newPacket.
		int headerSize = secureLayer.encryption ? 56 : 48;
		// The 20 bytes are 16 of share header and 4 for the set count and its padding. With the 5
		// magic bytes, the base case comes to 446 + 25 = 471.
		int totalLength = capsLength + 20 + RdpConnection.magic.length;

		DataView dataView = this.secureLayer.init(headerSize, totalLength);
		writeShareHeader(dataView, 3, totalLength);
		dataView.setLittleEndian32(this.shareId);
		dataView.setLittleEndian16(1002);
		dataView.setLittleEndian16(5);
		// The 4 extra bytes cover the set count and the 2 padding bytes after it.
		dataView.setLittleEndian16(capsLength + 4);
		dataView.copyFromByteArray(RdpConnection.magic, 0, dataView.getPosition(), RdpConnection.magic.length);
		dataView.skipPosition(RdpConnection.magic.length);
		dataView.setLittleEndian16(numSets);
		dataView.skipPosition(2);
		final int questionMark = 1;
		final int constant = 8;
		dataView.setLittleEndian16(questionMark);
		dataView.setLittleEndian16(constant + 16);
		dataView.setLittleEndian16(1);
		dataView.setLittleEndian16(3);
		dataView.setLittleEndian16(constant + 504);
		dataView.setLittleEndian16(0);
		dataView.setLittleEndian16(0);
		dataView.setLittleEndian16(caps.config.legacyMode ? 1032 : 1037);
		dataView.setLittleEndian16(0);
		dataView.setLittleEndian16(0);
		dataView.setLittleEndian16(0);
		dataView.setByte(caps.config.serverCapability.reconnectAttempts);
		dataView.setByte(caps.config.serverCapability.channelCount);
		dataView.setLittleEndian16(2);
		dataView.setLittleEndian16(28);
		dataView.setLittleEndian16((caps.config.legacyMode) ? 8 : caps.config.server_bpp);
		dataView.setLittleEndian16(1);
		dataView.setLittleEndian16(1);
		dataView.setLittleEndian16(1);
		dataView.setLittleEndian16(caps.config.width);
		dataView.setLittleEndian16(caps.config.height);
		dataView.setLittleEndian16(0);
		dataView.setLittleEndian16(1);
		dataView.setLittleEndian16(1);
		dataView.setByte(0);
		dataView.setByte(24);
		dataView.setLittleEndian16(1);
		dataView.setLittleEndian16(0);

		// Each byte holds one flag of the 32-entry order table. Unset entries stay 0.
		byte[] temp = new byte[32];

		temp[0] = 1;
		temp[1] = 1;
		temp[2] = 1;
		temp[3] = (byte) (caps.config.bitmap_caching ? 1 : 0);
		temp[8] = 1;
		temp[9] = 1;
		temp[10] = 1;
		temp[11] = 1;

		temp[13] = 1;
		temp[14] = 0;

		temp[20] = ((byte) (caps.config.polygon_ellipse_orders ? 1 : 0));
		temp[21] = ((byte) (caps.config.polygon_ellipse_orders ? 1 : 0));
		temp[22] = 1;

		temp[25] = ((byte) (caps.config.polygon_ellipse_orders ? 1 : 0));
		temp[26] = ((byte) (caps.config.polygon_ellipse_orders ? 1 : 0));
		temp[27] = 1;

		dataView.setLittleEndian16(3);
		dataView.setLittleEndian16(88);
		dataView.skipPosition(20);
		dataView.setLittleEndian16(1);
		dataView.setLittleEndian16(20);
		dataView.setLittleEndian16(0);
		dataView.setLittleEndian16(1);
		dataView.setLittleEndian16(0);
		dataView.setLittleEndian16(0xAA);
		dataView.copyFromByteArray(temp, 0, dataView.getPosition(), 32);
		dataView.skipPosition(32);
		dataView.setLittleEndian16(0);
		dataView.setLittleEndian16(2);
		dataView.skipPosition(4);
		dataView.setLittleEndian32(230400);
		dataView.skipPosition(8);
		CapsWriter.writeBitmapCacheCapability(dataView);

		dataView.setLittleEndian16(19);
		dataView.setLittleEndian16(40);
		dataView.setLittleEndian16((caps.config.persistentBitmap) ? 1 : 0);
		dataView.setByte(0);
		dataView.setByte(3);
		dataView.setLittleEndian32(600);
		dataView.setLittleEndian32(600);
		if (caps.config.persistentBitmap) {
			// Equals 600 with the top bit set: -2147483648 + 600.
			dataView.setLittleEndian32(-2147483048);
		} else {
			dataView.setLittleEndian32(600);
		}

		dataView.skipPosition(20);

		CapsWriter.writeColorCacheCapability(dataView);
		CapsWriter.writeActivationCapability(dataView);
		CapsWriter.writeControlCapability(dataView);
		CapsWriter.writePointerCapability(dataView);
		CapsWriter.writeShareCapability(dataView);
		CapsWriter.writeBrushCapability(dataView);

		dataView.setLittleEndian16(13);
		dataView.setLittleEndian16(88);
		dataView.setLittleEndian16(53);
		dataView.skipPosition(2);
		dataView.setLittleEndian32((int) caps.config.keylayout);
		dataView.setLittleEndian32(caps.config.keyboard_type);
		dataView.setLittleEndian32(caps.config.keyboard_subtype);
		dataView.setLittleEndian32(caps.config.keyboard_functionkeys);
		dataView.skipPosition(64);

		CapsWriter.writeGlyphCacheCapability(dataView);
		CapsWriter.writeSoundCapability(dataView);
		CapsWriter.writeFontCapability(dataView);
		if (caps.config.offscreenBitmap) {
			dataView.setLittleEndian16(17);
			dataView.setLittleEndian16(12);
			dataView.setLittleEndian32(caps.config.offscreenBitmap ? 1 : 0);
			dataView.setLittleEndian16(7680);
			dataView.setLittleEndian16(100);
		}
		CapsWriter.writeVirtualChannelCapability(dataView);
		if (caps.config.isRail) {
			CapsWriter.writeRailCapability(dataView);
			CapsWriter.writeWindowListCapability(dataView);
		}

		if (caps.config.bitmapCodecs > 0) {
			dataView.setLittleEndian16(26);
			dataView.setLittleEndian16(8);
			dataView.setLittleEndian32(caps.config.serverCapability.sessionTimeout);
			CapsWriter.writeLargePointerCapability(dataView);
			CapsWriter.writeSurfaceCommandsCapability(dataView);
			CapsWriter.writeBitmapCodecsCapability(dataView);

			dataView.setLittleEndian16(30);
			dataView.setLittleEndian16(8);
			int inMode = caps.config.serverCapability.frameAckCount != 0 ? caps.config.serverCapability.frameAckCount
					: 2;
			dataView.setLittleEndian32(inMode);

		}

		dataView.markEnd();
		this.secureLayer.send(dataView, headerSize);
	}

	private final void sendControlAction(int action) throws ProtocolException2, IOException, CryptoException {
		DataView pool = this.newPacket(8);
		pool.setLittleEndian16(action);
		pool.setLittleEndian16(0);
		pool.setLittleEndian32(0);
		pool.markEnd();
		this.sendPacket(pool, 20);
	}

	public final void sendSynchronizeEvent(int flags) {
		sendInputEvent(0, 0, flags, 0);

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Sync, flags:" + flags);
		}
	}

	/**
	 * Keyboard event: flags 0 for press, 0xC000 for release.
	 */
	public void sendScancode(int flags, int scancode) {
		sendInputEvent(4, flags, scancode, 0);
	}

	/**
	 * Unicode key press and release; a code point beyond 16 bits goes as its surrogate pair.
	 */
	public void sendUnicode(int unicode) {
		for (char ch : Character.toChars(unicode)) {
			sendInputEvent(5, 0, ch, 0);
			sendInputEvent(5, 0x8000, ch, 0);
		}
	}

	public void sendPointerEvent(int x, int y) {
		if (!connected) {
			return;
		}

		// Bit 0x80 of y is moved into x as 0x100. For example, y = 0x85 is sent as y = 0x05 with x
		// | 0x100.
		if ((y & 0x80) != 0) {
			sendInputEvent(4, x | 0x100, y & 0xFFFFFF7F, 0);
			return;
		}
		sendInputEvent(4, x, y, 0);
	}

	/**
	 * Does nothing until the session is connected. Failures while building or sending are not
	 * reported to the caller.
	 */
	public void sendInputEvent(final int msgType, final int param2, final int param3, final int param4) {
		if (!connected) {
			return;
		}
		DataView p = null;

		try {
			p = newPacket(16);
		} catch (ProtocolException2 e) {
		}

		// The body is 16 bytes: event count 1, 2 padding bytes, a 4-byte zero time field, then the
		// message type and three parameters.
		p.setLittleEndian16(1);
		p.setLittleEndian16(0);
		p.setLittleEndian32(0);
		p.setLittleEndian16(msgType);
		p.setLittleEndian16(param2);
		p.setLittleEndian16(param3);
		p.setLittleEndian16(param4);
		p.markEnd();
		try {
			sendPacket(p, 28);
		} catch (Exception e) {
		}
	}
}
