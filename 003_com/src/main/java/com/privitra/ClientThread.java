/*
 * Serves one accepted socket on its own thread. run tunes the socket and reads the request header,
 * rejecting bad requests. It then picks a WebSocket or file handler, fills its shared fields and
 * runs it on this same thread. The socket is closed by rejectClient on an early failure, or by
 * closeConnection after the handler returns. keepOpen sets the handler's running flag and decides
 * whether closeConnection shuts the streams first.
 */
package com.privitra;

import com.privitra.http.RequestHeader;
import com.privitra.socket.ProtocolListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

/**
 * Entry for socket connection
 * 
 */
public class ClientThread extends Thread {
  private InputStream input;
  private OutputStream output;
  private boolean keepOpen;
  private Socket socket;

  public ConnectionHandler handler;

  private final static Logger logger=Logger.getLogger(ClientThread.class.getName());
  
  private boolean verbose=true;
  private boolean useHostName;
  private File rootDir;
  private File tempDir;
  private ProtocolListener listener;
  private boolean allowListing;

  /**
   * 
   * @param socket
   * @param keepOpen false for close the connection
   */
  public ClientThread(Socket socket, boolean keepOpen, boolean verbose,boolean useHostName, File rootDir, File tempDir, boolean allowListing, ProtocolListener listener, ThreadGroup threadGroup){
    super(threadGroup, "ProtocolManager");
    
    this.socket = socket;
    this.keepOpen = keepOpen;
    this.verbose=verbose;
    this.useHostName=useHostName;
    this.rootDir=rootDir;
    this.tempDir=tempDir;
    this.listener=listener;
    this.allowListing=allowListing;
  }

  /**
   * Set time out for socket
   * @param timeoutInMillis 
   */
  private final void setTimeout(int timeoutInMillis)
  {
	  try {
		this.socket.setSoTimeout(timeoutInMillis);
	} catch (SocketException ex) {
		logger.log(Level.INFO, ex.getMessage(), ex);
	}
  }
  
  public void run() {

    String clientAddress;
    // Resolving the host name may need a reverse lookup; otherwise the numeric address is used,
    // and a proxy-supplied IP read later replaces either.
    if(this.useHostName)
      clientAddress=this.socket.getInetAddress().getHostName().trim();
    else
      clientAddress=this.socket.getInetAddress().getHostAddress().trim();
       
    //set timeout for 20s to prevent end-less thread
    this.setTimeout(20*1000);

    //prevent delay caused by Nagle's algorithm
    try {
      this.socket.setTcpNoDelay(true);
      // Disabling SO_LINGER lets close return at once while the system still sends any pending
      // data.
      this.socket.setSoLinger(false, 0);
      
    } catch (SocketException ex) {
      logger.log(Level.INFO, ex.getMessage(), ex);
    }
    
    try {
		// A failure here is only logged, so the header read below runs with whatever this field
		// holds.
		this.input = this.socket.getInputStream();
	} catch (IOException ex2) {
		logger.log(Level.INFO, ex2.getMessage(), ex2);	
	}

    try {
		this.output = this.socket.getOutputStream();
	} catch (IOException ex2) {
		logger.log(Level.INFO, ex2.getMessage(), ex2);
	}

    // read header
    RequestHeader requestHeader;
    try {
      requestHeader = RequestHeader.readFromStream(this.input);
      
      //get real IP for proxy
      String ip=requestHeader.getRealIP();
      // An address reported by a proxy header replaces the socket's peer address for logging and
      // for the handler.
      if(ip!=null)
    	  clientAddress=ip;
      
      logger.fine(requestHeader.toString());
    }
    catch (SSLHandshakeException ex) {
      // handshake failed: drop the connection silently
      return;
    }
    catch(ProtocolException pe){
        // The listener hears about the protocol error before the socket is closed with no reason
        // logged.
        if(this.listener!=null)
            this.listener.onProtocolException(pe);
        rejectClient(null, clientAddress);
        return;
    }
    catch(Throwable t){
    	// Any other failure while reading, runtime errors included, is logged and ends the
    	// connection the same way.
    	logger.log(Level.INFO, t.getMessage(), t);
    	rejectClient(null, clientAddress);
    	return;
    }

    // An empty header and a missing path are both rejected with a reason, so a handler always
    // receives a request with a path.
    if (requestHeader.getLines().size() == 0) {
      rejectClient("No header", clientAddress);
      return;
    }

    if (requestHeader.getPath() == null) {
      rejectClient("No path", clientAddress);
      return;
    }

    if(this.verbose){
    	logger.info("Request: "+requestHeader.firstLine()+" from "+clientAddress);
    }
    
    if(requestHeader.isWebSocketUpgrade()){//this is web socket
		  // The 20 second read timeout would cut off an idle long-lived WebSocket, so it is lifted
		  // before that handler takes over.
		  logger.info("new websocket client from "+clientAddress);
		  // remove timeout
		  this.setTimeout(0); //no timeout  
	      this.handler=new WebSocketHandler(this.input, this.output);
      
  	}else{//go FileRequestHandler
  		this.handler=new FileRequestHandler(this.input, this.output);
  		// These fields are package-private on FileRequestHandler, so they are set directly after
  		// construction and before run.
  		FileRequestHandler fileHandler=(FileRequestHandler)this.handler;
  		fileHandler.docRoot=this.rootDir;
  		fileHandler.uploadDir=this.tempDir;
  		fileHandler.allowListing=this.allowListing;
  	}
      
    // Both handler kinds get the same listener, parsed header and client address, and keepOpen
    // becomes their running flag.
    this.handler.listener=this.listener;
    this.handler.requestHeader=requestHeader;
    this.handler.running=this.keepOpen;
    this.handler.clientAddress=clientAddress;

    // The handler runs on this thread, so closeConnection follows only after it returns.
    this.handler.run();

    this.closeConnection();

  }

  /**
   * Closes socket connection.
   */
  public final void closeConnection(){
	  
    // Both directions are shut down and the streams closed only when the connection is not kept
    // open; any error there is ignored.
    if (!this.keepOpen) { // close streams
        try {
          this.socket.shutdownInput();
          this.socket.shutdownOutput();
          if(this.input!=null){
            this.input.close();
            this.input=null;
          }
          if(this.output!=null){
            this.output.close();
            this.output=null;
          }
        }
        catch (Throwable ex1) {
          
        }
      }

      // close socket
      try {
        // The socket itself is closed on every call, whatever keepOpen says.
        this.socket.close();
      }
      catch (Throwable t) {
    	  logger.log(Level.WARNING, t.getMessage(), t);
      }
  }


  /**
   * Logs the reason and closes the connection.
   * 
   * @param error error message
   */
  private final void rejectClient(String error, String clientAddress) {

    // A reason is logged only when one is given; either way the socket is closed without closing
    // the streams first.
    if (error != null) {
      logger.warning("Unknown client was closed! Reason: "+error+" from:"+clientAddress);
    }
    else {
      logger.warning("Client from "+clientAddress+" was closed");
    }

    try {
      this.socket.close();
    }
    catch (java.io.IOException ex) {
      logger.log(Level.INFO, ex.getMessage(), ex);
    }
  }

}
