/*
 * Holds one client connection and the buffered streams over it. connect opens a TCP socket to an
 * entry of an endpoint list, and send, receive, readFully and readByte then use the shared input
 * and output fields. startTls layers an SSLSocket over that socket, waits until handshakeCompleted
 * reports the handshake, and swaps input and output for the TLS streams. authenticateCredSsp reads
 * the server key from that TLS session, so it needs startTls first.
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
import java.security.PublicKey;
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

import net.renvatec.utils.DataView;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DLSequence;

public class SocketTransport implements HandshakeCompletedListener {

	private static final Logger logger = Logger.getLogger(SocketTransport.class.getName());

	public Socket socket = null;
	private BufferedInputStream input = null;
	private BufferedOutputStream output = null;
	private boolean randomize;
	private SSLSocket sslSocket;
	/**
	 * Shared by all instances; the first instance built with randomize true creates it, and it is
	 * read only when randomize is set.
	 */
	private static Random random;
	private Object handshakeLock = new Object();
	/**
	 * Set by handshakeCompleted under handshakeLock; startTls waits on that lock until it is true.
	 */
	private volatile boolean handshakeDone;
	private String serverName;

	public SocketTransport(boolean randomize) {
		this.randomize = randomize;
		if (randomize && random == null) {
			random = new Random();
		}
	}

	/**
	 * Makes endpoints.length attempts and returns the endpoint that connected; only the last
	 * attempt's IOException is rethrown. With randomize each attempt draws a random index, so one
	 * endpoint may be tried twice and another never. An empty array skips the loop and fails on
	 * endpoints[0].
	 */
	public final ServerEndpoint connect(ServerEndpoint[] endpoints, String bindAddress) throws IOException {
		int counter = 0;
		int index = 0;
		int len = endpoints.length;
		boolean last = false;
		for (; counter < len; counter++) {
			if (counter == len - 1) {
				last = true;
			}
			try {
				index = randomize ? random.nextInt(len) : counter;
				socket = new Socket();
				socket.setTcpNoDelay(true);
				socket.setKeepAlive(true);
				socket.setSoLinger(true, 5);
				if (bindAddress != null) {
					int colon = bindAddress.indexOf(':');
					int bindPort = 0;
					if (colon > 0) {
						bindPort = Integer.parseInt(bindAddress.substring(colon + 1));
						// bindAddress keeps only its host from here on, so for "host:4000" the
						// first attempt binds port 4000 and any later attempt finds no colon and
						// binds port 0, letting the system pick.
						bindAddress = bindAddress.substring(0, colon);
					}

					try {
						if (logger.isLoggable(Level.FINE))
							logger.fine("Binding to local address:" + bindAddress + " port:" + bindPort);
						socket.bind(new InetSocketAddress(bindAddress, bindPort));
					} catch (Throwable sx) {
						logger.log(Level.SEVERE, "Failed to bind local address:" + bindAddress + " port:" + bindPort);
					}
				}
				if (logger.isLoggable(Level.FINE))
					logger.fine("Socket connect " + counter + ", server:" + endpoints[index].host + " port:" + endpoints[index].port);
				// Connect waits up to 60 seconds; reads afterwards block with no time limit.
				socket.connect(new InetSocketAddress(endpoints[index].host, endpoints[index].port), 60000);
				socket.setSoTimeout(0);
				serverName = endpoints[index].host;
				input = new BufferedInputStream(socket.getInputStream());
				output = new BufferedOutputStream(socket.getOutputStream());
				break;
			} catch (IOException x) {
				logger.info("Failed to connect to: " + endpoints[index].host + " port: " + endpoints[index].port);
				if (last) {
					throw x; // throw it up
				}
			}
		}

		return endpoints[index];
	}

	/**
	 * Synchronized so concurrent records do not interleave. Before connect or after close it
	 * writes nothing, and a view whose end is 0 is refused.
	 */
	public final synchronized void send(DataView data) throws IOException {
		if (socket != null && output != null) {
			if (data.getEnd() > 0) {
				data.sendFully(output);
			} else {
				throw new IOException("No end position!");
			}
		}
	}

	public final void receive(DataView data, int len) throws IOException {
		data.readFully(input, len);
		data.markEnd(data.getPosition() + len);
	}

	public final void readFully(byte[] buffer) throws IOException {
		DataView.readFully(input, buffer, 0, buffer.length);
	}

	public final int readByte() throws IOException {
		int ch = input.read();
		if (ch < 0) {
			throw new EOFException();
		}
		return ch;
	}

	/**
	 * With trustAllHosts true the JVM's default SSL factory is used and the peer certificate is
	 * then checked against the host passed to connect, throwing on mismatch; otherwise the factory
	 * comes from TlsSocketFactories. The socket is wrapped with autoClose, so closing the SSL
	 * socket closes the plain one.
	 */
	public final void startTls(boolean trustAllHosts) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		SSLSocketFactory factory = trustAllHosts ? (SSLSocketFactory) SSLSocketFactory.getDefault() : TlsSocketFactories.createSocketFactory();
		sslSocket = (SSLSocket) factory.createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
		if (cipherSuites != null) {
			try {
				sslSocket.setEnabledCipherSuites(cipherSuites);
			} catch (Throwable x) {
				x.printStackTrace();
			}
		}
		sslSocket.addHandshakeCompletedListener(this);
		if (logger.isLoggable(Level.FINE))
			logger.fine("TLS handshake, server:" + sslSocket.getInetAddress().toString() + "CipherSuites: " + Arrays.toString(( sslSocket).getEnabledCipherSuites()));
		sslSocket.startHandshake();
		// handshakeCompleted may run on another thread; interrupts are ignored, so only that
		// callback ends the wait.
		synchronized (handshakeLock) {
			while (!handshakeDone) {
				try {
					handshakeLock.wait();
				} catch (InterruptedException x) {
				}
			}
		}

		if (logger.isLoggable(Level.FINE))
			logger.fine(
					"TLS handshake finished, server:" + sslSocket.getInetAddress().toString() + " cipher suite:" + sslSocket.getSession().getCipherSuite() + " protocol: " + sslSocket.getSession().getProtocol());

		if (trustAllHosts) {
			X509Certificate cert = (X509Certificate) sslSocket.getSession().getPeerCertificates()[0];
			DefaultHostnameVerifier verifier = new DefaultHostnameVerifier();
			verifier.verify(serverName, cert);
		}
		input = new BufferedInputStream(sslSocket.getInputStream());
		output = new BufferedOutputStream(sslSocket.getOutputStream());
	}

	/**
	 * With TLS active only the plain socket is closed; either way errors are swallowed and the
	 * fields nulled, so a second call returns at once.
	 */
	public final void close() {
		if (socket == null) {
			return;
		}
		try {
			if (sslSocket == null) {
				socket.shutdownInput();
				socket.shutdownOutput();
				if (input != null)
					input.close();
				if (output != null)
					output.close();
				input = null;
				output = null;
			}
		} catch (Throwable x) {
		} finally {
			try {
				socket.close();
			} catch (Throwable x) {
				x.printStackTrace();
			}
			socket = null;
			sslSocket = null;
			input = null;
			output = null;
		}
	}

	/**
	 * Any failure in the exchange is rethrown as CredSspException carrying the user, domain and
	 * reason from the client's session, with the domain taken from the argument when the session
	 * has none.
	 */
	public final void authenticateCredSsp(String domain, String username, String password, String localHost) throws IOException, ProtocolException, CredSspException {
		byte[] publicKey = getServerPublicKeyBytes();
		ASN1OutputStream asn1Out = ASN1OutputStream.create(output);
		ASN1InputStream asn1In = new ASN1InputStream(input);

		CredSspClient client = new CredSspClient();
		try {
			client.authenticate(domain, username, password, publicKey, asn1Out, asn1In, localHost);
		} catch (Exception ssx) {
			CredSspException ex = new CredSspException(ssx);
			ex.user = client.session.user;
			ex.domain = client.session.domain;
			ex.reason = client.session.reason;
			if (ex.domain == null || ex.domain.length() == 0) {
				ex.domain = domain;
			}
			logger.log(Level.SEVERE, "CredSSP", ssx);
			throw ex;
		}
	}

	/**
	 * The encoded key is an X.509 SubjectPublicKeyInfo, a SEQUENCE of algorithm identifier and BIT
	 * STRING; element 1 is that bit string, and its content, the raw subjectPublicKey, is
	 * returned.
	 */
	private byte[] getServerPublicKeyBytes() throws IOException {
		Certificate[] certs = sslSocket.getSession().getPeerCertificates();
		PublicKey key = certs[0].getPublicKey();
		byte[] keyBytes = key.getEncoded();

		try (ASN1InputStream acn = new ASN1InputStream(keyBytes)) {
			DLSequence seq = (DLSequence) acn.readObject();
			DERBitString bit = (DERBitString) seq.getObjectAt(1);

			return bit.getBytes();
		}
	}

	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		synchronized (handshakeLock) {
			handshakeDone = true;
			handshakeLock.notifyAll();
		}

	}

	/**
	 * Read by startTls, so it must be set before; null leaves the factory's default suites.
	 */
	public String[] cipherSuites;

}
