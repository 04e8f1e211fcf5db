package com.privitra;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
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

/**
 * CredSSP / TLS + Kerberos / NTLM(SSP) user session client.
 * 
 */

public class SecureChannelClient implements MessageSender, DataReceiver, HandshakeCompletedListener {

	/**
     * This is the Socket connecting to the Server/Target of this session.
     */
	public Socket socket = null;
	
	/**
     * Input stream reading from the socket above.  If TLS in action, this is the decrypted input stream from TLS handshake, or this is to be same as the socket's input stream.
     */
    private BufferedInputStream input = null;
    
    /**
     * Output stream writing to the socket above.  If TLS in action, this is the decrypted output stream from TLS handshake, or this is to be same as the socket's output stream.
     */
    private BufferedOutputStream output = null;
    
    /**
     * True if the server addresses are tried in random order.
     */
    private boolean useRandomOrder;
    
    /**
     * When using TLS, this retains the SSLSocket created from the socket above.
     */
    private SSLSocket sslSocket;
    
    /**
     * Random generator used to pick the servers in random order.
     */
    private static Random random;
    
    /**
     * Cipher suites to enable on the TLS socket, if set.
     */
    public String[] cipherSuites;
    
    /**
     * Handshake lock when using TLS.
     */
    private Object handshakeLock = new Object();
    
    /**
     * True when the TLS handshaking is done. 
     */
    private volatile boolean handshakeDone;
    
    /**
     * Certificate retrieving request lock when Smart card authentication happens.
     */
    private Object certLock = new Object();
    
    /**
     * Indicator of certificate retrieving response when Smart card authentication happens.
     */
    private volatile boolean certReceived = false;
    
    /**
     * Indicates that it is waiting for certificate when Smart card authentication happens.
     */
    private volatile boolean waitingForCerts = false;
    
    /**
     * AuthPack retrieving request lock when Smart card authentication happens.
     */
    private Object authPackLock = new Object();
    
    /**
     * Indicator of AuthPack retrieving response when Smart card authentication happens.
     */
    private volatile boolean authPackReceived = false;
    
    /**
     * Logger for debugging purpose.
     */
    private static final Logger logger = Logger.getLogger(SecureChannelClient.class.getName());
	
    /**
     * Name of the server
     */
    private String serverName;
    
    /**
     * Kerberos / NTLM authentication handler
     */
    private KerberosHandler kerberosHandler;
    
    /**
     * Socket data sender
     */
    private DataSender dataChannel;
    
	/**
     * @param useRandomOrder
     * 			if TRUE, the server addresses passed in the connectToServer() method will be assumed to
     * 			represent a group of equivalent/interchangeable servers and the connection will be made
     * 			to the servers in a random order. If FALSE, the canonical server order is used.
     * @param dataChannel
     * 			the sender used for smart card messages.
     */
	public SecureChannelClient(boolean useRandomOrder, DataSender dataChannel)
	{
		this.useRandomOrder = useRandomOrder;
		this.dataChannel = dataChannel;
		// The generator is static and shared by all instances. It is created only by the first
		// instance that asks for random order.
		if (useRandomOrder && random == null)
			random = new Random();
	}
	
