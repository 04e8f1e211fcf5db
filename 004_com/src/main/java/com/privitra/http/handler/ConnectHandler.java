/*
 * Turns a form-encoded POST body into one of two results: a redirect that carries an auth cookie,
 * or, when vmname and hypervisor are both present, a console hand-off for the ESXI hypervisor
 * value. doPost reads the fields and qualifies the user with the domain. On the plain path it
 * strips the credential keys and rebuilds the remaining ones into the redirect query. processEsxi
 * opens a Session, gets a ticket for the VM, and then redirects or answers with text; its finally
 * block closes the Session. isRelativeUrl guards both paths against return URLs that are absolute
 * or carry a scheme.
 */
package com.privitra.http.handler;

import com.privitra.df;
import com.privitra.http.HttpTool;
import com.privitra.http.Response;
import com.privitra.protocol.HttpHeader;
import com.privitra.resource.vmware.Session;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectHandler extends AbstractPostHandler {
	private static final Logger logger = Logger.getLogger(ConnectHandler.class.getName());

	public static final String VMNAME = "vmname";
	private static final String HYPERVISOR = "hypervisor";

	private static final String ESXI = "esxi";
	private static final String PROXY = "proxy";

	@Override
	protected void doPost(HttpHeader header, String body, HttpResponse response)
			throws HttpHandlerException, UnsupportedEncodingException {
		Map<String, String> params = HttpTool.queryToMap(body);

		String user = params.get("user");
		String pwd = params.get("pwd");
		String server = params.get("server");
		String port = params.get("port");
		String symlink = params.get("symlink");
		String domain = params.get("domain");
		String vm = params.get(VMNAME);
		String hypervisor = params.get(HYPERVISOR);
		String proxy = params.get(PROXY);

		// Example: user "bob" with domain "CORP" becomes "bob@CORP" for the ESXI hypervisor value
		// and "CORP\bob" for any other value. A user that already starts with "CORP\" is left as
		// is.
		if (domain != null && domain.length() > 0) {
			if (user != null && !user.startsWith(domain + "\\")) {
				if (ESXI.equals(hypervisor)) {
					user = user + "@" + domain;
				} else {
					user = domain + "\\" + user;
				}
			}
		}

		String returnUrl = params.get("returnUrl");

		// This path returns without setting a cookie. Proxy counts as on only for the values "on"
		// or "true".
		if (vm != null && hypervisor != null) {
			if (ESXI.equals(hypervisor)) {
				processEsxi(user, pwd, server, vm, returnUrl, response, (proxy != null && ("on".equals(proxy) || "true".equals(proxy))));
			}
			return;
		}

		// Credential and connection keys are removed so they never reach the redirect query. Every
		// other key, including proxy and returnUrl, stays in the map and is appended below.
		params.remove("user");
		params.remove("pwd");
		params.remove("server");
		params.remove("port");
		params.remove("symlink");
		params.remove("domain");
		params.remove(VMNAME);
		params.remove(HYPERVISOR);

		// A missing or empty returnUrl falls back to /rdpdirect.html. A non-relative one is
		// refused with status 500 before any cookie is set.
		if (returnUrl != null && returnUrl.length() != 0) {
			if (!isRelativeUrl(returnUrl)) {
				response.sendText("returnUrl must be relative and valid",
						HttpURLConnection.HTTP_INTERNAL_ERROR);
				return;
			}
		} else {
			returnUrl = "/rdpdirect.html";
		}

		StringBuilder ret = new StringBuilder(returnUrl);

		boolean first = true;
		// Only values go through HttpTool.encode; keys are appended as received. The order follows
		// the map's iteration, e.g. leftover {a=1} with no returnUrl gives /rdpdirect.html?a=1.
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (first) {
				ret.append('?');
				first = false;
			} else {
				ret.append('&');
			}
			ret.append(e.getKey()).append("=").append(HttpTool.encode(e.getValue()));
		}

		String cookieValue = Response.getAuthCookieValue(user, pwd, server, port, symlink);
		// The cookie's secure flag is set by the listener's isSSL or by an X-Forwarded-Proto of
		// https. A failure while adding the cookie is only logged, and the redirect is still sent.
		boolean ssl = isSSL || "https".equalsIgnoreCase(header.getHeader("X-Forwarded-Proto"));
		try {
			response.addCookie("__SV_TOKEN_A", df.a(cookieValue), null, ssl, true);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Add Auth Cookie", e);
		}
		response.sendRedirect(ret.toString());
	}

	/**
	 * isProxy chooses between two redirects: one that puts the raw ticket in the query, and one
	 * that puts in a wss URL for the browser to open itself.
	 */
	private void processEsxi(String user, String pwd, String server, String vm, String returnUrl, HttpResponse response, boolean isProxy) {
		logger.info("ProcessEsci, server:" + server + " user:" + user + " vm:" + vm + " return:" + returnUrl + " isProxy:" + isProxy);

		//force use for proxy
		if (returnUrl != null) {
			// The returnUrl suffix overrides the proxy flag. /vnc.html forces browser mode,
			// /vmware/index.html forces proxy mode, and any other URL keeps the caller's value.
			if (returnUrl.endsWith("/vnc.html")) {
				isProxy = false;
			} else if (returnUrl.endsWith("/vmware/index.html")) {
				isProxy = true;
			}
		}

		String url = "https://" + server;
		Session s = new Session(url);
		try {
			s.open(user, pwd);
			String ticket = s.acquireTicket(vm);
			// A null ticket is answered with 404 and the text Response.STATUS_TBL holds for that
			// code.
			if (ticket == null) {
				response.sendText(Response.STATUS_TBL.get(404), 404);
				return;
			}

			if (returnUrl != null && returnUrl.length() != 0) {
				if (!isRelativeUrl(returnUrl)) {
					response.sendText("returnUrl must be relative and valid",
							HttpURLConnection.HTTP_INTERNAL_ERROR);
					return;
				}
				String redirectUrl;
				// Both branches append with ? or &, depending on whether returnUrl already has a
				// query; e.g. /vnc.html?x=1 becomes /vnc.html?x=1&server=...
				if(isProxy) {
					//controll by server,
					redirectUrl = returnUrl + (returnUrl.indexOf("?") == -1? "?" : "&") + "server=" + server + "&ticket=" + ticket;
					logger.info("esxi redirecting to:" + redirectUrl);
					response.sendRedirect(redirectUrl);
				} else {
					//controll by browser
					String str = "wss://" + server + "/ticket/" + ticket;
					String encodeStr = HttpTool.encode(str);
					redirectUrl = returnUrl + (returnUrl.indexOf("?") == -1 ? "?" : "&") + "server=" + encodeStr;
					logger.info("esxi redirecting to:" + redirectUrl);
					response.sendRedirect(redirectUrl);
				}
			} else {
				// Without a returnUrl the caller gets plain text: the ticket, a CRLF, then the
				// session string.
				response.sendText(ticket + "\r\n" + s.getSesssionStr(), HttpURLConnection.HTTP_OK);
			}
		} catch (Exception e) {
			// Any exception from open, acquireTicket or sending becomes a 500 with a fixed body;
			// the finally block still closes the Session.
			response.sendText("Error Esxi", HttpURLConnection.HTTP_INTERNAL_ERROR);
			logger.severe("Error Esxi:" + e.toString());
		} finally {
			s.close();
		}
	}

	/**
	 * Rejects "//" or a backslash anywhere, any control character or DEL, and any colon before the
	 * first /, ? or #. Example: "page:1" fails, while "/a?t=1:2" passes because its colon follows
	 * the ?.
	 */
	private static boolean isRelativeUrl(String url) {
		if (url.indexOf("//") != -1 || url.indexOf('\\') != -1) {
			return false;
		}
		boolean inPath = false;
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c < 0x20 || c == 0x7f) {
				return false;
			}
			if (c == '/' || c == '?' || c == '#') {
				inPath = true;
			} else if (c == ':' && !inPath) {
				return false;
			}
		}
		return true;
	}
}
