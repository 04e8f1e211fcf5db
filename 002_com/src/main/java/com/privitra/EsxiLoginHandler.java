package com.privitra;

import com.privitra.http.HttpTool;
import com.privitra.http.Response;
import com.privitra.http.handler.ConnectHandler;
import com.privitra.http.handler.HttpResponse;
import com.privitra.resource.vmware.Session;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EsxiLoginHandler extends AbstractPostHandler {
	private static final Logger logger = Logger.getLogger(EsxiLoginHandler.class.getName());

	@Override
	protected final void handlePost(String body, HttpResponse resp)
			throws HttpHandlerException, UnsupportedEncodingException {
		Map<String, String> m = HttpTool.queryToMap(body);
		final String user = m.get("user");
		final String pwd = m.get("pwd");
		String server = m.get("server");
		String port = m.get("port");
		String symlink = m.get("symlink");
		final String domain = m.get("domain");
		final String vmname = m.get("vmname");
		final String hypervisor=m.get("hypervisor");
		final String proxy=m.get("proxy");
		final String domainEsxi=domain==null||domain.length()==0||user==null||user.startsWith(domain+"\\")?user:(
				"esxi".equals(hypervisor)?user+"@"+domain:domain+"\\"+user
		);
		String returnUrl = m.get("returnUrl");
		// When vmname and hypervisor are both given but hypervisor is not "esxi", the method
		// returns without writing any response.
		if (vmname != null && hypervisor != null) {
			if("esxi".equals(hypervisor)){
				// Only the values "on" and "true" turn the proxy flag on.
				boolean proxyFlag=proxy != null && ("on".equals(proxy)||"true".equals(proxy));
				
				ProcessEsxi(resp,returnUrl,vmname,server,pwd,domainEsxi, proxyFlag);
			}

			return;
		}

		// Fields not removed here, such as proxy and returnUrl, are forwarded as query arguments.
		m.remove("user");
		m.remove("pwd");
		m.remove("server");
		m.remove("port");
		m.remove("symlink");
		m.remove("domain");
		m.remove("vmname");
		m.remove("hypervisor");
		StringBuilder queryArgs = null;
		boolean first = true;
		if (returnUrl == null || returnUrl.length() == 0 || !ConnectHandler.isRelativeUrl(returnUrl))
			returnUrl = "/rdpdirect.html";
		queryArgs = new StringBuilder(returnUrl);
		// Builds, for example, "/rdpdirect.html?a=1&b=2". Only the values are URL-encoded; keys
		// are appended as they are.
		for (Iterator<Map.Entry<String, String>> it = m.entrySet().iterator(); it.hasNext();) {
			if (first) {
				queryArgs.append('?');
				first = false;
			} else
				queryArgs.append('&');
			Map.Entry<String, String> entry = it.next();
			queryArgs.append(entry.getKey());
			queryArgs.append("=");
			queryArgs.append(HttpTool.encode(entry.getValue()));
		}

		String cookieValue = Response.getAuthCookieValue(domainEsxi, pwd, server, port, symlink);
		try {
			// A failure to encrypt or add the cookie is only logged, and the redirect below still
			// goes out.
			resp.addCookie("__SV_TOKEN_A", CookieCrypto.encrypt(cookieValue), null, ssl);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Add Auth Cookie", e);
		}
		resp.sendRedirect(queryArgs.toString());
	}
	/**
	 * A returnUrl suffix overrides the proxy flag: "/vnc.html" forces a direct link and
	 * "/vmware/index.html" forces the proxy.
	 */
	private void ProcessEsxi(HttpResponse resp,String returnUrl,String vmname,String server,String pwd,String domainEsxi, boolean isProxy) {
		String hostUrl;
		logger.info(new StringBuilder("ProcessEsci, server:").append(server).append(" user:").append(domainEsxi).append(" vm:").append(vmname)
				.append(" return:").append(returnUrl).append(" isProxy:").append(isProxy).toString());

		if(returnUrl!=null){
			if(returnUrl.endsWith("/vnc.html")){
				isProxy=false;
			}
			else if(returnUrl.endsWith("/vmware/index.html")){
				isProxy=true;
			}
		}
		hostUrl="https://"+server;
		Session session = new Session(hostUrl);
		try{
			session.open(domainEsxi, pwd);
			String ticket = session.acquireTicket(vmname);
			// With no ticket for the VM, the reply is 404 with the status table's text.
			if (ticket == null) {
				resp.sendText(Response.STATUS_TBL.get(Integer.valueOf(404)), 404);
				return;
			}
			if(returnUrl==null || returnUrl.length()==0){
				// With no returnUrl, the body is the ticket and the session string on two lines.
				resp.sendText(ticket + "\r\n" + session.getSesssionStr(), 200);
				return;
			}
			if(!ConnectHandler.isRelativeUrl(returnUrl)){
				resp.sendText("Bad Request", 400);
				return;
			}
			String redirectUrl;
			if(isProxy){
				// For example, "/vmware/index.html" with server h and ticket T becomes
				// "/vmware/index.html?server=h&ticket=T".
				redirectUrl = returnUrl + (returnUrl.indexOf("?")==-1?"?":"&") + "server="+HttpTool.encode(server)+"&ticket="+ticket;
				logger.info("esxi redirecting to:"+redirectUrl);
				resp.sendRedirect(redirectUrl);
				return;
			}
			server=HttpTool.encode("wss://"+server+"/ticket/"+ticket);
			redirectUrl = returnUrl + (returnUrl.indexOf("?")==-1?"?":"&") + "server="+server;
			logger.info("esxi redirecting to:"+redirectUrl);
			resp.sendRedirect(redirectUrl);
		}
		catch(Exception e)
		{
			resp.sendText("Error Esxi", 500);
			logger.severe(new StringBuilder("Error Esxi:").append(e.toString()).toString());
		}finally{
			// Runs on every path, including the early returns and the error reply.
			session.close();
		}


	}
}
