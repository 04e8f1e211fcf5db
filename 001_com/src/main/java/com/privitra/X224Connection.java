/*
 * Drives the connection phase of an RDP client over a SocketTransport. sendConnectionRequest sends
 * a TPKT/X.224 Connection Request with a routing token and a negotiation request;
 * readConnectionConfirm parses the reply into config and upgrades the transport to TLS, RDSTLS or
 * CredSSP as the selected protocol requires. Afterwards sendData frames outgoing views from
 * newOutputView, and receiveData hands fast-path frames to channelHandler and returns the next
 * TPKT frame in the shared buffer, which the next receive overwrites.
 */
package com.privitra;

import com.privitra.tools.DataUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class X224Connection {

	public static final Logger logger = Logger.getLogger(X224Connection.class.getName());

	public X224Connection(RdpConfig config) {
		this.config = config;
		this.transport = new SocketTransport(config.randomIP);

	}

	public RdpConfig config;

	public SocketTransport transport;

	/**
	 * receiveData reads only while this is true, so set it before calling.
	 */
	public volatile boolean running = false;

	public ChannelDispatcher channelHandler;

	/**
	 * Reserves seven bytes for the four-byte TPKT header and the three X.224 data bytes that
	 * sendData fills in; len 100 gives a 107-byte view positioned at 7.
	 */
	public static DataView newOutputView(int len) {
		DataView output = new DataView(len + 7);
		output.skipPosition(7);
		return output;
	}

	/**
	 * Expects an end already marked; the length written covers the whole record, header included,
	 * so a 100-byte payload gives 107.
	 */
	public final synchronized void sendData(DataView output) throws IOException {
		int len = output.getEnd();
		output.setPosition(0);
		TpktHeader.writeBigEndian16Record(output, len);
		output.setByte(2); // length indicator
		output.setByte(0xf0); // data header
		output.setByte(0x80); // end of record
		transport.send(output);
	}

	/**
	 * Returns 0 on success or when no negotiation data follows, 2 when TLS setup fails and
	 * config.trustCertOnly is false, or the server's code from a negotiation failure. Throws when
	 * useCredSSP is 3 but TLS was never started.
	 */
	public final int readConnectionConfirm() throws IOException, ProtocolException, CryptoException, CredSspException {

		byte[] header = new byte[4];

		transport.readFully(header);

		if (header[0] != 3) {
			throw new ProtocolException("Invalid TPKT Header, version=" + header[0]);
		}

		// Bytes left after the TPKT header; the fixed X.224 part takes 7 of them, so a TPKT length
		// of 19 leaves the 8-byte negotiation block.
		int toread = DataUtil.getBigEndian16(header, 2) - 4;

		transport.readByte(); // skip length
		if ((transport.readByte() & 0xff) != 0xd0) {
			throw new ProtocolException("invalid X.224 Connection Confirm PDU");
		}

		byte[] buffer = new byte[5];
		transport.readFully(buffer);

		int tlsEnabled = 0;
		toread -= 7;
		if (toread > 0) {
			buffer = new byte[toread];
			transport.readFully(buffer);

			// Type 2 is a negotiation response: flags in byte 1 and the selected protocol as a
			// 32-bit little-endian value at offset 4; in RDP, 1 is TLS, 2 CredSSP, 4 RDSTLS and 8
			// extended CredSSP.
			if (buffer[0] == 2) {
				config.serverCapability.extendedClientDataSupported = (buffer[1] & 0x01) != 0;
				config.serverCapability.gfxProtocolSupported = (buffer[1] & 0x02) != 0;
				config.serverCapability.restrictedAdminMode = (buffer[1] & 0x08) != 0;
				config.serverCapability.authMode = (buffer[1] & 0x10) != 0;

				config.selectedProtocol = (int) DataUtil.getLittleEndian32(buffer, 4);
				logger.info("server:" + config.server + " selectedProtocol=" + config.selectedProtocol + " restrictedAdminMode:" + config.serverCapability.restrictedAdminMode + " authMode:" + config.serverCapability.authMode);
				// When config.isHyperV() is true nothing is upgraded here, so tlsEnabled stays 0
				// and the check below applies.
				if (!config.isHyperV()) {
					if (config.selectedProtocol == 1 || config.selectedProtocol == 4) {
						try {
							tlsEnabled = 1;
							enableTls();
						} catch (Throwable ex) {
							// enableTls reports every failure as ProtocolException; with
							// trustCertOnly false it is dropped and 2 returned.
							if (config.trustCertOnly) { // certificate must be trusted, so give up
								throw ex;
							}
							return 2;
						}
						if (config.selectedProtocol == 4) {
							readRDSTls();
						}
					} else if (config.selectedProtocol == 2 || config.selectedProtocol == 8) {
						// Here a TLS failure is not caught and propagates before CredSSP starts.
						tlsEnabled = 1;
						enableTls();
						transport.authenticateCredSsp(config.domain, config.username, config.password, config.hostname);
					}
				}

			} else if (buffer[0] == 3) { // negotiation failure
				// The failure code is returned unchanged; any other type byte falls through to the
				// checks below.
				long status = DataUtil.getLittleEndian32(buffer, 4);
				return (int) status;
			}

		}

		if (tlsEnabled == 0 && config.useCredSSP == 3) {
			throw new ProtocolException("NLA is enforced.");
		}
		return 0;
	}

	/**
	 * Only the message survives in the ProtocolException; the cause is only logged.
	 */
	public final void enableTls() throws ProtocolException {
		try {
			transport.startTls(config.trustCertOnly);
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			throw new ProtocolException(ex.getMessage());
		}

	}

	public static final String describeFailure(int reason) {
		String text = "Unknown";
		switch (reason) {
		case 0x00000001:
			text = "The server requires that the client support Enhanced RDP Security with either TLS 1.0 or CredSSP. If only CredSSP was requested then the server only supports TLS.";
			break;

		case 0x00000002:
			text = "The server is configured to only use Standard RDP Security mechanisms and does not support any External Security Protocols.";
			break;

		case 0x00000003:
			text = "The server does not possess a valid authentication certificate and cannot initialize the External Security Protocol Provider.";
			break;

		case 0x00000004:
			text = "The list of requested security protocols is not consistent with the current security protocol in effect. This error is only possible when the Direct Approach is used and an External Security Protocol is already being used.";
			break;

		case 0x00000005:
			text = "The server requires that the client support Enhanced RDP Security with CredSSP.";
			break;

		}

		return text;
	}

	/**
	 * A first byte of 3 marks a TPKT frame whose next two bytes give its big-endian length, header
	 * included. Otherwise it is fast-path: byte 2 is the length, or with its top bit set its low 7
	 * bits and the next byte form it, so 0x81 0x2C gives 300, leaving 297 to read.
	 */
	public final DataView receiveData() throws IOException, ProtocolException, CryptoException {

		byte[] header = new byte[2];
		int len = 0;
		byte type = 0;
		while (running) {

			transport.readFully(header);

			int hlen = 2;
			type = header[0];
			if (type == 3) {
				hlen = 4;
				transport.readFully(header);
				int h = header[0] & 0xff;
				int l = header[1] & 0xff;
				len = h << 8 | l;
			} else {
				len = header[1] & 0xff; // using fastPath
				if ((len & 0x80) != 0) {
					hlen = 3;
					int b = len & ~0x80;
					int next = transport.readByte();
					len = b << 8 | (next & 0xff);
				}
			}

			int toRead = len - hlen;

			buffer.reset(toRead);
			transport.receive(buffer, toRead);

			// Only a TPKT frame leaves the loop; fast-path frames are dispatched with their first
			// header byte and, while autoDetectOn is set, add their size to autoDetectCounter.
			if (hlen == 4) {
				break; // a valid RDP message;
			}

			channelHandler.dispatch(buffer, type);
			if (config.autoDetectOn.get()) {
				config.autoDetectCounter += toRead;
			}
		}

		// Skips the X.224 length indicator, checks the data code and skips the end-of-record byte,
		// leaving buffer at the payload.
		buffer.skipPosition(1);
		int code = buffer.getByte();
		if (code != 0xf0) {
			throw new ProtocolException("invalid X.224 Data Protocol Data Unit (PDU).");
		}
		buffer.skipPosition(1);

		return buffer;
	}

	public DataView buffer = new DataView(4096);

	// Configured routing token terminated by CRLF, or a cookie built from the given name
	private final byte[] buildRoutingToken(String cookie) {
		byte[] routingToken = config.routingToken;

		// Without a configured token a cookie is built from the name cut to 9 characters, so
		// "administrator" gives "Cookie: mstshash=administr\r\n"; with no name either,
		// config.routingToken is returned as it is, null or empty.
		if (routingToken == null || routingToken.length == 0) {
			if (cookie != null && cookie.length() > 0) {
				if (cookie.length() > 9) {
					cookie = cookie.substring(0, 9);
				}
				StringBuilder sb = new StringBuilder();
				sb.append("Cookie: mstshash=");
				sb.append(cookie);
				sb.append("\r\n");
				routingToken = sb.toString().getBytes();
			}
		} else {

			int len = routingToken.length;
			// CRLF is appended when the token is under 2 bytes, or when its last byte is not LF
			// and its second-to-last is not CR; "abc" becomes "abc\r\n".
			if (routingToken.length < 2 || !(routingToken[len - 1] == 0x0a || routingToken[len - 2] == 0x0d)) {
				byte[] newToken = new byte[len + 2];
				System.arraycopy(routingToken, 0, newToken, 0, len);
				newToken[len] = 0x0d;
				newToken[len + 1] = 0x0a;
				routingToken = newToken;
			}
		}

		return routingToken;
	}

	/**
	 * Reads the 8-byte capabilities PDU, sends an authentication request and reads the 10-byte
	 * response; header mismatches are only logged. Without config.redirect the request carries
	 * config.sessionId and a routing token from the user name, otherwise the redirection
	 * credentials.
	 */
	private int readRDSTls() throws IOException, ProtocolException, CryptoException {
		
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("RDSTL handhaske for " + config.server);
		}

		buffer.reset(8);
		transport.receive(buffer, 8);
		int ver = buffer.getLittleEndian16();
		int pduType = buffer.getLittleEndian16();
		int dataType = buffer.getLittleEndian16();
		if (ver != 1 || (pduType != 0x0001 | dataType != 0x0001)) {
			logger.severe("RDSTLS Cap, ver:" + ver + " pduType:" + pduType + " dataType:" + dataType);
		}
		int capabilityLength = buffer.getLittleEndian16();

		if (config.redirect == null) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("RDSTL Auth Req with cookie @" + config.server);
			}
			byte[] cookie = buildRoutingToken(config.username);
			// Three 16-bit header fields, the 32-bit session id and the 16-bit cookie length make
			// 12.
			int reqLen = 12 + cookie.length;
			DataView req = new DataView(reqLen);
			req.setLittleEndian16(1);// version
			req.setLittleEndian16(2);// pdu type
			req.setLittleEndian16(2);// data type
			req.setLittleEndian32(config.sessionId);
			req.setLittleEndian16(cookie.length);
			req.setBytes(cookie);
			req.markEnd();
			transport.send(req);
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("RDSTL Auth Req @" + config.server);
			}
			RedirectionInfo r = config.redirect;
			// each field: length (2 bytes) followed by its bytes, strings null terminated

			int blobLen = r.redirectionGuid == null ? 0 : r.redirectionGuid.length;
			// UTF-16 bytes with the null terminator: "bob" gives (3 + 1) << 1 = 8. passwordBytes,
			// when set, go out as given with nothing added.
			int nameLen = r.userName == null ? 0 : (r.userName.length() + 1) << 1;
			int pwdLen = r.passwordBytes != null ? r.passwordBytes.length : (r.password == null ? 0 : (r.password.length() + 1) << 1);
			int serverLen = (r.domain == null ? 0 : (r.domain.length() + 1) << 1);
			int reqLen = 6 + 2 + blobLen + 2 + nameLen + 2 + pwdLen + 2 + serverLen;
			DataView req = new DataView(reqLen);
			req.setLittleEndian16(1);// version
			req.setLittleEndian16(2);// pdu type
			req.setLittleEndian16(1);// data type
			req.setLittleEndian16(blobLen);
			if (blobLen > 0) {
				req.setBytes(r.redirectionGuid);
			}
			req.setLittleEndian16(nameLen);
			if (nameLen > 0) {
				req.setUnicodeString(r.userName + "\0");
			}
			req.setLittleEndian16(serverLen);
			if (serverLen > 0) {
				req.setUnicodeString(r.domain + "\0");
			}

			req.setLittleEndian16(pwdLen);
			if (pwdLen > 0) {
				if (r.passwordBytes != null) {
					req.setBytes(r.passwordBytes);
				} else {
					req.setUnicodeString(r.password + "\0");
				}
			}

			req.markEnd();
			transport.send(req);
		}

		// Six header bytes, with PDU type 4 expected, then a 32-bit little-endian error code.
		buffer.reset(10);
		transport.receive(buffer, 10);
		ver = buffer.getLittleEndian16();
		pduType = buffer.getLittleEndian16();
		dataType = buffer.getLittleEndian16();
		if (ver != 1 || pduType != 0x0004 | dataType != 0x0001) {
			logger.severe("RDSTLS RESP, ver:" + ver + " pduType:" + pduType + " dataType:" + dataType);
		}

		int errorCode = (int) buffer.getLittleEndian32();

		if (errorCode > 0) {
			String msg = null;
			switch (errorCode) {
			case 1326:
				msg = "Logon failure: unknown user name or bad password.";
				break;
			case 1328:
				msg = "Logon failure: account logon time restriction violation.";
				break;
			case 1330:
				msg = "Logon failure: the specified account password has expired.";
				break;
			case 1331:
				msg = "Logon failure: account currently disabled.";
				break;
			case 1907:
				msg = "The user's password must be changed.";
				break;
			case 1909:
				msg = "The referenced account is currently locked out and may not be logged on to.";
				break;
			case 5:
				msg = "The user does not have a permission to access the server.";
				break;
			default:
				msg = "Unkownn error code:" + errorCode;
				break;
			}
			throw new ProtocolException(msg);
		}

		return 0;

	}

	/**
	 * protocol is written unchanged as the requested-protocols mask of the negotiation request.
	 */
	public final void sendConnectionRequest(String routingToken, int protocol) throws IOException, ProtocolException {

		// build protocol negotiation request
		byte[] cookie = buildRoutingToken(routingToken);
		int len = cookie == null ? 0 : cookie.length;
		// 19 = 4 TPKT bytes, 7 X.224 bytes and the 8-byte negotiation request; the indicator L - 5
		// excludes the TPKT header and itself. The 22-byte cookie "Cookie: mstshash=bob\r\n" gives
		// L = 41 and indicator 36.
		int L = 19 + len;
		DataView output = new DataView(L);

		TpktHeader.writeBigEndian16Record(output, L);

		// X224 layer
		output.setByte(L - 5); // length indicator
		output.setByte(0xe0); // connection request
		output.setBigEndian16(0); // destination reference
		output.setBigEndian16(0); // source reference
		output.setByte(0); // class option

		// RDP cookie
		if (cookie != null && cookie.length > 0) {
			output.setBytes(cookie);
		}

		// RDP negotiation request
		output.setByte(1);
		output.setByte(0);
		output.setLittleEndian16(8);
		output.setLittleEndian32(protocol);

		output.markEnd();
		transport.send(output);

		if (logger.isLoggable(Level.FINER))
			logger.finer("Request Protocol: " + protocol + " @" + config.server);
	}
}
