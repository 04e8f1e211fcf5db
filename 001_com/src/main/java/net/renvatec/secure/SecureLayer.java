package net.renvatec.secure;

import com.privitra.ChannelDispatcher;
import com.privitra.CredentialsRejectedException;
import com.privitra.CredSspException;
import com.privitra.McsSession;
import com.privitra.ProtocolException;
import com.privitra.ProtocolException2;
import com.privitra.RedirectionInfo;
import com.privitra.ServerEndpoint;
import com.privitra.X224Connection;

import java.io.EOFException;
import java.io.IOException;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * RDP security layer over MCS: runs the connection sequence up to the Client Info PDU, adds and
 * strips the security header, takes the licensing PDUs off the I/O channel and hands virtual
 * channel data to the channels. Enhanced security (TLS or CredSSP) is used; the RC4 encryption of
 * standard RDP security is not offered.
 */
public class SecureLayer implements ChannelDispatcher {

	private static final Logger logger = Logger.getLogger(SecureLayer.class.getName());

	public static final int SEC_ENCRYPT = 0x0008;
	public static final int SEC_INFO_PKT = 0x0040;
	public static final int SEC_LICENSE_PKT = 0x0080;
	public static final int SEC_REDIRECTION_PKT = 0x0400;

	private static final int IO_CHANNEL = 1003;

	public McsSession mcs;
	public RdpConfig config;
	public boolean encryption = false;
	private final ChannelFactory channels;
	private volatile boolean licensePending = true;
	private volatile boolean connected;

	public SecureLayer(ChannelFactory channels, RdpConfig config) {
		this.channels = channels;
		this.config = config;
		this.mcs = new McsSession(channels, config);
		this.mcs.transport.channelHandler = this;
		channels.registSecureLayer(this);
	}

	public final boolean isConnected() {
		return connected;
	}

	public final int getUserID() {
		return mcs.userChannelId;
	}

	public final ChannelFactory getChannels() {
		return channels;
	}

	/**
	 * The security header is sent with the Client Info and licensing PDUs; once licensing is done
	 * and nothing is encrypted, the other PDUs go without one.
	 */
	private int headerLength(int flags) {
		if (encryption) {
			return 12;
		}
		return flags != 0 && (licensePending || (flags & SEC_INFO_PKT) != 0) ? 4 : 0;
	}

	/**
	 * Reserves the MCS and security headers in front of a body of the given length; the returned
	 * view stands at the body.
	 */
	public final DataView init(int flags, int length) {
		int header = headerLength(flags);
		DataView data = mcs.beginPdu(length + header);
		data.pushPosition();
		data.skipPosition(header);
		return data;
	}

	public final void send(DataView data, int flags) throws IOException, CryptoException {
		sendToChannel(data, flags, IO_CHANNEL);
	}

	public final void sendToChannel(DataView data, int flags, int channelId) throws IOException, CryptoException {
		int header = headerLength(flags);
		data.popPosition();
		if (header > 0) {
			data.setLittleEndian16(flags);
			data.setLittleEndian16(0);
		}
		mcs.sendPdu(data, channelId);
	}

	/**
	 * Connects the transport, negotiates the security protocol, runs the MCS connection and sends
	 * the Client Info PDU.
	 */
	public final void connect(String host, int flags, String domain, String user, String password, String shell,
			String workingDir) throws IOException, ProtocolException2, CryptoException, CredentialsRejectedException {
		try {
			connectSequence(host, flags, domain, user, password, shell, workingDir);
		} catch (ProtocolException e) {
			throw new ProtocolException2(e.getMessage());
		}
	}

