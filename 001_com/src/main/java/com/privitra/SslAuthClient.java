/*
 * Opens a TCP connection to one of several servers, layers TLS over it, and then authenticates
 * over CredSSP-style TsRequest messages, first trying Kerberos (optionally with smart card data)
 * and falling back to NTLM. The caller must call connect, then startTls, then authenticate, since
 * authenticate reads the peer certificate from the TLS session. Smart card Kerberos runs on the
 * authenticating thread, which sends commands through the channel sender and then waits on shared
 * locks and volatile flags. Those flags are set by dataReceivedInForwardDVC when replies arrive on
 * another thread. dataReceivedInDynamicChannelManager routes crypto requests from the channel
 * layer to the Kerberos context.
 */
package com.privitra;

import com.privitra.auth.Identify;
import com.privitra.network.SSLFactoryInstance;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

public class SslAuthClient implements ChannelCallback, ChannelListener, HandshakeCompletedListener {
	
	public Socket socket;
	private boolean client;
	private SSLSocket sslSocket;
	private static final Logger LOGGER = Logger.getLogger(SslAuthClient.class.getName());
	/**
	 * Shared by all instances; created only by a client-mode constructor, and read only in client
	 * mode, so server-mode instances never touch it while it is null.
	 */
	private static SecureRandom random;
	public String[] cipherSuites;
	private Object handshakeLock;
	/**
	 * Set by handshakeCompleted, either from the TLS listener or from disconnect, and read in
	 * startTls's wait loop without holding handshakeLock, hence volatile.
	 */
	private volatile boolean done;
	private CredSspContext credSsp;
	private Object kerberosLock;
	private volatile boolean certsReceived;
	/**
	 * True only while authenticate is inside the smart card waits, so that disconnect knows there
	 * may be threads parked on kerberosLock or authPackLock.
	 */
	private volatile boolean kerberosWaiting;
	private Object authPackLock;
	private volatile boolean authPackReceived;
	private String domain;
	private String host;
	private DataSenderInterface channel;
	public Identify identifier;
	private BufferedInputStream inputStream;
	private BufferedOutputStream outputStream;
	
	public SslAuthClient(boolean client, DataSenderInterface channelSender, String domain) {
		this.handshakeLock = new Object();
		this.kerberosLock = new Object();
		this.certsReceived = false;
		this.kerberosWaiting = false;
		this.authPackLock = new Object();
		this.authPackReceived = false;
		this.socket = null;
		this.inputStream = null;
		this.outputStream = null;
		this.client = client;
		this.channel = channelSender;
		this.domain = domain;
		// The random generator is only needed for client-mode server selection in connectToServer.
		if (client && SslAuthClient.random == null) {
			SslAuthClient.random = new SecureRandom();
		}
	}
	
