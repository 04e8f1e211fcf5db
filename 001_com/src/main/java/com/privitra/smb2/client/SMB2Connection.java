/*
 * Opens a direct TCP transport to one SMB2 server, negotiates a dialect and size limits, then runs
 * NTLM session setup and keeps the resulting sessions keyed by session id. authenticate relies on
 * the dialect and server signing flag that a successful connect sets. Each request takes the
 * current value of a shared message-id counter, and send advances that counter after every write.
 * read takes the next frame from the transport and decodes it against the request it answers. A
 * send and its read must therefore not interleave with another exchange, and the exchange lock
 * prevents that. close closes the kept sessions and the transport.
 */
package com.privitra.smb2.client;

import com.privitra.protocol.Packet;
import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.NtStatus;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.commons.socket.ProxySocketFactory;
import com.privitra.protocol.smb2.SMB2Header;
import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.SMBException;
import com.privitra.protocol.smb2.messages.request.SMB2NegotiateRequest;
import com.privitra.protocol.smb2.messages.request.SMB2SessionSetupRequest;
import com.privitra.protocol.smb2.messages.response.SMB2NegotiateResponse;
import com.privitra.protocol.smb2.messages.response.SMB2SessionSetupResponse;
import com.privitra.protocol.transport.TransportLayer;
import com.privitra.smb2.auth.NtlmProcessor;
import com.privitra.smb2.common.SMB2Dialect;
import com.privitra.smb2.common.SMB2Session;
import com.privitra.smb2.transport.directtcp.DirectTcpTransport;
import com.privitra.smb2.user.UserInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

public class SMB2Connection {

	private SMB2Config cfg;
	private TransportLayer transportLayer;
	/**
	 * Starts at 0, so the negotiate request sent by connect carries message id 0.
	 */
	private AtomicLong messageId = new AtomicLong(0);
	// Held from a session's send of a request until it has read that request's answer.
	private ReentrantLock exchange = new ReentrantLock();
	
    private String serverName;
	private int port;
	private boolean connected;
	private SMB2Dialect dialect;
	private boolean serverSigningNeeded;
	private int maxTransactSize;
	private int maxReadSize;
	private int maxWriteSize;
	private Map<Long, SMB2Session> sessions = new ConcurrentHashMap<>();
    private NtlmProcessor ntlmProcessor;

	public SMB2Connection(SMB2Config cfg) {
		this.cfg = cfg;
		// The socket timeout is read from the config once, here, so later changes to the config do
		// not reach this transport.
		setTransportLayer(cfg.getSoTimeout());
	}

	@Override
	public SMB2Connection clone() {
		// The copy shares the config, transport, message-id counter and lock, so both objects draw
		// ids from one sequence. It gets its own empty sessions map and no NTLM processor.
		SMB2Connection conn = new SMB2Connection(cfg);
		conn.transportLayer = transportLayer;
		conn.messageId = messageId;
		conn.exchange = exchange;
		conn.serverName = serverName;
		conn.port = port;
		conn.connected = connected;
		conn.dialect = dialect;
		conn.serverSigningNeeded = serverSigningNeeded;
		conn.maxTransactSize = maxTransactSize;
		conn.maxReadSize = maxReadSize;
		conn.maxWriteSize = maxWriteSize;
		return conn;
	}

	public SMB2Config getConfig() {
		return this.cfg;
	}
	
	public NtlmProcessor getNtlmProcessor() {
		return ntlmProcessor;
	}	
	
	public TransportLayer getTransportLayer() {
		return transportLayer;
	}

	private void setTransportLayer(int soTimeout) {
		ProxySocketFactory sf = new ProxySocketFactory();
		this.transportLayer = new DirectTcpTransport(sf, soTimeout);
	}

	public String getServerName() {
		return serverName;
	}

	public int getPort() {
		return port;
	}

	public boolean getConnected() {
		return connected;
	}
	
	public SMB2Dialect getDialect() {
		return dialect;
	}

	public Map<Long, SMB2Session> getSessions() {
		return this.sessions;
	}
	
	public boolean isServerSigningNeeded() {
		return this.serverSigningNeeded;
	}

	public int getMaxTransactSize() {
		return this.maxTransactSize;
	}

	public int getMaxReadSize() {
		return this.maxReadSize;
	}
	
	/**
	 * Overrides the limit that connect derived from the server's reply.
	 */
	public void setMaxReadSize(int maxReadSize) {
		this.maxReadSize = maxReadSize;
	}

	public int getMaxWriteSize() {
		return this.maxWriteSize;
	}

	public boolean clientSigningRequired() {
		return this.cfg.isSigningRequired();
	}

	/**
	 * Code that sends its own requests over this connection holds this lock from send through
	 * read, as authenticate does.
	 */
	public ReentrantLock getExchangeLock() {
		return exchange;
	}

	public long getMessageId() {
		return this.messageId.get();
	}

	private long messageIdIncrease() {
		return this.messageId.incrementAndGet();
	}
	