	private void connectSequence(String host, int flags, String domain, String user, String password, String shell,
			String workingDir) throws IOException, ProtocolException, CryptoException, CredentialsRejectedException {
		X224Connection iso = mcs.transport;
		ServerEndpoint[] endpoints = { new ServerEndpoint(host, config.port) };
		try {
			ServerEndpoint endpoint = iso.transport.connect(endpoints, null);
			config.server = endpoint.host;
			config.port = endpoint.port;
			if (config.hostname == null || config.hostname.length() == 0 || "localhost".equalsIgnoreCase(config.hostname)
					|| "127.0.0.1".equals(config.hostname)) {
				config.hostname = iso.transport.socket.getLocalAddress().getHostName();
			}
			if (config.hostaddress == null || config.hostaddress.length() == 0 || "127.0.0.1".equals(config.hostaddress)) {
				config.hostaddress = iso.transport.socket.getLocalAddress().getHostAddress();
			}
			iso.transport.cipherSuites = config.cipherSuites;

			int protocols;
			if (config.selectedProtocol >= 0) {
				protocols = config.selectedProtocol;
			} else if (config.isHyperV() || config.useCredSSP != RdpConfig.CREDSSP_FALSE) {
				protocols = 3;
			} else {
				protocols = 1;
			}
			iso.sendConnectionRequest(user, protocols);
			int failure = iso.readConnectionConfirm();
			if (failure > 0 && config.useCredSSP == RdpConfig.CREDSSP_AUTO && protocols != 1) {
				// CredSSP was only preferred: try again with TLS alone.
				iso.transport.close();
				iso.transport.connect(endpoints, null);
				iso.sendConnectionRequest(user, 1);
				failure = iso.readConnectionConfirm();
			}
			if (failure > 0) {
				throw new ProtocolException(X224Connection.describeFailure(failure));
			}
		} catch (CredSspException e) {
			throw new CredentialsRejectedException(e.getMessage(), e.user != null ? e.user : user, e.domain, e.reason);
		}
		iso.running = true;

		connectMcs();

		// Client Info PDU
		String clientAddress = config.hostaddress == null ? "" : config.hostaddress;
		if (domain == null) {
			domain = "";
		}
		if (shell == null) {
			shell = "";
		}
		if (workingDir == null) {
			workingDir = "";
		}
		int infoSize = 18 + 2 * (domain.length() + user.length() + password.length() + shell.length()
				+ workingDir.length() + 5) + 4 + 2 * (clientAddress.length() + 1) + 2 + 64 + 172 + 4 + 4 + 2;
		DataView info = init(SEC_INFO_PKT, infoSize);
		info.setLittleEndian32(0);
		info.setLittleEndian32(flags);
		info.setLittleEndian16(2 * domain.length());
		info.setLittleEndian16(2 * user.length());
		info.setLittleEndian16(2 * password.length());
		info.setLittleEndian16(2 * shell.length());
		info.setLittleEndian16(2 * workingDir.length());
		info.setUnicodeString(domain + '\0');
		info.setUnicodeString(user + '\0');
		info.setUnicodeString(password + '\0');
		info.setUnicodeString(shell + '\0');
		info.setUnicodeString(workingDir + '\0');
		info.setLittleEndian16(2); // AF_INET
		info.setLittleEndian16(2 * (clientAddress.length() + 1));
		info.setUnicodeString(clientAddress + '\0');
		info.setLittleEndian16(64);
		info.setUnicodeString("C:\\Windows\\System32\\mstscax.dll", 64);
		writeTimeZone(info);
		info.setLittleEndian32(0); // client session id
		info.setLittleEndian32(config.performanceflags);
		info.setLittleEndian16(0); // no auto-reconnect cookie
		info.markEnd();
		send(info, SEC_INFO_PKT);
		connected = true;
	}

	private void writeTimeZone(DataView info) {
		TimeZone zone = config.timZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(config.timZone);
		long now = config.time > 0 ? config.time : System.currentTimeMillis();
		int bias = -zone.getRawOffset() / 60000;
		String standard = config.timeZoneName != null ? config.timeZoneName
				: formatTimeZoneName(zone.getDisplayName(false, TimeZone.LONG));
		String daylight = config.timeZoneName != null ? config.timeZoneName.replace("Standard", "Daylight")
				: formatTimeZoneName(zone.getDisplayName(true, TimeZone.LONG));
		info.setLittleEndian32(bias);
		info.setUnicodeString(formatTimeZoneName(standard), 64);
		info.skipPosition(16); // standard date
		info.setLittleEndian32(0);
		info.setUnicodeString(formatTimeZoneName(daylight), 64);
		info.skipPosition(16); // daylight date
		info.setLittleEndian32(zone.inDaylightTime(new java.util.Date(now)) ? -60 : (zone.useDaylightTime() ? -60 : 0));
	}

	/**
	 * A time zone name fills at most 31 characters of its 32-character field.
	 */
	public static String formatTimeZoneName(String name) {
		return name.length() > 31 ? name.substring(0, 31) : name;
	}

