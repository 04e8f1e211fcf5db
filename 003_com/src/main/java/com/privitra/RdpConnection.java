/*
 * Runs a client session of the remote desktop protocol over SecureLayer and its MCS and ISO
 * layers. connect performs the transport negotiation, the MCS connect and channel joins, the
 * optional security exchange and the Client Info PDU. After that, each call to receive handles one
 * share PDU from I/O channel 1003 and passes data for other channels to the virtual channel
 * handlers. A Demand Active PDU leads to capability parsing, the Confirm Active reply and the
 * synchronize, control and font messages, and then sets connected. Outgoing share PDUs are
 * reserved by beginPacket, filled by the caller and completed by sendPdu, which stamps the shareId
 * learned from the Demand Active into each one.
 */
package com.privitra;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.rdp.interfaces.SessionInfo;
import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
RDP connection on top of the secure layer: performs the connection sequence, negotiates the
capability sets and processes the PDUs of the main channel.
*/

public class RdpConnection {
	/**
	Disables bitmap wallpapers on the desktop.
	*/
	public static int PERF_DISABLE_WALLPAPER = 0x00000001;
		
	/**
	Disables full-window drag. Only the window outline is displayed when the window is moved.
	*/
	public  static int PERF_DISABLE_FULLWINDOWDRAG = 0x00000002;
		 
	/**
	Disables menu animations.
	*/
	public static int PERF_DISABLE_MENUANIMATIONS = 0x00000004;
		 
	/**
	Disables themes.
	*/
	public static int PERF_DISABLE_THEMING = 0x00000008;
		 
	/**
	Disables cursor shadow.
	*/
	public static int PERF_DISABLE_CURSOR_SHADOW = 0x00000020;
		
	/**
	Disables cursor settings.
	*/
	public static int PERF_DISABLE_CURSORSETTINGS = 0x00000040;
	
	/**
	 * Performance flag bit that connect does not set itself; it takes effect only if a caller ORs
	 * it into config.performanceflags before connect writes the Client Info PDU.
	 */
	public static int PERF_ENABLE_FONT_SMOOTHING = 0x00000080;
	/**
	 * connect ORs this bit into config.performanceflags whenever config.bitmapCodecs is greater
	 * than zero.
	 */
	public static int PERF_ENABLE_DESKTOP_COMPOSITION = 0x00000100;

	/**
	 * A single static logger shared by every instance, so all connections log under the class
	 * name.
	 */
	protected static Logger log = Logger.getLogger(RdpConnection.class.getName());

	/**
	 * Sent as the source descriptor of the Confirm Active PDU. Its five-byte length is the "+ 5"
	 * in the length that sendConfirmActive computes, and it is also written as
	 * lengthSourceDescriptor.
	 */
	private static final byte[] protocolSignature = {'M', 'S', 'T', 'S', 'C'};

	/**
	 * Owns the MCS and ISO layers used by connect and receive. disconnect sets it to null after
	 * clearing connected, which the input senders check first.
	 */
	protected SecureLayer secureLayer = null;
	protected ChannelManager channels = null;
	/**
	 * Absolute position in receiveBuffer where the next share PDU starts. One MCS packet can carry
	 * several PDUs, and receive handles one per call, advancing this by each PDU's totalLength.
	 */
	private int receiveOffset = 0;
	/**
	 * Zero until the first Demand Active PDU supplies it. From then on it is echoed in the Confirm
	 * Active and in every header written by sendPdu.
	 */
	private int shareId = 0;

	/**
	 * Set only after the Demand Active reply sequence has been sent, and cleared by disconnect and
	 * by server redirection. sendKeyEvent, sendInputEvent and sendRefreshRect return early while
	 * it is false.
	 */
	public boolean connected = false;
	/**
	 * The packet currently being read on channel 1003. Null forces receive to read a new MCS
	 * packet, so the Deactivate All case sets it to null to drop the rest of the packet.
	 */
	private DataView receiveBuffer = null;

	/**
	 * Cleared by disconnect. It is volatile so that a thread other than the one calling disconnect
	 * sees the change.
	 */
	private volatile boolean running = true;

	protected RdpConfig config;
	protected Surface surface;
	/**
	 * When non-null, receive hands every Data PDU to this handler instead of decoding it here, and
	 * calls activate once the Demand Active sequence is complete.
	 */
	protected AudioSink dataProcessor;
	/**
	 * Created in connect only when config.compression is set. receive relies on it to expand Data
	 * PDUs whose compressedType has bit 0x20.
	 */
	protected BulkCompressor mppc;

	/**
	 * The pduSource field of the last received share control header. The Synchronize PDU sent
	 * after a Demand Active uses it as the target user.
	 */
	private int pduSource;

	/**
	 * Bitmap caching is switched off on the caller's config before it is stored when the server
	 * depth is 8 bpp or legacyMode is set, so the Order set in sendConfirmActive then advertises
	 * no cache. dataProcessor and surface are read from config once, here, so later changes to
	 * those config fields do not reach this object; setDataProcessor replaces the handler
	 * afterwards.
	 */
	public RdpConnection(ChannelQueue queue, RdpConfig config) {
		if(config.server_bpp == 8 || config.legacyMode)
			config.bitmap_caching = false;
		this.config = config;
		this.dataProcessor = config.dataProcessor;
		secureLayer = new SecureLayer(queue, config);
		channels = new ChannelManager(config);
		this.surface = config.surface;
	}

	public final RdpConfig getConfig()
	{
		return config;
	}
	
	/**
	 * Only the handler field changes. parseCapabilitySets still reports capability changes to
	 * config.dataProcessor, which this does not update.
	 */
	public final void setDataProcessor(AudioSink s)
	{
		this.dataProcessor=s;
	}

	/**
	Parses the capability sets of a Demand Active PDU.
	*/
	private final void parseCapabilitySets(DataView d, int maxIndex) throws NtlmMessageException
	{
		// Every value read from the server is stored through b.config, the config handed to this
		// builder.
		PduBuilder b=new PduBuilder(config);
		// startPos is the position of numberCapabilities. maxIndex is the
		// lengthCombinedCapabilities value that bounds how far the loop may read from it.
		int startPos = d.getPosition();
		int n = d.getLittleEndian16();
		// Skips the two pad bytes after numberCapabilities so the loop starts at the first
		// capability set header.
		d.skipPosition(2);		
		// Whichever RAIL or Window set is read last decides this value. It is checked after the
		// loop, and only when config.isRail is set.
		boolean supportsRailServer=false;
		for (int i = 0; i < n; i++) {
			// Stops once the cursor has passed the declared capability area. For example, with
			// startPos 50 and maxIndex 100, a position of 151 returns at once. This return also
			// skips the RAIL check at the end of the method.
			if(d.getPosition()>startPos+maxIndex)
				return;
			int type = d.getLittleEndian16();
			int len = d.getLittleEndian16();
			// lengthCapability includes the 4-byte type and length header that has already been
			// read, so the next set starts at position + len - 4. For a set whose header sits at
			// 200 with len 24, reading resumes at 204 and the next set begins at 224. Each case
			// may therefore read only a prefix of its set.
			int nextStartIndex=d.getPosition()+len-4;
			switch (type) {
			case 1: // General
				// General set: the two flag bytes read here sit at fixed offsets 10 + 2 + 6 bytes
				// into the body. They are echoed back unchanged in the Confirm Active General set.
				d.skipPosition(0xa);
				d.getBigEndian16();
				d.skipPosition(6);
				b.config.serverCapability.refreshRect = d.getByte();
				b.config.serverCapability.suppressOutput = d.getByte();
				break;
			case 2: // Bitmap
			{
				int bpp = d.getLittleEndian16();
				d.skipPosition(6);
				int width = d.getLittleEndian16();
				int height = d.getLittleEndian16();
				// bit 2: colour depth changed, bit 1: screen size changed
				int changes = 0;
				if (b.config.server_bpp != bpp) {
					PduBuilder.log.warning(new StringBuilder("colour depth changed from ").append(b.config.server_bpp)
							.append(" to ").append(bpp).toString());
					// setBPP applies the server depth to the config, so the Bitmap set of the
					// Confirm Active reports the depth the server chose.
					b.config.setBPP(bpp);
					changes = 2;
					b.config.serverCapability.bpp = bpp;
				}
				if (b.config.width != width || b.config.height != height) {
					PduBuilder.log.warning(new StringBuilder("screen size changed from ").append(b.config.width)
							.append("x").append(b.config.height).append(" to ").append(width)
							.append("x").append(height).toString());
					b.config.width = width;
					b.config.height = height;
					changes |= 1;
					b.config.serverCapability.width = width;
					b.config.serverCapability.height = height;
				}
				if (changes != 0 && b.config.dataProcessor != null) {
					try {
						// An IOException from the handler is only logged, so a failing handler
						// does not stop capability parsing.
						b.config.dataProcessor.capabilitiesChanged(changes, b.config.serverCapability);
					} catch (IOException e) {
						PduBuilder.log.log(Level.WARNING, e.getMessage(), e);
					}
				}
				break;
			}
			case 13: // Input
			{
				ServerCapability caps = b.config.serverCapability;
				caps.inputFlags = d.getLittleEndian16();
				// Bits 0x08 or 0x20 of inputFlags mark fast-path input and bit 0x10 marks Unicode
				// input. For example, 0x29 gives fastPathInput true and unicodeInput false.
				caps.fastPathInput = (caps.inputFlags & 8) != 0 || (caps.inputFlags & 0x20) != 0;
				caps.unicodeInput = (caps.inputFlags & 0x10) != 0;
				break;
			}
			case 0x14: // Virtual channel
				// The virtual channel set is parsed elsewhere. The setPosition at the end of the
				// loop body moves on to the next set no matter how much it consumed.
				PduBuilder.parseVirtualChannelCapabilitySet(d);
				break;
			case 23: // RAIL
				// Skips two bytes and reads a 32-bit flags word. Any non-zero value counts as RAIL
				// support.
				d.skipPosition(2);
				supportsRailServer = 0 != d.getLittleEndian32();
				break;
			case 24: // Window
				d.skipPosition(2);
				// The Window set uses the same test as the RAIL set. The byte and 16-bit field
				// after it are read and discarded.
				supportsRailServer = 0 != d.getLittleEndian32();
				d.getByte();
				d.getLittleEndian16();
				break;
			case 26: // Multifragment update
				// Stored so the Confirm Active can echo the same size in its own multifragment
				// set.
				b.config.serverCapability.multiFragmentMaxSize = d.getLittleEndian32();
				break;
			case 29: // Bitmap codecs
			{
				// Each codec entry is a 16-byte GUID, a one-byte id and a 16-bit properties length
				// followed by that many bytes, which are skipped. Matches build a mask: 2 for
				// CODEC_GUID and 1 for ALTERNATE_CODEC_GUID. Other GUIDs add nothing, and the mask
				// replaces any earlier value.
				int count = d.getByte();
				int codecs = 0;
				for (int k = 0; k < count; k++) {
					byte[] guid = d.getBytes(16);
					d.getByte();
					if (Arrays.equals(guid, PduBuilder.CODEC_GUID)) {
						codecs |= 2;
					} else if (Arrays.equals(guid, PduBuilder.ALTERNATE_CODEC_GUID)) {
						codecs |= 1;
					}
					d.skipPosition(d.getLittleEndian16());
				}
				b.config.serverCapability.codecs = codecs;
				break;
			}
			case 30: // Frame acknowledge
				// This is the only place that enables frameAcknowledge, which is the flag
				// sendFrameAck checks before sending anything.
				b.config.serverCapability.frameAcknowledge = true;
				b.config.serverCapability.maxUnacknowledgedFrames = d.getLittleEndian32();
				break;
			default:
				break;
			}
			d.setPosition(nextStartIndex);
		}
		// Evaluated only if the loop finishes. The early return taken on overrun bypasses it.
		if(b.config.isRail && !supportsRailServer)
			throw new NtlmMessageException("Server does not support remote programms.");
	}

