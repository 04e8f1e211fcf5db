/*
 * Parses the form body into a map, adds the domain to the user name, then takes one of two paths.
 * With vmname and hypervisor both present, only "esxi" is handled, by processEsxi; any other
 * hypervisor returns without writing a response here. Otherwise the known login fields are removed
 * and the remaining fields are appended as a query string to a local return URL. An encrypted auth
 * cookie is set before the redirect. isLocalUrl checks the return target on both paths.
 */
package com.privitra;

import com.privitra.http.HttpTool;
import com.privitra.http.Response;
import com.privitra.http.handler.HttpResponse;
import com.privitra.resource.vmware.Session;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles a posted login form: redirects to the target page with an auth
 * cookie, or to an ESXi console with an acquired ticket.
 */
public class LoginRedirectHandler extends
		AbstractPostHandler {

	private static final Logger logger = Logger.getLogger(LoginRedirectHandler.class.getName());
	
	@Override
	protected final void handlePost(String query,
			HttpResponse httpResponse) throws HttpHandlerException,
			UnsupportedEncodingException {

		Map<String, String> queryMap = HttpTool.queryToMap(query);
		String userName = queryMap.get("user");
		String password = queryMap.get("pwd");
		String server = queryMap.get("server");
		String port = queryMap.get("port");
		String symlink = queryMap.get("symlink");
		String domain = queryMap.get("domain");
		String vmName = queryMap.get("vmname");
		String hypervisor = queryMap.get("hypervisor");
		String proxy = queryMap.get("proxy");

		if (domain != null && domain.length() > 0) {
			if (userName != null && !userName.startsWith(domain + "\\")) {
				if ("esxi".equals(hypervisor)) {
					userName = userName + "@" + domain;
				} else {
					userName = domain + "\\" + userName;
				}
			}
		}

		String returnUrl = queryMap.get("returnUrl");
		if (vmName != null && hypervisor != null) {
			if ("esxi".equals(hypervisor)) {
				processEsxi(vmName, server, proxy, returnUrl, userName,password, httpResponse);
			}
			return;
		}
		// proxy and returnUrl are not removed, so they are carried into the redirect query along
		// with any unknown fields.
		queryMap.remove("user");
		queryMap.remove("pwd");
		queryMap.remove("server");
		queryMap.remove("port");
		queryMap.remove("symlink");
		queryMap.remove("domain");

		queryMap.remove("vmname");
		queryMap.remove("hypervisor");

		// A missing, empty or non-local return URL falls back to /rdpdirect.html.
		if (returnUrl == null || returnUrl.length() == 0 || !isLocalUrl(returnUrl)) {
			returnUrl = "/rdpdirect.html";
		}

		StringBuilder paramBuffer = new StringBuilder(returnUrl);

		boolean firstParam = true;
		for (Map.Entry<String, String> map : queryMap.entrySet()) {
			if (firstParam) {
				paramBuffer.append('?');
				firstParam = false;

			} else {
				paramBuffer.append('&');
			}

			paramBuffer.append(map.getKey());
			paramBuffer.append("=");
			// Values are URL-encoded, while keys are appended as they came from the parsed map.
			paramBuffer.append(HttpTool.encode(map.getValue()));
		}

		// If encryption fails, the error is logged and the redirect is still sent without the
		// cookie.
		String cookieValue = Response.getAuthCookieValue(userName,
				password, server, port, symlink);
		try {
			httpResponse.addCookie("__SV_TOKEN_A",
					AbstractProtocol.encryptText(cookieValue), null);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Add Auth Cookie", e);
		}

		httpResponse.sendRedirect(paramBuffer.toString());
	}

	private static void processEsxi(String vmname, String server,String showAsProxy, String returnTo,
			String userName, String password, HttpResponse httpResponse) {
		boolean isProxy = false;
		// "on" or "true" enables proxy mode, but the return path overrides it: "/vnc.html" turns
		// it off and "/vmware/index.html" turns it on.
		if(showAsProxy!=null && ("on".equals(showAsProxy) || "true".equals(showAsProxy))) {
			isProxy = true;
		}
		logger.info("ProcessEsci, server:" + server +" user:" +userName+ " vm:"+vmname+" return:"+returnTo+" isProxy:"+isProxy);
		
		// A non-local return target is rejected with 400 before any connection to the server.
		if(returnTo!=null && returnTo.length() > 0 && !isLocalUrl(returnTo)) {
			httpResponse.sendText("Bad request", 400);
			return;
		}
		
		if(returnTo!=null) {
			if(returnTo.endsWith("/vnc.html")) {
				isProxy = false;
			}else if(returnTo.endsWith("/vmware/index.html")) {
				isProxy = true;
			}
		}
		
		Session session = new Session("https://" +server);
		String ticket = null;
		try {
			session.open(userName,password);
			ticket = session.acquireTicket(vmname);
			if(ticket==null) {
				httpResponse.sendText(Response.STATUS_TBL.get(404), 404);
				return;
			}
			
			// With no return target, the ticket and the session string are sent in the body,
			// separated by CRLF.
			if(returnTo==null || returnTo.length() == 0) {
				httpResponse.sendText(ticket+"\r\n"+ session.getSesssionStr(), 200);
			}else {
				String loc;
				String qmark = returnTo.indexOf("?")==-1?"?":"&";
 				if(isProxy) {
					loc =returnTo + qmark+ "server=" + HttpTool.encode(server)+"&ticket="+ticket;
					
				}else {
					String url = "wss://" + server + "/ticket/"+ticket;
					loc = returnTo + qmark + "server=" + HttpTool.encode(url);
				}
				logger.info("esxi redirecting to:"+loc);
				
				httpResponse.sendRedirect(loc);
			}
			
		} catch (Exception e) {
			httpResponse.sendText(e.toString(), 500);
			return;
		}finally {
			// The session is closed on every path, including the early 404 and error returns.
			session.close();
		}
		
	}

	private static boolean isLocalUrl(String url) {
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c < 0x20 || c == 0x7f) {
				return false;
			}
		}
		if (url.startsWith("//") || url.startsWith("/\\") || url.startsWith("\\")) {
			return false;
		}
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				break;
			}
			if (c == ':' || c == '\\') {
				return false;
			}
		}
		return true;
	}

}