	/**
	 * MCS Connect Initial and Response, Erect Domain, Attach User and the channel joins.
	 */
	private void connectMcs() throws IOException, ProtocolException, CryptoException {
		X224Connection iso = mcs.transport;
		DataView connectData = mcs.createConferenceRequest();
		int dataLength = connectData.getEnd();
		int initialLength = dataLength + 97;
		DataView request = X224Connection.newOutputView(initialLength + 5);
		McsSession.writeBerTagLength(request, 0x7f65, initialLength);
		McsSession.writeBerTagLength(request, 4, 1);
		request.setByte(1);
		McsSession.writeBerTagLength(request, 4, 1);
		request.setByte(1);
		McsSession.writeBerTagLength(request, 1, 1);
		request.setByte(255);
		McsSession.writeDomainParams(request, 34, 2, 0, 65535);
		McsSession.writeDomainParams(request, 1, 1, 1, 1056);
		McsSession.writeDomainParams(request, 65535, 64535, 65535, 65535);
		McsSession.writeBerTagLength(request, 4, dataLength);
		connectData.copyToPacket(request, 0, request.getPosition(), dataLength);
		request.skipPosition(dataLength);
		request.markEnd();
		iso.sendData(request);

		DataView response = iso.receiveData();
		McsSession.readBerTag(response, 0x7f66);
		McsSession.readBerTag(response, 10);
		int result = response.getByte();
		if (result != 0) {
			throw new ProtocolException("MCS Connect failed, result:" + result);
		}
		response.skipPosition(McsSession.readBerTag(response, 2));
		response.skipPosition(McsSession.readBerTag(response, 48));
		McsSession.readBerTag(response, 4);
		parseServerData(response);

		DataView erect = X224Connection.newOutputView(5);
		erect.setByte(4);
		erect.setBigEndian16(1);
		erect.setBigEndian16(1);
		erect.markEnd();
		iso.sendData(erect);

		DataView attach = X224Connection.newOutputView(1);
		attach.setByte(40);
		attach.markEnd();
		iso.sendData(attach);

		DataView confirm = iso.receiveData();
		int opcode = confirm.getByte();
		if (opcode >> 2 != 11) {
			throw new ProtocolException("Expected AUCF got " + opcode);
		}
		int code = confirm.getByte();
		if (code != 0) {
			throw new ProtocolException("Attach user failed, result:" + code);
		}
		if ((opcode & 2) != 0) {
			mcs.userChannelId = confirm.getBigEndian16();
		}

		// user channel, I/O channel, then each virtual channel
		mcs.sendChannelJoin(mcs.userChannelId + 1001);
		mcs.receiveJoinConfirm();
		mcs.sendChannelJoin(IO_CHANNEL);
		mcs.receiveJoinConfirm();
		for (int i = 0; i < channels.getChannelCount(); i++) {
			mcs.sendChannelJoin(channels.getChannelId(i));
			mcs.receiveJoinConfirm();
		}
	}

	/**
	 * Reads the server data blocks of the GCC Conference Create Response; only the security block
	 * matters here: a server that wants standard RDP encryption is refused.
	 */
	private void parseServerData(DataView data) throws ProtocolException {
		data.skipPosition(21);
		int length = data.getByte();
		if ((length & 0x80) != 0) {
			length = ((length & 0x7f) << 8) | data.getByte();
		}
		int end = Math.min(data.getPosition() + length, data.getEnd());
		while (data.getPosition() + 4 <= end) {
			int start = data.getPosition();
			int type = data.getLittleEndian16();
			int blockLength = data.getLittleEndian16();
			if (blockLength < 4) {
				throw new ProtocolException("Invalid server data block length: " + blockLength);
			}
			if (type == 0x0c02) {
				int method = (int) data.getLittleEndian32();
				int level = (int) data.getLittleEndian32();
				config.serverCapability.encryptionLevel = level;
				if (method != 0) {
					throw new ProtocolException("The server requires standard RDP security encryption, method:" + method);
				}
			}
			data.setPosition(start + blockLength);
		}
	}

	/**
	 * Returns the next PDU of the I/O channel, past its security header; licensing PDUs and virtual
	 * channel data are handled on the way.
	 */
	public final DataView receive() throws IOException, ProtocolException2, CryptoException {
		try {
			return receivePdu();
		} catch (ProtocolException e) {
			throw new ProtocolException2(e.getMessage());
		}
	}

	private DataView receivePdu() throws IOException, ProtocolException, CryptoException {
		while (true) {
			DataView data = mcs.transport.receiveData();
			if (data == null) {
				return null;
			}
			int header = data.getByte();
			int opcode = header >> 2;
			if (opcode != 26) {
				if (opcode == 8) {
					throw new EOFException("Disconnect provider ultimatum");
				}
				throw new ProtocolException("Expected data got " + header);
			}
			data.skipPosition(2);
			int channel = data.getBigEndian16();
			data.skipPosition(1);
			if ((data.getByte() & 0x80) != 0) {
				data.skipPosition(1);
			}
			if (licensePending && channel == IO_CHANNEL && (data.touchLittleEndian16() & SEC_LICENSE_PKT) != 0) {
				data.skipPosition(4);
				processLicense(data);
				continue;
			}
			if (channel == IO_CHANNEL) {
				return data;
			}
			int index = channel - channels.getChannelId(0);
			if (index >= 0 && index < channels.getChannelCount()) {
				try {
					channels.process(data, channel);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException(e);
				} catch (IOException | CryptoException | RuntimeException e) {
					throw e;
				} catch (Exception e) {
					logger.log(Level.WARNING, "Channel " + channel + ": " + e.getMessage(), e);
				}
			} else if (logger.isLoggable(Level.FINE)) {
				logger.fine("Data on unknown channel " + channel);
			}
		}
	}

