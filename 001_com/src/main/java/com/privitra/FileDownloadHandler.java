/*
 * Serves a session's file for download or for viewing in the browser. doGet finds the session
 * handler from parameter s and refuses when there is no such AbstractSessionHandler, when viewing
 * is off in config, when a required cookie is missing, or when the download filter rejects file
 * name f. Allowed requests are served either from a local Path the session returns, or by
 * streaming through the session behind headers built here. Refused requests get the
 * Response.toStream reply for a null file.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.http.HttpOutStream;
import com.privitra.http.Response;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.websocket.Message;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerInterface;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileDownloadHandler extends AbstractGetHandler {

	private static Logger logger = Logger.getLogger(FileDownloadHandler.class.getName());

	/**
	 * Both flags are read from Config on the first request and kept in static fields, so every
	 * instance shares them and later config changes are not seen.
	 */
	private static Boolean useCookie = null;
	private static Boolean fileViewable = null;
	
	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws com.privitra.HttpHandlerException {
		if (useCookie == null) {
			useCookie = Config.getInstance().useHttpCookie();
		}
		if (fileViewable == null) {
			fileViewable = Config.getInstance().isFileViewable();
		}
		Map<String, String> paras = request.getParameters();

		
		String action = paras.get("action");
		
		// Any action other than "view", including none, counts as a download; action=view gives
		// false.
		boolean isDownload = action == null || !action.equals("view");
		String sessionId = paras.get("s");
		String fileName = paras.get("f"); // remote filename
		
		logger.info("Downloading " + fileName + " from session " + sessionId);
		HandlerInterface handler = ClientManager.getInstance().getHandler(sessionId);
		boolean access = handler != null && handler instanceof AbstractSessionHandler;
		// View requests are refused unless the config allows viewing; downloads are not affected.
		if (access && !isDownload && fileViewable != true) { // view not allowed
			access = false;
		}
		AbstractSessionHandler session = null;
		if (access) {// Session
			session = ((AbstractSessionHandler) handler);
			String random = null;
			// The cookie check runs only when cookies are enabled and the session has a user
			// random value; the request's Cookie header must contain that value as a substring.
			if (useCookie && ((random = session.getUserRandom()) != null)) {
				String cookie = header.getCookie();
				if (cookie != null && cookie.indexOf(random) != -1) {// cookied
					access = true;
				} else {
					access = false;
					try {
						session.showMessage("Please enable Cookies for file downloading.");
					} catch (IOException e1) {
					}
					logger.warning("Cookies needed for file downloading, session:" + session.getSessionId());
				}
			}
			// The filter check runs even after the cookie check has failed, so the user may see
			// both messages.
			if (!Config.getInstance().getFileFilterDownload().has(fileName)) {
				// check file filter
				try {
					session.showMessage(
							new Message(2, Information.ERROR_FILE_TYPE_BLOCKED, " " + fileName));
				} catch (IOException e) {
				}
				access = false;
			}
		}

		HttpOutStream os = response.getOuputStream();
		if (access) {
			String src = paras.get("src");
			// direct download
			Path file = session.getFile(fileName);
			// The streamed path is taken when src is given or the session has no local file for
			// the name.
			if (src != null || file == null) {
				String fn = fileName;
				// The stream type supplies the remote name and its length; if there is none, the
				// requested name is kept.
				FileStreamType info = session.getFileStreamType(fn); // get remote name
				if (info != null) {
					fn = info.name;
				}
				// A missing entry or a negative length goes to the null-file response; zero streams
				// with no Content-Length, and a positive length is sent.
				if (info == null || info.length < 0) {
					try {
						Response.toStream(null, response.getOuputStream(), false, this.header, isDownload, false);
					} catch (IOException e) {
					}
				} else {
					try {
						// Only the part after the last slash is used as the file name, e.g.
						// "docs/a.txt" becomes "a.txt".
						int i = fn.lastIndexOf("/");
						String filen = (i == -1) ? fn : fn.substring(i + 1); // final file name
						os.write(Response.HTTP1_1);// HTTP 1.1
						os.write(Response.HTTP_OK_LN);
						os.write(Response.ACCEPT_RANGE_LN);
						if (info.length > 0) {
							os.write(Response.CONTENT_LENGTH);
							os.write(info.length + "\r\n");
						}
						os.write(Response.CONTENT_TYPE);
						os.write(Response.getContentType(filen));
						os.write(Response.CHARSET_UTF8_LN);
						if (isDownload) {
							String user_agent = this.header.getHeader("User-Agent");
							boolean ie = false;
							if (user_agent != null) {
								// A User-Agent that contains "Trident" or "Edge" after its first
								// character gets a URL-encoded name. Other clients get the
								// quoted-string escaping of quotedValue.
								ie = user_agent.indexOf("Trident") > 0 || user_agent.indexOf("Edge") > 0;
							}
							if (ie) {
								filen = URLEncoder.encode(filen, "UTF-8");
							} else {
								filen = quotedValue(filen);
							}
							os.write(Response.CONTENT_DISPOS);
							os.write(filen);
							os.write(Response.QUOTE_LN);
						}
						os.write(Response.ACCESS_ORIGINON_LN);
						os.write(Response.CONNECTION_COLSE_LN);
						// The request's cookie is sent back through Response.COOKIE.
						String cookie = this.header.getCookie();
						if (cookie != null) {
							os.write(Response.COOKIE);
							os.writeln(cookie);
						}
						if (Response.getExtraHeaders() != null) {
							os.write(Response.getExtraHeaders());
						}
						os.writeln();
						// The download is recorded only when getFileStream returns true.
						if (session.getFileStream(os.getOutput(), fn)) // fn is remote file name
							session.recordFileDownload(fn);
					} catch (IOException e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
					}
				}
			} else {
				// The local-file branch returns on success, and an IOException here is rethrown as
				// HttpHandlerException; the streamed branch only logs its errors.
				try {
					Response.toStream(file, os, false, this.header, isDownload, false);
					logger.info("Success, download " + fileName + " for " + sessionId + " from " + src);
					session.recordFileDownload(fileName);
					return;
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Download file " + fileName, e);
					throw new com.privitra.HttpHandlerException(e.getMessage());
				}
			}
			// This line is reached only from the streamed branch, whatever the result of the
			// stream.
			logger.info("Success, download " + fileName + " for " + sessionId);
		} else {
			try {
				logger.warning("Invalid file access " + fileName + " for " + sessionId);
				Response.toStream(null, response.getOuputStream(), false, this.header, isDownload, false);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Drops control characters below 0x20 and DEL, and puts a backslash before each quote or
	 * backslash. For example, a"b\c becomes a\"b\\c, which can then sit between
	 * Response.CONTENT_DISPOS and QUOTE_LN.
	 */
	private static String quotedValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c == 0x7f) {
				continue;
			}
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