	private DataView beginPacket(int type) throws NtlmMessageException {
		// The argument plus 18 sizes the buffer, so callers pass their payload length. The 18
		// bytes hold the 6-byte share control header and the 12-byte share data header that
		// sendPdu fills in later. For example, beginPacket(4) reserves 22 bytes, plus an 8-byte
		// security header when encryption is on.
		DataView d = secureLayer.allocate(secureLayer.encryption ? 8 : 0, type + 18);
		// Saves the header start so sendPdu can return to it with popPosition. The skip then
		// leaves the caller's cursor at the first payload byte.
		d.pushPosition();
		d.skipPosition(18);
		return d;
	}

	private final void writeShareHeader(DataView d, int type, int size) {
		// totalLength, then the pdu type ORed with 0x10, then pduSource as the user channel id
		// (userId + 1001, as joined in connect). For example, type 7 becomes 0x17, and userId 5
		// gives source 1006.
		d.setLittleEndian16(size);
		d.setLittleEndian16(type | 0x10);
		d.setLittleEndian16(secureLayer.mcs.userId + 1001);
	}

	private void sendPdu(DataView buf, int type) throws NtlmMessageException, IOException, CryptoException {
		// The caller must have called markEnd, because the length is measured from the header
		// start saved by beginPacket to the end mark.
		buf.popPosition();
		int len = buf.getEnd() - buf.getPosition();
		writeShareHeader(buf, 7, len);
		buf.setLittleEndian32(shareId);
		buf.setByte(0);
		buf.setByte(1);
		// uncompressedLength is the total minus 14. For example, a 4-byte payload gives a total of
		// 22 and writes 8 here.
		buf.setLittleEndian16(len - 14);
		buf.setByte(type);
		buf.setByte(0);
		buf.setLittleEndian16(0);

		// The security header offset passed here must match the one beginPacket used to allocate
		// the buffer, or the PDU would be framed at the wrong place.
		secureLayer.send(buf, (secureLayer.encryption ? 8 : 0));
	}

	/**
	Sends a Frame Acknowledge PDU, if the server supports it.
	*/
	public final void sendFrameAck(int frame) throws NtlmMessageException, IOException, CryptoException {
		// parseCapabilitySets sets this flag only when the server sends a Frame Acknowledge set,
		// so until then the call does nothing.
		if(!config.serverCapability.frameAcknowledge)
			return;
		DataView packet = beginPacket(4);
		packet.setLittleEndian32(frame);
		packet.markEnd();		
		// 0x38 is written as the pduType2 of the share data header.
		sendPdu(packet, 0x38);
	}
	