	/**
	 * A licensing error message with STATUS_VALID_CLIENT ends licensing; a license request is
	 * answered by telling the server that the client has no license.
	 */
	private void processLicense(DataView data) throws IOException, ProtocolException, CryptoException {
		int type = data.getByte();
		data.skipPosition(3);
		if (type == 0xFF) {
			int error = (int) data.getLittleEndian32();
			int transition = (int) data.getLittleEndian32();
			if (error == 7) {
				licensePending = false;
				return;
			}
			throw new ProtocolException("Licensing failed, error:" + error + " state transition:" + transition);
		}
		if (type == 0x03) { // new license
			licensePending = false;
			return;
		}
		if (type == 0x01 || type == 0x02) {
			// license request or platform challenge: ERR_NO_LICENSE, ST_TOTAL_ABORT
			DataView reply = init(SEC_LICENSE_PKT, 16);
			reply.setByte(0xFF);
			reply.setByte(0x03);
			reply.setLittleEndian16(16);
			reply.setLittleEndian32(2);
			reply.setLittleEndian32(1);
			reply.setLittleEndian16(4); // BB_ERROR_BLOB
			reply.setLittleEndian16(0);
			reply.markEnd();
			send(reply, SEC_LICENSE_PKT);
			return;
		}
		logger.warning("Unknown licensing message type:" + type);
	}

	/**
	 * Fast-path output updates go to the data processor unchanged, from the view's position to its
	 * end.
	 */
	@Override
	public void dispatch(DataView data, byte type) throws IOException {
		if (config.dataProcessor != null) {
			int position = data.getPosition();
			config.dataProcessor.processFastPath(data, position, data.getEnd() - position);
		}
	}

	public final void disconnect() {
		connected = false;
		X224Connection iso = mcs.transport;
		iso.running = false;
		try {
			DataView ultimatum = X224Connection.newOutputView(2);
			ultimatum.setByte(0x21);
			ultimatum.setByte(0x80);
			ultimatum.markEnd();
			iso.sendData(ultimatum);
		} catch (Throwable e) {
			// the connection may already be gone
		}
		iso.transport.close();
		channels.close();
	}

	/**
	 * Reads a Server Redirection PDU into config.redirect; returns true when the client must
	 * connect again, to config.server.
	 */
	public static boolean processRedirectionPDU(DataView data, RdpConfig config) {
		int start = data.getPosition();
		data.skipPosition(2); // flags
		int length = data.getLittleEndian16();
		int end = Math.min(start + length, data.getEnd());
		RedirectionInfo info = new RedirectionInfo();
		info.sessionId = (int) data.getLittleEndian32();
		info.flags = (int) data.getLittleEndian32();
		int flags = info.flags;
		if ((flags & 0x1) != 0) {
			info.targetAddress = readString(data);
		}
		if ((flags & 0x2) != 0) {
			info.loadBalanceInfo = data.getBytes((int) data.getLittleEndian32());
		}
		if ((flags & 0x4) != 0) {
			info.userName = readString(data);
		}
		if ((flags & 0x8) != 0) {
			info.domain = readString(data);
		}
		if ((flags & 0x10) != 0) {
			info.passwordBytes = data.getBytes((int) data.getLittleEndian32());
		}
		if ((flags & 0x100) != 0 && data.getPosition() < end) {
			info.targetFqdn = readString(data);
		}
		if ((flags & 0x200) != 0 && data.getPosition() < end) {
			info.targetNetBiosName = readString(data);
		}
		info.noRedirect = (flags & 0x80) != 0;
		config.redirect = info;
		config.sessionId = info.sessionId;
		if (info.loadBalanceInfo != null) {
			config.routingToken = info.loadBalanceInfo;
		}
		if (info.userName != null && info.userName.length() > 0) {
			config.username = info.userName;
		}
		if (info.domain != null && info.domain.length() > 0) {
			config.domain = info.domain;
		}
		if (info.noRedirect) {
			return false;
		}
		String target = info.targetFqdn != null ? info.targetFqdn
				: info.targetAddress != null ? info.targetAddress : info.targetNetBiosName;
		if (target == null || target.length() == 0) {
			return false;
		}
		config.server = target;
		return true;
	}

	private static String readString(DataView data) {
		int len = (int) data.getLittleEndian32();
		return data.getUnicodeString(len, true);
	}
}