	/**
     * This method creates a Socket connected to one of the servers.
     * 
     * @param servers
     * 			an array of server addresses, each of which shall have non-null address and port.
     *          If multiple server addresses are specified, the connection attempts occur sequentially;
     *          only when all the connection attempts fail, the call quits with
     *          an error. The same goes with an array of one address.
     * @param bindAddress
     * 			the local address to bind to, optionally followed by ':' and a local port; may be null.
     * @return returns the instance of the ServerAddress that the connection is made to.
     * @throws IOException
     */
    public final ServerAddress connectToServer(ServerAddress[] servers, String bindAddress) throws IOException
    {
        boolean tryAllServers = false;

        int size = servers.length;
        
        int index = 0;
        int choice = 0;
        for (index = 0; index < size; index++){
        	// Only the last attempt rethrows its IOException. Earlier failures are logged and the
        	// loop moves on to the next server.
        	tryAllServers = index + 1 >= size;
	        try {
	            // With random order the first attempt starts at a random index and later attempts
	            // rotate from it. With size 3 and start 2 the order is 2, 0, 1, so every server is
	            // tried exactly once.
	            choice = useRandomOrder ? (index == 0 ? random.nextInt(size) : (choice + 1) % size) : index;
	            socket = new Socket();
	            socket.setTcpNoDelay(true);
	            socket.setKeepAlive(true);
	            // A linger time of 5 means close waits up to 5 seconds for unsent data to go out.
	            socket.setSoLinger(true, 5);
	            if (bindAddress != null) {
	            	int p = bindAddress.indexOf(':');
	            	int localPort = 0;
	            	String localAddress = bindAddress;
	 	            // A value such as name:4000 binds port 4000 on name. Without a colon, port 0
	 	            // lets the system choose a local port, and a leading colon leaves the whole
	 	            // string as the address.
	 	            if (p > 0)
	 	            {
	 	                //If the local port is requested
	 	                localPort = Integer.parseInt(localAddress.substring(p + 1));
	 	                localAddress = localAddress.substring(0, p);
	 	            }
	 	            // A bind failure is only logged, and the connect still goes ahead from a local
	 	            // address the system chooses.
	 	            try {
	 	            	if (logger.isLoggable(Level.FINE)) 
		 	            	logger.fine(new StringBuilder().append("Binding to local address:").append(localAddress).append(" port:").append(localPort).toString());
	 	                socket.bind(new InetSocketAddress(localAddress, localPort));
	 	            } catch (Throwable e) {
	 	            	logger.log(Level.SEVERE, new StringBuilder().append("Failed to bind local address:").append(localAddress).append(" port:").append(localPort).toString());
	 	            }
	            }
	            if (logger.isLoggable(Level.FINE)) 
	            	logger.fine(new StringBuilder().append("Socket connect ").append(index).append(", server:").append(servers[choice].address).append(" port:").append(servers[choice].port).toString());
	            // The timeout of 300000 ms is 300 seconds for the TCP connect only.
	            socket.connect(new InetSocketAddress(servers[choice].address, servers[choice].port), 300000);	//after 300 sec time out
	            // A read timeout of 0 means reads block until data or end of stream.
	            socket.setSoTimeout(0);
	            serverName = servers[choice].address;
	            input = new BufferedInputStream(socket.getInputStream());
	            output = new BufferedOutputStream(socket.getOutputStream());
	            break;
	        } catch (IOException e) {
	            logger.info(new StringBuilder().append("Failed to connect to: ").append(servers[choice].address).append(" port: ").append(servers[choice].port).toString());
	            if (tryAllServers) {
	                throw e;
	            }
	        }
        }
        // After the break, choice still indexes the server the socket is connected to.
        return servers[choice];
    }
    
    /**
     * This method writes the content of the specified view into the socket.
     * @param view
     * 			containing the application data segment to be sent over the socket.
     * @throws IOException
     */
    public final synchronized void sendView(DataView view) throws IOException
    {
        // Sending on a client that is not connected, or already disconnected, does nothing.
        if (this.socket != null && this.output != null) 
        {
            // A view with no end position set is refused instead of sending nothing.
            if (view.getEnd() > 0) {
                view.sendFully(output);                
            } else {
                throw new IOException("No end position!");
            }
        }
    }
    
    /**
     * This method reads the specified amount of data from the socket into the specified view.
     * @param view
     * 			containing the application data segment to be read from the socket.
     * @param length
     * 			the amount of socket data read from the socket, starting at the view current position.
     * @throws IOException
     */
    public final void receiveView(DataView view, int length) throws IOException
    {
        view.readFully(this.input, length);
        view.markEnd(view.getPosition() + length);
    }

    /**
     * This method fills the specified byte array from the socket.
     * @param arr
     * 			the destination byte array into which data are filled and read from the socket.
     * @throws IOException
     */
    public final void readFully(byte[] arr) throws IOException
    {
        DataView.readFully(this.input, arr, 0, arr.length);
    }
    
    /**
     * This method reads a single byte from the socket.
     * @return the byte read. 
     * @throws IOException
     */
    public final int readByte() throws IOException
    {
        int b = input.read();
        // read returns -1 at end of stream. That is turned into EOFException, so callers only see
        // values from 0 to 255.
        if (b < 0)
            throw new EOFException();
        return b;
    }
    