	/**
	Connects to the server and sends the Client Info PDU.
	*/
	public final void connect(String username, String server, String domain, String password,
			String shell, String workDir) throws IOException, NtlmMessageException,
			ProtocolException2, CryptoException, NtlmException {
		// An empty or null hostname is replaced with "localhost", which the transport step below
		// then replaces with the local socket's host name.
		if (config.hostname == null || config.hostname.length() == 0)
			config.hostname = "localhost";
		// Base Client Info flags. playSound 2 switches to a base with bit 0x2000 added, and
		// playSound 1 switches to one with bit 0x80000 added. The steps below OR further bits into
		// whichever base was chosen.
		int flags = 0x30173;
		if (this.config.playSound == 2)
			flags = 0x32173;
		else if (this.config.playSound == 1)
			flags = 0xB0173;
		// Bit 8 is set only when a password is supplied, while 0x100 is set on every call.
		if (password.length() > 0)
			flags = flags | 8;
		flags = flags | 0x100;
		if(this.config.audioRecord)
			flags = flags | 0x200000;
		if(this.config.isRail) {
			// 0x8000 is the flag that the text for error 4339 in getDisconnectReason says a remote
			// application session requires. Remote application mode also disables full-window drag
			// and wallpaper.
			flags = flags | 0x8000;
			this.config.performanceflags = this.config.performanceflags 
					| PERF_DISABLE_FULLWINDOWDRAG | PERF_DISABLE_WALLPAPER;
		}
		if(this.config.bitmapCodecs>0)
		{
			this.config.performanceflags = this.config.performanceflags 
					| PERF_ENABLE_DESKTOP_COMPOSITION;			
		}
		// Running a configured command also disables full-window drag and wallpaper, the same as
		// remote application mode.
		if((config.command != null) && (config.command.length() > 0))
		{
			this.config.performanceflags = this.config.performanceflags 
					| PERF_DISABLE_FULLWINDOWDRAG | PERF_DISABLE_WALLPAPER;			
		}
		if (this.config.compression) 
		{
			// Compression adds bits 0x480 and creates a new decompressor. It is stored both in
			// config and in mppc, because receive decompresses through mppc.
			flags = flags | 0x480;
			this.config.mppc = new BulkCompressor();
			mppc = this.config.mppc;
		}

		SecureLayer layer = secureLayer;
		int port = layer.config.port;
		McsLayer mcs = layer.mcs;
		IsoLayer iso = mcs.iso;

		// transport connection
		iso.rdp = iso.config.rdp;
		ServerAddress[] addresses;
		// With assistance set, the transport tries that address list. Otherwise a single address
		// is built from the server argument and the configured port.
		if (iso.config.assistance != null) {
			addresses = iso.config.assistance.addresses;
		} else {
			addresses = new ServerAddress[1];
			addresses[0] = new ServerAddress(server, port);
		}
		// The address that actually connected is written back to the config, so later steps and
		// the same address list used on a retry see the real host and port.
		ServerAddress address = iso.transport.connect(addresses);
		iso.config.server = address.host;
		iso.config.port = address.port;
		// An empty or loopback hostname, and below an empty or loopback host address, is replaced
		// by values from the local end of the connected socket.
		if (iso.config.hostname == null || iso.config.hostname.length() == 0
				|| "localhost".equals(iso.config.hostname.toLowerCase()) || "127.0.0.1".equals(iso.config.hostname)) {
			iso.config.hostname = iso.transport.socket.getLocalAddress().getHostName();
		}
		if (iso.config.hostaddress == null || iso.config.hostaddress.length() == 0
				|| "127.0.0.1".equals(iso.config.hostaddress)) {
			iso.config.hostaddress = iso.transport.socket.getLocalAddress().getHostAddress();
		}
		if (iso.config.isHyperV()) {
			// preconnection PDU carrying the virtual machine id
			String vmid = new StringBuilder(String.valueOf(iso.config.vmid)).append("\0").toString();
			int vmidLength = vmid.length();
			int preSize = 18 + (vmidLength << 1);
			DataView pre = new DataView(preSize);
			pre.setLittleEndian32(preSize);
			pre.setLittleEndian32(0);
			pre.setLittleEndian32(2);
			pre.setLittleEndian32(0);
			pre.setLittleEndian16(vmidLength);
			pre.setUnicodeString(vmid);
			pre.markEnd();
			iso.transport.send(pre);
			// In this mode CredSSP is forced, and the connection is upgraded and authenticated
			// before the connection request is sent.
			iso.config.useCredSSP = 1;
			iso.upgradeConnection();
			iso.transport.authenticate(iso.config.domain, iso.config.username, iso.config.password,
					iso.config.hostname);
		}
		int protocols = 0;
		// An explicit selectedProtocol of zero or more always wins. Otherwise 3 is requested when
		// isHyperV is true or useCredSSP is 1, and 0 in every other case.
		if (iso.config.selectedProtocol >= 0) {
			protocols = iso.config.selectedProtocol;
		} else if (iso.config.isHyperV() || iso.config.useCredSSP == 1) {
			protocols = 3;
		}
		iso.sendConnectionRequest(iso.config.username, protocols);
		int failure = iso.receiveConnectionConfirm();
		// Only one retry is made. A failed request for 0 is retried with 3 if useCredSSP is 2, and
		// any failed non-zero request is retried with 0. The transport is closed and reconnected
		// before the second request, and when retry equals protocols no retry is made.
		if (failure > 0) {
			int retry = protocols;
			if (protocols == 0 && iso.config.useCredSSP == 2) {
				retry = 3;
			} else if (protocols != 0) {
				retry = 0;
			}
			if (retry != protocols) {
				iso.transport.close();
				iso.transport.connect(addresses);
				iso.sendConnectionRequest(iso.config.username, retry);
				failure = iso.receiveConnectionConfirm();
			}
		}
		// The failure codes 1 to 5 get fixed messages and any other code gets "Unknown". Every
		// failure ends the connect with an exception.
		if (failure > 0) {
			String message = "Unknown";
			switch (failure) {
			case 1:
				message = "The server requires that the client support Enhanced RDP Security with either TLS 1.0 or CredSSP. If only CredSSP was requested then the server only supports TLS.";
				break;
			case 2:
				message = "The server is configured to only use Standard RDP Security mechanisms and does not support any External Security Protocols.";
				break;
			case 3:
				message = "The server does not possess a valid authentication certificate and cannot initialize the External Security Protocol Provider.";
				break;
			case 4:
				message = "The list of requested security protocols is not consistent with the current security protocol in effect. This error is only possible when the Direct Approach is used and an External Security Protocol is already being used.";
				break;
			case 5:
				message = "The server requires that the client support Enhanced RDP Security with CredSSP.";
				break;
			default:
				break;
			}
			throw new NtlmMessageException(message);
		}
		iso.connected = true;

		// MCS Connect Initial
		DataView connectData = mcs.buildConnectData();
		// initialLength is the content length declared in the outer header: the GCC user data plus
		// 97 bytes of fixed fields. The buffer adds 5 bytes for that outer header itself.
		int dataLength = connectData.getEnd();
		int initialLength = dataLength + 97;
		DataView request = IsoLayer.allocate(initialLength + 5);
		// Tag 32613 opens the Connect Initial, and the response is expected to open with 32614.
		// The two one-byte octet strings and the boolean that follow are written as fixed values.
		McsLayer.writeBerHeader(request, 32613, initialLength);
		McsLayer.writeBerHeader(request, 4, 1);
		request.setByte(1);
		McsLayer.writeBerHeader(request, 4, 1);
		request.setByte(1);
		McsLayer.writeBerHeader(request, 1, 1);
		request.setByte(255);
		// Three domain parameter sets are written in this fixed order, followed by the
		// octet-string header that wraps the user data copied just after it.
		McsLayer.writeDomainParams(request, 34, 2, 0, 65535);
		McsLayer.writeDomainParams(request, 1, 1, 1, 1056);
		McsLayer.writeDomainParams(request, 65535, 64535, 65535, 65535);
		McsLayer.writeBerHeader(request, 4, dataLength);
		connectData.copyToPacket(request, 0, request.getPosition(), dataLength);
		request.skipPosition(dataLength);
		request.markEnd();
		mcs.iso.send(request);

		// MCS Connect Response
		String[] results = {"Successful", "Domain Merging", "Domain not Hierarchical", "No Such Channel", "No Such Domain",
				"No Such User", "Not Admitted", "Other User ID", "Parameters Unacceptable", "Token Not Available",
				"Token Not Possessed", "Too Many Channels", "Too Many Tokens", "Too Many Users", "Unspecified Failure",
				"User Rejected"};
		DataView response = mcs.iso.receive();
		McsLayer.parseBerHeader(response, 32614);
		McsLayer.parseBerHeader(response, 10);
		int result = response.getByte();
		if (result != 0) {
			// Codes 1 to 15 index the names above. Anything outside that range is shown as its
			// number.
			String reason = result > 0 && result < results.length ? results[result] : String.valueOf(result);
			throw new NtlmMessageException(new StringBuilder("MCS Connect failed: ").append(reason).toString());
		}
		// Skips the connect-id and domain parameter fields by their encoded lengths. Running past
		// the end afterwards means the response was shorter than its headers claim.
		response.skipPosition(McsLayer.parseBerHeader(response, 2));
		response.skipPosition(McsLayer.parseBerHeader(response, 48));
		if (response.getPosition() > response.getEnd()) {
			throw new NtlmMessageException();
		}
		McsLayer.parseBerHeader(response, 4);
		mcs.serverDataParser.parse(response);

		// Erect Domain Request
		DataView erect = IsoLayer.allocate(5);
		// Erect Domain Request: an opcode byte followed by two big-endian 16-bit values, both 1.
		erect.setByte(4);
		erect.setBigEndian16(1);
		erect.setBigEndian16(1);
		erect.markEnd();
		mcs.iso.send(erect);

		// Attach User Request
		DataView attach = IsoLayer.allocate(1);
		attach.setByte(40);
		attach.markEnd();
		mcs.iso.send(attach);

		// Attach User Confirm
		int userId = 0;
		DataView confirm = mcs.iso.receive();
		// The top six bits must equal 11, and bit 2 says whether a user id follows. For example,
		// an opcode of 0x2E gives 46 >> 2 = 11 with bit 2 set, so the 16-bit id is read; without
		// that bit userId stays 0.
		int opcode = confirm.getByte();
		if (opcode >> 2 != 11) {
			throw new NtlmMessageException(new StringBuilder("Expected AUCF got ").append(opcode).toString());
		}
		int resultCode = confirm.getByte();
		if (resultCode != 0) {
			throw new NtlmMessageException(new StringBuilder("Expected AURQ got ").append(resultCode).toString());
		}
		if ((opcode & 2) != 0) {
			userId = confirm.getBigEndian16();
		}
		// Any bytes left after the confirm are treated as an error.
		if (confirm.getPosition() != confirm.getEnd()) {
			throw new NtlmMessageException();
		}
		mcs.userId = userId;
		mcs.config.mcsUserId = mcs.userId;

		// join the user channel, the I/O channel and all virtual channels
		mcs.sendChannelJoinRequest(mcs.userId + 1001);
		mcs.receiveChannelJoinConfirm();
		mcs.sendChannelJoinRequest(1003);
		mcs.receiveChannelJoinConfirm();
		for (int i = 0; i < mcs.channelQueue.channels.size(); i++) {
			mcs.sendChannelJoinRequest(i + 1004);
			mcs.receiveChannelJoinConfirm();
		}

		// Security Exchange PDU
		if (layer.encryption) {
			// The length field counts the encrypted random plus 8 trailing zero bytes. The buffer
			// adds 8 more for the flags and length fields. For example, a 64-byte random gives a
			// length of 72 and an 80-byte buffer.
			int exchangeLength = layer.randomLength + 8;
			DataView exchange = McsLayer.allocate(exchangeLength + 8);
			exchange.setLittleEndian32(513);
			exchange.setLittleEndian32(exchangeLength);
			exchange.copyFromByteArray(layer.encryptedRandom, 0, exchange.getPosition(), layer.randomLength);
			exchange.skipPosition(layer.randomLength);
			exchange.skipPosition(8);
			exchange.markEnd();
			layer.mcs.send(exchange, 1003);
		}

		// Client Info PDU
		String infoDomain = domain;
		String infoUser = username;
		String infoPassword = password;
		String infoShell = shell;
		String infoWorkDir = workDir;
		// For assistance, fixed user and password values are sent. Version 2 sends its shell and
		// working directory; other versions send "*" as the shell and the ticket as the working
		// directory.
		if (layer.config.assistance != null) {
			infoUser = "HelpAssistant";
			infoPassword = "*";
			infoShell = layer.config.assistance.version == 2 ? layer.config.assistance.shell : "*";
			infoWorkDir = layer.config.assistance.version == 2 ? layer.config.assistance.workDir
					: layer.config.assistance.ticket;
		}
		String clientAddress = layer.getClientAddress();
		// Each length is the UTF-16 byte count without the terminator. The terminators written
		// below are counted separately in the fixed terms of infoSize.
		int addressLength = 2 * clientAddress.length();
		// The encrypted variant differs by bit 8, the same bit receive tests before decrypting
		// incoming data.
		int headerFlags = layer.encryption ? 72 : 64;
		int domainLength = 2 * infoDomain.length();
		int userLength = 2 * infoUser.length();
		int passwordLength = 2 * infoPassword.length();
		int shellLength = 2 * infoShell.length();
		int workDirLength = 2 * infoWorkDir.length();
		// 28 covers code page, flags, five length fields and five 2-byte terminators. The rest is
		// address family, address length, address plus terminator, directory length, the 64-byte
		// directory string, a 172-byte time zone block, two 32-bit fields and the reconnect
		// length.
		int infoSize = domainLength + 28 + userLength + passwordLength + shellLength + workDirLength + 2 + 2
				+ (addressLength + 2) + 2 + 64 + 172 + 4 + 4 + 2;
		SessionInfo session = layer.config.session;
		boolean autoReconnect = layer.config.autoReconnect && session != null;
		// The reconnect cookie is 28 bytes: length, version, logon id and a 16-byte verifier. It
		// is sent only when autoReconnect is on and a SaveSessionInfo PDU has already stored a
		// session.
		if (autoReconnect)
			infoSize += 28;
		DataView info = layer.allocate(headerFlags, infoSize);
		info.setLittleEndian32(0);
		info.setLittleEndian32(flags);
		info.setLittleEndian16(domainLength);
		info.setLittleEndian16(userLength);
		info.setLittleEndian16(passwordLength);
		info.setLittleEndian16(shellLength);
		info.setLittleEndian16(workDirLength);
		info.setUnicodeString(new StringBuilder(String.valueOf(infoDomain)).append('\0').toString());
		info.setUnicodeString(new StringBuilder(String.valueOf(infoUser)).append('\0').toString());
		info.setUnicodeString(new StringBuilder(String.valueOf(infoPassword)).append('\0').toString());
		info.setUnicodeString(new StringBuilder(String.valueOf(infoShell)).append('\0').toString());
		info.setUnicodeString(new StringBuilder(String.valueOf(infoWorkDir)).append('\0').toString());
		// Address family 2, then cbClientAddress, which includes the 2-byte terminator.
		info.setLittleEndian16(2);
		info.setLittleEndian16(addressLength + 2);
		info.setUnicodeString(new StringBuilder(String.valueOf(clientAddress)).append("\0").toString());
		info.setLittleEndian16(64);
		info.setUnicodeString("C:\\Windows\\system32\\mstscax.dll\0");
		// With a configured zone, the offset is taken at config.time rather than now. The bias is
		// minutes west of UTC, so a zone at UTC+1 gives 3600000 ms, then 60 minutes, written as
		// -60.
		TimeZone zone = layer.config.timZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(layer.config.timZone);
		int bias = -(zone.getOffset(layer.config.timZone == null ? System.currentTimeMillis() : layer.config.time) / 1000
				/ 60);
		String standardName = null;
		String daylightName = null;
		String timeZoneName = layer.config.timeZoneName;
		// The standard name is everything after the first space, and the daylight name swaps
		// "Standard" for "Daylight". For example, "GMT+1 Zone Standard Time" gives "Zone Standard
		// Time" and "Zone Daylight Time". With no space, indexOf returns -1 and the whole string
		// is used.
		if (timeZoneName != null) {
			standardName = timeZoneName.substring(layer.config.timeZoneName.indexOf(' ') + 1);
			daylightName = standardName.replace("Standard", "Daylight");
		}
		String standard = standardName == null ? SecureLayer.formatTimeZoneName(zone.getDisplayName(false, 1)) : standardName;
		info.setLittleEndian32(bias);
		// Each zone name field is 64 bytes. The skip pads after the name, so a name must fit in 32
		// UTF-16 units. The 16 skipped bytes leave the date fields zero.
		int standardLength = standard.length() << 1;
		info.setUnicodeString(standard);
		info.skipPosition(64 - standardLength);
		info.skipPosition(16);
		// The standard bias is written as 0 and the daylight bias as -60. The next 32-bit field is
		// 1, followed by the performance flags gathered above.
		info.setLittleEndian32(0);
		String daylight = daylightName == null ? SecureLayer.formatTimeZoneName(zone.getDisplayName(true, 1)) : daylightName;
		int daylightLength = daylight.length() << 1;
		info.setUnicodeString(daylight);
		info.skipPosition(64 - daylightLength);
		info.skipPosition(16);
		info.setLittleEndian32(-60);
		info.setLittleEndian32(1);
		info.setLittleEndian32(layer.config.performanceflags);
		// The verifier comes from the stored session random and this session's client random.
		// Without a cookie, only the zero length is written.
		if (!autoReconnect) {
			info.setLittleEndian16(0);
		} else {
			info.setLittleEndian16(28);
			info.setLittleEndian32(28);
			info.setLittleEndian32(1);
			info.setLittleEndian32(session.logId);
			info.copyFromByteArray(SecureLayer.reconnectVerifier(session.random, layer.clientRandom), 0,
					info.getPosition(), 16);
			info.skipPosition(16);
		}
		info.markEnd();
		// active is set only after the Client Info PDU has gone out on the I/O channel.
		layer.sendToChannel(info, headerFlags, 1003);
		layer.active = true;

		log.info(new StringBuilder("Connected to:").append(server).append(
				" user:").append(username).append(" domain:").append(domain).append(
				" keyboard:").append(config.keylayout).append(" vmid:").append(config.vmid).toString());
	}

