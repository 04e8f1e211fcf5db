/*
 * Opens a TCP connection to one of several endpoints, upgrades it to TLS, and then runs a
 * CredSSP-style login over the TLS streams. It tries Kerberos first and falls back to NTLM if that
 * fails. The calls must come in order: connect, then startTls, then authenticate, because
 * authenticate reads the TLS session's peer certificate. For smart-card logins, authenticate
 * blocks on two lock and flag pairs. dataReceivedInChannel, running on another thread, fills these
 * with the PIN and UPN (subtype 2) and the PaPkAsReq bytes (subtype 4). sendMessage frames
 * outgoing side-channel messages, and close wakes waiters and tears down the streams and the
 * socket.
 */
package com.privitra;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.renvatec.kerberos.internal.EncryptionType;
import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.utils.DataView;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class SmartCardSocket implements PaPkChannel, SmartCardChannel, HandshakeCompletedListener {
	/**
	 * Set by connect and cleared by close. While it is null, send returns silently and close does
	 * nothing.
	 */
	public Socket socket = null;
	/**
	 * Plain socket streams after connect, replaced by the TLS streams at the end of startTls.
	 * Every read and write goes through whichever pair is current.
	 */
	private BufferedInputStream inputStream = null;
	private BufferedOutputStream outputStream = null;

	private boolean server;
	private SSLSocket sslSocket;
	/**
	 * Shared by all instances and only created when a server-mode instance is constructed. connect
	 * reads it only when server is true.
	 */
	private static Random random;
	/**
	 * Applied to the TLS socket in startTls when non-null. If the suites are rejected, the stack
	 * trace is printed and the handshake goes ahead with the defaults.
	 */
	public String[] cipherSuites;

	private Object handshakeLock = new Object();
	/**
	 * Set by handshakeCompleted, which close also calls so that a thread stuck in startTls's wait
	 * loop can leave it.
	 */
	private volatile boolean handshakeDone;

	private Object channelLock = new Object();
	private volatile boolean certsReceived = false;
	/**
	 * True only while authenticate is in its smart-card waits. close checks it to decide whether
	 * to wake those waits.
	 */
	private volatile boolean waitingForCerts = false;
	private Object authPackLock = new Object();
	private volatile boolean authPackReceived = false;
	
	private static final Logger LOG = Logger.getLogger(SmartCardSocket.class.getName());
	private String hostname;
	private CredSspClient kerberosAuth;
	/**
	 * Target of sendMessage. When null, outgoing side-channel messages are dropped.
	 */
	private DataChannel dataChannel;

	public SmartCardSocket( boolean server, DataChannel dataChannel ) {
		this.server = server;
		this.dataChannel = dataChannel;
		if (server && random == null) random = new Random();
	}

	/**
	 * Makes at most servers.length attempts. A client tries servers[0], servers[1] and so on in
	 * order. A server picks a random index each time, so it may repeat an endpoint and skip
	 * others. The first success breaks out and returns that endpoint. Only a failure on the last
	 * attempt is rethrown. With an empty array the loop never runs and servers[0] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final ServerEndpoint connect( ServerEndpoint[] servers, String localAddress ) throws IOException {
		int i = 0;
		int j = 0;
		boolean lastAttempt = false;
		int cnt = servers.length;
		for (i = 0; i < cnt; i++) {
			lastAttempt = (i == (cnt - 1));
			try {
				j = server ? random.nextInt(cnt) : i;
				socket = new Socket();
				socket.setTcpNoDelay(true);
				socket.setKeepAlive(true);
				socket.setSoLinger(true, 5);
				if (localAddress != null) {
					int sep = localAddress.indexOf(':');
					int localPort = 0;
					if (sep > 0) {
						localPort = Integer.parseInt(localAddress.substring(sep + 1));
						localAddress = localAddress.substring(0, sep);
					}
					try {
						if (LOG.isLoggable(Level.FINE)) LOG.fine("Binding to local address:" + localAddress + " port:" + localPort);
						socket.bind(new InetSocketAddress(localAddress, localPort));
					} catch (Throwable ex) {
						// A bind failure is only logged; the connect below still runs on the
						// unbound socket.
						LOG.log(Level.SEVERE, "Failed to bind local address:" + localAddress + " port:" + localPort);
					}
				}
				if (LOG.isLoggable(Level.FINE)) LOG.fine("Socket connect " + i + ", server:"+servers[j].host + " port:" + servers[j].port);
				// Connect timeout is 5*60*1000 = 300000 ms. The read timeout of 0 then makes reads
				// block with no limit.
				socket.connect(new InetSocketAddress(servers[j].host, servers[j].port), 5 * 60 * 1000);
				socket.setSoTimeout(0);
				// Kept for the hostname check in startTls and passed to Kerberos setup in
				// authenticate.
				hostname = servers[j].host;
				inputStream = new BufferedInputStream(socket.getInputStream());
				outputStream = new BufferedOutputStream(socket.getOutputStream());
			}
			catch (IOException ex) {
				LOG.info("Failed to connect to: " + servers[j].host + " port: " + servers[j].port);
				if (lastAttempt) throw ex;
				continue;
			}
			break;
		}
		return servers[j];
	}

	/**
	 * Synchronized so that concurrent senders cannot interleave bytes. A view whose end was never
	 * marked (end 0) is rejected rather than sent.
	 */
	public final synchronized void send(DataView data) throws IOException {
		if (socket == null || outputStream == null) return;
		if (data.getEnd() > 0) {
			data.sendFully(outputStream);
		}
		else {
			throw new IOException("No end position!");
		}
	}

	public final void receive(DataView data, int size) throws IOException {
		// Reads exactly size bytes through DataView.readFully, then sets the view's end size bytes
		// past its position after that read.
		data.readFully(inputStream, size);		
		data.markEnd(data.getPosition() + size);
	}
	
	public final void readBytes(byte []b) throws IOException 
	{
		DataView.readFully(inputStream, b, 0, b.length);
	}
	
	public final int readByte() throws IOException 
	{	
		int b;
		// Turns end of stream (-1) into EOFException, so callers only ever get values from 0 to
		// 255.
		if ((b = inputStream.read()) < 0) 
		{
			throw new EOFException();
		}
		return b;
	}

	/**
	 * The server parameter shadows the field of the same name. When true, the default factory is
	 * used and the peer certificate is checked against hostname. When false,
	 * SslSocketFactories.getTrustAllFactory() is used and no hostname check is made.
	 */
	public final void startTls(boolean server) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		SSLSocketFactory sf = (server ? (SSLSocketFactory) SSLSocketFactory.getDefault() : SslSocketFactories.getTrustAllFactory());
		// Layers TLS over the already connected socket; the true argument makes closing the TLS
		// socket also close the underlying one.
		sslSocket = (SSLSocket) sf.createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
		if (cipherSuites != null) {
			try {
				sslSocket.setEnabledCipherSuites(cipherSuites);
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
		sslSocket.addHandshakeCompletedListener(this);
		if (LOG.isLoggable(Level.FINE)) LOG.fine("TLS handshake, server:" + sslSocket.getInetAddress().toString() + "CipherSuites: " + Arrays.toString(sslSocket.getEnabledCipherSuites()));
		sslSocket.startHandshake();
		// Waits in 7-second slices until handshakeDone is set. The flag is tested outside the
		// lock, so a notify that arrives just before wait is missed at worst until the timeout
		// expires.
		while (!handshakeDone) {
			synchronized (handshakeLock) {
				try {
					handshakeLock.wait(7000);
				} catch (InterruptedException ex) {}
			}
		}
		if (LOG.isLoggable(Level.FINE)) LOG.fine("TLS handshake finished, server:" + sslSocket.getInetAddress().toString() + " cipher suite:" + sslSocket.getSession().getCipherSuite() + " protocol: " + sslSocket.getSession().getProtocol());
		if (server) {
			// The first certificate in the chain is the peer's own. DefaultHostnameVerifier.verify
			// throws SSLException on a mismatch, and it propagates to the caller as an
			// IOException.
			X509Certificate cert = (X509Certificate) sslSocket.getSession().getPeerCertificates()[0];
			DefaultHostnameVerifier hv = new DefaultHostnameVerifier();
			hv.verify(hostname, cert);
		}
		// Swapping the streams only after the handshake means all later send, receive and ASN.1
		// traffic is carried over TLS.
		inputStream = new BufferedInputStream(sslSocket.getInputStream());
		outputStream = new BufferedOutputStream(sslSocket.getOutputStream());
	}

	public final void close() {
		if (socket == null) return;
		// Wakes any authenticate thread in its smart-card waits so it re-checks its loop
		// conditions and deadlines.
		if (waitingForCerts) {
			synchronized (channelLock) {
				channelLock.notifyAll();
			}
			synchronized (authPackLock) {
				authPackLock.notifyAll();
			}
		}
		try {
			if (sslSocket == null) {
				socket.shutdownInput();
				socket.shutdownOutput();
			}
			else {
				// Forces the handshake flag so that a thread blocked in startTls is released
				// before the TLS socket goes away.
				if (!handshakeDone) handshakeCompleted(null);
				sslSocket.shutdownInput();
				sslSocket.shutdownOutput();
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
		}
		catch (Throwable e) {
		}
		finally {
			try {
				socket.close();
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
			socket = null;
			inputStream = null;
			outputStream = null;
			sslSocket = null;
		}
	}
	
	/**
	 * Requires startTls to have run, since sslSocket supplies the peer certificate. The key bytes
	 * bound into pubKeyAuth are the BIT STRING content of the certificate's SubjectPublicKeyInfo.
	 * If realm is non-empty, Kerberos is tried first: success returns early, and any Exception is
	 * logged and falls through to NTLM. An NTLM failure is rethrown as a CredSspException carrying
	 * server details.
	 */
	public final void authenticate(String realm, String domain, String username, String password, String workstation, boolean pwdIsPin) throws IOException, AuthException, CredSspException {
		Certificate cert = sslSocket.getSession().getPeerCertificates()[0];
		byte[] pubKey = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
		ASN1OutputStream asn1Output = new ASN1OutputStream(outputStream);
		ASN1InputStream asn1Input = new ASN1InputStream(inputStream);

		kerberosAuth = new CredSspClient(this);

		boolean doKerberos = realm != null && realm.length() > 0; // realmKDC is present only for kerberos authentication

		if (doKerberos) {
			try {
				LOG.log(Level.INFO, "Start Kerberos authentication, realm: " + realm);
				// An init failure is only logged here. The Kerberos block below retries init if
				// kerberos is still null.
				kerberosAuth.initKerberos(realm, domain, username, password, hostname, pwdIsPin);
			}catch (Exception e) {
				LOG.log(Level.SEVERE, "Failed to initialize Kerberos authentication: ", e);
			}

			if(pwdIsPin){
				// request smart card certificates from the client
				try {
					LOG.log(Level.INFO, "Requesting smart card certificates from client...");
					// A null payload with subtype 1 goes out as the 2-byte frame [1, 1].
					sendMessage((byte[]) null, (byte) 1);
				}
				catch (Exception e) {
					LOG.log(Level.SEVERE, "Kerberos auth failed", e);
				}

				// wait for the client to return the smart card login information (PIN and UPN)
				waitingForCerts = true;
				final long certsDeadline = System.currentTimeMillis() + 7*60*1000;
				while (!certsReceived && System.currentTimeMillis() < certsDeadline) 
				{
					synchronized (channelLock) 
					{
						try 
						{
							if (LOG.isLoggable(Level.FINE)) LOG.fine("==== Kerberos authentication thread is now waiting for certificates for 7 minutes...");
							// Each wait uses the time left before the deadline, with a floor of 1
							// ms, because wait(0) would block with no limit. Interrupts and early
							// wake-ups just loop back. If the deadline passes with no
							// certificates, the code goes on regardless.
							channelLock.wait(Math.max(1L, certsDeadline - System.currentTimeMillis()));
						} catch (InterruptedException ex) {}
					}
				}
				if (LOG.isLoggable(Level.FINE)) LOG.fine("==== Kerberos authentication thread is now resumed ...");

				// build the authPack and send it to the client
				long authPackWait = 3*60*1000;
				try {
					LOG.log(Level.INFO, "Building Kerberos authPack...");
					byte[] authPack = kerberosAuth.buildAuthPack();
					if(LOG.isLoggable(Level.FINE)) LOG.fine("==== AuthPack built as: " + Arrays.toString(authPack));
					sendMessage(authPack, (byte) 3);
				}
				catch (Exception e) {
					LOG.log(Level.SEVERE, "Kerberos auth failed", e);
					// A zero wait puts the deadline at now, so the authPack wait loop below is
					// skipped.
					authPackWait = 0; // nothing was sent, so no reply will come
				}

				// wait for the client to return the PA-PK-AS-REQ for the authPack sent to it
				final long authPackDeadline = System.currentTimeMillis() + authPackWait;
				while (!authPackReceived && System.currentTimeMillis() < authPackDeadline) 
				{
					synchronized (authPackLock) 
					{
						try 
						{
							if (LOG.isLoggable(Level.FINE)) LOG.fine("==== Kerberos authentication thread is now waiting for AuthPack for 3 minutes ...");
							authPackLock.wait(Math.max(1L, authPackDeadline - System.currentTimeMillis()));
						} catch (InterruptedException ex) {}
					}
				}
				waitingForCerts = false;
			}

			if (LOG.isLoggable(Level.FINE)) LOG.fine("==== Kerberos authentication thread is now resumed ...");

			try {
				LOG.log(Level.INFO, "Start Kerberos authentication, realm: " + realm);
				if (CredSspClient.LOG.isLoggable(Level.FINE)) CredSspClient.LOG.fine("==== executeKerberos(): realmKDC = " + realm + ", domain = " + domain + ", user = " + username + ", password = ****" + ", workstation = " + workstation + ", hostname = " + hostname + ", pwdIsPin = " + pwdIsPin + ", publicKey len = " + pubKey.length + "\n" + ByteUtils.toHexDump(pubKey));
				if (kerberosAuth.kerberos == null) {
					kerberosAuth.initKerberos(realm, domain, username, password, hostname, pwdIsPin);
				}
				KerberosManager kerberos = kerberosAuth.kerberos;
				// Uses the paPkAsReq stored by dataReceivedInChannel (subtype 4) before building
				// the AS request.
				kerberos.processPaPkAsReq(kerberos.paPkAsReq);
				kerberos.prepareAsRequest();
				kerberos.setReply((KerberosMessage) null);

				// AS exchange
				kerberosAuth.sendAsRequest(asn1Output);
				TsRequest asReply = CredSspClient.readTsRequest(asn1Input);
				// Each exchange expects exactly one nego token. Any other count throws, is caught
				// below, and the code falls through to NTLM.
				if (asReply.negoTokens.length != 1) {
					throw new RuntimeException("Kerberos authentication failed - Unexpected number of negotokens in CredSSP TSRequest for PaPk_AS_REP: " + asReply.negoTokens.length);
				}
				KerberosMessage asRep = kerberosAuth.kerberos.parseReply(asReply.negoTokens[0], true);
				kerberosAuth.kerberos.setReply(asRep);

				// AP exchange
				kerberosAuth.sendApRequest(asn1Output);
				TsRequest apReply = CredSspClient.readTsRequest(asn1Input);
				if (apReply.negoTokens.length != 1) {
					throw new RuntimeException("Kerberos authentication failed - Unexpected number of negotokens in CredSSP TSRequest for PaPk_AP_REP: " + apReply.negoTokens.length);
				}
				KerberosMessage apRep = kerberosAuth.kerberos.parseReply(apReply.negoTokens[0], false);

				// public key authentication
				byte[] clientNonce = new byte[32];
				new SecureRandom().nextBytes(clientNonce);
				kerberosAuth.sendPubKeyAuth(asn1Output, pubKey, apRep, clientNonce);
				TsRequest pubKeyReply = CredSspClient.readTsRequest(asn1Input);
				if (pubKeyReply.pubKeyAuth == null || pubKeyReply.pubKeyAuth.length == 0) {
					throw new RuntimeException("CSSP authentication failed - TLS public key missed.");
				}
				byte[] pubKeyAuth = pubKeyReply.pubKeyAuth;
				byte[] serverClientHash = CredSspClient.computePubKeyHash(pubKey, clientNonce, false);
				KerberosManager kerberosManager = kerberosAuth.kerberos;
				System.out.println("==== KerberosManager verifyPubKeyAuth() pubKeyAuth len = " + pubKeyAuth.length + "\n" + ByteUtils.toHexDump(pubKeyAuth));
				System.out.println("==== KerberosManager verifyPubKeyAuth() serverClientHash len = " + serverClientHash.length + "\n" + ByteUtils.toHexDump(serverClientHash));
				byte[] tokenHeader = Arrays.copyOfRange(pubKeyAuth, 0, 16);
				// rotation count taken from bytes 6 and 7 of the token header
				short rotation = (short) (((tokenHeader[6] & 0xff) << 8) + (tokenHeader[7] & 0xff));
				byte[] rotated = KerberosManager.rotate(Arrays.copyOfRange(pubKeyAuth, 16, pubKeyAuth.length), rotation, false);
				SessionKey sessionKey = kerberosManager.sessionKey;
				// Decrypts with the session key's cipher under the GSS_TOK_MIC key usage. The
				// first 32 bytes must equal the local hash, and the last 8 bytes hold the sequence
				// number.
				byte[] decrypted = CipherFactory.forType(EncryptionType.fromValue(sessionKey.keyType)).decrypt(rotated, sessionKey.keyValue, KeyUsage.GSS_TOK_MIC.getValue());
				if (!Arrays.equals(serverClientHash, Arrays.copyOfRange(decrypted, 0, 32))) {
					throw new KerberosException("Failed to verify the received TLS Public Key: unmatch server-client hash.");
				}
				long seqNumber = ByteUtils.bytesToLong(Arrays.copyOfRange(decrypted, decrypted.length - 8, decrypted.length));
				int apRepSeqNumber = kerberosManager.apRepSeqNumber;
				System.out.println("==== KerberosManager verifyPubKeyAuth() seqNumInApResp = " + apRepSeqNumber);
				// The received number must be one more than the AP-REP's, so an AP-REP sequence
				// number of 5 requires 6.
				if (apRepSeqNumber != seqNumber - 1L) {
					throw new KerberosException("Failed to verify the received TLS Public Key: incorrect sequence number: " + seqNumber);
				}

				// credentials
				if (pwdIsPin) {
					String pin = kerberosAuth.kerberos.userPin;
					CspDataDetail cspData = new CspDataDetail();
					TsRequest authInfoRequest = new TsRequest();
					authInfoRequest.version = 6;
					byte[] authInfo = new SmartCardCreds(pin, cspData).getEncoded();
					System.out.println("==== buildAuthInfo(): encodedAuthInfoBytes len = " + authInfo.length);
					authInfoRequest.authInfo = kerberosAuth.kerberos.wrapMessage(authInfo);
					CredSspClient.writeTsRequest(authInfoRequest, asn1Output);
					asn1Output.flush();
				} else {
					kerberosAuth.sendPasswordCredentials(asn1Output, domain, username, password);
				}
				if (CredSspClient.LOG.isLoggable(Level.FINE)) CredSspClient.LOG.fine("==== executeKerberos() completed");
				return;
			} catch (Exception e) {
				LOG.log(Level.SEVERE, "Kerberos auth failed", e);
			}
		}

		try {
			LOG.log(Level.INFO, "Start NTLM authentication...");
			kerberosAuth.authenticateNtlm(domain, username, password, pubKey, asn1Output, asn1Input, workstation);
		} catch (Exception ex) {
			CredSspException cx = new CredSspException(ex);
			// serverName comes from the Kerberos realm if Kerberos was set up, otherwise from the
			// NTLM target name. The domain falls back to the caller's domain when the server
			// supplied none.
			cx.serverName = kerberosAuth.kerberos != null ? kerberosAuth.kerberos.realm.toString() : kerberosAuth.ntlm != null ? kerberosAuth.ntlm.targetName : null;
			cx.domain = kerberosAuth.ntlm != null ? kerberosAuth.ntlm.serverDomain : null;
			cx.serverNonce = kerberosAuth.ntlm != null ? kerberosAuth.ntlm.serverNonce : null;
			if (cx.domain == null || cx.domain.length() == 0) cx.domain = domain;
			throw cx;
		}
	}

	/**
	 * Implementation of HandshakeCompletedListener.handshakeCompleted 
	 */
	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		// Ignores the event, which is null when close calls this method.
		synchronized (handshakeLock) {
			handshakeDone = true;
			handshakeLock.notifyAll();
		}
	}

	@Override
	public void dataReceivedInChannel(DataView data) throws KerberosException 
	{
		// Messages arriving before authenticate has created kerberosAuth are dropped without
		// reading the subtype.
		if(this.kerberosAuth == null){
			return;
		}

		int encMsgSubtype = data.getByte();
		System.out.println("==== socketLayer dataReceivedInChannel() received subType = " + encMsgSubtype);
		switch(encMsgSubtype)
		{
		case 2:

			if (this.kerberosAuth != null) {
				String pin = null;
				// Layout: a 32-bit little-endian length and an ASCII PIN, then the same for the
				// UPN. A zero length leaves that value null.
				int remaining = (int) data.getLittleEndian32();
				if(remaining > 0) {
					pin = data.getAsciiString(remaining);
				}
				
				String upn = null;
				remaining = (int) data.getLittleEndian32();
				if(remaining > 0) {
					upn = data.getAsciiString(remaining);
				}
				
				System.out.println("==== socketLayer dataReceivedInChannel() received userPin = " + (pin == null ? null : "****") + ", upn = " + upn);
				if (this.kerberosAuth.kerberos != null) {
					KerberosManager kerberos = this.kerberosAuth.kerberos;
					if (kerberos.smartCard) {
						if (!upn.contains("@")) {
							throw new KerberosException("Failed to parse received UPN: " + upn);
						}
						String[] parts = upn.split("@");
						kerberos.user = parts[0];
						kerberos.realm = new KerberosRealm(parts[1]);
						System.out.println("==== KerberosManager parseClientPrincipalName() user = " + kerberos.user + ", realm = " + kerberos.realm.toString());
						kerberos.clientPrincipal = kerberos.createPrincipalName(upn);
					}
				}
				if (this.kerberosAuth.kerberos != null && this.kerberosAuth.kerberos.smartCard) {
					this.kerberosAuth.kerberos.userPin = pin;
				}
			}
			// The flag is set even when no KerberosManager exists, so the waiting authenticate
			// thread still goes on.
			synchronized (channelLock) {
				certsReceived = true;
				channelLock.notifyAll();
			}
			break;
		case 4:
			if (this.kerberosAuth != null) {
				// A 32-bit little-endian length followed by that many PaPkAsReq bytes. These are
				// stored only if a KerberosManager exists, but the flag is set either way.
				byte[] paPkAsReq = data.getBytes((int) data.getLittleEndian32());
				if (this.kerberosAuth.kerberos != null) {
					this.kerberosAuth.kerberos.paPkAsReq = paPkAsReq;
				}
				System.out.println("==== dataReceivedInChannel() PaPkAsReq received: " + Arrays.toString(paPkAsReq));
			}
			synchronized (authPackLock) {
				authPackReceived = true;
				authPackLock.notifyAll();
			}
			break;
		case 6:
			this.kerberosAuth.processChannelData(data);
			break;
		default:
			LOG.severe("Unknown callback message sub-type \"" + encMsgSubtype + "\" received in smartcard channel");
		}

		// Runs after every subtype, including unknown ones, waking one thread waiting on this
		// object's monitor.
		synchronized (this) 
		{
			this.notify();
		}

	}

	@Override
	public final void sendMessage(byte[] data, byte subType) throws IOException {	
		// The frame is 2 + data.length bytes: type 1, then subType, then the payload. For example,
		// a 10-byte authPack sent with subtype 3 becomes 12 bytes. With no dataChannel, the
		// message is dropped.
		if(dataChannel != null){
			int encDataLen = 2;
			if(data != null) encDataLen += data.length;
			DataView encData = new DataView(encDataLen);
			encData.setByte((byte)0x1); //msg type
			encData.setByte(subType);
			if(data != null) encData.setBytes(data);
			encData.markEnd();
			dataChannel.sendData(encData);
		}
	}
}
