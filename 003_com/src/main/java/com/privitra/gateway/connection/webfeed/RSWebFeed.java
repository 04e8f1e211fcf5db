/*
 * Fetches and parses a remote-desktop web feed. open authenticates with NTLM, and the response is
 * either the feed XML itself or an ASPXAUTH cookie value that is then used to fetch the feed.
 * update refetches with a saved cookie, or calls open again when there is none. All of these paths
 * end in parseFeedXML, which runs a FeedXMLHandler and wraps its connections, the cookie and the
 * newest timestamp in a Connections result.
 */
package com.privitra.gateway.connection.webfeed;

import com.privitra.HttpClientHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.renvatec.rdp.interfaces.RdpConfig;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RSWebFeed {
	
	private static final Logger logger = Logger.getLogger(RSWebFeed.class.getName());
	
	public static final String ASPXAUTH = ".ASPXAUTH=";
	/** 
	 * Open a connection
	 * @param feedUrl
	 * @param user
	 * @param password
	 * @param workstation
	 * @throws UnrecoverableKeyException 
	 * @throws KeyStoreException 
	 * @throws URISyntaxException 
	 */
	public static Connections open(String feedUrl, String user, String password, String workstation) throws NoSuchAlgorithmException, KeyManagementException, IOException, ParserConfigurationException, SAXException, UnrecoverableKeyException, KeyStoreException, URISyntaxException{
		// Passes no lastUpdated, so no Publisher timestamp can match and the feed is not treated
		// as unchanged.
		return open(feedUrl, user, password, workstation, null);
	}
	/** 
	 * Open a connection
	 * @param feedUrl
	 * @param feedUser
	 * @param feedPassword
	 * @param feedWorkstation
	 * @param lastUpdated
	 * @throws UnrecoverableKeyException 
	 * @throws KeyStoreException 
	 * @throws URISyntaxException 
	 */
	public static Connections open(String feedUrl, String feedUser, String feedPassword, String feedWorkstation, String lastUpdated) throws NoSuchAlgorithmException, KeyManagementException, IOException, ParserConfigurationException, SAXException, UnrecoverableKeyException, KeyStoreException, URISyntaxException{
		logger.info("Connecting to webfeed:"+feedUrl+" user:"+feedUser+" workstation:"+feedWorkstation+" lastUpdated:"+lastUpdated);
		URL url = new URL(feedUrl);
		RdpConfig rdpConfig = new RdpConfig();
		rdpConfig.username = feedUser;
		// The domain and user name are read back from RdpConfig after parseDomain, not split here.
		rdpConfig.parseDomain();
		String domain = rdpConfig.domain;
		String user = rdpConfig.username;
		HttpResponse res;
		res = HttpClientHelper.getWithNtlm(url, user, feedPassword, domain, feedWorkstation);
		HttpEntity ent;
		String response;
		// Any status of 400 or above, such as 401 for rejected credentials, is raised as
		// InvalidParameterException.
		if(res.getStatusLine().getStatusCode()>=400){
			throw new InvalidParameterException("Authentication failed, status:"+res.getStatusLine().getStatusCode()+" reason:"+res.getStatusLine().getReasonPhrase());
		}
		response = EntityUtils.toString(ent = res.getEntity());
		EntityUtils.consume(ent);
		if(response != null && response.length() > 0){
			int i;
			// A response with no XML declaration that starts with < is some other markup and is
			// rejected; for example, <html> fails, while a bare token is passed on as a cookie.
			if((i = response.indexOf("<?xml"))<0 && response.startsWith("<")){
				throw new InvalidParameterException("Not a valid RS Web feed URL");
			}
			if(i!=-1){
				// Text before the declaration is dropped. No cookie is kept in this case, so the
				// handler fetches .rdp files with NTLM.
				return parseFeedXML(response.substring(i), feedUrl, null, lastUpdated, user, feedPassword, domain);
			}else{ // the response is the .ASPXAUTH cookie value
				// Requests the feed again with the cookie; the stream is closed after parsing
				// whether or not parsing succeeds.
				InputStream in = HttpClientHelper.getWithCookie(url, ASPXAUTH+response);
				try{
					return parseFeedXML(in, feedUrl, response, lastUpdated, user, feedPassword, domain);
				}finally{
					in.close();
				}
			}
		} else{
			// An empty body is rejected the same way as markup that is not a feed.
			throw new InvalidParameterException("Not a valid RS Web feed URL");
		}
	}
	
	
	/**
	 * Update connections
	 * @param feedUrl
	 * @param cookie
	 * @param lastUpdated
	 * @param user
	 * @param password
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 */
	public static Connections update(String feedUrl, String cookie, String lastUpdated, String user, String password) throws IOException, ParserConfigurationException, SAXException, URISyntaxException{
		String domain = null;
		int i;
		if((i = user.indexOf("\\"))>0){
			domain = user.substring(0, i);
			user = user.substring(i+1);
		}
		URL url = new URL(feedUrl);
		// A saved cookie lets the feed be fetched without new authentication; a null or empty
		// cookie falls back to a full open.
		if(cookie != null && cookie.length()>0){
			InputStream in = HttpClientHelper.getWithCookie(url, ".ASPXAUTH="+cookie);
			try{
				return parseFeedXML(in, feedUrl, cookie, lastUpdated, user, password, domain);
			} finally{
				if(in!= null) {
					in.close();
				}
			}
		}else{
			try {
				// The domain is joined back because open splits it again; errors are logged and
				// reported as null.
				return RSWebFeed.open(feedUrl, domain != null ? domain + "\\" + user : user, password, null, lastUpdated);
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				return null;
			}
		}
	}
	
	/**
	 * One factory is configured when the class loads; each parse gets its own SAXParser from it.
	 */
	private static SAXParserFactory saxParserFactory = newParserFactory();

	private static SAXParserFactory newParserFactory() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// the feed needs no external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
		return factory;
	}

    /**
     * Joins all lines with the line breaks dropped, then resets the stream so it can be read
     * again; the reset depends on the content fitting within the 999999-byte mark limit.
     */
    private static String streamToString(BufferedInputStream in) throws IOException {
        in.mark(999999);
        InputStreamReader is = new InputStreamReader(in);
        StringBuilder sb=new StringBuilder();
        BufferedReader br = new BufferedReader(is);
        String read = br.readLine();

        while(read != null) {
            sb.append(read);
            read =br.readLine();

        }
        in.reset();
        return sb.toString();
    }
	/**
	 * The handler starts from the caller's lastUpdated so an unchanged feed stops processing
	 * early; the result carries the handler's timestamp, which is the new one when the feed
	 * changed.
	 */
	private static Connections parseFeedXML(InputStream in, String feedUrl, String cookie, String lastUpdated, String user, String passowrd, String domain) throws ParserConfigurationException, SAXException, IOException{
		SAXParser saxParser = saxParserFactory.newSAXParser();
		FeedXMLHandler xmlHandler = new FeedXMLHandler(feedUrl, cookie, user, passowrd, domain);
		xmlHandler.setLastUpdated(lastUpdated);
		saxParser.parse(in, xmlHandler);
		return new Connections(xmlHandler.getConnections(), cookie, xmlHandler.getLastUpdated());
	}
	/**
	 * Used when the XML arrived directly in the open response; otherwise it behaves like the
	 * stream version.
	 */
	private static Connections parseFeedXML(String s, String feedUrl, String cookie, String lastUpdated, String user, String passowrd, String domain) throws ParserConfigurationException, SAXException, IOException{
		SAXParser saxParser = saxParserFactory.newSAXParser();
		FeedXMLHandler xmlHandler = new FeedXMLHandler(feedUrl, cookie, user, passowrd, domain);
		xmlHandler.setLastUpdated(lastUpdated);
		saxParser.parse(new InputSource(new StringReader(s)), xmlHandler);
		return new Connections(xmlHandler.getConnections(), cookie, xmlHandler.getLastUpdated());
	}
}