	public final void disconnect() {
		log.info(new StringBuilder("disconnect from ").append(config.server).toString());
		// If no Demand Active has set connected yet, the call only logs and returns.
		if (!connected)
			return;
		// The flags are cleared before the layers are released, so the input senders, which check
		// connected, stop sending first.
		running = false;
		connected = false;
		config.isConnected = false;
		try {
			SecureLayer layer = secureLayer;
			layer.active = false;
			if (layer.mcs != null) {
				layer.mcs.disconnect();
				layer.mcs = null;
			}
			ChannelManager lchannels=channels;
			// Every decoder state field is dropped before the decoder itself is dropped. The
			// Demand Active handler in receive resets these same fields, so they must be present
			// again before it runs.
			DecoderState dstate=lchannels.decoder;
			dstate.basicCounters = null;
			dstate.counterBase = null;
			dstate.bufferState = null;
			dstate.extCounters = null;
			dstate.sessionState = null;
			dstate.rect=null;
			dstate.resetCounters = null;
			dstate.extResetCounters=null;
			dstate.bufferExt=null;
			dstate.pair=null;
			lchannels.decoder=null;		
			
			secureLayer = null;
			channels = null;
			receiveBuffer=null;
		} catch (Throwable t) {
		}
	}

	/**
	 * A one-element array reused by receive. Only element 0 is used, holding the pdu type of the
	 * PDU being handled.
	 */
	private int[] updateType = new int[1];
	
