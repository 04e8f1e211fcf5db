/*
 * Bridges a client to a VNC server over the RFB protocol: run() optionally probes the port,
 * connects a VncSocketLayer, and drives the version and security handshake. Each server message is
 * forwarded to the client through sendFrame. Client bytes arrive through onData, which uses
 * handshakeStep and sharePending to answer the VNC password challenge itself and to set the shared
 * flag before writing to the server. After ServerInit, run() loops reading frames until exit().
 * addShadowProcessor and flushShadowHandlers pause that loop through sendingPending and lock while
 * extra handlers are attached.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.OutputSource;
import com.privitra.gateway.plugin.Sessions;
import com.privitra.gateway.tool.PortCheker;
import com.privitra.tools.BufferInterface;
import com.privitra.tools.DataUtil;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.vnc.VncConfig;

import java.io.IOException;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class VncRunner extends Runner {
	/**
	 * Cleared by exit() to end the frame loop in run(); volatile because exit() may be called from
	 * another thread.
	 */
	private volatile boolean running;
	/**
	 * While true, the frame loop in run() waits on lock; set by addShadowProcessor and cleared by
	 * flushShadowHandlers or exit().
	 */
	private volatile boolean sendingPending;
	public VncSocketLayer stream;
	private Object lock = new Object();
	public boolean connected = false;
	public VncConfig config;
	public boolean sharePending;
    /**
     * Handshake phase used by onData: 0 before any interception, 3 while the password reply is
     * awaited, 5 when ClientInit is expected, 7 after ServerInit, 15 once the pixel format is
     * known.
     */
    private int handshakeStep = 0;
    /**
     * The 16 server challenge bytes saved for VNC password auth; encryptChallenge encrypts them in
     * place and resets the field to null.
     */
    private byte[] challenge = null;
    /**
     * Handlers queued by addShadowProcessor until flushShadowHandlers registers them with the base
     * class.
     */
    private ArrayList<AbstractSessionHandler> shadowHandlers = new ArrayList<AbstractSessionHandler>();
    private VncDataProcessor sessionProcessor; 
    public KeyExchange keyExchange;

    public VncRunner(DataProcessor processor, VncConfig config) {
		super(processor);
		setName("VncRunner");
		this.config = config;

		Config configInstance = Config.getInstance();
		// With no trust store or no password, certificate-only trust is turned off; with both
		// present it is switched on only when the global config asks, otherwise the session value
		// is kept.
		if (configInstance.getTrustStore() == null || configInstance.getTrustStorePassword() == null) {
			this.config.trustCertOnly = false;
		} else {
			if (configInstance.isTrustCertOnly()){
				this.config.trustCertOnly = true;
			}
		}
	}

	@Override
	public final void sendMouse(int x, int y, int buttons)
	 {
		
	}

	@Override
	public final void sendScancode(int time, int flags, int scancode) {

	}

	@Override
	public final void sendUnicode(int unicode) {

	}

	@Override
	public final void sendKeyboardSynchronize(boolean scrollLock, boolean numLock,
			boolean capsLock, int time) {

	}

	@Override
	public final void exit() {
		// Flags are cleared and waiters woken first, so a frame loop blocked on lock sees running
		// false and stops.
		connected = false;
		running = false;
		sendingPending = false;
		synchronized (lock) {
			lock.notifyAll();
		}
		// The null check and reset make a second call skip closing and super.exit().
		if(stream != null) {
			stream.close();
			stream = null;
			super.exit();
		}
	}

	@Override
	public final int getWidth() {
		return 0;
	}

	@Override
	public final int getHeight() {
		return 0;
	}

	@Override
	public final void refresh(int left, int top, int right, int bottom)
			throws IOException {
		// Edges are inclusive, so left 0 and right 799 give width 800, sent as the bytes 0x03 and
		// 0x20.
		int w = right - left + 1;
		int h = bottom - top + 1;
		byte[] msg = new byte[10];

		msg[0] = 3;
		msg[1] = 0; // incremental flag
		msg[2] = (byte)(left >> 8);
		msg[3] = (byte)(left >> 0);
		msg[4] = (byte)(top >> 8);
		msg[5] = (byte)(top >> 0);
		msg[6] = (byte)(w >> 8);
		msg[7] = (byte)(w >> 0);
		msg[8] = (byte)(h >> 8);
		msg[9] = (byte)(h >> 0);
		
		// Goes through onData, like client input, so the write follows the same handshake rules.
		onData(msg, 0);
	}

	@Override
	public final void reconnect(int width, int height) {

	}

	@Override
	public final int getReconnectDelay() {
		return 0;
	}

	@Override
	public final void syncKeyboard(int flags, int time) {

	}

	@Override
	public final void keepAlive() {

	}
	
	@Override
	public final void run() {
		// The port probe runs only when a retry count is set; an unknown host or closed port shows
		// an error and returns before any stream exists.
		if (config.portCheckTimes > 0) {
			PortCheker checker = new PortCheker(config.server, config.port, config.portCheckTimes,
					config.portCheckInterval);
			checker.run();

			if (checker.isUnknownHost) {
				logger.severe("Checker: Unknown host: " + config.server);
				try {
					processor.showMessge(Information.ERROR_UNKNOW_HOST, null);
				} catch (IOException e) {

				}
				return;
			}

			if (!checker.connected) {
				logger.severe("Checker: Port: " + config.port + " is not open");
				try {
					processor.showMessge(Information.ERROR_CONNECTION_REFUSED, null);
				} catch (IOException e) {

				}
				return;
			}
		}

		running = true;
		stream = new VncSocketLayer();

		try {
			logger.info("connecting to " + config.server + " encoding:" + config.encoding +
					" port:" + config.port + " reset:" + sharePending);

			stream.connect(config);
			logger.info("connected to " + config.server + " encoding:" + config.encoding);
		} catch (UnknownHostException e1) {
			logger.log(Level.SEVERE, e1.getMessage(), e1);
			e1.printStackTrace();
			try {
				processor.showMessge(Information.ERROR_UNKNOW_HOST, config.server);
			} catch (IOException e) {

			}
			exit();
			return;
		} catch (Throwable e1) {
			logger.log(Level.SEVERE, e1.getMessage(), e1);
			try {
				processor.showMessge(Information.ERROR_GENERAL, getErrMsg(e1));
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
			exit();
			return;
		}

		 // The cast needs the processor to be a VncDataProcessor, because sendFrame calls
		 // sendAndRecord on it.
		 sessionProcessor = (VncDataProcessor) processor;

		 try {
			 int protocolVersion;
			 
			 // The 12-byte server version is forwarded to the client unchanged.
			 BufferInterface buffer = stream.readBuffer(12, true);
			 sendFrame(buffer.getData(), buffer.getLength());

			 byte [] msg = Arrays.copyOfRange(buffer.getData(), 0, 12);
			 String version = new String(msg);
			 version = version.trim();
			 // Major and minor come from the three ASCII digits at offsets 4-6 and 8-10; "003.008"
			 // gives major 3 and minor 8.
			 int major = (buffer.getData()[4] - '0') * 100 + (buffer.getData()[5] - '0') * 10 + (buffer.getData()[6] - '0');
			 int minor = (buffer.getData()[8] - '0') * 100 + (buffer.getData()[9] - '0') * 10 + (buffer.getData()[10] - '0');

			 // From 3.7 on, the server lists security types and the client picks one; older
			 // servers send a single 32-bit type, handled in the else branch.
			 if (major == 3 && minor >= 7) {

				 int authCount;
				 authCount = stream.readBuffer(1, true).getByte(0);
				 // A count of zero means the server refused; the reason text is taken from offset
				 // 4 of the returned buffer and ends the handshake with an IOException.
				 if (authCount == 0) {
					 int length = (int) DataUtil.getBigEndian32(stream.readBuffer(4, true).getData(), 0);
					 buffer = stream.readBuffer(length, false);

					 msg = buffer.getData();
					 msg = Arrays.copyOfRange(msg, 4, length + 4);
					 String failedMsg = new String(msg);
					 logger.log(Level.SEVERE, failedMsg);
					 throw new IOException("Failed to connect to the RFB server: " + failedMsg);
				 } else {

					 List<Integer> authTypes = new ArrayList<Integer>();
					 buffer = stream.readBuffer(authCount, true);
					 for (int i = 0; i < authCount; i++) {
						 authTypes.add(buffer.getByte(i));
					 }

					 int preferredType = 0;
					 // When useCredSSP is 3, only type 18 is accepted; otherwise the first type
					 // found in the order 2, 19, 18, 17, 16, 1, 30 wins. For example, a list of
					 // [1, 18] selects 18.
					 if (this.config.useCredSSP == 3) {
						 preferredType = 18;
					 }
					 if (preferredType > 0) {
						 if (authTypes.contains(preferredType)) {
							 protocolVersion = preferredType;
						 } else {
							 protocolVersion = -1;
						 }
					 } else if (authTypes.contains(2)) {
						 protocolVersion = 2;
					 } else if (authTypes.contains(19)) {
						 protocolVersion = 19;
					 } else if (authTypes.contains(18)) {
						 protocolVersion = 18;
					 } else if (authTypes.contains(17)) {
						 protocolVersion = 17;
					 } else if (authTypes.contains(16)) {
						 protocolVersion = 16;
					 } else if (authTypes.contains(1)) {
						 protocolVersion = 1;
					 } else if (authTypes.contains(30)) {
						 protocolVersion = 30;
					 } else {
						 protocolVersion = -1;
					 }

					 byte [] buf = new byte [1];

					 buf[0] = (byte) protocolVersion;

					 // The selection goes straight to the server; only some branches also forward
					 // a byte to the client, so the client sees the final simple type, not the
					 // negotiated one.
					 stream.writeAll(buf);

					 logger.info("Supported security types: " + authTypes + " selected: " + protocolVersion + " on VNC server "
							 + config.server);

					 switch (protocolVersion) {
					 case -1:
						 logger.severe("Security types " + authTypes + " are not supported");
						 processor.showMessge(Information.ERROR_GENERAL, "Security type is not supported:" + authTypes);
						 // The short sleep comes after the error is shown and before the handshake
						 // is aborted.
						 sleep(100L);
						 throw new IOException("Failed to connect to the RFB server: security type is not supported.");
					 case 2:
						 sendFrame(buf, buf.length);
						 break;
					 case 1:
						 sendFrame(buf, buf.length);
						 break;
					 case 16: {
						 int tunnelCount;
						 // Tight: each tunnel and auth capability is a 16-byte record; a count of
						 // zero skips that step.
						 tunnelCount = (int)DataUtil.getBigEndian32(stream.readBuffer(4, true).getData(), 0);
						 if (tunnelCount != 0) {
							 List<TightCapability> tunnelTypes = new ArrayList<TightCapability>();
							 for (int i = 0; i < tunnelCount; i++) {
								 buffer = stream.readBuffer(16, true);
								 TightCapability tunnel = new TightCapability(buffer.getData());
								 tunnelTypes.add(tunnel);
							 }

							 int typeOfTunnel = chooseTunnelType(tunnelTypes);
							 if (typeOfTunnel == -1){
								 throw new IOException("Failed to connect to the RFB server: Tight tunnel type is not supported.");
							 }

							 buf = new byte[4];
							 DataUtil.setBigEndian32(buf, 0, typeOfTunnel);
							 stream.writeAll(buf);
						 }

						 int authTypeCount;
						 authTypeCount = (int)DataUtil.getBigEndian32(stream.readBuffer(4, true).getData(), 0);
						 if (authTypeCount != 0) {
							 List<TightCapability> tightAuthTypes = new ArrayList<TightCapability>();
							 for (int i = 0; i < authTypeCount; i++) {
								 buffer = stream.readBuffer(16, true);
								 TightCapability authType = new TightCapability(buffer.getData());
								 tightAuthTypes.add(authType);
							 }

							 int typeOfAuth = chooseSecurityType(tightAuthTypes);

							 buf = new byte[4];
							 DataUtil.setBigEndian32(buf, 0, typeOfAuth);
							 stream.writeAll(buf);

							 // The chosen Tight auth maps back to plain type 1 or 2; for type 1
							 // the server's 4-byte result must be zero.
							 switch (typeOfAuth) {
							 case 1: 
								 protocolVersion = 1; 
								 if ((int)DataUtil.getBigEndian32(stream.readBuffer(4, true).getData(), 0) != 0)
									 throw new IOException("Failed to handshake with the Tight VNC server.");
								 break;
							 case 2: 
								 protocolVersion = 2;
								 break;
							 case 19: 
								 throw new IOException("Failed to handshake with the Tight VNC server with VeNCrypt encryption.");
							 default:
								 throw new IOException("Failed to connect to the RFB server: Ultra sub security type is not supported.");
							 }
						 } else {
							 // With no Tight auth types offered, the session goes on as type 1.
							 protocolVersion = 1;
						 }

						 buf = new byte[1];

						 buf[0] = (byte) protocolVersion;

						 sendFrame(buf, buf.length);
					 }	break;
					 case 17: {
						 int authType;
						 authType = (int)DataUtil.getBigEndian32(stream.readBuffer(4, true).getData(), 0);
						 // Ultra: the server must first send a 32-bit value of -1 (all bytes 0xFF)
						 // before its sub-type list.
						 if (authType != -1){
							 throw new IOException("Failed to connect to the RFB server: sub security type missed for Ultra VNC.");
						 }

						 int authTypeCount;
						 authTypeCount = stream.readBuffer(1, true).getByte(0);

						 List<Integer> ultraAuthTypes = new ArrayList<Integer>();
						 buffer = stream.readBuffer(authTypeCount, true);
						 for (int i = 0; i < authTypeCount; i++) {
							 ultraAuthTypes.add(buffer.getByte(i));
						 }

						 int typeOfAuth;

						 // Sub-types are tried in the order 113, 2, 1; none of them writes -1 and
						 // then throws.
						 if (ultraAuthTypes.contains(113)) {
							 typeOfAuth = 113;
						 } else if (ultraAuthTypes.contains(2)) {
							 typeOfAuth = 2;
						 } else if (ultraAuthTypes.contains(1)) {
							 typeOfAuth = 1;
						 } else {
							 typeOfAuth = -1;
						 }

						 buf = new byte [1];
						 buf[0] = (byte) typeOfAuth;
						 stream.writeAll(buf);

						 switch (typeOfAuth) {
						 case 113: 
							 protocolVersion = 113; 
							 break;	
						 case 1: 
							 protocolVersion = 1; 
							 if ((int)DataUtil.getBigEndian32(stream.readBuffer(4, true).getData(), 0) != 0)
								 throw new IOException("Failed to handshake with the RFB server using VeNCrypt encryption.");
							 break;
						 case 2: 
							 protocolVersion = 2; 
							 break;
						 default:
							 throw new IOException("Failed to connect to the RFB server: Ultra sub security type is not supported.");
						 }

						 buf = new byte[1];

						 buf[0] = (byte) protocolVersion;

						 sendFrame(buf, buf.length);
					 }	break;
					 case 18: {
						 // Type 18 upgrades the socket to TLS first; the server then sends a
						 // second list of security types over the encrypted link.
						 stream.startTls(config.trustCertOnly, Config.getInstance().getVNCCiphers());
						 authCount = stream.readBuffer(1, true).getByte(0);
						 List<Integer> tlsAuthTypes = new ArrayList<Integer>();
						 
						 buffer = stream.readBuffer(authCount, true);
						 for (int i = 0; i < authCount; i++) {
							tlsAuthTypes.add(buffer.getByte(i));
						 }
						 
						 // If neither 2 nor 1 is offered, -1 is sent and the outer switch later
						 // throws an unknown security type error.
						 if (tlsAuthTypes.contains(2)) {
							 protocolVersion = 2;
						 }
						 else if (tlsAuthTypes.contains(1)){
							 protocolVersion = 1;
						 }
						 else {
							 protocolVersion = -1;
						 }
						 buf = new byte[1];
						 buf[0] = (byte) protocolVersion;
						 
						 stream.writeAll(buf);
						 sendFrame(buf, buf.length);
					 }	break;
					 case 19: {
						// VeNCrypt: the server's two version bytes are echoed back as is, and a
						// status byte of 0 means it accepted them.
						buffer = stream.readBuffer(2 ,true);
						int majorVercrypt = buffer.getByte(0); 
						int minorVercrypt = buffer.getByte(1);
		
						stream.writeAll(new byte[] {(byte) majorVercrypt, (byte) minorVercrypt});
						int vencryptOk = stream.readBuffer(1, true).getByte(0); // (1 byte) 0 = ok
		
						if (vencryptOk != 0) {
							throw new IOException("Failed to connect to the RFB server with VeNCrypt encryption.");
						}
		
						authCount = stream.readBuffer(1, true).getByte(0);
						List<Integer> authTypesVenCrypt = new ArrayList<>();
		
						for (int i = 0; i < authCount; i++) {
							// Each VeNCrypt sub-type is a 32-bit big-endian value, unlike the
							// one-byte types of the outer list.
							authTypesVenCrypt.add((int)DataUtil.getBigEndian32(stream.readBuffer(4, true).getData(), 0));
						}

						if (authTypesVenCrypt.contains(0x0102)) { // TLS + VNC
							protocolVersion = 0x0102;
						} else if (authTypesVenCrypt.contains(0x0101)) { // TLS + None
							protocolVersion = 0x0101;
						} else if (authTypesVenCrypt.contains(0x0105)) { // X509 + VNC
							protocolVersion = 0x0105;
						} else if (authTypesVenCrypt.contains(0x0104)) { // X509 + None
							protocolVersion = 0x0104;
						} else if (authTypesVenCrypt.contains(2)) { // VNC
							protocolVersion = 2;
						} else if (authTypesVenCrypt.contains(1)) { // None
							protocolVersion = 1;
						} else {
							protocolVersion = -1;
						}

						buf = new byte [4];
						DataUtil.setBigEndian32(buf, 0, protocolVersion);
						stream.writeAll(buf);
		
						// After the 4-byte choice, the server must answer with 1 or the connection
						// is aborted.
						int bit = stream.readBuffer(1, true).getByte(0);
						if (bit != 1) {
							throw new IOException("Failed to connect to the RFB server with VeNCrypt encryption.");
						}
		
						switch (protocolVersion) {
							case 1:
								protocolVersion = 1; 
								if ((int)DataUtil.getBigEndian32(stream.readBuffer(4, true).getData(), 0) != 0) {
									throw new IOException("Failed to handshake with the RFB server using VeNCrypt encryption.");
								}
								break;
							case 2:
								protocolVersion = 2; 
								break;
							// The None variants start TLS and then need a zero 4-byte result; the
							// VNC variants start TLS and go on to the password challenge as type
							// 2.
							case 0x0101:
							case 0x0104:
								stream.startTls(config.trustCertOnly, Config.getInstance().getVNCCiphers());
								protocolVersion = 1; 
								if ((int)DataUtil.getBigEndian32(stream.readBuffer(4, true).getData(), 0) != 0) {
									throw new IOException("Failed to handshake with the RFB server using VeNCrypt encryption.");
								}
								break;
							case 0x0102:
							case 0x0105:
								stream.startTls(config.trustCertOnly, Config.getInstance().getVNCCiphers());
								protocolVersion = 2; 
								break;
							default:
								throw new IOException("Failed to connect to the RFB server: security type is not supported.");
						}
		
						// Finish handshake
						buf = new byte[1];
						buf[0] = (byte) protocolVersion;
						sendFrame(buf, buf.length);
					 }	break;
					 case 30: {
						 keyExchange = new KeyExchange();
						 KeyExchange exchange = keyExchange;
						 // The first two bytes become one key parameter, bytes 2-3 give keyLength,
						 // and 2 * keyLength further bytes are read from the stream.
						 byte[] recved = stream.readBuffer(4, true).getData();
						 byte[] bufx = new byte[2];
						 System.arraycopy(recved, 0, bufx, 0, 2);
						 int keyLength = DataUtil.getBigEndian16(recved, 2);
						 stream.readBuffer(keyLength << 1, true);

						 byte[] arr1 = new byte[keyLength];
						 System.arraycopy(recved, 0, arr1, 0, keyLength);
						 byte[] arr2 = new byte[keyLength];
						 System.arraycopy(recved, keyLength, arr2, 0, keyLength);

						 KeyExchange.KeyExchangeResult exchangeResult = KeyExchange.generateKeyExchange(new BigInteger(1, arr1), new BigInteger(1, bufx),
								 new BigInteger(1, arr2), keyLength);
						 // The MD5 of the shared secret is stored as auxiliaryKey, and the result
						 // is kept on the public keyExchange field.
						 exchangeResult.auxiliaryKey = KeyExchange.md5(exchangeResult.sharedSecret);

						 exchange.exchangeResult = exchangeResult;

						 buf = new byte[1];
						 buf[0] = (byte) protocolVersion;

						 sendFrame(buf, buf.length);
					 }	break;
					 default:
						 break;
					 }
				 }
			 } else {
				 // Pre-3.7 servers send the security type as a 32-bit value, which is forwarded to
				 // the client as is.
				 buffer = stream.readBuffer(4, true); 
				 sendFrame(buffer.getData(), buffer.getLength());
				 protocolVersion = (int)DataUtil.getBigEndian32(buffer.getData(), 0);
			 } 

			 switch (protocolVersion) {
			 case -6:
			 case 113:
				 buffer = stream.readBuffer(24, true);
				 sendFrame(buffer.getData(), buffer.getLength());

				 // handshakeStep is set before the blocking read of the result, because that
				 // result only arrives after the client's reply has passed through onData, which
				 // needs step 3 to intercept it.
				 handshakeStep = 3;
				 buffer = stream.readBuffer(4, true);
				 sendFrame(buffer.getData(), buffer.getLength());

				 handshakeStep = 5;
				 break;
			 case 0:
				 int length = (int)DataUtil.getBigEndian32(stream.readBuffer(4, true).getData(), 0);
				 buffer = stream.readBuffer(length, false);

				 msg = buffer.getData();
				 msg = Arrays.copyOfRange(msg, 4, length + 4);
				 String failedMsg = new String(msg);
				 logger.log(Level.SEVERE, failedMsg);
				 throw new IOException("Failed to connect to the RFB server: " + failedMsg);
			 case 1:
				 // Only from 3.8 does the server send a SecurityResult for type 1.
				 if (minor >= 8) {
					 buffer = stream.readBuffer(4, true);
					 sendFrame(buffer.getData(), buffer.getLength());
				 }
				 handshakeStep = 5;
				 break;
			 case 2:
				 buffer = stream.readBuffer(16, true);

				 // The challenge is both saved for encryptChallenge and forwarded, so either the
				 // client or this runner can answer it.
				 challenge = new byte[16];
				 System.arraycopy(buffer.getData(), 0, challenge, 0, 16);
				 sendFrame(buffer.getData(), buffer.getLength());

				 handshakeStep = 3;
				 buffer = stream.readBuffer(4, true);
				 sendFrame(buffer.getData(), buffer.getLength());

				 handshakeStep = 5;
				 break;
			 case 30: 
				 buffer = stream.readBuffer(4, true);
				 sendFrame(buffer.getData(), buffer.getLength());

				 handshakeStep = 5;
				 break;
			 default:
				 throw new IOException("Unknown security type: " + protocolVersion);
			 }

			 // ServerInit: width at offset 0, height at 2, and the name length at 20; the name
			 // bytes are read but only the 24-byte header is forwarded.
			 buffer = stream.readBuffer(24, true);
			 int name_length = (int)DataUtil.getBigEndian32(buffer.getData(), 20);
			 stream.readBuffer(name_length, false);
			 sendFrame(buffer.getData(), buffer.getLength());
			 handshakeStep = 7;

			 config.width = DataUtil.getBigEndian16(buffer.getData(), 0);
			 config.height = DataUtil.getBigEndian16(buffer.getData(), 2);

			 // A positive sessionRecord starts recording with metadata from ServerInit; the file
			 // name falls back to the server name.
			 if (config.sessionRecord > 0) {
				 Map<String, String> properties = new HashMap<String, String>();
				 properties.put("name", config.recordingFileName == null ? config.server : config.recordingFileName);
				 properties.put("width", String.valueOf(config.width));
				 properties.put("height", String.valueOf(config.height));
				 properties.put("color", String.valueOf(config.server_bpp));
				 properties.put("layout", String.valueOf(config.keylayout));
				 properties.put("namesuffix", ".vncv");
				 properties.put("filetag", "VNCV");
				 properties.put("server", config.server);
				 properties.put("user", config.username);
				 properties.put("session", sessionId);

				 processor.startSessionRecording(properties, config.sessionRecord);
			 }
		} catch (Exception e) {
			e.printStackTrace();
			exit();
			return;
		}

		connected = true;

		try {
			processor.send(thumbnailMessage());
		} catch (IOException e1) {
			logger.log(Level.SEVERE, e1.getMessage(), e1);
		}

		Sessions.login(sessionId, processor.getParent());


		while (running) {
			try {
				synchronized (lock) {
					// A loop rather than one wait, so a wake-up while shadow handlers are still
					// pending goes back to waiting.
					while (sendingPending && running) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (!running) {
					break;
				}
				
				// Only frames with data are forwarded; any read error ends the loop and closes the
				// session.
				BufferInterface frame = stream.readFrame();
				if (frame.getLength() > 0) {
					sendFrame(frame.getData(), frame.getLength());
				}
			} catch (IOException e) {
				break;
			}
		}
		exit();
	}

	/**
	 * Any code other than 1, 2 or 19 returns -1 at once; otherwise 19 beats 2, which beats 1. For
	 * example, codes [2, 1] give 2, while [1, 5] give -1.
	 */
	private static int chooseSecurityType(List<TightCapability> msgs) {
		int typeFlag = 0;
		int mask = 0;
		int vencryptFlag = 0;
		for (TightCapability cap : msgs) {
			switch (cap.code) {
			case 1:
				typeFlag = 1;
				break;
			case 2:
				mask = 1;
				break;
			case 19:
				vencryptFlag = 1;
				break;
			default:
				return -1;
			}
		}
		if (vencryptFlag == 1)
			return 19;
		if (mask == 1)
			return 2;
		if (typeFlag == 1)
			return 1;
		return -1;
	}

	/**
	 * Only tunnel code 0 is accepted; it is returned when present, otherwise -1.
	 */
	private static int chooseTunnelType(List<TightCapability> msgs) {
		for (TightCapability cap : msgs) {
			if (cap.code == 0)
				return cap.code;
		}
		return -1;
	}

	private void sendFrame(byte[] date, int len) 
			throws IOException {
		// The payload starts at offset 2 after the 0x30 marker; byte 1 stays zero, and the
		// processor both sends and records the frame.
		byte [] frame = new byte [len + 2];
		frame[0] = (byte)0x30;
		System.arraycopy(date, 0, frame, 2, len);
		this.sessionProcessor.sendAndRecord(frame, len + 2);
	}

	public final void onData(byte[] msg, int start) throws IOException {
		if (stream != null) {
			// Interception applies only while sharePending is set; after the ClientInit rewrite,
			// later messages pass straight through.
			if (sharePending) {
				switch (handshakeStep) {
				case 3: // auth
					// At step 3, a 16- or 320-byte payload is taken as the client's auth reply and
					// replaced by this runner's own DES answer; any other size aborts.
					if (msg.length - start == 16 || msg.length - start == 320) {
						encryptChallenge();
						return;
					}
					throw new IOException("Auth PDU exprected");		
				case 5: // client init
					// The first ClientInit byte is overwritten with the shared flag from config
					// before being written.
					msg[start] = (byte)(config.share ? 1 : 0); // shared flag
					sharePending = false;
					break;
				}
			} 
			stream.writeRange(msg, start, msg.length - start);

			if (config.sessionRecord > 0 && processor != null) {
				// When byte 1 is 4, byte 2 is recorded as the down flag and bytes 5-8 as a
				// big-endian 32-bit key value.
				if (msg[1] == 0x04) {
					byte isDown = (byte)msg[2];
					int keysymNum = ByteBuffer.wrap(Arrays.copyOfRange(msg, 5, 9)).getInt();
					processor.recordKeysymNum(isDown, keysymNum);
				}
			}

			if (handshakeStep == 7 && msg[start] == 0 /* set pixelformat */) {
				// Byte 4 of the message is bits per pixel; for example, 32 gives 4 bytes per pixel
				// for the stream's frame parsing.
				config.server_bpp = msg[start + 4];
				stream.setBytesPerPixel(config.server_bpp / 8);

				handshakeStep = 15;
			}
		}
	}

	public final void encryptChallenge() 
			throws IOException {
		// A null challenge means there is no VNC auth or it was already answered, so the call does
		// nothing.
		if (challenge == null) { 
			return; 		
		}
		
		String pwd = config.pwd; 

		// Only the first 8 characters are used, and shorter passwords leave the rest of the 8-byte
		// key as zeros.
		if (pwd.length() > 8) {
			pwd = pwd.substring(0, 8);
		}

		byte[] responseKey = new byte[8];

		System.arraycopy(pwd.getBytes(), 0, responseKey, 0, pwd.length());

		// Each key byte is rebuilt by moving bit 0 to bit 7, bit 1 to bit 6, and so on down to bit
		// 1; for example, 0x01 becomes 0x80 and 0x03 becomes 0xC0.
		for (int i = 0; i < 8; i++) {
			byte b = responseKey[i], reversed = 0;
			for (int j = 7; j > 0; j--) {
				reversed += (b & 1) << j;
				b >>= 1;
			}
			responseKey[i] = reversed;
		}

		try {
			SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(responseKey));
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, key);
			// The 16 challenge bytes are encrypted in place as two 8-byte ECB blocks with no
			// padding.
			des.doFinal(challenge, 0, 16, challenge, 0);
		} catch (Exception e) {
			throw new IOException(e);
		}
		stream.writeRange(challenge, 0, challenge.length);

		// Clearing the challenge makes a repeated call do nothing.
		challenge = null;
	}

	@Override
	public final synchronized void addShadowProcessor(AbstractSessionHandler arg) {
	    // Only the first pending add pauses the frame loop and sends the "3EA" request to the
	    // first child's output; if that send fails, the pause is undone and waiters are woken.
	    if (!this.sendingPending) {
		this.sendingPending = true;
		try {
		    OutputSource child = (OutputSource)this.processor.getFirstChild();
		    child.getOutput().send("3EA");
		} catch (Throwable e) {
		    this.sendingPending = false;
		    synchronized (this.lock) {
			this.lock.notifyAll();
		    }
		}
	    }
	    // The handler is queued even when the request failed, and waits for flushShadowHandlers.
	    this.shadowHandlers.add(arg);
	}
	
	public final synchronized void flushShadowHandlers(String message) {
		int length = this.shadowHandlers.size();
		
		for (int i = 0; i < length; i++) {
			// All handlers are registered with the base class before any of them gets a message.
			super.addShadowProcessor((AbstractSessionHandler) this.shadowHandlers.get(i));
		}
		
		for (int i = 0; i < length; i++) {
		    try {
			((AbstractSessionHandler) this.shadowHandlers.get(i)).getOutput().send("3EA" + message);
		    } catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		    }
		}
		
		this.shadowHandlers.clear();
		// Clearing the flag and notifying lets run() resume reading frames.
		this.sendingPending = false;
		synchronized (this.lock) {
			this.lock.notifyAll();
		}
	}

	@Override
	public final SessionConfig getConfig() {
		return config;
	}

	@Override
	public final void suppressOutput(boolean suppress, int left, int top, int right,
			int bottom) {

	}

	@Override
	public final boolean ping() throws IOException {
		return false;
	}

	@Override
	public final boolean isConnected() {
		return connected;
	}
	
	@Override
	public final void disableClipboard() {
		if(stream != null) {
			// Text from the server is dropped only while a stream exists; before connect this call
			// does nothing.
			stream.discardText = true;
		}
	}

	 final class TightCapability {
		int code;

		private byte[] vendor;
		private byte[] signature;

		/**
		 * The 16-byte record holds a big-endian 32-bit code at 0, a 4-byte vendor at 4, and an
		 * 8-byte signature at 8.
		 */
		TightCapability(byte [] buf) {
			super();
			vendor = new byte [4];
			signature = new byte [8];
			code = (int)DataUtil.getBigEndian32(buf, 0);
			vendor = Arrays.copyOfRange(buf, 4, 8);
			signature = Arrays.copyOfRange(buf, 8, 16);
		}

		@Override
		public final String toString() {
			return String.format("TightCapbility: [Code = %d, vendor = %s, signature = %s]", code, new String(vendor), new String(signature));
		}
	}

    public static String thumbnailMessage() {
		// Builds "0F" and a JSON object from the global config; for example, width 200 and
		// interval 5 give 0F{"thumbnail":{"width":200,"interval":5}}.
		return "0F{\"thumbnail\":{\"width\":" + Config.getInstance().getThumbnailWidth() + ",\"interval\":"
                + Config.getInstance().getThumbnailInterval() + "}}";
	}
}