    /**
     * This method switches the socket for TLS.
     * @param useDefaultSocketFactory
     * 			if TRUE, the default socket factory is used and the server host name is verified,
     * 			otherwise, an alternative socket factory is used and the host name is not verified.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    public final void startTls(boolean useDefaultSocketFactory) throws IOException, NoSuchAlgorithmException, KeyManagementException
    {
        SSLSocketFactory factory   = (useDefaultSocketFactory) ? (SSLSocketFactory)SSLSocketFactory.getDefault() : SslFactoryProvider.getSocketFactory();        
        // The TLS socket is layered over the already connected socket. With autoClose true,
        // closing it also closes the plain socket.
        sslSocket = (SSLSocket) factory.createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);

        if (cipherSuites != null) {
	        try {
	        	// If the suites are rejected, the error is only printed and the handshake goes on
	        	// with the factory's default suites.
	        	sslSocket.setEnabledCipherSuites(cipherSuites);
	        } catch (Throwable th){
	        	th.printStackTrace();
	        }
        }
        // The listener is registered before startHandshake so the completion event cannot be
        // missed.
        sslSocket.addHandshakeCompletedListener(this);
        
        if (logger.isLoggable(Level.FINE)) 
        	logger.fine(new StringBuilder().append("TLS handshake, server:").append(sslSocket.getInetAddress().toString()).append("CipherSuites: ").append(Arrays.toString(sslSocket.getEnabledCipherSuites())).toString());
        
        sslSocket.startHandshake();
        
        // Wait for the TLS handshaking to complete
        while(!handshakeDone) {
        	synchronized (handshakeLock) {
	        	try {
	        		handshakeLock.wait(7000);
	            } catch (InterruptedException ex) {}
        	}
	    }
        if (logger.isLoggable(Level.FINE)) 
        	logger.fine(new StringBuilder().append("TLS handshake finished, server:").append(sslSocket.getInetAddress().toString()).append(" cipher suite:").append(sslSocket.getSession().getCipherSuite()).append(" protocol: ").append(sslSocket.getSession().getProtocol()).toString());

        // The name is checked only with the default factory, against the server string used to
        // connect. The verifier signals a mismatch by throwing SSLException.
        if (useDefaultSocketFactory) {
        	X509Certificate cert = (X509Certificate) sslSocket.getSession().getPeerCertificates()[0];
        	DefaultHostnameVerifier hostVerifier = new DefaultHostnameVerifier();
        	hostVerifier.verify(serverName, cert);
        }

        //now we replace both the input stream and the output stream.
        input = new BufferedInputStream(sslSocket.getInputStream());
        output = new BufferedOutputStream(sslSocket.getOutputStream());
    }

    /**
     * Disconnect from the server.
     * Threads waiting for smart card data are released, then the streams and the socket are shut down and closed.
     */
    public final void disconnect()
    {
        if (this.socket == null)
            return;
        
        // Setting both flags and notifying releases a thread blocked in authenticate, which then
        // proceeds as if the data had arrived.
        if (waitingForCerts) {
        	synchronized (certLock) {
        		certReceived = true;
        		certLock.notifyAll();
        	}
        	synchronized (authPackLock) {
        		authPackReceived = true;
        		authPackLock.notifyAll();
        	}
        }

        // Errors here are ignored, and the finally block always closes the socket and nulls the
        // fields, so a repeated call returns at the null check.
        try {	//get rid of the IOException
        	// Without TLS the plain socket is shut down directly. With TLS, shutdown goes through
        	// the TLS socket layered on top.
        	if(sslSocket == null) {	//not using TLS
        		socket.shutdownInput();
        		socket.shutdownOutput();
        		};
            if(sslSocket != null) {
            	// If TLS handshaking is not done yet, release the thread waiting for it
            	if (!handshakeDone) {
                  // A thread still waiting in startTls is released before the streams are closed.
                  handshakeCompleted(null);
                 }
            	sslSocket.shutdownInput();
            	sslSocket.shutdownOutput();
            	};
            if (input != null) {
            	input.close();
            	input = null;
            	};
            if (output != null) {
            	output.close();
            	output = null;
            	};
        } catch (Throwable t) {
        } finally {
	        try {
	        	socket.close();
	        } catch (Throwable th) {
	        	th.printStackTrace();
	        }
	        socket = null;
	        sslSocket = null;
	        input = null;
	        output = null;
        }
    }
    