	/**
	Receives and processes the next PDU of the I/O channel.
	@return the disconnect reason sent by the server, otherwise 0
	*/
	public final int receive(boolean[] finished) throws NtlmMessageException,
			ProtocolException2, IOException, CryptoException,
			InterruptedException {
		DataView b = null;
		int[] type = updateType;

		// A new MCS packet is read only when no packet is buffered or the previous PDUs have used
		// it up. Otherwise the next PDU in the same packet is handled.
		if (receiveBuffer == null || receiveOffset >= receiveBuffer.getEnd()) {
			SecureLayer layer = secureLayer;
			DataView packet;
			while (true) {
				// Packets for virtual channels, licensing and redirection are handled inside this
				// loop. It exits only with a packet for channel 1003, or with null when the
				// transport returns no data.
				DataView data = layer.mcs.iso.receive();
				if (data == null) {
					packet = null;
					break;
				}
				int header = data.getByte();
				int opcode = header >> 2;
				// Opcode 26 carries channel data. Opcode 8 ends the session with EOFException, and
				// any other opcode raises a protocol error.
				if (opcode != 26) {
					if (opcode != 8)
						throw new NtlmMessageException(new StringBuilder("Expected data got").append(header).toString());
					throw new EOFException("End of transmission!");
				}
				// Skips the 2-byte initiator, reads the channel id and skips a one-byte field. If
				// the high bit of the length byte is set, the length takes two bytes, so 0x81
				// causes one more byte to be skipped.
				data.skipPosition(2);
				int channel = data.getBigEndian16();
				data.skipPosition(1);
				if ((data.getByte() & 0x80) != 0)
					data.skipPosition(1);

				if (layer.hasSecurityHeader) {
					int secFlags = data.getLittleEndian16();
					data.skipPosition(2);
					// A packet flagged 0x400 is decrypted and passed to the redirection handler.
					// If that handler does not redirect, it is dropped and the loop reads the next
					// packet.
					if ((secFlags & 0x400) != 0) {
						layer.decrypt(data);
						if (SecureLayer.handleRedirection(data, layer.config))
							throw new RedirectException();
						continue;
					}
					// Licensing packets arrive while licensePending is true and are decrypted only
					// if encryption is on and bit 8 is set. licensePending stays true until
					// licence.process returns true.
					if (layer.licensePending && (secFlags & 0x80) != 0) {
						if (layer.encryptionLevel > 0 && (secFlags & 8) != 0)
							layer.decrypt(data);
						layer.licensePending = !layer.licence.process(data, (secFlags & 0x200) != 0);
						continue;
					}
					if ((secFlags & 8) != 0)
						layer.decrypt(data);
				} else {
					int secFlags;
					// Without a security header, the flags are peeked first. The 4-byte header is
					// skipped only when the peek shows a licensing packet, and other data is used
					// from the current position.
					if (layer.licensePending && ((secFlags = data.touchLittleEndian16()) & 0x80) != 0) {
						data.skipPosition(4);
						layer.licensePending = !layer.licence.process(data, (secFlags & 0x200) != 0);
						continue;
					}
				}
				if (channel == 1003) {
					packet = data;
					break;
				}
				// virtual channels start after the I/O channel
				int channelIndex = channel - 1 - 1003;
				if (channelIndex < 0 || channelIndex >= layer.channelQueue.channels.size())
					throw new NtlmMessageException(new StringBuilder("Data on unknown channel ").append(channel).toString());
				layer.channelQueue.channels.get(channelIndex).processData(data);
			}
			receiveBuffer = packet;
			if (receiveBuffer == null) {
				log.warning("RDP: warning, receiving zero bytes form server!");
				return 0;
			}
			// The offset is taken from the packet's current position, past the MCS and security
			// headers.
			receiveOffset = receiveBuffer.getPosition();
		} else {
			if (receiveBuffer.getPosition() != receiveOffset)
				receiveBuffer.setPosition(receiveOffset);
		}
		int len = receiveBuffer.getLittleEndian16();
		// A totalLength of 0x8000 marks a flow control PDU. It is 8 bytes long and is treated as
		// type 0, which does nothing.
		if(len == 0x8000){
			// flow control PDU
			receiveOffset += 8;
			type[0] = 0;
			b = receiveBuffer;
		} else {
			// Only the low 4 bits of pduType select the case. The version byte is skipped, and
			// pduSource is read only if data remains.
			type[0] = receiveBuffer.getByte() & 0xF;
			receiveBuffer.skipPosition(1);
			if(receiveBuffer.getPosition() != receiveBuffer.getEnd()) {
				pduSource = receiveBuffer.getLittleEndian16();
			}
			// For example, PDUs of 30 and 50 bytes starting at offset 10 move the offset to 40 and
			// then 90. Once the offset reaches the end, the next call reads a new packet.
			receiveOffset += len;
			b = receiveBuffer;
		}	
		switch (type[0]) {
		case 0:
			break;
		case 1: // Demand Active PDU
		{
			// shareId is replaced here, so every PDU sent after this, starting with the Confirm
			// Active, carries the new share.
			shareId = b.getLittleEndian32();
			int sourceDescriptor = b.getLittleEndian16();
			int capabilitySize = b.getLittleEndian16();
			// capabilitySize bounds the parse, and the source descriptor is skipped by its
			// declared length.
			b.skipPosition(sourceDescriptor);
			parseCapabilitySets(b, capabilitySize);
			sendConfirmActive();
			// Synchronize PDU
			DataView sync = beginPacket(4);
			sync.setLittleEndian16(1);
			sync.setLittleEndian16(pduSource);
			sync.markEnd();
			sendPdu(sync, 31);
			// Control PDUs: cooperate, request control
			sendControl(4);
			sendControl(1);
			// Font List PDU
			DataView fonts = beginPacket(8);
			// The two counts 0 and 62 fill the fields before listFlags.
			fonts.setLittleEndian16(0);
			fonts.setLittleEndian16(62);
			fonts.setLittleEndian16(3); // listFlags
			fonts.setLittleEndian16(50); // entrySize
			fonts.markEnd();
			sendPdu(fonts, 39);

			ChannelManager lchannels=channels;
			DecoderState dstate=lchannels.decoder;
			// Each activation starts with fresh decoder counters, cache state and bounds, so a
			// session that is deactivated and activated again does not reuse old state.
			dstate.basicCounters.reset();
			dstate.counterBase.reset();
			dstate.bufferState.reset();
			dstate.extCounters.reset();
			ChannelCounters stats = dstate.sessionState;
			stats.frames = 0;
			stats.bytes = 0;
			stats.errors = 0;						
			stats.drops=0;
			stats.resets=0;
			Bounds rect=dstate.rect;
			rect.left=0;
			rect.top=0;
			rect.right=0;
			rect.bottom=0;
			dstate.resetCounters.reset();
			dstate.extResetCounters.reset();
			dstate.bufferExt.reset();
			IntPair pair=dstate.pair;
			pair.first=0;
			pair.second=0;
			lchannels.decoder.status=1;
			
			// connected becomes true only after the whole reply sequence is sent, so input PDUs
			// never come before it.
			connected = true;
			config.isConnected = true;
			if (this.dataProcessor != null)
				dataProcessor.activate();
			finished[0] = false;
			break;
		}
		case 6: // Deactivate All PDU
			// Sets finished and drops the rest of the packet, so the next call reads fresh data.
			finished[0] = true;
			receiveBuffer=null;
			break;
		case 7: // Data PDU
			// Skips the 4-byte shareId, the pad byte and the streamId byte.
			b.skipPosition(6);
			if (dataProcessor != null)
				dataProcessor.process(b);
			else {
				b.getLittleEndian16(); // len
				int dataType = b.getByte();
				int compressedType = b.getByte();
				int compressedLen = b.getLittleEndian16();
				// Bit 0x20 marks bulk compression. The declared length is reduced by 18, so 118
				// becomes 100 bytes to decompress. Parsing then continues on the decompressor's
				// output, which requires the decompressor that connect created.
				if ((compressedType & 0x20) != 0) {
					compressedLen -= 18;
					if(mppc.decompress(b.getData(), b.getPosition(), compressedLen,
							compressedType) == -1) {
						throw new NtlmMessageException("Error on decompressing data.");
					}
					b.skipPosition(compressedLen);
					b = mppc.getOutput();
				}
				
				switch (dataType) {
				case 2: // Update
				{
					int updateKind = b.getLittleEndian16();					
					switch (updateKind) {
					case 0: // Orders
					{
						// The orders update has a pad field, an order count and another pad before
						// the orders, which the channel manager decodes.
						b.skipPosition(2);
						int orderCount = b.getLittleEndian16();
						b.skipPosition(2);
						channels.processOrders(b, orderCount);
						break;
					}
					case 1:
						parseBitmapUpdate(b);
						break;
					case 2:
						parsePalette(b);
						break;
					case 3: // Synchronize
						break;										
					default:
						log.warning(new StringBuilder("Unimplemented Update type ").append(updateKind).toString());
					}
					break;
				}
				// These types are read and ignored. 20 and 31 are the same type numbers this class
				// sends for Control and Synchronize.
				case 20:
				case 31:
				case 41:
					break;
				case 27: // Pointer
				{
					// Message type, then two pad bytes. Each pointer subtype reads only its own
					// fields, and unknown subtypes read nothing more.
					int pointerType = b.getLittleEndian16();
					b.skipPosition(2);
					switch (pointerType) {
					case 1: // System pointer
						if (b.getLittleEndian16() == 0x7f00)
							log.warning("Default pointer");
						break;
					case 3: // Move
						b.getLittleEndian16();
						b.getLittleEndian16();
						break;
					case 6: // Color
						parseColorPointer(b);
						break;
					case 7: // Cached
						b.getLittleEndian16();
						break;
					case 8: // New
						parseCachedPointer(b);
						break;
					default:
						break;
					}
					break;
				}
				case 34: // Play sound
					break;
				case 38: // Save session info
				{
					// Only info type 3 with fieldsPresent exactly 1 is stored. The cookie length
					// must be 28 (0x1c). After skipping 4 bytes, the logon id and 16-byte random
					// are kept in config.session, which connect uses for the reconnect cookie on a
					// later connection.
					int infoType=b.getLittleEndian32();
					if(infoType == 3)
					{	
						b.skipPosition(2);
						int fieldsPresent = b.getLittleEndian32();
						if(fieldsPresent==1)
						{
							b.getLittleEndian32();
							int cookieLen=b.getLittleEndian32();
							if(cookieLen!=0x1c)
								throw new NtlmMessageException("Invalid length of SaveSessoinInfo PDU");					
							b.skipPosition(4);
							SessionInfo s=new SessionInfo();
							s.logId=b.getLittleEndian32();
							s.random=b.getBytes(16);
							s.time=System.currentTimeMillis();
							config.session=s;
						}
					}
					break;
				}
				case 40:
					// Replies with an input event of type 0 and all flags clear.
					sendSessionFlags(false, false, false);
					break;
				case 47: // Disconnect
				{
					// The reason is returned at once and finished is set. The read offset has
					// already moved past this PDU.
					int reason = b.getLittleEndian32();
					finished[0] = true;
					log.warning(new StringBuilder("Received disconnect rquirement, reason=").append(reason).toString());
					return reason;
				}
				case 54: // Set error info
					b.getLittleEndian32();
					break;
				case 55:
					System.out.println("Monitor layout");
					break;
				default:
					log.warning(new StringBuilder("Unimplemented Data PDU type ").append(dataType).toString());
				}
			}
			return 0;
		case 10: // Server redirection
		{
			// connected is cleared before the redirection data is handled.
			connected = false;
			b.skipPosition(2);
			if (SecureLayer.handleRedirection(b, config)) {
				disconnect();
				throw new RedirectException();
			}
			break;
		}
		default:
			throw new NtlmMessageException(new StringBuilder("Unimplemented type in main loop :").append(updateType[0]).toString());
		}
		return 0;
	}

