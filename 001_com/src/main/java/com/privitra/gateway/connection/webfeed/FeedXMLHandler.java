/*
 * A SAX handler that turns an RD Web feed into Connection objects. Each Resource start opens a
 * connection, and its .rdp ResourceFile is fetched with the cookie or NTLM credentials and merged
 * into the RDP options. Icon32 files are saved under the RDWeb directory. The closing Resource tag
 * applies gateway Config settings and appends the connection. A Publisher whose LastUpdated equals
 * the value passed to setLastUpdated turns off all later handling, and downloaded .rdp
 * configurations are cached in a static map that every handler shares.
 */
package com.privitra.gateway.connection.webfeed;

import com.privitra.TrustAllHttpClient;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.RdpOption;
import com.privitra.http.HttpTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an RD Web feed resource package (Publisher, Resource, ResourceFile and Icon32 elements) into connections.
 */
public class FeedXMLHandler extends DefaultHandler {
	/**
	 * Connections in the order their Resource elements close.
	 */
	ArrayList<Connection> conns = new ArrayList<Connection>();
	private static final String RESOURCE = "Resource";
	private static final String RESOURCE_FILE = "ResourceFile";
	private static final String PUBLISHER = "Publisher";
	private static final String ICON32 = "Icon32";

	/**
	 * The Resource being built; ResourceFile and Icon32 write into it, so they must follow a
	 * Resource start.
	 */
	private Connection conn;
	private String cookie;
	private String user;
	private String password;
	private Logger logger = Logger.getLogger(FeedXMLHandler.class.getName());

	/**
	 * Starts true and is cleared only by a matching Publisher; after that both element callbacks
	 * return at once for the rest of the parse.
	 */
	private boolean updated = true;
	private String lastUpdated;

	private String feedProtocol;
	private String feedHost;
	/**
	 * URL.getPort gives -1 when the feed URL has no explicit port; getURL then builds a URI
	 * without a port, and the cache key contains ":-1".
	 */
	private int feedPort;

	private String domain;

	public FeedXMLHandler(String feedUrl, String cookie, String user, String password, String domain) throws MalformedURLException {
		this.cookie = cookie;
		URL url = new URL(feedUrl);
		this.feedProtocol = url.getProtocol();
		this.feedHost = url.getHost();
		this.feedPort = url.getPort();
		this.user = user;
		this.password = password;
		this.domain = domain;

	}

	public Connection[] getConnections() {
		logger.info(conns.size() + " connections from webfeed.");
		return conns.toArray(new Connection[conns.size()]);
	}

	/**
	 * @param lastUpdated
	 *            the lastUpdated to set
	 */
	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	/**
	 * @return the lastUpdated
	 */
	public String getLastUpdated() {
		return lastUpdated;
	}

	public boolean isUpdated() {
		return updated;
	}

	private final URL getURL(String path) throws MalformedURLException, URISyntaxException {
		// The multi-argument URI constructor quotes characters illegal in a path, which is why
		// callers pass the already decoded path.
		return new URI(feedProtocol, null, feedHost, feedPort, path, null, null).toURL();
	}

	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		if (!updated) {
			return;
		}

