/*
 * Sends a file from a remote session, either as a download or for viewing inline. doGet finds the
 * session handler named by the s parameter and checks that it is an AbstractSessionHandler. For
 * the view action it also requires viewing to be allowed, and when cookies are in use, that the
 * Cookie header contains the session's userRandom. A file the session maps to a local Path goes
 * out through Response.toStream. Otherwise fromStream enforces the size limit and type filter,
 * writes the HTTP headers itself and lets the session stream the bytes.
 */
package com.privitra.http.handler;

import com.privitra.HttpHandlerException;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.tool.FileFilter;
import com.privitra.http.HttpOutStream;
import com.privitra.http.Response;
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
 * Handle user's file downloads from a remote session.
 * 
 *
 */
public class DownloadHandler extends AbstractGetHandler {
	private static Logger logger = Logger.getLogger(DownloadHandler.class
			.getName());
	/**
	 * Both flags are read from Config on first use and then kept in these statics, so later
	 * configuration changes are not picked up here.
	 */
	private static Boolean useCookie;
	private static Boolean viewable;

	@Override
	protected void doGet(HttpRequest request, HttpResponse response)
			throws HttpHandlerException {
		if (useCookie == null) {
			useCookie = Config.getInstance().useHttpCookie();
		}

		if (viewable == null) {
			viewable = Config.getInstance().isFileViewable();
		}

		Map<String, String> parameters = request.getParameters();
		String action = parameters.get("action");
		// Any action other than exactly "view", including a missing one, means download as an
		// attachment.
		boolean isDownload = action == null || !action.equals("view");

		String sessionId = parameters.get("s");
		String fileName = parameters.get("f");

		logger.info("Downloading " + fileName + " from session " + sessionId);
		HandlerInterface target = ClientManager.getInstance()
				.getHandler(sessionId);
		boolean isValid = target != null
				&& (target instanceof AbstractSessionHandler);
		if (isValid && !isDownload && !viewable) {
			isValid = false;
		}
		AbstractSessionHandler session = null;
		if (isValid) {
			session = (AbstractSessionHandler) target;
			// The check is a substring match of userRandom anywhere in the Cookie header. A
			// session with no userRandom passes without it.
			if (useCookie) {
				String userRandom = session.getUserRandom();
				if (userRandom != null) {
					String cookie = header.getCookie();
					isValid = (cookie != null && cookie.indexOf(userRandom) != -1);
					if (!isValid) {
						try {
							session.showMessage("Please enable Cookies for file downloading.");
						} catch (IOException e) {
						}
						logger.warning("Cookies needed for file downloading, session:"
								+ session.getSessionId());
					}
				}
			}
		}
		HttpOutStream out = response.getOuputStream();
		boolean ssl = isSSL
				|| "https".equalsIgnoreCase(header
						.getHeader("X-Forwarded-Proto"));
		if (isValid) {
			String src = parameters.get("src");
			Path file = session.getFile(fileName);
			// A src parameter or a missing local Path sends the request to fromStream. Only a
			// local Path without src is served from disk and then recorded.
			if (src != null || file == null) {
				fromStream(response, isDownload, fileName, session, out, ssl);
				logger.info("Success, download " + fileName + " for " + sessionId);
			} else {
				try {
					Response.toStream(file, out, false, header, isDownload,
							false, ssl);
					logger.info("Success, download " + fileName + " for "
							+ sessionId + " from " + src);
					session.recordFileDownload(fileName);
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Download file " + fileName, e);
					throw new HttpHandlerException(e.getMessage());
				}
			}
		} else {
			try {
				logger.warning("Invalid file access " + fileName + " for "
						+ sessionId);
				Response.toStream(null, response.getOuputStream(), false,
						header, isDownload, false, ssl);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * attachment receives doGet's isDownload flag and decides whether a Content-Disposition header
	 * is written.
	 */
	private void fromStream(HttpResponse response, boolean attachment,
			String fileName, AbstractSessionHandler session, HttpOutStream out,
			boolean ssl) throws HttpHandlerException {
		// fileName is replaced by the stream type's own name. With no stream type, length stays
		// -1, which ends in the empty answer below.
		StreamType streamType = session.getFileStreamType(fileName);
		long length = -1;
		String[] innerFileNames = null;
		if (streamType != null) {
			fileName = streamType.getFileName();
			length = streamType.getLength();

			//check size first
			long fileSize = Math.max(length, streamType.getTotalLength());
			// The larger of length and total length is checked, and a limit of 0 or less turns the
			// check off. Example: length 5 MB, total 8 MB and limit 6 MB is blocked.
			long limit = Config.getInstance().getFileMaxSizeDownload();
			if (limit > 0 && fileSize > limit) {
				logger.warning("File downloading is blocked: " + fileName
						+ " size: " + fileSize + " limit: " + limit);
				try {
					session.showMessage(new Message(
							2,
							Information.ERROR_FILE_TYPE_BLOCKED, " overlimit: "
									+ limit + "," + fileName));
					Response.toStream(null, response.getOuputStream(), false,
							header, attachment, false, ssl);
					return;
				} catch (IOException e) {
					logger.log(Level.SEVERE, "FromStream", e);
					return;
				}
			}

			//check file type
			innerFileNames = streamType.getInnerFileNames();
			FileFilter filter = Config.getInstance().getFileFilterDownload();
			// When the stream reports inner file names, those names are filtered instead of the
			// outer name.
			boolean allow = innerFileNames != null ? filter
					.isAllowed(innerFileNames) : filter.isAllowed(fileName);

			if (!allow) {
				logger.warning("File downloading is blocked: "
						+ Arrays.toString(innerFileNames));
				try {
					session.showMessage(new Message(
							2,
							Information.ERROR_FILE_TYPE_BLOCKED,
							" Invalid file type, " + fileName));
					Response.toStream(null, response.getOuputStream(), false,
							header, attachment, false, ssl);
					return;
				} catch (IOException e) {
					logger.log(Level.SEVERE, "FromStream", e);
					return;
				}
			}
		}
		// A length of 0 still streams, only without a Content-Length header.
		if (length < 0) {
			try {
				Response.toStream(null, response.getOuputStream(), false,
						header, attachment, false, ssl);
			} catch (IOException e2) {
			}
			return;
		}
		try {
			// Only the part after the last / names the file in the headers: "docs/a.txt" gives
			// "a.txt".
			int pos = fileName.lastIndexOf("/");
			String name = pos == -1 ? fileName : fileName.substring(pos + 1);
			out.write(Response.HTTP1_1);
			out.write(Response.HTTP_OK_LN);
			out.write(Response.ACCEPT_RANGE_LN);

			if (length > 0) {
				out.write(Response.CONTENT_LENGTH);
				out.write(length + "\r\n");
			}

			out.write(Response.CONTENT_TYPE);
			out.write(Response.getContentType(name));
			out.write(Response.CHARSET_UTF8_LN);

			if (attachment) {
				String agent = header.getHeader("User-Agent");
				boolean encode = false;
				// A User-Agent containing either checked token at an index above 0 gets the name
				// URL-encoded as UTF-8; other agents get it raw.
				if (agent != null) {
					encode = agent.indexOf("Trident") > 0
							|| agent.indexOf("Edge") > 0;
				}
				if (encode) {
					name = URLEncoder.encode(name, "UTF-8");
				}

				out.write(Response.CONTENT_DISPOS);
				out.write(name);
				out.write(Response.QUOTE_LN);
			}

			out.write(Response.ACCESS_ORIGINON_LN);
			out.write(Response.CONNECTION_COLSE_LN);

			// The request's Cookie header is echoed back after Response.COOKIE.
			String cookie = header.getCookie();
			if (cookie != null) {
				out.write(Response.COOKIE);
				out.writeln(cookie);
			}

			if (Response.getExtraHeaders() != null) {
				out.write(Response.getExtraHeaders());
			}

			// The blank line ends the headers, so everything the session then writes to the raw
			// output is the body.
			out.writeln();

			session.getFileStream(out.getOutput(), fileName);
			// Each inner name is recorded separately when present, otherwise the one file name. An
			// IOException here is logged, not rethrown, even if the headers were already sent.
			if (innerFileNames == null) {
				session.recordFileDownload(fileName);
			} else {
				for (String file : innerFileNames) {
					session.recordFileDownload(file);
				}
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

}