	protected void sendConfirmActive() throws NtlmMessageException, IOException,
	CryptoException {
			PduBuilder b = new PduBuilder(config);
			// The total set length and the set count must match the sets written below. 406 bytes
			// and 15 sets are the base, codecs raise them to 535 bytes and 20 sets, and RAIL adds
			// 19 bytes and 2 sets. Offscreen caching adds 12 bytes and 1 set. Changing any set
			// means updating both numbers.
			int capSetLen = 406;
			if (b.config.bitmapCodecs > 0)
				capSetLen = 535;
			if (b.config.isRail)
				capSetLen += 19;
			if (b.config.offscreenBitmap)
				capSetLen += 12;
			int capCount = 15;
			if (b.config.bitmapCodecs > 0)
				capCount += 5;
			if (b.config.isRail)
				capCount += 2;
			if (b.config.offscreenBitmap)
				capCount++;
			// pc is passed to both allocate and send. It differs by 8 between the encrypted and
			// plain cases, like the header flags of the Client Info PDU.
			int pc=(secureLayer.encryption ? 56 : 48);
			
			// The 20 header bytes are the 6-byte share control header and shareId, originatorId,
			// the two length fields, numberCapabilities and pad. The 5 bytes are the source
			// descriptor. lengthCombinedCapabilities is capSetLen + 4, because it also counts
			// numberCapabilities and pad.
			int len = capSetLen + 20 + 5;
			DataView cs = secureLayer.allocate(pc, len);
			writeShareHeader(cs, 3, len);

			cs.setLittleEndian32(shareId);
			cs.setLittleEndian16(1002);
			cs.setLittleEndian16(protocolSignature.length);
			cs.setLittleEndian16(capSetLen + 4);
			cs.copyFromByteArray(protocolSignature, 0, cs.getPosition(),
					protocolSignature.length);
			cs.skipPosition(protocolSignature.length);
			cs.setLittleEndian16(capCount);
			cs.skipPosition(2); // padding

			// General
			cs.setLittleEndian16(1);
			cs.setLittleEndian16(24);
			cs.setLittleEndian16(1);
			cs.setLittleEndian16(3);
			cs.setLittleEndian16(512);
			cs.setLittleEndian16(0);
			cs.setLittleEndian16(0);
			cs.setLittleEndian16(b.config.legacyMode ? 1032 : 1037);
			cs.setLittleEndian16(0);
			cs.setLittleEndian16(0);
			cs.setLittleEndian16(0);
			cs.setByte(b.config.serverCapability.refreshRect);
			cs.setByte(b.config.serverCapability.suppressOutput);

			// Bitmap
			cs.setLittleEndian16(2);
			cs.setLittleEndian16(28);
			// In legacyMode 8 bpp is always offered. Otherwise the depth, width and height are the
			// config values, which parseCapabilitySets may already have changed to the server's
			// values.
			cs.setLittleEndian16(b.config.legacyMode ? 8 : b.config.server_bpp);
			cs.setLittleEndian16(1); // Receive1BitPerPixel
			cs.setLittleEndian16(1); // Receive4BitPerPixel
			cs.setLittleEndian16(1); // Receive8BitPerPixel
			cs.setLittleEndian16(b.config.width);
			cs.setLittleEndian16(b.config.height);
			cs.setLittleEndian16(0); // Pad
			cs.setLittleEndian16(1); // AllowResize
			cs.setLittleEndian16(1); // bitmapCompressionFlag
			cs.setByte(0); // highestBitOrderFirst
			cs.setByte(8); // highestBppSupported
			cs.setLittleEndian16(1); // drawingFlags
			cs.setLittleEndian16(0); // Multiple rectangle support
			
			// Order
			byte[] unknownbytes=new byte[32];
			unknownbytes[0]=0x1;
			unknownbytes[1]=0x1;
			unknownbytes[2]=0x1;
			unknownbytes[3]=(byte) (b.config.bitmap_caching ? 1:0);
			unknownbytes[8]=1;
			unknownbytes[9]=1;
			unknownbytes[10]=1;
			unknownbytes[11]=1;
			unknownbytes[13]=1;
			unknownbytes[14]=0;
			
			unknownbytes[20]=(byte) (b.config.polygon_ellipse_orders ? 1:0);
			unknownbytes[21]=(byte) (b.config.polygon_ellipse_orders ? 1:0);
			unknownbytes[22]=1;
			unknownbytes[25]=(byte) (b.config.polygon_ellipse_orders ? 1:0);
			unknownbytes[26]=(byte)(b.config.polygon_ellipse_orders ? 1:0);
			unknownbytes[27]=1;
			
			cs.setLittleEndian16(3);
			cs.setLittleEndian16(88);
			// The 88 bytes are made up of 4 header bytes, 20 zeroed bytes, six 16-bit fields, the
			// 32-byte array and 20 trailing bytes.
			cs.skipPosition(20);
			cs.setLittleEndian16(1);
			cs.setLittleEndian16(0x14);
			cs.setLittleEndian16(0);
			cs.setLittleEndian16(1);
			cs.setLittleEndian16(0);
			cs.setLittleEndian16(170);
		
			cs.copyFromByteArray(unknownbytes, 0, cs.getPosition(), 32);			
			cs.skipPosition(32);

			cs.setLittleEndian16(0);
			cs.setLittleEndian16(2);			
			cs.skipPosition(4);
			cs.setLittleEndian32(0x00038400);
			
			cs.skipPosition(8);
			
			// Bitmap cache
			if (b.config.legacyMode) {
				PduBuilder.writeLegacyBitmapCacheCapabilitySet(cs);
			} else {
				// Bitmap cache set of 40 bytes: flags, a pad byte, a cell cache count of 3 and
				// three 32-bit cell entries of 600. With persistent caching, the third entry is
				// 0x80000258, which is 600 with its top bit set. The 20 skipped bytes zero the
				// unused cell slots.
				cs.setLittleEndian16(19);
				cs.setLittleEndian16(40);
				int po = 0;
				if (b.config.persistentBitmap)
					po = 1;
				cs.setLittleEndian16(po);
				cs.setByte(0);
				cs.setByte(3);
				cs.setLittleEndian32(600);
				cs.setLittleEndian32(600);
				if (b.config.persistentBitmap) {
					cs.setLittleEndian32(0x80000258);
				} else {
					cs.setLittleEndian32(600);
				}
				cs.skipPosition(20);
			}
			PduBuilder.writeColorCacheCapabilitySet(cs);
			PduBuilder.writeActivationCapabilitySet(cs);
			PduBuilder.writeControlCapabilitySet(cs);
			PduBuilder.writePointerCapabilitySet(cs);
			PduBuilder.writeShareCapabilitySet(cs);
			PduBuilder.writeBrushCapabilitySet(cs);

			// Input
			cs.setLittleEndian16(13);
			// Input set of 88 bytes: 16-bit flags 61, a pad, the keyboard layout, type, subtype
			// and function key count, then 64 zero bytes.
			cs.setLittleEndian16(88);
			cs.setLittleEndian16(61);
			cs.skipPosition(2);
			cs.setLittleEndian32((int) b.config.keylayout);
			cs.setLittleEndian32(b.config.keyboard_type);
			cs.setLittleEndian32(b.config.keyboard_subtype);
			cs.setLittleEndian32(b.config.keyboard_functionkeys);
			cs.skipPosition(64);

			PduBuilder.writeSoundCapabilitySet(cs);
			PduBuilder.writeFontCapabilitySet(cs);
			PduBuilder.writeGlyphCacheCapabilitySet(cs);
			if(b.config.offscreenBitmap) {
				// Offscreen cache set of 12 bytes. Inside this branch the support field is always
				// 1, followed by a cache size of 7680 and 100 entries.
				cs.setLittleEndian16(17);
				cs.setLittleEndian16(12);
				cs.setLittleEndian32(b.config.offscreenBitmap ? 1 : 0);
				cs.setLittleEndian16(7680);
				cs.setLittleEndian16(100);
			}
			PduBuilder.writeVirtualChannelCapabilitySet(cs);
			if(b.config.isRail) {
				PduBuilder.writeRailCapabilitySet(cs);
				PduBuilder.writeWindowCapabilitySet(cs);
			}
			if(b.config.bitmapCodecs > 0) {
				// Multifragment update
				cs.setLittleEndian16(26);
				cs.setLittleEndian16(8);
				// Echoes the server's multifragment size, which is 0 if the server sent no such
				// set.
				cs.setLittleEndian32(b.config.serverCapability.multiFragmentMaxSize);
				PduBuilder.writeLargePointerCapabilitySet(cs);
				PduBuilder.writeSurfaceCommandsCapabilitySet(cs);
				PduBuilder.writeBitmapCodecsCapabilitySet(cs);
				// Frame acknowledge
				cs.setLittleEndian16(30);
				cs.setLittleEndian16(8);
				// Uses the server's frame window, and falls back to 2 when the server announced
				// none.
				int frames = b.config.serverCapability.maxUnacknowledgedFrames;
				if (frames == 0)
					frames = 2;
				cs.setLittleEndian32(frames);
			}
			cs.markEnd();
			secureLayer.send(cs, pc);
		}

