/*
 * Serves a file that belongs to a live client session. Parameter s names the session, f names the
 * file, and action=view asks for inline display instead of a download. The request must find an
 * AbstractSessionHandler and must pass the view setting and the optional cookie check. A plain
 * Path from getFile is streamed through Response.toStream. A stream-backed file described by
 * FileStreamType is first checked against the size limit and the extension filter, and then gets
 * its headers written by hand before the session writes the body. Every rejection ends in
 * Response.toStream with a null file.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.tool.FileFilter;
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
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HTTP handler for downloading or viewing files of a session.
 *
 */
public class FileDownloadHandler extends AbstractGetHandler {

	private static Logger log = Logger.getLogger(FileDownloadHandler.class.getName());

	/**
	 * These are read from Config on the first request only. Null means not read yet, and later
	 * config changes are not seen.
	 */
	private static Boolean cookieEnabled = null;
	private static Boolean fileViewable = null;
	
	@Override
	public void doGet(HttpRequest httpReq, HttpResponse httpResp) throws HttpHandlerException {
		
		if (cookieEnabled == null) {
			cookieEnabled = Config.getInstance().useHttpCookie();
		}
		
		if (fileViewable == null) {
			fileViewable = Config.getInstance().isFileViewable();
		}
		
		boolean isValidSession = false;
		AbstractSessionHandler sessionHandler = null;
		
		String sessionId;
		String fileName;
		boolean isDownload = true;
		
		Map<String, String> params = httpReq.getParameters();
		String action = params.get("action");
		// Only the exact value "view" turns off download mode. Any other action stays a download.
		if (action != null && action.equals("view")) {
			isDownload = false;
		}

		sessionId = params.get("s");
		fileName = params.get("f");
		
		log.info("Downloading " + fileName + " from session " + sessionId);
		
		HandlerInterface clientHandler = ClientManager.getInstance().getHandler(sessionId);
		if (clientHandler != null && clientHandler instanceof AbstractSessionHandler) {
			isValidSession = true;
		}
		
		// When viewing is disabled, a view request is treated as an invalid session. Downloads are
		// not affected.
		if (isValidSession && !isDownload && !fileViewable) {
			isValidSession = false;
		}
		
		if (isValidSession) {
			sessionHandler = (AbstractSessionHandler)clientHandler;
			
			if (cookieEnabled) {
				String userRandom = sessionHandler.getUserRandom();
				// The check runs only when the session has a userRandom. The request's Cookie
				// header must then contain that value as a substring, or the file is refused and
				// the session is told to enable cookies.
				if (userRandom != null) {
					String cookie = header.getCookie();
					if (cookie == null || cookie.indexOf(userRandom) == -1) {
						isValidSession = false;
						try {
							sessionHandler.showMessage("Please enable Cookies for file downloading.");
						} catch (IOException e) {
							
						}
						log.warning("Cookies needed for file downloading, session:" + sessionHandler.getSessionId());
					}
				}
				
			}
		}
		
		HttpOutStream hos = httpResp.getOuputStream();
		if (isValidSession) {
			String sProcessed = (String)params.get("src");
			Path file = sessionHandler.getFile(fileName);
			// The direct file path is used only when there is no src parameter and getFile finds
			// the file. This path returns early, and an IOException becomes an
			// HttpHandlerException.
			if (sProcessed == null && file != null) {
				try {
					Response.toStream(file, hos, false, header, isDownload, false, isSSL);
					log.info("Success, download " + fileName + " for " + sessionId +
							" from " + sProcessed);
					sessionHandler.recordFileDownload(fileName);
				} catch (IOException e) {
					log.log(Level.SEVERE, "Download file " + fileName, e);
					throw new HttpHandlerException(e.getMessage());
				}
				return;
			}
			
			String requestedName = fileName;
			FileStreamType fst = sessionHandler.getFileStreamType(fileName);
			long contentLen = -1;
			long streamTotalLen = 0;
			if (fst != null) {
				fileName = fst.path;
				streamTotalLen = fst.totalLength;
				contentLen = fst.length;
				// The size checked is the larger of the two lengths. For example, length 500 with
				// totalLength 0 gives 500. A limit of zero or less turns off the check.
				streamTotalLen = Math.max(contentLen, streamTotalLen);
				
				long limit = Config.getInstance().getFileMaxSizeDownload();
				if (limit > 0 && streamTotalLen > limit) {
					log.warning("File downloading is blocked: " + fileName + " size: " + streamTotalLen 
						+ " limit: " + limit);
					try {
						sessionHandler.showMessage(new Message(2, Information.ERROR_FILE_TYPE_BLOCKED,
								" overlimit: " + limit + "," + fileName));
						Response.toStream(null, httpResp.getOuputStream(), false, header, isDownload, false, isSSL);
					} catch (IOException e) {
						log.log(Level.SEVERE, "FromStream", e);
					}	
					log.info("Success, download " + requestedName + " for " + sessionId);
					return;
				}
				
				String[] extensions = fst.extensions;
				FileFilter ff = Config.getInstance().getFileFilterDownload();
				boolean allow = false;
				// The stream's own extension list is checked when it is present. Otherwise the
				// filter judges the file name.
				if (extensions != null) {
					allow = ff.isAllowed(extensions);
				} else {
					allow = ff.isAllowed(fileName);
				} 
				
				if (!allow) {
					log.warning("File downloading is blocked: " + Arrays.toString(extensions));
					try {
						sessionHandler.showMessage(new Message(2, Information.ERROR_FILE_TYPE_BLOCKED,
								" Invalid file type, " + fileName));
						Response.toStream(null, httpResp.getOuputStream(), false, header, isDownload, false, isSSL);
					} catch (IOException e) {
						log.log(Level.SEVERE, "FromStream", e);
					}	
					log.info("Success, download " + requestedName + " for " + sessionId);
					return;
				}
			}
			
			// contentLen stays at -1 when there is no FileStreamType or its length is negative,
			// and the response is then answered as not found.
			if (contentLen < 0) {
				try {
					Response.toStream(null, httpResp.getOuputStream(), false, header, isDownload, false, isSSL);
				} catch (IOException e) {
					
				}
			} else {
			
				try {
					String downloadName = fileName;
					// Only the part after the last slash is sent as the name. For example,
					// "docs/report.pdf" becomes "report.pdf".
					int idx = fileName.lastIndexOf("/");
					if (idx != -1) {
						downloadName = fileName.substring(idx + 1);
					}
	
					hos.write(Response.HTTP1_1);
					hos.write(Response.HTTP_OK_LN);
					
					hos.write(Response.ACCEPT_RANGE_LN);
					
					// A length of zero leaves out Content-Length, but the body is still streamed.
					if (contentLen > 0) {	
						hos.write(Response.CONTENT_LENGTH);
						hos.write(contentLen + "\r\n");
					}

					hos.write(Response.CONTENT_TYPE);
					hos.write(Response.getContentType(downloadName));
					hos.write(Response.CHARSET_UTF8_LN);
						
					if (isDownload) {
						String ua = header.getHeader("User-Agent");
						
						boolean isIE = false;
						if (ua != null) {
							int idxie = ua.indexOf("Trident");
							// A Trident match at index 0 counts as no match, so the Edge check
							// runs too. Only a match at a positive index sets isIE.
							if (idxie <= 0) {
								// Edge is handled like IE
								idxie = ua.indexOf("Edge");
							}
							if (idxie > 0) {
								isIE = true;
							}
						}
						
						if (isIE) {
							// For Trident or Edge agents the name is URL-encoded, so "a b.txt" is
							// sent as "a+b.txt".
							downloadName = URLEncoder.encode(downloadName, "UTF-8");
						}
	
						hos.write(Response.CONTENT_DISPOS);
						hos.write(downloadName);
						hos.write(Response.QUOTE_LN);
					} 
					
					hos.write(Response.ACCESS_ORIGINON_LN);
					hos.write(Response.CONNECTION_COLSE_LN);
						
					String cookie = header.getCookie();
					// The request's own Cookie value is written back under the Response.COOKIE
					// header name.
					if (cookie != null) {
						hos.write(Response.COOKIE);
						hos.writeln(cookie);
					}
					
					if (Response.getExtraHeaders() != null) {
						hos.write(Response.getExtraHeaders());
					}
					
					// This blank line ends the headers. The session handler then writes the body
					// straight to the raw output.
					hos.writeln();
					
					sessionHandler.getFileStream(hos.getOutput(), fileName);
					sessionHandler.recordFileDownload(fileName);
				} catch (IOException e) {
					log.log(Level.SEVERE, e.getMessage(), e);
				}
			}
			
			log.info("Success, download " + requestedName + " for " + sessionId);
		} else {
			try {
				// This covers unknown sessions, the view setting and failed cookie checks.
				log.warning("Invalid file access " + fileName + " for " + sessionId);
				Response.toStream(null, httpResp.getOuputStream(), false, header, isDownload, false, isSSL);
			} catch (IOException e) {
				
			}
				
		}
	}
	
}