    /**
     * Authenticate the user session (Kerberos/NTLM SSP). 
     * @param realm
     * 			the Kerberos realm (KDC name)
     * @param domain
     * 			the domain name involved in this authentication. 
     * @param user
     * 			the user name
     * @param password
     * @param workstation
     * @param pwdIsPin
     * @throws NtlmException
     * @throws IOException
     */
    public final void authenticate(String realm, String domain, String user, String password, String workstation, boolean pwdIsPin) throws IOException, NtlmException, ProtocolException
    {
        //Extract public key from the server certificate.
        PublicKeyInfo pKeyInfo;
        // authenticate relies on startTls having run first. Entry 0 of the peer chain is the
        // server's own certificate, whose key is bound into the CredSSP public-key check.
        byte[] eKey = sslSocket.getSession().getPeerCertificates()[0].getPublicKey().getEncoded();
        pKeyInfo = (eKey != null) ? new PublicKeyInfo(DerDecoder.decode((Object) eKey)) : null;
        byte[] pukey = pKeyInfo.key.toByteArray();

        // The reader and writer capture the streams as they are now, so they must be the TLS
        // streams that startTls installs.
        MessageWriter writer = new MessageWriter(this.output);                              // Message writer for CredSSP communication with the server over TLS channel
        MessageReader reader = new MessageReader(this.input);                               // Message reader for CredSSP communication with the server over TLS channel
        kerberosHandler = new KerberosHandler(this);
        
        // Kerberos is tried only with a non-empty realm. Otherwise, or after a non-fatal Kerberos
        // failure, NTLM below runs.
        if (realm != null && realm.length() > 0) {
	        try {
	        	logger.log(Level.INFO, new StringBuilder().append("Start Kerberos authentication, realm: ").append(realm).toString());
	        	// A failure here is only logged, and initialization is tried again further down
	        	// while manager is still null.
	        	kerberosHandler.initialize(realm, domain, user, password, serverName, pwdIsPin);
	        } catch (Exception e) {
	        	logger.log(Level.SEVERE, "Failed to initialize Kerberos authentication: ", e);
	        }
	        
	        //If using smart card authentication, before Kerberos authentication, we need to send certificate request and AuthPack request message back to socket server. 
	        if (pwdIsPin) {
	        	try {
	        		logger.log(Level.INFO, "Requesting smart card certificates from client...");
			        // Subtype 1 asks the client for its certificate, and the reply arrives as
			        // subtype 2 in dataReceivedInChannel, which sets certReceived.
			        sendMessage(null, (byte) 1);	// certificate request
		        } catch (Exception e) {
		        	logger.log(Level.SEVERE, "Kerberos auth failed", e);
		        }
		        
		        //Wait for Smart Card PIN inputed then Certificate retrieval request received from socket server
		        waitingForCerts = true;
		        // Seven minutes, or 420000 ms, covers PIN entry on the client. When the deadline
		        // passes, the method carries on without a certificate and throws nothing.
		        long certDeadline = System.currentTimeMillis() + 7 * 60000;
		        while (!certReceived && System.currentTimeMillis() < certDeadline){
		        	synchronized (certLock) {
		            	try {
		            		if (logger.isLoggable(Level.FINE)) 
		            			logger.fine("==== Kerberos authentication " + "thread is now waiting for certificates for 7 minutes...");
		            		// Math.max keeps the timeout at least 1 ms, because wait(0) would
		            		// block with no limit once the deadline is reached or passed.
		            		certLock.wait(Math.max(1, certDeadline - System.currentTimeMillis()));
		                } catch (InterruptedException ex) {}
		        	}
			    }
		        if (logger.isLoggable(Level.FINE)) 
		        	logger.fine("==== Kerberos authentication thread is now resumed ...");
		        
		        try {
		        	logger.log(Level.INFO, "Building Kerberos authPack...");
		        	
		        	// When no manager exists, authPackData stays null and sendMessage sends only
		        	// the two header bytes.
		        	byte[] authPackData = null;
		        	if (kerberosHandler.manager != null) {
			        	KerberosManager manager = kerberosHandler.manager;
			            Ticket tgt = manager.getTicket();
			            if (manager.cachedTicket == null) {
			            	//Initialize the cached information if not done yet
			            	manager.initialize();
			            }
			            ApRequest apReq = new ApRequest(tgt, manager.realm, NonceGenerator.next(), manager.getChecksum());
			            
			            AuthPack ap = new AuthPack();
			            ap.apRequest = apReq;
			            
			            //Actual encoding process of Auth Pack
			            DerEncoder _beforeEncoding = new DerEncoder();
			            DerEncoder _afterEncoding = new DerEncoder();
			            
			            //Context Tag
			            byte _taggingValue1 = Asn1Tags.contextTag((byte) (128 & 255), true, (byte)0);
			            
				        ApRequest _encodingObject1 = ap.apRequest;
				                
				        //Sequence Encoding Process 1
				        DerEncoder _beforeEncoding10 = new DerEncoder();
				        DerEncoder _afterEncoding10 = new DerEncoder();
				                
				        //Context Tag
				        byte _taggingValue10 = Asn1Tags.contextTag((byte) (128 & 255), true, (byte)0);
				                
				        //Assign Encoded Value 
				        _beforeEncoding10.add(_taggingValue10, _encodingObject1.realm.encode().toBytes());
				                
						//Context Tag
				        byte _taggingValue12 = Asn1Tags.contextTag((byte) (128 & 255), true, (byte)1);
				                
				        //Assign Encoded Value 
				        _beforeEncoding10.add(_taggingValue12, _encodingObject1.checksum.encode());
				                
				        //Integer Encoding Process 12
				        DerEncoder _beforeEncoding121 = new DerEncoder();
				                
				        //Assign Encoded Value 
				        _beforeEncoding121.add(BigInteger.valueOf(_encodingObject1.nonce));
				                
				        //Context Tag
				        byte _taggingValue125 = Asn1Tags.contextTag((byte) (128 & 255), true, (byte)2);
				                
				        //Assign Encoded Value 
				        _beforeEncoding10.add(_taggingValue125, _beforeEncoding121);
				                
						//Optional field 
				        if(_encodingObject1.authData != null){
				        	// Field [3] is written only when authData is present, and an absent
				        	// optional field is simply omitted in DER. Field [4] keeps its tag
				        	// number either way.
				        	byte _taggingValue13 = Asn1Tags.contextTag((byte) (128 & 255), true, (byte)3);
				
					        //Assign Encoded Value 
					        _beforeEncoding10.add(_taggingValue13, _encodingObject1.authData.encode());
						}
								                
				        //Integer Encoding Process 13
				        DerEncoder _beforeEncoding131 = new DerEncoder();
				                
				        //Assign Encoded Value 
				        _beforeEncoding131.add(BigInteger.valueOf(_encodingObject1.seq));
				                
				        //Context Tag
				        byte _taggingValue135 = Asn1Tags.contextTag((byte) (128 & 255), true, (byte)4);
				                
				        //Assign Encoded Value 
				        _beforeEncoding10.add(_taggingValue135, _beforeEncoding131);
				                
				        //Sequence Tag
				        byte _taggingValue11 = (byte) 48;
				                
				        //Assign Encoded Value 
				        _afterEncoding10.add(_taggingValue11, _beforeEncoding10);
				                
				        //Assign Encoded Value 
				        _beforeEncoding.add(_taggingValue1, _afterEncoding10.toByteArray());
				                
				        //Sequence Tag
				        byte _taggingValue2 = (byte) 48;
				                
				        //Assign Encoded Value 
				        _afterEncoding.add(_taggingValue2, _beforeEncoding);
				                
				        authPackData = _afterEncoding.toByteArray();
		        	}
		        	
		        	if (logger.isLoggable(Level.FINE)) 
		        		logger.fine(new StringBuilder().append("==== AuthPack built as: ").append(Arrays.toString(authPackData)).toString());

		        	//Generate Auth Pack request and send to server
			        sendMessage(authPackData, (byte) 3);	// AuthPack request
		        } catch (Exception e) {
		        	logger.log(Level.SEVERE, "Kerberos auth failed", e);
		        }

		        //Wait for server responding to the client Auth Pack request
		        long authPackDeadline = System.currentTimeMillis() + 3 * 60000;
		        while (!authPackReceived && System.currentTimeMillis() < authPackDeadline){
		        	synchronized (authPackLock) {
		            	try {
		            		if (logger.isLoggable(Level.FINE)) 
		            			logger.fine("==== Kerberos authentication thread is now waiting for AuthPack for 3 minutes ...");
		            		authPackLock.wait(Math.max(1, authPackDeadline - System.currentTimeMillis()));
		                } catch (InterruptedException ex) {}
		        	}
			    }
		        // Once cleared, disconnect no longer sets the smart card flags or wakes their
		        // waiters.
		        waitingForCerts = false;
	        }
	        if (logger.isLoggable(Level.FINE)) 
	        	logger.fine("==== Kerberos authentication thread is now resumed ...");

	        // This marks public-key check failures only. Those become ProtocolException and end
	        // the call, while any other Kerberos failure is logged and falls through to NTLM
	        // below.
	        ChannelException keyCheckFailure = null;
	        try
	        {
	        	logger.log(Level.INFO, new StringBuilder().append("Start Kerberos authentication, realm: ").append(realm).toString());
	        	if (KerberosHandler.logger.isLoggable(Level.FINE))
	        		KerberosHandler.logger.fine(new StringBuilder().append("==== executeKerberos(): realmKDC = ").append(realm)
	        				.append(", domain = ").append(domain).append(", user = ").append(user)
	        				.append(", password = ").append(password == null ? null : "********")
	        				.append(", workstation = ").append(workstation).append(", hostname = ").append(serverName)
	        				.append(", pwdIsPin = ").append(pwdIsPin).append(", publicKey len = ").append(pukey.length)
	        				.append("\n").append(ByteUtils.toHexDump(pukey)).toString());
	        	if (kerberosHandler.manager == null) {
	        		kerberosHandler.initialize(realm, domain, user, password, serverName, pwdIsPin);
	        	}
	        	KerberosManager manager = kerberosHandler.manager;
	        	// The PaPkAsReq received through subtype 4 must be applied before initialize and
	        	// the AS exchange that uses it.
	        	manager.applyPaPkAsReq(manager.paPkAsReq);
	        	manager.initialize();
	        	manager.setToken(null);

	        	// AS exchange
	        	kerberosHandler.sendAsRequest(writer);
	        	TsRequest asReply = KerberosHandler.readTsRequest(reader);
	        	// CredSSP replies are expected to carry exactly one nego token, and any other
	        	// count aborts Kerberos.
	        	if (asReply.negoTokens.length != 1) {
	        		throw new RuntimeException(new StringBuilder().append("Kerberos authentication failed - Unexpected number of negotokens in CredSSP TSRequest for PaPk_AS_REP: ").append(asReply.negoTokens.length).toString());
	        	}
	        	// The flag passed is true for the AS reply and false for the AP reply at the next
	        	// step.
	        	KerberosToken asToken = kerberosHandler.manager.parseToken(asReply.negoTokens[0], true);
	        	kerberosHandler.manager.setToken(asToken);

	        	// AP exchange
	        	kerberosHandler.sendApRequest(writer);
	        	TsRequest apReply = KerberosHandler.readTsRequest(reader);
	        	if (apReply.negoTokens.length != 1) {
	        		throw new RuntimeException(new StringBuilder().append("Kerberos authentication failed - Unexpected number of negotokens in CredSSP TSRequest for PaPk_AP_REP: ").append(apReply.negoTokens.length).toString());
	        	}
	        	KerberosToken apToken = kerberosHandler.manager.parseToken(apReply.negoTokens[0], false);

	        	// Public key authentication with a random client nonce
	        	byte[] clientNonce = new byte[32];
	        	// A fresh 32-byte nonce is drawn for each run. The same array must feed both the
	        	// request and the hash computed at the check below.
	        	new SecureRandom().nextBytes(clientNonce);
	        	kerberosHandler.sendPublicKeyAuth(writer, pukey, apToken, clientNonce);
	        	TsRequest pubKeyReply = KerberosHandler.readTsRequest(reader);
	        	if (pubKeyReply.pubKeyAuth == null || pubKeyReply.pubKeyAuth.length == 0) {
	        		throw new RuntimeException("CSSP authentication failed - TLS public key missed.");
	        	}
	        	byte[] pubKeyAuth = pubKeyReply.pubKeyAuth;
	        	byte[] serverClientHash = KerberosHandler.computePublicKeyHash(pukey, clientNonce, false);
	        	KerberosManager verifier = kerberosHandler.manager;
	        	System.out.println(new StringBuilder().append("==== KerberosManager verifyPubKeyAuth() pubKeyAuth len = ").append(pubKeyAuth.length).append("\n").append(ByteUtils.toHexDump(pubKeyAuth)).toString());
	        	System.out.println(new StringBuilder().append("==== KerberosManager verifyPubKeyAuth() serverClientHash len = ").append(serverClientHash.length).append("\n").append(ByteUtils.toHexDump(serverClientHash)).toString());

	        	// The 16-byte token header carries a 16-bit count in bytes 6 and 7
	        	byte[] header = Arrays.copyOfRange(pubKeyAuth, 0, 16);
	        	// The 16-byte token header carries the count big-endian in bytes 6 and 7, so bytes
	        	// 0x01 and 0x02 give 258. The cast to short makes counts of 0x8000 and above
	        	// negative.
	        	short headerCount = (short) ((short) (0 + ((header[6] & 0xff) << 8)) + (header[7] & 0xff));
	        	// Everything after the 16-byte header is unwrapped. A pubKeyAuth shorter than 16
	        	// bytes makes copyOfRange throw IllegalArgumentException, which the catch below
	        	// logs before falling back to NTLM.
	        	byte[] payload = KerberosManager.unwrap(Arrays.copyOfRange(pubKeyAuth, 16, pubKeyAuth.length), headerCount, false);
	        	SessionKey sessionKey = verifier.sessionKey;
	        	byte[] plain = CipherProvider.forType(EncryptionType.fromCode(sessionKey.type)).decrypt(payload, sessionKey.keyBytes, GssTokenKind.GSS_TOK_MIC.usage);
	        	// The first 32 bytes of the decrypted token must equal the hash computed locally
	        	// over the TLS public key and this run's client nonce. The decrypted data must
	        	// therefore hold at least 32 bytes.
	        	if (!Arrays.equals(serverClientHash, Arrays.copyOfRange(plain, 0, 32))) {
	        		keyCheckFailure = new ChannelException("Failed to verify the received TLS Public Key: unmatch server-client hash.");
	        		throw keyCheckFailure;
	        	}
	        	// The last 8 bytes carry the sequence number, and it must be exactly one above the
	        	// number from the AP reply, so an AP reply of 41 requires 42 here.
	        	long seqNum = ByteUtils.toLong(Arrays.copyOfRange(plain, plain.length - 8, plain.length));
	        	int seqNumInApResp = verifier.seqNumInApResp;
	        	System.out.println("==== KerberosManager verifyPubKeyAuth() seqNumInApResp = " + seqNumInApResp);
	        	if (seqNumInApResp != seqNum - 1L) {
	        		keyCheckFailure = new ChannelException("Failed to verify the received TLS Public Key: incorrect sequence number: " + seqNum);
	        		throw keyCheckFailure;
	        	}

	        	// Send the credentials
	        	if (pwdIsPin) {
	        		String userPin = kerberosHandler.manager.userPin;
	        		SmartCardInfo cardInfo = new SmartCardInfo();
	        		TsRequest credRequest = new TsRequest();
	        		credRequest.version = 6;
	        		byte[] authInfo = new SmartCardCredentials(userPin, cardInfo).encode();
	        		System.out.println("==== buildAuthInfo(): encodedAuthInfoBytes len = " + authInfo.length);
	        		credRequest.authInfo = kerberosHandler.manager.wrap(authInfo);
	        		KerberosHandler.writeTsRequest(credRequest, writer);
	        		// The writer sits on a BufferedOutputStream, so nothing reaches the server
	        		// until this flush.
	        		writer.output.flush();
	        	} else {
	        		kerberosHandler.sendCredentials(writer, domain, user, password);
	        	}
	        	if (KerberosHandler.logger.isLoggable(Level.FINE))
	        		KerberosHandler.logger.fine("==== executeKerberos() completed");
	        	return;
	        } catch (Exception e) {
	        	logger.log(Level.SEVERE, "Kerberos auth failed", e);
	        	// The identity comparison tells a deliberate key check failure apart from a
	        	// ChannelException thrown by any other step.
	        	if (keyCheckFailure != null && e == keyCheckFailure) {
	        		throw new ProtocolException(e);
	        	}
	        }
	    }
        
        try
        {
        	logger.log(Level.INFO, "Start NTLM authentication...");
        	kerberosHandler.authenticateNtlm(domain, user, password, pukey, writer, reader, workstation);
        } catch (Exception e) {
        	ProtocolException ntlmException = new ProtocolException(e);
        	// The error title comes from the Kerberos realm when a manager exists, otherwise from
        	// the handler info.
        	ntlmException.errorTitle = (kerberosHandler.manager != null) ? kerberosHandler.manager.realm.toString() : (kerberosHandler.info != null ? kerberosHandler.info.realm : null);
        	ntlmException.errorMessage = (kerberosHandler.info != null) ? kerberosHandler.info.message : null;
        	ntlmException.errorContext = (kerberosHandler.info != null) ? kerberosHandler.info.context : null;

        	//Fall back to the domain as error message
        	if (ntlmException.errorMessage == null || ntlmException.errorMessage.length() == 0) {
        		ntlmException.errorMessage = domain;
        	}

        	throw ntlmException;
        }
    }
    
