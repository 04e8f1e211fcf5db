/*
 * Handles a login form POST. It folds the domain into the user name and checks that any returnUrl
 * is relative. With a VM name and hypervisor it opens an ESXi session and redirects with a console
 * ticket. Otherwise it stores the credentials in an encrypted auth cookie and redirects to
 * returnUrl, carrying the remaining form fields as a query string.
 */
package com.privitra.http.handler;

import com.privitra.AbstractProtocol;
import com.privitra.http.HttpTool;
import com.privitra.http.Response;
import com.privitra.protocol.HttpHeader;
import com.privitra.resource.vmware.Session;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectHandler extends AbstractPostHandler {
	private final static Logger logger = Logger.getLogger(ConnectHandler.class.getName());
	public static final String VMNAME = "vmname";
	private static final String HYPERVISOR = "hypervisor";
	private static final String ESXI = "esxi";
	private static final String PROXY = "proxy";
	
	/**
	 * Rejects backslashes, "//", control characters and DEL. It also rejects any colon that
	 * appears before the first '/', '?' or '#', since that colon would start a scheme. For
	 * example, "/a:b" passes because '/' at index 0 comes before the colon at 2, while
	 * "javascript:x" fails.
	 */
	public static final boolean isRelativeUrl(String url) {
		if(url.contains("\\") || url.contains("//")) {
			return false;
		}
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c < 0x20 || c == 0x7f) {
				return false;
			}
		}
		int colon = url.indexOf(':');
		if (colon >= 0) {
			int end = url.length();
			for (char c : new char[] { '/', '?', '#' }) {
				int idx = url.indexOf(c);
				if (idx >= 0 && idx < end) {
					end = idx;
				}
			}
			if (colon < end) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void doPost(HttpHeader header, String body, HttpResponse res)
			throws HttpHandlerException, UnsupportedEncodingException {
		Map<String, String> params = HttpTool.queryToMap(body);
		String user = params.get("user");
		String pwd = params.get("pwd");
		String server = params.get("server");
		String port = params.get("port");
		String symlink = params.get("symlink");
		String domain = params.get("domain");
		String vmname = params.get(VMNAME);
		String hypervisor = params.get(HYPERVISOR);
		String proxy = params.get(PROXY);
		
		if (domain != null && domain.length() > 0 && user != null && !user.startsWith(domain + "\\")) {
			if (ESXI.equals(hypervisor)) {
				user = user + "@" + domain;
			} else {
				user = domain + '\\' + user;
			}
		}
		
		String returnUrl = params.get("returnUrl");
		if(returnUrl != null && !isRelativeUrl(returnUrl)) {
			res.sendText("returnUrl must be relative and valid", HttpURLConnection.HTTP_INTERNAL_ERROR);
			return;
		}

		// When both vmname and hypervisor are given, only "esxi" is handled; for any other
		// hypervisor this method returns without writing a response.
		if (vmname != null && hypervisor != null) {// esxi
			boolean isProxy = proxy != null && ("on".equals(proxy) || "true".equals(proxy));
			if (ESXI.equals(hypervisor)) {
				processEsxi(user, pwd, server, vmname, returnUrl, res, isProxy);
			}
			return;
		}
		// Credential and connection fields are removed, so they travel only in the cookie. Every
		// other field, such as proxy or returnUrl itself, is appended to the redirect with its
		// value encoded and its key as given.
		params.remove("user");
		params.remove("pwd");
		params.remove("server");
		params.remove("port");
		params.remove("symlink");
		params.remove("domain");
		params.remove(VMNAME);
		params.remove(HYPERVISOR);

		if (returnUrl == null || returnUrl.length() == 0) {
			returnUrl = "/rdpdirect.html";
		}
		StringBuilder path = new StringBuilder(returnUrl);

		boolean isFirst = true;
		for (Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator(); iter.hasNext();) {
			if (isFirst) {
				path.append('?');
				isFirst = false;
			} else {
				path.append('&');
			}
			Map.Entry<String, String> entry = iter.next();
			path.append(entry.getKey());
			path.append("=");
			path.append(HttpTool.encode(entry.getValue()));
		}

		String cookieStr = Response.getAuthCookieValue(user, pwd, server, port, symlink);
				
		// The cookie is marked Secure when this connection is SSL or a proxy reports https in
		// X-Forwarded-Proto.
		boolean secure = isSSL
				|| "https".equalsIgnoreCase(header.getHeader("X-Forwarded-Proto"));
		try {
			res.addCookie("__SV_TOKEN_A", AbstractProtocol.encryptText(cookieStr),
					"/", secure, true);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Add Auth Cookie", e);
			// continue
		}

		res.sendRedirect(path.toString());
	}

	
	private void processEsxi(String user, String pwd, String server, String vmname, String returnUrl, HttpResponse res,
			boolean isProxy) {
		logger.info(new StringBuilder().append("ProcessEsci, server:").append(server).append(" user:").append(user)
				.append(" vm:").append(vmname).append(" return:").append(returnUrl).append(" isProxy:").append(isProxy)
				.toString());
		// The page named in returnUrl overrides the proxy flag: "/vnc.html" forces direct mode and
		// "/vmware/index.html" forces proxy mode.
		if(returnUrl != null) {
			if(returnUrl.endsWith("/vnc.html")) {
				isProxy = false;
			}else if(returnUrl.endsWith("/vmware/index.html")) {
				isProxy = true;
			}
			
		}
		String target = "https://" + server;
		Session session = new Session(target);
		try {
			session.open(user, pwd);
			String ticket = session.acquireTicket(vmname);
			if (ticket == null) {
				res.sendText(Response.STATUS_TBL.get(HttpURLConnection.HTTP_NOT_FOUND), HttpURLConnection.HTTP_NOT_FOUND);
				return;
			}
			// Without a returnUrl, the ticket and the session string are returned as two
			// CRLF-separated lines instead of a redirect.
			if (returnUrl == null || returnUrl.length() == 0) {
				res.sendText(ticket + "\r\n" + session.getSesssionStr(), HttpURLConnection.HTTP_OK);
				return;
			}
			
			if(isProxy) {
				returnUrl += (returnUrl.indexOf("?") == -1 ? "?" : "&") + "server=" + HttpTool.encode(server) + "&ticket=" + HttpTool.encode(ticket);
				logger.info("esxi redirecting to:"+returnUrl);
				res.sendRedirect(returnUrl);
			}else {
				String swss =  HttpTool.encode("wss://" + server + "/ticket/"+ticket);
				returnUrl += (returnUrl.indexOf("?") == -1 ? "?" : "&") + "server=" + swss;
				logger.info("esxi redirecting to:"+returnUrl);
				res.sendRedirect(returnUrl);
			}
		} catch (Exception e) {
			res.sendText("Error Esxi", HttpURLConnection.HTTP_INTERNAL_ERROR);
			logger.severe("Error Esxi:" + e.toString());
		} finally {
			// Runs on every path, including the 404 and error responses.
			session.close();
		}
	}

}
