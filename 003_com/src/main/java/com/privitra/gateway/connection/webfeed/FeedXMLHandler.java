/*
 * Parses a remote-desktop web feed through SAX callbacks and builds one Connection per resource,
 * downloading each resource's .rdp file and icon over HTTP while parsing. A Resource start element
 * creates the current connection. Later ResourceFile and Icon32 elements fill in its server, RDP
 * settings and icon. The Resource end element applies gateway-wide RDP settings and appends the
 * connection to the list that getConnections returns. A Publisher timestamp equal to the one given
 * through setLastUpdated before parsing makes both callbacks ignore all remaining elements.
 */
package com.privitra.gateway.connection.webfeed;

import com.privitra.HttpClientHelper;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.RdpOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FeedXMLHandler extends DefaultHandler{
    /**
     * Connections finished at each Resource end element, in document order.
     */
    ArrayList<Connection> conns = new ArrayList<Connection>();
    private static final String RESOURCE = "Resource";
    private static final String RESOURCE_FILE = "ResourceFile";
    private static final String PUBLISHER = "Publisher";
    private static final String ICON32 = "Icon32";
    /**
     * The resource currently being filled; ResourceFile and Icon32 handling writes into it, so
     * those elements are expected inside a Resource.
     */
    private Connection conn;
    /**
     * ASPXAUTH cookie value; when null, .rdp files are fetched with NTLM using user, password and
     * domain instead.
     */
    private String cookie;
    private String user;
    private String password;
    private Logger logger = Logger.getLogger(FeedXMLHandler.class.getName());
    /**
     * Cleared when the feed's Publisher timestamp matches lastUpdated; after that both SAX
     * callbacks return at once for every element.
     */
    private boolean updated = true;
    private String lastUpdated;
    private String feedProtocol;
    private String feedHost;
    private int feedPort;
    private String domain;
    
    public FeedXMLHandler(String feedUrl, String asppath, String user, String pwd, String domain) throws MalformedURLException{
    	this.cookie = asppath;
    	URL url = new URL(feedUrl);
    	this.feedProtocol = url.getProtocol();
    	this.feedHost = url.getHost();
    	// URL.getPort gives -1 when the feed URL has no explicit port, and the URI constructor in
    	// getURL then treats the port as undefined.
    	this.feedPort = url.getPort();
    	this.user = user;
    	this.password = pwd;
    	this.domain = domain;
    }
    
    public Connection[] getConnections(){
    	if(logger.isLoggable(Level.INFO)) {
    		logger.info(conns.size()+" connections from webfeed.");
    	}
    	return conns.toArray(new Connection[conns.size()]);
    }
	
    public void setLastUpdated(String lastUpdated){
    	this.lastUpdated = lastUpdated;
    }
    
    public String getLastUpdated(){
    	return this.lastUpdated;
    }
    
    public boolean isUpdated(){
    	return updated;
    }
    
    /**
     * Static, so parsed .rdp configurations are shared by every handler and kept across parses;
     * this class only adds entries.
     */
    private static Map<String, RdpConfig> rdpFiles = new ConcurrentHashMap<String, RdpConfig>();
    
    /**
     * Combines a server-relative path with the feed's scheme, host and port; the multi-argument
     * URI constructor percent-encodes characters that are illegal in a path, such as spaces.
     */
    private final URL getURL(String path) throws MalformedURLException, URISyntaxException{
    	return new URI(this.feedProtocol, null, this.feedHost, this.feedPort, path, null, null).toURL();
    }
    
    public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
    	if(!updated) 
    		return;
    	if(RESOURCE.equals(qName)){
    		conn = new Connection();
    		RdpOption rdp = new RdpOption();
    		conn.id = attributes.getValue("ID");
    		conn.displayName = attributes.getValue("Title"); 
    		// Only RemoteApp resources get a remote program, made from the alias with a || prefix;
    		// other types leave remoteProgram unset.
    		if ("RemoteApp".equals(attributes.getValue("Type"))){ // is remote app
    			rdp.remoteProgram = "||"+attributes.getValue("Alias");
    		}
    		conn.rdp = rdp;
    	} else if(RESOURCE_FILE.equals(qName)){//<ResourceFile URL=
    		if(".rdp".equalsIgnoreCase(attributes.getValue("FileExtension"))){
    			
    	    	String url = attributes.getValue("URL");
    	    	if(url != null){
    	    		// The cache is static and keyed by the feed's scheme, host, port and the file URL, so
    	    		// resources sharing one .rdp file, and later parses by any handler, reuse it without another download.
    	    		String cacheKey = this.feedProtocol + "://" + this.feedHost + ":" + this.feedPort + url;
    	    		RdpConfig rdp = rdpFiles.get(cacheKey); // read the rdp file's config from other resource or cache before.
    	    		// On a cache miss the file is downloaded and parsed; failures are logged
    	    		// rather than thrown, so parsing continues with the next element.
    	    		if(rdp == null){
    	    			InputStream in=null;
    	    			try {
    	    				if(cookie != null){
    	    					in = HttpClientHelper.getWithCookie(this.getURL(url), ".ASPXAUTH="+cookie);
    	    				}else{
    	    					in = HttpClientHelper.getNtlmStream(this.getURL(url), user, password, domain);
    	    				}
    	    				rdp = new RdpConfig();
    	    				rdp.playSound = 0;
    	    				rdp.initRdpconfig(in);
    	    				logger.fine(url+" "+rdp.toString());
    	    				// The config is cached only after initRdpconfig returns without an
    	    				// exception.
    	    				rdpFiles.put(cacheKey, rdp);
    	    			} catch (Throwable e) {
    						logger.log(Level.SEVERE, e.getMessage(), e);
    					} finally{
    						if(in!= null){
    							try {
									in.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
    						}
    					}
    	    		}
    	    		if(rdp != null){
    	    			conn.server = rdp.server;
    	    			conn.rdp.assign(rdp);
    	    		}else{
    	    			return;
    	    		}
    	    	}
    		}
    	} else if(PUBLISHER.equals(qName)){//<Publisher LastUpdated=
    		String lastUpdated = attributes.getValue("LastUpdated");
    		// A timestamp equal to the caller's means the feed is unchanged, so getConnections
    		// then returns only what was built before this element.
    		if(lastUpdated.equals(this.lastUpdated)){
    			this.updated = false;
    			return;
    		}else{
    			// The new timestamp is kept so getLastUpdated can hand it back for the next update
    			// call.
    			this.lastUpdated = lastUpdated;
    		}
    	} else if(ICON32.equals(qName)){//<Icon32 FileURL=
    		String iconUrl = attributes.getValue("FileURL");
    		String iconName;
    		try{
	    		// The file name is the text after the last slash; for example, /RDWeb/icons/Word
	    		// App.png becomes Word_App.png after the replacements below.
	    		int i = iconUrl.lastIndexOf("/");
	    		if(i != -1){
	    			iconName = iconUrl.substring(i+1);
	    		}else{
	    			iconName = iconUrl;
	    		}
	    		//replace white space with _
	    		iconName = iconName.replace(' ', '_');
	    		iconName = iconName.replace("%20", "_");
	    		File f = new File(Config.getInstance().getRDWebDir(), iconName);
	    		// The name must resolve directly inside the RDWeb directory; a name such as .. has
	    		// a different canonical parent and is rejected.
	    		if(!f.getCanonicalFile().getParentFile().equals(new File(Config.getInstance().getRDWebDir(), "").getCanonicalFile())){
	    			logger.warning("Icon file name not accepted: " + iconName);
	    			return;
	    		}
				// An existing file is reused without downloading, so each icon name is fetched
				// only once.
				if(!f.exists()){
	    			InputStream in=null;
					// The icon request carries the cookie header when a cookie exists and null
					// otherwise.
					try {
						in = HttpClientHelper.getWithCookie(this.getURL(iconUrl), cookie != null ? ".ASPXAUTH=" + cookie : null);
		    			writeToFile(in, f, false);
					} catch (Throwable e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
						// A failed download returns before conn.icon is set, so the connection has
						// no icon.
						return;
					}finally{
						if(in!=null){
							in.close();
						}
					}
				}
				conn.icon = "/RDWeb/"+iconName;
    		}catch(Throwable e){
    			logger.log(Level.SEVERE, e.getMessage(), e);
    		}
    	}
    }

    /**
     * Copies the stream into the file in 2048-byte chunks until read returns -1, replacing any
     * earlier contents.
     */
    private static final void writeToFile(InputStream in, File file, boolean append) throws IOException{
		if (!file.exists()) {
			file.createNewFile();
		}
		FileOutputStream out = new FileOutputStream(file, false);
		byte[] data = new byte[2048];
		int count;
		while((count = in.read(data))!=-1){
			out.write(data, 0, count);
		}
		out.flush();
		out.close();
    }
    
	/**
	 * Gateway Config values override the CredSSP and RemoteFX settings from the feed. Performance
	 * flags are overridden only when the configured value is positive.
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(!updated) 
    		return;
		else if(RESOURCE.equals(qName) && conn != null){ 
			if(conn == null) return;
			if(conn.rdp != null) {
				Config config = Config.getInstance();
				conn.rdp.credSSP = RdpConfig.parseCredSSPValue(config.getCredSSP());
				conn.rdp.remotefx = config.isRemoteFX();
				int performanceFlags = config.getPerformanceFlags();
				// A configured value of zero or less keeps the flags already on the connection.
				if(performanceFlags > 0){
					conn.rdp.performanceflags = performanceFlags;
				}
			}
			conns.add(conn);
		}
	}
}