	/**
	 * Connects to the server and negotiates the SMB2 dialect and limits.
	 * @param host host
	 * @param port port 
	 * @throws IOException I/O exception
	 * @throws IllegalArgumentException argument error
	 * @throws SMBException SMBException
	 */
	public void connect(String host, int port) throws IOException, IllegalArgumentException, SMBException {
		InetSocketAddress socketAddress = new InetSocketAddress(host, port);
		transportLayer.connect(socketAddress);		
		this.serverName = host;
		this.port = port;
	
		// Sends a freshly generated GUID, not the config's client GUID.
		SMB2NegotiateRequest request = new SMB2NegotiateRequest(cfg.getSupportedDialects(), UUID.randomUUID(), false);
		request.setMessageId(getMessageId());
		request.setCredit(0);

		// send the message to the server
		DataView dv = new DataView(Endian.LITTLE);
		request.serialize(dv);
		this.send(dv);
			
		// read the server's reply
		SMB2NegotiateResponse response;
		try {
			// If the read or the cast fails, the transport is closed and the same exception is
			// rethrown.
			response = (SMB2NegotiateResponse) read(request);
		} catch (Exception e) {
			this.transportLayer.disconnect();
			throw e;
		}

		long statusCode = response.getHeader().getStatus();

		// Anything other than exactly STATUS_SUCCESS closes the transport and returns without
		// throwing, so callers must check getConnected.
		if (!NtStatus.isSuccess(statusCode) || statusCode != NtStatus.STATUS_SUCCESS.getLongValue()) {
			this.connected = false;
			this.transportLayer.disconnect();
			return;
		}

		this.dialect = response.getDialect();
		// Bit value 2 of the security mode is read as the server requiring signing.
		this.serverSigningNeeded = ((response.getSecurityMode() & 2) > 0);
		// Each limit is the smaller of the config and the server values. For example, a config
		// value of 1,048,576 and a server value of 8,388,608 give 1,048,576.
		this.maxTransactSize = Math.min(getConfig().getTransactBufferSize(), response.getMaxTransactSize());
		this.maxReadSize = Math.min(getConfig().getReadBufferSize(), response.getMaxReadSize());
		this.maxWriteSize = Math.min(getConfig().getWriteBufferSize(), response.getMaxWriteSize());
		this.connected  = true;
	}

	public SMB2Session authenticate(UserInfo user) throws IOException, NoSuchAlgorithmException, InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException, SMBException {
		long statusCode;
		// A new processor is created on every call, so getNtlmProcessor returns the one from the
		// latest authentication.
		this.ntlmProcessor = new NtlmProcessor(cfg);
		// The first request carries session id 0. Later rounds carry the id that the server
		// returned.
		long sessionId = 0;
		byte[] securityToken;
		
		boolean isSetupStart = true;
		byte[] responseSecurityBuffer = null;
		
		SMB2SessionSetupResponse setupResponse;
		
		do {
			// The first round sends the initial negotiate token. Each later round builds an
			// authenticate token from the security buffer of the previous response.
			if (isSetupStart) {
				securityToken = this.ntlmProcessor.generateNegTokenInit();
				isSetupStart = false;
			} else {
				securityToken = this.ntlmProcessor.genertateAuthenticateToken(user, responseSecurityBuffer);
			}
			
			// send the message to the server
			SMB2SessionSetupRequest request = this.ntlmProcessor.createSMB2SessionSetupRequest(this.dialect, securityToken, sessionId);
			SMB2Packet responsePacket;
			// The lock covers taking the id, sending and reading, so no other exchange can reuse
			// this id or consume this reply.
			exchange.lock();
			try {
				request.setMessageId(getMessageId());
				request.setCredit(1);

				DataView dv = new DataView(Endian.LITTLE);
				request.serialize(dv);
				this.send(dv);
			
			// read the server's reply
				responsePacket = (SMB2Packet) this.read(request);
			} finally {
				exchange.unlock();
			}
	
			if (responsePacket.isError(request)) {
				throw new SMBException("SMB2 authentication failed for \"" + user.getUsername() + "\".");
			}
			
			setupResponse = (SMB2SessionSetupResponse) responsePacket;

			SMB2Header responseHeader = setupResponse.getHeader();
			statusCode = responseHeader.getStatus();
			sessionId = responseHeader.getSessionId();
			responseSecurityBuffer = setupResponse.getSecurityBuffer();
			
		} while (NtStatus.lookup(statusCode) == NtStatus.STATUS_MORE_PROCESSING_REQUIRED);	
		
		if (NtStatus.lookup(statusCode) != NtStatus.STATUS_SUCCESS) {
			throw new SMBException("SMB2 authentication failed for \"" + user.getUsername() + "\".");
		}

		SMB2Session session = new SMB2Session(sessionId, this);
		session.parseSetupResponse(setupResponse, serverSigningNeeded);

		if (session.isSigningRequired()) {
			// The signing key is the processor's exported session key and is set only when the
			// session requires signing.
			session.setSigningKey(this.ntlmProcessor.getExportedSessionKey());
		}
		// A session with the same id replaces the earlier entry.
		sessions.put(sessionId, session);
		return session;
	}

	public void send(DataView dv) throws IllegalArgumentException, IOException {
		this.transportLayer.write(dv);
		// The id advances only after a write that did not throw, so the next request gets the next
		// number.
		this.messageIdIncrease();
	}
	
	public Packet read(SMB2Packet request) throws IOException, SMBException {
		DataView dv = this.transportLayer.read();
		return SMB2Packet.deserialize(dv, request);
	}
	
	/**
	 * Closes all sessions and disconnects the transport.
	 * @throws IOException I/O exception
	 */
	public void close() throws IOException {
		// Does nothing unless connect succeeded. A failure closing one session is ignored so that
		// the others still close and the transport is still disconnected.
		if (connected) {
			// close all sessions
			Iterator<SMB2Session> ite = sessions.values().iterator();
			while (ite.hasNext()) {
				try {
					ite.next().close();
				} catch (Exception ignored) {
					//ignore
				}
			}
			sessions.clear();
			this.transportLayer.disconnect();
			connected = false;
		}
	}	
}