	// Tries the servers in turn (picked at random in client mode) until a connection succeeds.
	private ServerAddress connectToServer(final ServerAddress[] servers, String localAddr) throws IOException {
		// Makes at most servers.length attempts and rethrows the IOException of the final attempt.
		// In client mode each attempt draws a fresh random index, so one address may be tried more
		// than once and another not at all. An empty array skips the loop and ends with an
		// ArrayIndexOutOfBoundsException at servers[0].
		boolean last = false;
		int server = 0;
		int index = 0;
		final int count = servers.length;
		while (server < count) {
			if (server == count - 1) {
				last = true;
			}
			try {
				index = this.client ? SslAuthClient.random.nextInt(count) : server;
				// A socket passed to connect is used for the first attempt; after any failed
				// attempt it is closed and nulled, so later attempts use a new Socket.
				if (this.socket == null) {
					this.socket = new Socket();
				}
				this.socket.setTcpNoDelay(true);
				this.socket.setKeepAlive(true);
				// Linger of 5 seconds makes close block briefly to flush unsent data instead of
				// dropping it.
				this.socket.setSoLinger(true, 5);
				if (localAddr != null) {
					final int pos = localAddr.indexOf(58);
					int port = 0;
					if (pos > 0) {
						port = Integer.parseInt(localAddr.substring(pos + 1));
						localAddr = localAddr.substring(0, pos);
					}
					try {
						if (SslAuthClient.LOGGER.isLoggable(Level.FINE)) {
							SslAuthClient.LOGGER.fine("Binding to local address:" + localAddr + " port:" + port);
						}
						this.socket.bind(new InetSocketAddress(localAddr, port));
					}
					catch (Throwable exc) {
						SslAuthClient.LOGGER.log(Level.SEVERE, "Failed to bind local address:" + localAddr + " port:" + port);
					}
				}
				if (SslAuthClient.LOGGER.isLoggable(Level.FINE)) {
					SslAuthClient.LOGGER.fine("Socket connect " + server + ", server:" + servers[index].host + " port:" + servers[index].port);
				}
				// Connect timeout is 300000 ms, five minutes; setSoTimeout(0) afterwards makes
				// reads block with no timeout.
				this.socket.connect(new InetSocketAddress(servers[index].host, servers[index].port), 300000);
				this.socket.setSoTimeout(0);
				// The chosen host is kept for the TLS SNI/host argument, hostname verification and
				// the Kerberos service name.
				this.host = servers[index].host;
			}
			catch (IOException ioexc) {
				SslAuthClient.LOGGER.info("Failed to connect to the target");
				if (last) {
					throw ioexc;
				}
				try { this.socket.close(); } catch (IOException closeExc) {}
				this.socket = null;
				++server;
				continue;
			}
			break;
		}
		return servers[index];
	}
	
	public final ServerAddress connect(final ServerAddress[] servers, final String localAddr, final Socket sock) throws IOException, AuthException, CryptoException {
		// May be null, in which case connectToServer creates the socket; the plain streams set
		// here are replaced by TLS streams in startTls.
		this.socket = sock;
		final ServerAddress server = this.connectToServer(servers, localAddr);
		this.inputStream = new BufferedInputStream(this.socket.getInputStream());
		this.outputStream = new BufferedOutputStream(this.socket.getOutputStream());
		return server;
	}
	
	public final synchronized void send(final DataView data) throws IOException {
		// When not connected the call silently does nothing rather than failing.
		if (this.socket != null && this.outputStream != null) {
			if (data.getEnd() > 0) {
				data.sendFully(this.outputStream);
			}
			else {
				throw new IOException("No end position!");
			}
		}
	}
	
	public final void receive(final DataView data, final int size) throws IOException {
		data.readFully(this.inputStream, size);
		// The end mark is placed size bytes past whatever position the view reports after
		// readFully.
		data.markEnd(data.getPosition() + size);
	}
	
	public final void receiveFully(final byte[] data) throws IOException {
		DataView.readFully(this.inputStream, data, 0, data.length);
	}
	
	public final int receiveByte() throws IOException {
		final int b;
		// Returns 0 to 255; end of stream becomes EOFException instead of the -1 that read()
		// gives.
		if ((b = this.inputStream.read()) >= 0) {
			return b;
		}
		throw new EOFException();
	}
	