	public final void sendRefreshRect() {
		// The right and bottom edges are inclusive, so a 1024x768 screen asks for (0, 0, 1023,
		// 767).
		int l = config.width - 1;
		int h = config.height - 1;

		if (!connected)
			return;
		DataView param = null;
		try {
			param = beginPacket(12);
		} catch (NtlmMessageException e) {

		}
		// A 12-byte payload: a count byte, 3 pad bytes and four 16-bit edges. It is sent as
		// pduType2 33, and failures are only printed.
		param.setByte(1); // count
		param.skipPosition(3);
		param.setLittleEndian16(0); // left
		param.setLittleEndian16(0); // top
		param.setLittleEndian16(l); // right
		param.setLittleEndian16(h); // bottom
		param.markEnd();
		try {
			sendPdu(param, 33);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void sendControl(int action) throws NtlmMessageException, IOException, CryptoException {
		// 8-byte payload: action, grantId 0 and controlId 0, sent as pduType2 20.
		DataView param = beginPacket(8);
		param.setLittleEndian16(action);
		param.setLittleEndian16(0);
		param.setLittleEndian32(0);
		param.markEnd();
		sendPdu(param, 20);
	}
		
	public final void sendInputFlags(int flags)
	{
		// Sends an input event of type 0 with the flags in the second parameter.
		sendInputEvent(0,0,flags,0);
	}
	
	public final void sendSessionFlags(boolean minimized, boolean inputFocus, boolean credentialsConfigured)
	{
		// Bit 4 marks credentials, bit 2 input focus and bit 1 minimized. For example, focus alone
		// sends 2.
		int er=0;
		if(credentialsConfigured)
			er=4;
		if(inputFocus)
			er|=2;
		if(minimized)
			er|=1;
		sendInputFlags(er);
	}
	
	public void sendKeyEvent(int scancode, int flags) {
		if (!connected)
			return;
		// flag 0x80 is sent as extended scancode
		if ((flags & 0x80) != 0) {
			sendInputEvent(4, scancode | 0x100, flags & ~0x80, 0);
		} else
			sendInputEvent(4, scancode, flags, 0);
	}

	public void sendInputEvent(int eventType, int param1, int param2, int param3) {
		if (!connected)
			return;
		DataView param = null;
		try {
			// A 16-byte payload: event count 1, a pad, a zero event time, then the message type
			// and three 16-bit parameters. It is sent as pduType2 28, and send failures are
			// dropped without notice.
			param = beginPacket(16);
		} catch (NtlmMessageException e) {

		}
		param.setLittleEndian16(1); // numberEvents
		param.setLittleEndian16(0); // pad
		param.setLittleEndian32(0);
		param.setLittleEndian16(eventType);
		param.setLittleEndian16(param1);
		param.setLittleEndian16(param2);
		param.setLittleEndian16(param3);
		param.markEnd();
		try {
			sendPdu(param, 28);
		} catch (NtlmMessageException e) {
		} catch (CryptoException e) {
		} catch (IOException e) {
		}
	}

	protected static void parseCachedPointer(DataView b) throws NtlmMessageException {
		// The 16-bit field read first is followed by the same layout the color pointer uses.
		b.getLittleEndian16();
		parseColorPointer(b);
	}

	protected final void parseBitmapUpdate(DataView b) throws NtlmMessageException {		
		int pad2Octets = b.getLittleEndian16(); // number of rectangles
		for (int i = 0; i < pad2Octets; i++) {
			b.getLittleEndian16(); // destLeft
			b.getLittleEndian16(); // destTop
			b.getLittleEndian16(); // destRight
			b.getLittleEndian16(); // destBottom
			int width = b.getLittleEndian16(); // width
			int height = b.getLittleEndian16(); // height
			int bpp = b.getLittleEndian16(); // bitsPerPixel
			// Bytes per pixel, rounded up, so 15 bpp gives 2 and 24 bpp gives 3.
			int Bpp = (bpp + 7) / 8;
			int flags = b.getLittleEndian16();
			int size = b.getLittleEndian16();
			// A depth that differs from the server depth is applied to the config through setBPP
			// before the data is read.
			if(config.server_bpp!=bpp) {
				log.warning(new StringBuilder("Server limited colour depth to ").append(bpp).append(" bits").toString());
				config.setBPP(bpp);
			}
			if (flags == 0) { // Bitmap Uncompressed Data
				int line = width * Bpp;
				// The product is computed as a long so that large sizes cannot overflow int before
				// being compared with the bytes remaining.
				if ((long) line * height > b.getEnd() - b.getPosition())
					throw new NtlmMessageException("Invalid size of bitmap data");
				byte[] buf = new byte[height * line];
				int p = b.getPosition();
				for (int k = 0; k < height; k++) {
					// Rows are stored in reverse order: stream row k lands at row height - k - 1.
					System.arraycopy(b.getData(), p, buf, (height - k - 1) * line,
							line);
					p += line;
				}
				b.skipPosition(line * height);
			} else { // Bitmap Compressed Data
				int compressedSize;
				// Flag 0x400 means there is no compressed data header, so the bitmap length is the
				// data size. Otherwise the size is read from an 8-byte header. For example, flags
				// 0x401 use size directly.
				if ((flags & 0x400) != 0) {
					// no compressed data header
					compressedSize = size;
				} else {
					b.skipPosition(2);
					compressedSize = b.getLittleEndian16();
					b.skipPosition(4);
				}
				b.skipPosition(compressedSize);
			}
		}
	}

	protected static void parsePalette(DataView x) {
		int nColors = 0;
		x.skipPosition(2);
		// numberColors sits between two 2-byte skips, and each color takes 3 bytes. For example,
		// 256 colors consume 768 bytes.
		nColors = x.getLittleEndian16();
		x.skipPosition(2);

		int i = 0;

		byte[] rgb = new byte[nColors * 3];
		byte[] cnv = new byte[nColors];
		byte[] cnv2 = new byte[nColors];
		byte[] cnv3 = new byte[nColors];

		x.copyToByteArray(rgb, 0, x.getPosition(), rgb.length);
		x.skipPosition(rgb.length);

		// Splits each three-byte entry into its first, second and third byte across three arrays.
		for (int j = 0; j < nColors; j++) {
			cnv[j] = rgb[i++];
			cnv2[j] = rgb[i++];
			cnv3[j] = rgb[i++];
		}
	}

	static void parseColorPointer(DataView b) throws NtlmMessageException {
		b.getLittleEndian16(); // cache index
		b.getLittleEndian16(); // x
		b.getLittleEndian16(); // y
		b.getLittleEndian16(); // width
		b.getLittleEndian16(); // height
		// Both mask lengths are read before any mask data. The XOR data comes first in the stream
		// and the AND mask after it, and both are consumed.
		int lenAnd = b.getLittleEndian16();
		int lenXor = b.getLittleEndian16();
		byte[] mask = new byte[lenAnd];	
		b.copyToByteArray(new byte[lenXor], 0, b.getPosition(), lenXor);
		b.skipPosition(lenXor);	
		b.copyToByteArray(mask, 0, b.getPosition(), lenAnd);	
		b.skipPosition(lenAnd);
	}

	public final static String getDisconnectReason(int errorInfo) {
	// Maps a reason or error code to text. Codes with no case, such as 8, fall through to the
	// generic text at the end.
	switch (errorInfo) {
	case 1:
		return "The disconnection was initiated by an administrative tool on the server in another session.";
	case 2:
		return "The disconnection was due to a forced logoff initiated by an administrative tool on the server in another session.";
	case 3:
		return "The idle session limit timer on the server has elapsed.";
	case 4:
		return "The active session limit timer on the server has elapsed.";
	case 5:
		return "Another user connected to the server, forcing the disconnection of the current connection.";
	case 6:
		return "The server ran out of available memory resources.";
	case 7:
		return "The server denied the connection.";
	case 9:
		return "The user cannot connect to the server due to insufficient access privileges.";
	case 10:
		return "The server does not accept saved user credentials and requires that the user enter their credentials for each connection.";
	case 11:
		return "The disconnection was initiated by an administrative tool on the server running in the user's session.";
	case 12:
		return "The disconnection was initiated by the user logging off his or her session on the server.";
	case 256:
		return "An internal error has occurred in the Terminal Services licensing component.";
	case 257:
		return "A Terminal Server License Server ([MS-RDPELE] section 1.1) could not be found to provide a license.";
	case 258:
		return "There are no Client Access Licenses ([MS-RDPELE] section 1.1) available for the target remote computer.";
	case 259:
		return "The remote computer received an invalid licensing message from the client.";
	case 260:
		return "The Client Access License ([MS-RDPELE] section 1.1) stored by the client has been modified.";
	case 261:
		return "The Client Access License ([MS-RDPELE] section 1.1) stored by the client is in an invalid format";
	case 262:
		return "Network problems have caused the licensing protocol ([MS-RDPELE] section 1.3.3) to be terminated.";
	case 263:
		return "The client prematurely ended the licensing protocol ([MS-RDPELE] section 1.3.3).";
	case 264:
		return "A licensing message ([MS-RDPELE] sections 2.2 and 5.1) was incorrectly encrypted.";
	case 265:
		return "The Client Access License ([MS-RDPELE] section 1.1) stored by the client could not be upgraded or renewed.";
	case 266:
		return "The remote computer is not licensed to accept remote connections";
	case 4297:
		return "Unknown pduType2 field in a received Share Data Header (section 2.2.8.1.1.1.2).";
	case 4298:
		return "Unknown pduType field in a received Share Control Header (section 2.2.8.1.1.1.1).";
	case 4299:
		return "An out-of-sequence Slow-Path Data PDU (section 2.2.8.1.1.1.1) has been received.";
	case 4301:
		return "An out-of-sequence Slow-Path Non-Data PDU (section 2.2.8.1.1.1.1) has been received.";
	case 4302:
		return "A Control PDU (sections 2.2.1.15 and 2.2.1.16) has been received with an invalid action field.";
	case 4303:
		return "(a) A Slow-Path Input Event (section 2.2.8.1.1.3.1.1) has been received with an invalid messageType field.\n(b) A Fast-Path Input Event (section 2.2.8.1.2.2) has been received with an invalid eventCode field.";
	case 4304:
		return "(a) A Slow-Path Mouse Event (section 2.2.8.1.1.3.1.1.3) or Extended Mouse Event (section 2.2.8.1.1.3.1.1.4) has been received with an invalid pointerFlags field.\n(b) A Fast-Path Mouse Event (section 2.2.8.1.2.2.3) or Fast-Path Extended Mouse Event (section 2.2.8.1.2.2.4) has been received with an invalid pointerFlags field.";
	case 4305:
		return "An invalid Refresh Rect PDU (section 2.2.11.2) has been received.";
	case 4306:
		return "The server failed to construct the GCC Conference Create Response user data (section 2.2.1.4).";
	case 4307:
		return "Processing during the Channel Connection phase of the RDP Connection Sequence (section 1.3.1.1) has failed.";
	case 4308:
		return "A Confirm Active PDU (section 2.2.1.13.2) was received from the client with an invalid shareId field.";
	case 4309:
		return "A Confirm Active PDU (section 2.2.1.13.2) was received from the client with an invalid originatorId field.";
	case 4314:
		return "There is not enough data to process a Persistent Key List PDU (section 2.2.1.17).";
	case 4315:
		return "A Persistent Key List PDU (section 2.2.1.17) marked as PERSIST_PDU_FIRST (0x01) was received after the reception of a prior Persistent Key List PDU also marked as PERSIST_PDU_FIRST.";
	case 4316:
		return "A Persistent Key List PDU (section 2.2.1.17) was received which specified a total number of bitmap cache entries larger than 262144.";
	case 4317:
		return "A Persistent Key List PDU (section 2.2.1.17) was received which specified an invalid total number of keys for a bitmap cache (the number of entries that can be stored within each bitmap cache is specified in the Revision 1 or 2 Bitmap Cache Capability Set (section 2.2.7.1.4) that is sent from client to server).";
	case 4318:
		return "There is not enough data to process Input Event PDU Data (section 2.2.8.1.1.3.1) or a Fast-Path Input Event PDU (section 2.2.8.1.2).";
	case 4319:
		return "There is not enough data to process the shareDataHeader, NumInfoBlocks, Pad1, and Pad2 fields of the Bitmap Cache Error PDU Data ([MS-RDPEGDI] section 2.2.2.3.1.1).";
	case 4320:
		return "(a) The dataSignature field of the Fast-Path Input Event PDU (section 2.2.8.1.2) does not contain enough data.\n(b) The fipsInformation and dataSignature fields of the Fast-Path Input Event PDU (section 2.2.8.1.2) do not contain enough data.";
	case 4321:
		return "(a) There is not enough data in the Client Network Data (section 2.2.1.3.4) to read the virtual channel configuration data.\n(b) There is not enough data to read a complete Channel PDU Header (section 2.2.6.1.1).";
	case 4322:
		return "(a) There is not enough data to process Control PDU Data (section 2.2.1.15.1).\n(b) There is not enough data to read a complete Share Control Header (section 2.2.8.1.1.1.1).\n(c) There is not enough data to read a complete Share Data Header (section 2.2.8.1.1.1.2) of a Slow-Path Data PDU (section 2.2.8.1.1.1.1).\n(d) There is not enough data to process Font List PDU Data (section 2.2.1.18.1).";
	case 4323:
		return "(a) There is not enough data to process Suppress Output PDU Data (section 2.2.11.3.1).\n(b) The allowDisplayUpdates field of the Suppress Output PDU Data (section 2.2.11.3.1) is invalid.";
	case 4325:
		return "(a) There is not enough data to read the shareControlHeader, shareId, originatorId, lengthSourceDescriptor, and lengthCombinedCapabilities fields of the Confirm Active PDU Data (section 2.2.1.13.2.1).\n(b) There is not enough data to read the sourceDescriptor, numberCapabilities, pad2Octets, and capabilitySets fields of the Confirm Active PDU Data (section 2.2.1.13.2.1).";
	case 4327:
		return "There is not enough data to read the capabilitySetType and the lengthCapability fields in a received Capability Set (section 2.2.1.13.1.1.1).";
	case 4328:
		return "A Capability Set (section 2.2.1.13.1.1.1) has been received with a lengthCapability field that contains a value greater than the total length of the data received.";
	case 4329:
		return "(a) Both the colorPointerCacheSize and pointerCacheSize fields in the Pointer Capability Set (section 2.2.7.1.5) are set to zero.\n(b) The pointerCacheSize field in the Pointer Capability Set (section 2.2.7.1.5) is not present, and the colorPointerCacheSize field is set to zero.";
	case 4330:
		return "The capabilities received from the client in the Confirm Active PDU (section 2.2.1.13.2) were not accepted by the server.";
	case 4332:
		return "An error occurred while using the bulk compressor (section 3.1.8 and [MS-RDPEGDI] section 3.1.8) to decompress a Virtual Channel PDU (section 2.2.6.1)";
	case 4333:
		return "An invalid bulk compression package was specified in the flags field of the Channel PDU Header (section 2.2.6.1.1).";
	case 4335:
		return "An invalid MCS channel ID was specified in the mcsPdu field of the Virtual Channel PDU (section 2.2.6.1).";
	case 4336:
		return "The client requested more than the maximum allowed 31 static virtual channels in the Client Network Data (section 2.2.1.3.4).";
	case 4339:
		return "The INFO_RAIL flag (0x00008000) MUST be set in the flags field of the Info Packet (section 2.2.1.11.1.1) as the target remote session has been created to host remote applications.";
	case 4340:
		return "The client sent a Persistent Key List PDU (section 2.2.1.17) without including the prerequisite Revision 2 Bitmap Cache Capability Set (section 2.2.7.1.4.2) in the Confirm Active PDU (section 2.2.1.13.2).";
	case 4341:
		return "The NumInfoBlocks field in the Bitmap Cache Error PDU Data is inconsistent with the amount of data in the Info field ([MS-RDPEGDI] section 2.2.2.3.1.1).";
	case 4342:
		return "There is not enough data to process an Offscreen Bitmap Cache Error PDU ([MS-RDPEGDI] section 2.2.2.3.2).";
	case 4343:
		return "There is not enough data to process a DrawNineGrid Cache Error PDU ([MS-RDPEGDI] section 2.2.2.3.3).";
	case 4344:
		return "There is not enough data to process a GDI+ Error PDU ([MS-RDPEGDI] section 2.2.2.3.4).";
	case 4369:
		return "There is not enough data to read a Basic Security Header (section 2.2.8.1.1.2.1).";
	case 4370:
		return "There is not enough data to read a Non-FIPS Security Header (section 2.2.8.1.1.2.2) or FIPS Security Header (section 2.2.8.1.1.2.3).";
	case 4371:
		return "There is not enough data to read the basicSecurityHeader and length fields of the Security Exchange PDU Data (section 2.2.1.10.1).";
	case 4372:
		return "There is not enough data to read the CodePage, flags, cbDomain, cbUserName, cbPassword, cbAlternateShell, cbWorkingDir, Domain, UserName, Password, AlternateShell, and WorkingDir fields in the Info Packet (section 2.2.1.11.1.1).";
	case 4373:
		return "There is not enough data to read the CodePage, flags, cbDomain, cbUserName, cbPassword, cbAlternateShell, and cbWorkingDir fields in the Info Packet (section 2.2.1.11.1.1).";
	case 4374:
		return "There is not enough data to read the clientAddressFamily and cbClientAddress fields in the Extended Info Packet (section 2.2.1.11.1.1.1).";
	case 4375:
		return "There is not enough data to read the clientAddress field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
	case 4376:
		return "There is not enough data to read the cbClientDir field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
	case 4377:
		return "There is not enough data to read the clientDir field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
	case 4378:
		return "There is not enough data to read the clientTimeZone field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
	case 4379:
		return "There is not enough data to read the clientSessionId field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
	case 4380:
		return "There is not enough data to read the performanceFlags field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
	case 4381:
		return "There is not enough data to read the cbAutoReconnectLen field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
	case 4382:
		return "There is not enough data to read the autoReconnectCookie field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
	case 4383:
		return "The cbAutoReconnectLen field in the Extended Info Packet (section 2.2.1.11.1.1.1) contains a value which is larger than the maximum allowed length of 128 bytes.";
	case 4384:
		return "There is not enough data to read the clientAddressFamily and cbClientAddress fields in the Extended Info Packet (section 2.2.1.11.1.1.1).";
	case 4385:
		return "There is not enough data to read the clientAddress field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
	case 4386:
		return "There is not enough data to read the cbClientDir field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
	case 4387:
		return "There is not enough data to read the clientDir field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
	case 4388:
		return "There is not enough data to read the clientTimeZone field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
	case 4389:
		return "There is not enough data to read the clientSessionId field in the Extended Info Packet (section 2.2.1.11.1.1.1).";
	case 4390:
		return "There is not enough data to read the Client Info PDU Data (section 2.2.1.11.1).";
	case 4393:
		return "The monitorCount field in the Client Monitor Data (section 2.2.1.3.6) is invalid.";
	case 4497:
		return "An attempt to update the session keys while using Standard RDP Security mechanisms (section 5.3.7) failed.";
	case 4498:
		return "(a) Decryption using Standard RDP Security mechanisms (section 5.3.6) failed.\n(b) Session key creation using Standard RDP Security mechanisms (section 5.3.5) failed.";
	case 4499:
		return "Encryption using Standard RDP Security mechanisms (section 5.3.6) failed.";
	case 4500:
		return "Failed to find a usable Encryption Method (section 5.3.2) in the encryptionMethods field of the Client Security Data (section 2.2.1.4.3).";
	case 4501:
		return "Unencrypted data was encountered in a protocol stream which is meant to be encrypted with Standard RDP Security mechanisms (section 5.3.6).";
	}
	return "Unknow error";
}
}