		if (RESOURCE.equals(qName)) {
			conn = new Connection();
			RdpOption rdp = new RdpOption();

			conn.id = attributes.getValue("ID");
			conn.displayName = attributes.getValue("Title");

			if ("RemoteApp".equals(attributes.getValue("Type"))) {
				rdp.remoteProgram = "||" + attributes.getValue("Alias");
			}

			conn.rdp = rdp;

			return;
		} else if (RESOURCE_FILE.equals(qName)) {
			String ext = attributes.getValue("FileExtension");
			if (".rdp".equalsIgnoreCase(ext)) {
				String rdpUrlDec;
				String rdpURL = attributes.getValue("URL");
				if (rdpURL != null) {
					rdpUrlDec = HttpTool.decode(rdpURL);
					// The key joins scheme, host, port and decoded path, so the same .rdp path on
					// two feed hosts is cached separately.
					String cacheKey = feedProtocol + "://" + feedHost + ":" + feedPort + rdpUrlDec;
					RdpConfig rdpConfig = rdpFiles.get(cacheKey);
					if (rdpConfig == null) {

						InputStream in = null;
						try {

							// A cookie means forms login, sent as .ASPXAUTH; without one the
							// handler falls back to NTLM with the stored user, password and
							// domain.
							if (cookie != null) {
								// cookie
								in = TrustAllHttpClient.getCookieStream(getURL(rdpUrlDec), ".ASPXAUTH=" + cookie);
							} else {
								// ntlm
								in = TrustAllHttpClient.getNtlmStream(this.getURL(rdpUrlDec), this.user, this.password, this.domain);
							}

							rdpConfig = new RdpConfig();
							rdpConfig.playSound = 0;

							rdpConfig.initRdpconfig(in);
							logger.fine(rdpUrlDec + " " + rdpConfig.toString());
							rdpFiles.put(cacheKey, rdpConfig);

						} catch (Throwable e) {
							logger.log(Level.SEVERE, e.getMessage(), e);
						} finally {
							if (in != null) {
								try {
									in.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
					if (rdpConfig != null) {
						conn.server = rdpConfig.server;
						conn.rdp.assign(rdpConfig);
					}
				}
			}
			return;
		} else if (PUBLISHER.equals(qName)) {
			String lastUpdate;
			// The Publisher element must carry LastUpdated, since its value is dereferenced; a new
			// value replaces the stored one and parsing continues.
			if ((lastUpdate = attributes.getValue("LastUpdated")).equals(this.lastUpdated)) {
				updated = false;
				return;
			}

			lastUpdated = lastUpdate;
			return;
		} else if (ICON32.equals(qName)) {
			String f = attributes.getValue("FileURL");
			f = HttpTool.decode(f);
			int pos;
			String filename;
			try {
				// Only the part after the last '/' is kept, with spaces and "%20" turned into '_';
				// for example "/icons/My App.png" becomes "My_App.png".
				if ((pos = f.lastIndexOf("/")) != -1) {
					filename = f.substring(pos + 1);
				} else {
					filename = f;
				}

				filename = filename.replace(' ', '_');
				filename = filename.replace("%20", "_");

				Path icon;
				Path iconDir = Config.getInstance().getRDWebDir();
				icon = iconDir.resolve(filename);
				// The resolved file must sit directly in the icon directory; a name such as ".."
				// normalizes to a path whose parent differs, so it is rejected.
				if (!iconDir.normalize().equals(icon.normalize().getParent())) {
					logger.warning("Icon file name not accepted: " + filename);
					return;
				}
				boolean downloadSuccess = true;

				// if not exist, download it from webfeed URL
				if (!Files.exists(icon)) {
					InputStream in = null;
					try {
						URL iconURL = getURL(f);
						// In NTLM mode this cookie is null.
						String cookie = this.cookie != null ? ".ASPXAUTH=" + this.cookie : null;
						in = TrustAllHttpClient.getCookieStream(iconURL, cookie);
						// write icon to file in icon path
						writeToFile(in, icon, false);
					} catch (Throwable e) {
						downloadSuccess = false;
						logger.log(Level.SEVERE, e.getMessage(), e);
					} finally {
						if (in != null) {
							in.close();
						}
					}
				}

				// conn.icon is set when the file already existed or the download finished; it is a
				// web path under /RDWeb/, not the disk path.
				if (downloadSuccess) {
					conn.icon = "/RDWeb/" + filename;
				}
			} catch (Throwable e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				return;
			}
			return;
		}
	}

	/**
	 * Copies the stream into the file 2048 bytes at a time, creating it if absent; newOutputStream
	 * truncates any existing content, and the caller closes the input stream.
	 */
	private static final void writeToFile(final InputStream uri, final Path file, final boolean override) throws IOException {

		if (!Files.exists(file)) {
			Files.createFile(file);
		}

		OutputStream toFile = Files.newOutputStream(file);

		byte[] buf = new byte[2048];
		int len;
		while ((len = uri.read(buf)) != -1) {
			toFile.write(buf, 0, len);
		}

		toFile.flush();
		toFile.close();
	}

	@Override
	public void endElement(String uri, String localName,
			String qName) throws SAXException {
		if (!updated) {
			return;
		}

		// Config values are applied after the .rdp merge, so they override the feed for CredSSP,
		// RemoteFX, recording and shadowing; performance flags override it only when greater than
		// 0.
		if (RESOURCE.equals(qName) && conn != null) {
			if (conn == null) {
				return;
			}
			if (conn.rdp != null) {
				Config conf = Config.getInstance();
				conn.rdp.credSSP = RdpConfig.parseCredSSPValue(conf.getCredSSP());
				conn.rdp.remotefx = conf.isRemoteFX();
				int perfflags = conf.getPerformanceFlags();
				if (perfflags > 0) {
					conn.rdp.performanceflags = perfflags;
				}

				conn.rdp.sessionRecord = conf.getRecording();
				conn.rdp.shadowing = conf.isShadowing();
			}
			conns.add(conn);
		}
	}

	/**
	 * Shared across all handlers and threads, hence a ConcurrentHashMap; entries are never removed
	 * here.
	 */
	private static Map<String, RdpConfig> rdpFiles = new ConcurrentHashMap<String, RdpConfig>();

}