    /**
     * This is implementation of the HandshakeCompletedListener.
     * 
     */
    @Override
    public void handshakeCompleted(HandshakeCompletedEvent evt)
    {
        // disconnect also calls this method with a null event, so the event must not be used here.
        synchronized (handshakeLock) {
        	handshakeDone = true;
        	handshakeLock.notifyAll();
        }
    }
    
    
    /**
     * Smart card auth data receiver from socket server
     * 
     */
	@Override
	public void dataReceivedInChannel(DataView data) throws ChannelException {
		// Messages arriving before authenticate has created the handler are dropped.
		if (kerberosHandler == null) return;
        final int subtype = data.getByte();
        System.out.println("==== socketLayer dataReceivedInChannel() received subType = " + subtype);

        switch (subtype) {
            case 2:	// certificate received
                if (kerberosHandler != null) {
	                String userPin = null;
	                String userCertificate = null;
	                
	                // A subtype 2 payload is a little-endian 32-bit PIN length, the PIN in ASCII,
	                // then a length and the UPN in the same form. A length of zero or below leaves
	                // the value null.
	                int userPinLength = (int)data.getLittleEndian32();
	                if (userPinLength > 0) {
	                	userPin = data.getAsciiString(userPinLength);
	                }
	                
	                int userCertificateLength = (int)data.getLittleEndian32();
	                if (userCertificateLength > 0) {
	                    userCertificate = data.getAsciiString(userCertificateLength);
	                }
	                System.out.println("==== socketLayer dataReceivedInChannel() received userPin = " + (userPin == null ? null : "********") + ", upn = " + userCertificate);
	                if (kerberosHandler.manager != null) {
	                	KerberosManager manager = kerberosHandler.manager;
	                	// Split the UPN into user and realm
	                	if (manager.isUpn) {
	                		// When a UPN is required but none with '@' came in, this throws before
	                		// certReceived is set, so the waiting thread runs on to its deadline.
	                		if (userCertificate == null || !userCertificate.contains("@")) {
	                			throw new ChannelException("Failed to parse received UPN: " + userCertificate);
	                		}
	                		String[] parts = userCertificate.split("@");
	                		manager.user = parts[0];
	                		manager.realm = new Realm(parts[1]);
	                		System.out.println("==== KerberosManager parseClientPrincipalName() user = " + manager.user + ", realm = " + manager.realm.toString());
	                		manager.clientPrincipal = manager.createPrincipalName(userCertificate);
	                	}
	                }
	                if (kerberosHandler.manager != null && kerberosHandler.manager.isUpn) {
	                	kerberosHandler.manager.userPin = userPin;
	                }
                }
                // Release waiting upon server certificate received
                synchronized(certLock){
                	certReceived = true;
                	certLock.notifyAll();
                }
                break;
            case 4:	// AuthPack response
                if (kerberosHandler != null) {
	                // A subtype 4 payload is a little-endian 32-bit length followed by that many
	                // AuthPack bytes.
	                int authPackLen = (int)data.getLittleEndian32();
	                byte[] authPackData = data.getBytes(authPackLen);
	                if (kerberosHandler.manager != null) {
	                	kerberosHandler.manager.paPkAsReq = authPackData;
	                }
	                System.out.println("==== dataReceivedInChannel() PaPkAsReq received: " + Arrays.toString(authPackData));
                }
                // Release waiting upon server AuthPack received
                synchronized(authPackLock){
                	authPackReceived = true;
                	authPackLock.notifyAll();
                }
                break;
            case 6:	// Kerberos data
                kerberosHandler.receiveData(data);
                break;
            default:
                logger.severe(new StringBuilder().append("Unknown callback message sub-type \"").append(subtype).append("\" received in smartcard channel").toString());
                break;
        }

        // Unblock the waiting thread
        synchronized (this) {
            // This wakes one thread waiting on this object's monitor, after every subtype
            // including unknown ones.
            notify();
        }
	}
	
    /**
     * Smart card auth data sender to socket server
     * 
     */
	@Override
	public final void sendMessage(byte[] message, byte subtype) throws IOException {
		if (dataChannel != null) {
            DataView resp;
            // The layout is channel ID 1, the subtype, then the payload, so a null message gives 2
            // bytes and a 100-byte message gives 102.
            int dataLength = (message == null) ? 2 : (2 + message.length);
	        resp = new DataView(dataLength);
	        resp.setByte(1);  // Start the response with the Smart card channel ID
	        resp.setByte(subtype);                                     // Smart card message sub-type in channel
	        if (message != null)
		        resp.setBytes(message);
            resp.markEnd();
            // Actually send the message
            dataChannel.sendData(resp);
		}
    }
}
