/*
 * Logs in to an RD Web feed and returns its connections as a Connections object. open
 * authenticates with NTLM, and the response body is either the feed XML itself, which is parsed at
 * once, or a bare auth cookie used as .ASPXAUTH to fetch the feed. update uses a stored cookie
 * when present and otherwise falls back to open. Both end in parseFeedXML, which runs
 * FeedXMLHandler with the previous LastUpdated so that an unchanged feed stops the handler early.
 */
package com.privitra.gateway.connection.webfeed;

import com.privitra.TrustAllHttpClient;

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
	 * lastUpdated is null here, so no Publisher value can match and the whole feed is processed.
	 */
	public static Connections open(String url, String user, String password, String workstation) throws NoSuchAlgorithmException,
			KeyManagementException, IOException, ParserConfigurationException, SAXException, UnrecoverableKeyException, KeyStoreException,
			URISyntaxException {
		return open(url, user, password, workstation, null);
	}

	/**
	 * Opens an RS WebFeed page and returns the connections it publishes.
	 */
	public static Connections open(String url, String user, String password, String workstation, String lastUpdated) throws NoSuchAlgorithmException,
			KeyManagementException, IOException, ParserConfigurationException, SAXException, UnrecoverableKeyException, KeyStoreException,
			URISyntaxException {

		logger.info("Connecting to webfeed:" + url + " user:" + user + " workstation:" + workstation + " lastUpdated:" + lastUpdated);

		URL feedURL = new URL(url);

		// login with NTLM authentication
		HttpResponse response;
		// RdpConfig derives the domain and bare user name from the given user string; both are
		// then reused for the .rdp downloads.
		RdpConfig cfg = new RdpConfig();
		cfg.username = user;
		cfg.parseDomain();
		String domain = cfg.domain;
		String username = cfg.username;

		response = TrustAllHttpClient.executeNtlm(feedURL, username, password, domain, workstation);
		// Any status of 400 or higher is reported as InvalidParameterException, not as an
		// IOException.
		if (response.getStatusLine().getStatusCode() >= 400) {
			throw new InvalidParameterException("Authentication failed, status:" + response.getStatusLine().getStatusCode() + " reason:"
					+ response.getStatusLine().getReasonPhrase());
		}

		// fetch authedCookie via NTLM Authentication

		HttpEntity entity = response.getEntity();

		String authCookie = EntityUtils.toString(entity);
		EntityUtils.consume(entity);

		if (authCookie == null || authCookie.length() <= 0) {
			throw new InvalidParameterException("Not a valid RS Web feed URL");
		}
		// If "<?xml" appears anywhere, the feed is parsed from that index with a null cookie, so
		// the handler uses NTLM for .rdp files. Markup without that declaration is rejected. Any
		// other body is taken whole as the cookie value.
		int i = authCookie.indexOf("<?xml");
		if (i < 0 && authCookie.startsWith("<")) {
			throw new InvalidParameterException("Not a valid RS Web feed URL");
		} else if (i != -1) {
			return parseFeedXML(authCookie.substring(i), url, null, lastUpdated, username, password, domain);
		} else {
			InputStream in = TrustAllHttpClient.getCookieStream(feedURL, ASPXAUTH + authCookie);

			Connections result;
			try {
				result = parseFeedXML(in, url, authCookie, lastUpdated, username, password, domain);
				logger.info("Connections from webfeed:" + (result == null || result.getAll() == null ? 0 : result.getAll().length));
			} finally {
				in.close();
			}
			return result;
		}
	}

	public static Connections update(String url, String authCookie, String lastUpdated, String username, String password) throws IOException,
			ParserConfigurationException, SAXException, URISyntaxException {
		String domain = null;
		int i = username.indexOf("\\");
		if (i > 0) {
			domain = username.substring(0, i);
			username = username.substring(i + 1);
		}
		URL feedURL = new URL(url);
		if (authCookie != null && authCookie.length() > 0) {
			InputStream in = TrustAllHttpClient.getCookieStream(feedURL, ASPXAUTH + authCookie);
			Connections result;
			try {
				result = parseFeedXML(in, url, authCookie, lastUpdated, username, password, domain);
				logger.info("Connections updated from webfeed:" + (result == null || result.getAll() == null ? 0 : result.getAll().length));
			} finally {
				if (in != null) {
					in.close();
				}
			}
			return result;
		} else {
			try {
				// The domain is joined back because open splits it again itself; any failure is
				// logged and null is returned.
				return open(url, domain != null ? domain + "\\" + username : username, password, null, lastUpdated);
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}

		return null;
	}

	/**
	 * One factory serves all parses; each call takes its own SAXParser from it.
	 */
	private static SAXParserFactory saxParserFactory = createParserFactory();

	// External entities and DTDs are disabled so a feed cannot pull in local files or other hosts.
	private static SAXParserFactory createParserFactory() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
		return factory;
	}

	/**
	 * Marks with a 999999-byte limit, joins all lines without separators, then resets so the
	 * parser sees the same bytes; a stream read past that limit makes reset throw IOException.
	 */
	private static String streamToString(BufferedInputStream is) throws IOException {
		String readLine;
		is.mark(999999);
		InputStreamReader inputStreamReader = new InputStreamReader(is);
		final StringBuilder outputString = new StringBuilder();

		BufferedReader reader = new BufferedReader(inputStreamReader);
		for (readLine = reader.readLine(); readLine != null; readLine = reader.readLine()) {
			outputString.append(readLine);
		}
		is.reset();
		return outputString.toString();
	}

	private static Connections parseFeedXML(InputStream is, String url, String authCookie, String lastUpdated, String user, String password, String domain)
			throws ParserConfigurationException, SAXException, IOException {
		BufferedInputStream bis = new BufferedInputStream(is);
		// The stream is read ahead only when FINER logging is on.
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("webfeed:" + streamToString(bis));
		}
		SAXParser parser = saxParserFactory.newSAXParser();

		FeedXMLHandler cl = new FeedXMLHandler(url, authCookie, user, password, domain);
		// Must be set before parsing, because the Publisher element is checked against it during
		// the parse.
		cl.setLastUpdated(lastUpdated);
		parser.parse(bis, cl);

		// The handler's LastUpdated is the feed's new value, or the old one unchanged when they
		// matched.
		return new Connections(cl.getConnections(), authCookie, cl.getLastUpdated());
	}

	/**
	 * Used when the login response already contains the XML, so no second request is made.
	 */
	private static Connections parseFeedXML(String xml, String url, String authCookie, String lastUpdated, String user, String password, String domain)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = saxParserFactory.newSAXParser();

		FeedXMLHandler cl = new FeedXMLHandler(url, authCookie, user, password, domain);
		cl.setLastUpdated(lastUpdated);
		parser.parse(new InputSource(new StringReader(xml)), cl);
		return new Connections(cl.getConnections(), authCookie, cl.getLastUpdated());
	}

}