	public final void startTls(final boolean cert) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		// With cert true the platform default factory is used and the hostname is checked after
		// the handshake; otherwise SSLFactoryInstance supplies the factory and no hostname check
		// is done. autoClose true means closing the SSL socket also closes the underlying TCP
		// socket.
		this.sslSocket = (SSLSocket)(cert ? (SSLSocketFactory)SSLSocketFactory.getDefault() : SSLFactoryInstance.get()).createSocket(this.socket, this.host, this.socket.getPort(), true);
		if (this.cipherSuites != null) {
			try {
				// If the requested suites are rejected, the error is printed and the handshake
				// proceeds with the factory's enabled suites.
				this.sslSocket.setEnabledCipherSuites(this.cipherSuites);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		this.sslSocket.addHandshakeCompletedListener(this);
		if (SslAuthClient.LOGGER.isLoggable(Level.FINE)) {
			SslAuthClient.LOGGER.fine("TLS handshake, server:" + this.sslSocket.getInetAddress().toString() + "CipherSuites: " + Arrays.toString(this.sslSocket.getEnabledCipherSuites()));
		}
		this.sslSocket.startHandshake();
		// The listener may run on another thread, so the loop waits on handshakeLock in 7-second
		// slices and re-checks done after each wake-up or timeout.
		while (!this.done) {
			synchronized (this.handshakeLock) {
				try {
					this.handshakeLock.wait(7000L);
				}
				catch (InterruptedException ex) {}
			}
		}
		if (SslAuthClient.LOGGER.isLoggable(Level.FINE)) {
			SslAuthClient.LOGGER.fine("TLS handshake finished, server:" + this.sslSocket.getInetAddress().toString() + " cipher suite:" + this.sslSocket.getSession().getCipherSuite() + " protocol: " + this.sslSocket.getSession().getProtocol());
		}
		if (cert) {
			// The first peer certificate is the server's own leaf certificate;
			// DefaultHostnameVerifier throws an SSLException, an IOException, when this.host does
			// not match it.
			final X509Certificate x509 = (X509Certificate)this.sslSocket.getSession().getPeerCertificates()[0];
			final DefaultHostnameVerifier defaultHostnameVerifier = new DefaultHostnameVerifier();
			defaultHostnameVerifier.verify(this.host, x509);
		}
		// From here on all reads and writes go through TLS; the plain streams from connect are no
		// longer used.
		this.inputStream = new BufferedInputStream(this.sslSocket.getInputStream());
		this.outputStream = new BufferedOutputStream(this.sslSocket.getOutputStream());
	}
	
	public final void disconnect() {
		if (this.socket == null) {
			return;
		}
		// notifyAll only makes the waiting thread re-check its flag and deadline; it keeps waiting
		// until the flag is set or the deadline passes.
		if (this.kerberosWaiting) {
			synchronized (this.kerberosLock) {
				this.kerberosLock.notifyAll();
			}
			synchronized (this.authPackLock) {
				this.authPackLock.notifyAll();
			}
		}
		try {
			if (this.sslSocket == null) {
				this.socket.shutdownInput();
				this.socket.shutdownOutput();
			}
			else {
				// Releases any thread still in startTls's wait loop before the SSL socket is shut
				// down.
				if (!this.done) {
					this.handshakeCompleted(null);
				}
				this.sslSocket.shutdownInput();
				this.sslSocket.shutdownOutput();
			}
			if (this.inputStream != null) {
				this.inputStream.close();
				this.inputStream = null;
			}
			if (this.outputStream != null) {
				this.outputStream.close();
				this.outputStream = null;
			}
		}
		catch (Throwable exc) {
			// The finally block still runs after this return, so the socket is closed and every
			// connection field is nulled on both success and failure.
			return;
		}
		finally {
			try {
				this.socket.close();
			}
			catch (Throwable exc2) {
				exc2.printStackTrace();
			}
			this.socket = null;
			this.sslSocket = null;
			this.inputStream = null;
			this.outputStream = null;
		}
	}
	
	public final void authenticate(final String realm, final String accountDomain, final HashMap<String, List<InetSocketAddress>> kdcProxy, final String account, final String pwd, final String workstation, final boolean useSmartcard, final boolean delegate, final boolean cmrReq) throws IOException, AuthException, CredentialRequiredException {
		// Requires a completed startTls, because the key is read from the TLS session and becomes
		// the value both sides prove knowledge of.
		final byte[] publicKey = this.getServerPublicKey();
		final DataWriter out = new DataWriter(this.outputStream);
		final DataReader in = new DataReader(this.inputStream);
		this.credSsp = new CredSspContext(this);
		// Kerberos is tried when a realm is given or a non-empty KDC proxy map is supplied;
		// otherwise control goes straight to NTLM.
		final boolean authKerberos = (realm != null && realm.length() > 0) || (kdcProxy != null && !kdcProxy.isEmpty());
		if (authKerberos) {
			try {
				SslAuthClient.LOGGER.log(Level.INFO, "Start Kerberos authentication...");
				this.credSsp.initKerberos(realm, accountDomain, kdcProxy, account, pwd, this.host, useSmartcard, delegate, cmrReq);
			}
			catch (Exception exc) {
				SslAuthClient.LOGGER.log(Level.SEVERE, "Failed to initialize Kerberos authentication: ", exc);
			}
			if (useSmartcard) {
				try {
					SslAuthClient.LOGGER.log(Level.INFO, "Requesting smart card certificates from client...");
					// Command 1 with no payload goes through sendCommand. The reply arrives as
					// callback type 2, which sets certsReceived.
					this.sendCommand(null, (byte)1);
				}
				catch (Exception exc) {
					SslAuthClient.LOGGER.log(Level.SEVERE, "Kerberos auth failed", exc);
				}
				this.kerberosWaiting = true;
				final long certsDeadline = System.currentTimeMillis() + 300000L;
				while (!this.certsReceived && System.currentTimeMillis() < certsDeadline) {
					synchronized (this.kerberosLock) {
						try {
							if (SslAuthClient.LOGGER.isLoggable(Level.FINE)) {
								SslAuthClient.LOGGER.fine("Kerberos authentication thread is now waiting for certificates for 7 minutes...");
							}
							// Math.max(1, ...) avoids wait(0), which would block with no timeout
							// once the remaining time rounds to zero. The overall wait is capped
							// at 300000 ms.
							this.kerberosLock.wait(Math.max(1L, certsDeadline - System.currentTimeMillis()));
						}
						catch (InterruptedException ex) {}
					}
				}
				if (SslAuthClient.LOGGER.isLoggable(Level.FINE)) {
					SslAuthClient.LOGGER.fine("==== Kerberos authentication thread is now resumed ...");
				}
				long authPackWait = 30000L;
				try {
					SslAuthClient.LOGGER.log(Level.INFO, "Building Kerberos authPack...");
					final byte[] authPack = this.credSsp.buildAuthPack();
					if (SslAuthClient.LOGGER.isLoggable(Level.FINE)) {
						SslAuthClient.LOGGER.fine("AuthPack built as: " + Arrays.toString(authPack));
					}
					this.sendCommand(authPack, (byte)3);
				}
				catch (Exception exc) {
					SslAuthClient.LOGGER.log(Level.SEVERE, "Kerberos auth failed", exc);
					authPackWait = 0L; // nothing was sent, so no reply will come
				}
				// With authPackWait at 30000 ms the loop waits up to 30 seconds for callback type
				// 4; with 0 the loop body never runs.
				final long authPackDeadline = System.currentTimeMillis() + authPackWait;
				while (!this.authPackReceived && System.currentTimeMillis() < authPackDeadline) {
					synchronized (this.authPackLock) {
						try {
							if (SslAuthClient.LOGGER.isLoggable(Level.FINE)) {
								SslAuthClient.LOGGER.fine("Kerberos authentication thread is now waiting for AuthPack for 3 minutes ...");
							}
							this.authPackLock.wait(Math.max(1L, authPackDeadline - System.currentTimeMillis()));
						}
						catch (InterruptedException ex2) {}
					}
				}
				this.kerberosWaiting = false;
			}
			if (SslAuthClient.LOGGER.isLoggable(Level.FINE)) {
				SslAuthClient.LOGGER.fine("Kerberos authentication thread is now resumed ...");
			}
			try {
				this.credSsp.runKerberos(realm, accountDomain, kdcProxy, account, pwd, publicKey, out, in, workstation, this.host, useSmartcard, delegate, this.domain, cmrReq);
				// A successful Kerberos run ends authentication here; any exception falls through
				// to the NTLM path below.
				return;
			}
			catch (Exception exc) {
				SslAuthClient.LOGGER.log(Level.SEVERE, "Kerberos auth failed", exc);
			}
		}
		try {
			if (SslAuthClient.LOGGER.isLoggable(Level.FINE)) {
				SslAuthClient.LOGGER.fine("Start NTLM authentication...");
			}
			final CredSspContext context = this.credSsp;
			context.ntlm = new NtlmContext(accountDomain, account, pwd, workstation);
			final TsRequest negotiate = new TsRequest();
			negotiate.version = 6;
			// The first TsRequest carries only the negotiate token; the server's reply must carry
			// exactly one token, its challenge.
			negotiate.negoTokens = new NegoData(new byte[1][]);
			final byte[] negotiateMessage = NtlmContext.createNegotiateMessage();
			negotiate.negoTokens.tokens[0] = negotiateMessage;
			negotiate.authInfo = null;
			negotiate.pubKeyAuth = null;
			negotiate.write(out);
			out.stream.flush();
			CredSspContext.LOGGER.fine("writeNtlmNegociate");
			context.serverRequest = new TsRequest();
			context.serverRequest.read(in);
			CredSspContext.LOGGER.fine("readNtlmChallenge, versoin:" + context.serverRequest.version);
			// The negotiated version is only ever raised here, and it decides which public-key
			// proof is sent and checked below.
			if (context.serverRequest.version > context.version) {
				context.version = context.serverRequest.version;
			}
			if (context.serverRequest.negoTokens.tokens.length != 1) {
				throw new RuntimeException("Unexpected number of negotokens in CredSSP TSRequest: " + context.serverRequest.negoTokens.tokens.length);
			}
			final TsRequest authenticate = new TsRequest();
			authenticate.version = 6;
			authenticate.negoTokens = new NegoData(new byte[1][]);
			authenticate.negoTokens.tokens[0] = context.ntlm.createAuthenticateMessage(context.serverRequest.negoTokens.tokens[0], negotiateMessage);
			authenticate.authInfo = null;
			// Sealed data layout: 16-byte signature followed by the encrypted payload
			if (context.version < 5) {
				// For a public key of n bytes the array is n + 16: bytes 0 to 15 hold the
				// signature and bytes 16 onward the encrypted key.
				authenticate.pubKeyAuth = new byte[publicKey.length + 16];
				context.ntlm.encrypt(publicKey, authenticate.pubKeyAuth, publicKey.length);
				System.arraycopy(context.ntlm.sign(publicKey, publicKey.length), 0, authenticate.pubKeyAuth, 0, 16);
			}
			else {
				// From version 5 on, the proof is a SHA-256 hash over the magic constant, a fresh
				// 32-byte nonce and the public key. Its 32 bytes give a 48-byte pubKeyAuth: a
				// 16-byte signature, then 32 encrypted bytes.
				final SecureRandom nonceRandom = new SecureRandom();
				final byte[] nonce = new byte[32];
				nonceRandom.nextBytes(nonce);
				authenticate.clientNonce = nonce;
				context.digest = MessageDigest.getInstance("SHA-256");
				context.digest.update(CredSspContext.clientServerMagic);
				context.digest.update(nonce);
				context.digest.update(publicKey);
				final byte[] hash = context.digest.digest();
				// The digest object is kept in the context and reused below for the server's hash,
				// so it must be reset here.
				context.digest.reset();
				final int length = hash.length;
				authenticate.pubKeyAuth = new byte[length + 16];
				context.ntlm.encrypt(hash, authenticate.pubKeyAuth, length);
				System.arraycopy(context.ntlm.sign(hash, length), 0, authenticate.pubKeyAuth, 0, 16);
			}
			authenticate.write(out);
			out.stream.flush();
			final byte[] clientNonce = authenticate.clientNonce;
			CredSspContext.LOGGER.fine("writeAuthenticatoin");
			final TsRequest response = new TsRequest();
			try {
				response.read(in);
				if (response.errorCode > 0) {
					CredSspContext.LOGGER.severe("PublicKeyRequest, error code: " + response.errorCode);
					// AuthException is not an IOException, so it skips the handler below and
					// reaches the outer catch, which turns it into a CredentialRequiredException
					// like every other failure on this path.
					throw new AuthException("CredSSP auth error:" + response.errorCode);
				}
			}
			catch (IOException exc) {
				CredSspContext.LOGGER.log(Level.SEVERE, "AuthResp, error: " + response.errorCode, exc);
				throw new AuthException(exc.getMessage() + "\r\nWrong credentials for NLA");
			}
			if (response.pubKeyAuth == null) {
				throw new RuntimeException("PubKeyAuth expected in TsRequest. error:" + response.errorCode);
			}
			// Decrypts the payload in place after the 16-byte signature, then checks the signature
			// over the decrypted bytes.
			context.ntlm.serverCipher.process(response.pubKeyAuth, 16, response.pubKeyAuth.length - 16, response.pubKeyAuth, 16);
			context.ntlm.verify(response.pubKeyAuth, response.pubKeyAuth.length - 16, response.pubKeyAuth);
			final byte[] serverKey = new byte[response.pubKeyAuth.length - 16];
			System.arraycopy(response.pubKeyAuth, 16, serverKey, 0, serverKey.length);
			if (context.version < 5) {
				// Before version 5 the server must echo the key with its first byte raised by one;
				// for example, a key starting 0x30 must come back starting 0x31 to pass after the
				// decrement.
				serverKey[0]--;
				if (!Arrays.equals(publicKey, serverKey)) {
					throw new AuthException("Invalid public key from the server");
				}
			}
			else {
				// The server hash uses the other magic constant with the same client nonce, so a
				// reply made for a different nonce or key fails the comparison.
				context.digest.update(CredSspContext.serverClientMagic);
				context.digest.update(clientNonce);
				context.digest.update(publicKey);
				if (!Arrays.equals(context.digest.digest(), serverKey)) {
					throw new AuthException("Invalid SeverClientHash, probaby man in the middle attack.");
				}
			}
			final byte[] credentials = new PasswordCredentials(accountDomain, account, pwd).encode();
			final TsRequest credRequest = new TsRequest();
			credRequest.version = 6;
			// Credentials use the same 16-byte signature plus encrypted payload layout; no reply
			// is read after they are sent.
			credRequest.authInfo = new byte[credentials.length + 16];
			context.ntlm.encrypt(credentials, credRequest.authInfo, credentials.length);
			System.arraycopy(context.ntlm.sign(credentials, credentials.length), 0, credRequest.authInfo, 0, 16);
			credRequest.write(out);
			out.stream.flush();
			CredSspContext.LOGGER.fine("NTLM auth finished");
			return;
		}
		catch (Exception exc) {
			SslAuthClient.LOGGER.log(Level.SEVERE, "NTLM Auth", exc);
			final CredentialRequiredException crex = new CredentialRequiredException(exc);
			// The realm comes from Kerberos when that context exists, else from the NTLM domain.
			// An empty or missing user falls back to accountDomain so the caller has something to
			// prompt with.
			crex.realm = ((this.credSsp.kerberos != null) ? this.credSsp.kerberos.realm.toString() : ((this.credSsp.ntlm != null) ? this.credSsp.ntlm.domain : null));
			crex.user = ((this.credSsp.ntlm != null) ? this.credSsp.ntlm.user : null);
			crex.workstation = ((this.credSsp.ntlm != null) ? this.credSsp.ntlm.workstation : null);
			if (crex.user == null || crex.user.length() == 0) {
				crex.user = accountDomain;
			}
			throw crex;
		}
	}
	
	private byte[] getServerPublicKey() throws IOException, AuthException {
		// The identifier, when set, receives the first CN of the subject (null if there is none),
		// the issuer name, the validity dates and a SHA-1 thumbprint of the DER encoding. The
		// thumbprint is null if hashing fails.
		final X509Certificate serverX509 = (X509Certificate)this.sslSocket.getSession().getPeerCertificates()[0];
		if (this.identifier != null) {
			try {
				final String issuerName = serverX509.getIssuerX500Principal().getName();
				final String subjectName = serverX509.getSubjectX500Principal().getName();
				final LdapName ln = new LdapName(subjectName);
				String hostName = null;
				for (final Rdn rdn : ln.getRdns()) {
					if ("CN".equalsIgnoreCase(rdn.getType())) {
						hostName = rdn.getValue().toString();
						break;
					}
				}
				byte[] thumbprint = null;
				try {
					final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
					sha1.update(serverX509.getEncoded());
					thumbprint = sha1.digest();
				}
				catch (Exception exc) {
					SslAuthClient.LOGGER.log(Level.WARNING, "VerifyCert", exc);
				}
				this.identifier.identify(hostName, issuerName, serverX509.getNotBefore(), serverX509.getNotAfter(), thumbprint, "SHA-1");
			}
			catch (InvalidNameException nex) {
				throw new AuthException(nex);
			}
		}
		// getEncoded yields the X.509 SubjectPublicKeyInfo; PublicKeyEncoder parses it, and its
		// publicKey field is what both CredSSP proofs cover.
		final byte[] pubKey = serverX509.getPublicKey().getEncoded();
		final PublicKeyEncoder pubKeyEnc = new PublicKeyEncoder();
		pubKeyEnc.read(new DataReader(pubKey));
		return pubKeyEnc.publicKey;
	}
	
	@Override
	public void handshakeCompleted(final HandshakeCompletedEvent event) {
		// The event is never read, which lets disconnect pass null to release a waiter.
		synchronized (this.handshakeLock) {
			this.done = true;
			this.handshakeLock.notifyAll();
		}
	}
	
	@Override
	public void dataReceivedInForwardDVC(final DataView data) throws ForwardException {
		// Messages arriving before authenticate has created the context are dropped; the first
		// byte selects the message type.
		if (this.credSsp == null) {
			return;
		}
		final int type = data.getByte();
		switch (type) {
			case 2: {
				if (this.credSsp != null) {
					String pin = null;
					String upn = null;
					// Each string is prefixed by a little-endian 32-bit length; a length of zero
					// or less leaves the value null.
					int len = (int)data.getLittleEndian32();
					if (len > 0) {
						pin = data.getAsciiString(len);
					}
					len = (int)data.getLittleEndian32();
					if (len > 0) {
						upn = data.getAsciiString(len);
					}
					if (this.credSsp.kerberos != null && this.credSsp.kerberos.upnEnabled) {
						if (!upn.contains("@")) {
							throw new ForwardException("Failed to parse received UPN: " + upn);
						}
						final String[] parts = upn.split("@");
						this.credSsp.kerberos.userName = parts[0];
						this.credSsp.kerberos.realm = new RealmName(parts[1]);
						this.credSsp.kerberos.clientPrincipal = this.credSsp.kerberos.toPrincipal(upn);
					}
					if (this.credSsp.kerberos != null && this.credSsp.kerberos.upnEnabled) {
						this.credSsp.kerberos.userPin = pin;
					}
				}
				// Setting the flag and notifying under kerberosLock wakes authenticate's
				// certificate wait; the break inside the block leaves the switch.
				synchronized (this.kerberosLock) {
					this.certsReceived = true;
					this.kerberosLock.notifyAll();
					break;
				}
			}
			case 4: {
				if (this.credSsp != null) {
					// The auth pack is a length-prefixed byte block. The flag below is set even
					// when there is no Kerberos context, so authenticate still stops waiting.
					final byte[] authPackData = data.getBytes((int)data.getLittleEndian32());
					if (this.credSsp.kerberos != null) {
						this.credSsp.kerberos.authPack = authPackData;
					}
				}
				synchronized (this.authPackLock) {
					this.authPackReceived = true;
					this.authPackLock.notifyAll();
					break;
				}
			}
			case 6: {
				if (this.credSsp.kerberos != null) {
					final ReplyKeyPack replyKeyPack = new ReplyKeyPack();
					try {
						// The remaining bytes are read as a sequence of tagged fields. Tag 0 holds
						// the reply key; tag 1 holds a checksum whose inner tag 0 is its type and
						// tag 1 its octets. Other tags are skipped.
						final Enumeration elements = ((SequenceReader)SequenceReader.of(data.getAvailableBytes())).objects();
						while (elements.hasMoreElements()) {
							final TaggedNode tagged = TagReader.of(elements.nextElement());
							switch (tagged.tagNo) {
								case 0: {
									final SequenceNode keySequence = SequenceReader.of(tagged);
									replyKeyPack.replyKey = new ConnectionInfo();
									replyKeyPack.replyKey.decode(keySequence);
									break;
								}
								case 1: {
									final SequenceNode checksumSequence = SequenceReader.of(tagged);
									replyKeyPack.asChecksum = new KeyChecksum();
									final KeyChecksum checksum = replyKeyPack.asChecksum;
									final Enumeration fields = checksumSequence.objects();
									while (fields.hasMoreElements()) {
										final Enumeration entries = SequenceReader.of(fields.nextElement()).objects();
										while (entries.hasMoreElements()) {
											final TaggedNode entry = TagReader.of(entries.nextElement());
											switch (entry.tagNo) {
												case 0:
													checksum.type = IntegerNode.of(entry).value().intValue();
													break;
												case 1:
													checksum.value = ((OctetNode)OctetReader.of(entry)).octets;
													break;
												default:
													break;
											}
										}
									}
									break;
								}
								default:
									break;
							}
						}
					}
					catch (Exception exc) {
						System.out.println("==== replyKeyPackReceived() failed to decode replyKeyPack data...");
						// On a decode failure replyKeyReceived is not set and no waiter on
						// replyKeyLock is notified by this message.
						return;
					}
					this.credSsp.kerberos.replyKey = replyKeyPack.replyKey;
					synchronized (this.credSsp.kerberos.replyKeyLock) {
						this.credSsp.kerberos.replyKeyReceived = true;
						this.credSsp.kerberos.replyKeyLock.notifyAll();
					}
				}
				break;
			}
			default: {
				SslAuthClient.LOGGER.severe("Unknown callback message sub-type \"" + type + "\" received in smartcard channel");
				break;
			}
		}
	}
	
	@Override
	public final void sendCommand(final byte[] data, final byte command) throws IOException {
		if (this.channel != null) {
			// Frame layout is a 1 byte, the command byte, then the payload; for example, 10
			// payload bytes give a 12-byte view. Without a channel nothing is sent, and
			// authenticate's waits run to their deadlines.
			final int len = (data == null) ? 2 : (data.length + 2);
			final DataView dv = new DataView(len);
			dv.setByte(1);
			dv.setByte(command);
			if (data != null) {
				dv.setBytes(data);
			}
			dv.markEnd();
			this.channel.sendData(dv);
		}
	}
	
	@Override
	public byte[] dataReceivedInDynamicChannelManager(final byte[] data, final ChannelContext ctx, final ConnectionInfo info, final ChannelKey key, final ChannelTag tag) throws ForwardException {
		if (this.credSsp == null) {
			return null;
		}
		// Each context value maps to one Kerberos crypto operation. Null is returned when there is
		// no Kerberos context, except for payload unwrapping, which goes to the CredSSP context.
		switch (ctx) {
			case RG_CB_OPT_ENC_PAYLOAD: {
				return (this.credSsp.kerberos != null) ? this.credSsp.kerberos.encryptPayload(data) : null;
			}
			case RG_CB_OPT_DEC_PAYLOAD: {
				return this.credSsp.unwrapPayload(data);
			}
			case RG_CB_OPT_VALID_ENCED_KEY: {
				return (this.credSsp.kerberos != null) ? this.credSsp.kerberos.decryptPayload(data) : null;
			}
			case RG_CB_OPT_COMP_TGS_CHSUM: {
				return (this.credSsp.kerberos != null) ? this.credSsp.kerberos.computeChecksum(data, info, tag) : null;
			}
			case RG_CB_OPT_ENC_DATA_WITH_KEY: {
				return (this.credSsp.kerberos != null) ? this.credSsp.kerberos.encryptWithKey(data, info, key) : null;
			}
			case RG_CB_OPT_DEC_DATA_WITH_KEY: {
				return (this.credSsp.kerberos != null) ? this.credSsp.kerberos.decryptWithKey(data, info, key) : null;
			}
			case RG_CB_OPT_ENC_DATA_WITH_SHARED_KEY: {
				// The shared-key variants use the Kerberos session key bytes in place of keys
				// taken from the connection info.
				return (this.credSsp.kerberos != null) ? this.credSsp.kerberos.encryptWithKey(data, this.credSsp.kerberos.session.keyInfo.keyBytes, key) : null;
			}
			case RG_CB_OPT_DEC_DATA_WITH_SHARED_KEY: {
				return (this.credSsp.kerberos != null) ? this.credSsp.kerberos.decryptWithKey(data, this.credSsp.kerberos.session.keyInfo.keyBytes, key) : null;
			}
			default: {
				return null;
			}
		}
	}
}
