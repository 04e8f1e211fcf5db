/*
 * Answers control requests over GET, with the branch picked by the target parameter. Gateway build
 * info is returned as JSON to anyone. Two-factor reset, VMware console tickets and unknown targets
 * go through checkGatewayPassword first. With no target, the request either applies a new license
 * (licenseFile) or returns the current license, also after a password check. requiresAuth returns
 * false, so the only protection these branches get is their own checkGatewayPassword calls. When
 * that check fails, the method returns without writing any response of its own.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.TwoFactorAuth;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.license.License;
import com.privitra.resource.vmware.Session;
import com.privitra.tools.JSON;

import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ControlHandler extends PasswordProtectedGetHandler {
	
	private static final Logger log = Logger.getLogger(ControlHandler.class.getName());

	@Override
	protected final boolean requiresAuth() {
		return false;
	}

	@Override
	protected final void handleGet(HttpRequest req, HttpResponse res) throws HttpHandlerException {
		Map<String, String> params = req.getParameters();
		
		String target = params.get("target");

		
		if (target != null) {
			// Every target other than gateway, including invalid ones, must pass the password
			// check before the dispatch below runs.
			if (!"gateway".equals(target)) {
				if (!checkGatewayPassword(res, params)) {
					return;
				}
			}
		
			if ("gateway".equals(target)) { //show gateway info
				
				// The JSON is built by hand and the config values go in unescaped, for example
				// {"version":"6.2.0","buildNumber":"…","buildTime":"…","startTime":123,"appId":"…"}.
				Config config = Config.getInstance();
			
				StringBuilder sb = new StringBuilder();
				sb.append("{");
				sb.append("\"version\":\"");
				sb.append("6.2.0");
				sb.append("\",");
				sb.append("\"buildNumber\":\"");
				sb.append(config.getBuildNumber());
				sb.append("\",");
				sb.append("\"buildTime\":\"");
				sb.append(config.getBuildTime());
				sb.append("\",");
				sb.append("\"startTime\":");
				sb.append(BuildInfo.startTimeMillis);
				sb.append(",");
				sb.append("\"appId\":\"");
				sb.append(config.getAppId());
				sb.append("\"");
				sb.append("}");
				
				res.sendJson(sb.toString(), 200);
				
			} else if ("twofa".equals(target)) { // reset 2FA
				if (!checkGatewayPassword(res, req.getParameters())) {
					return;
				}
				String user = req.getParameter("user");
				if (user == null) {
					res.sendText("User is not specified", 500);
					return;
				}
				
				try {
					// A STATUS_NONE user is rejected. Only STATUS_ENABLED leads to a delete. Any
					// other status still gets the success message without anything being deleted.
					int status = TwoFactorAuth.getStaus(user);
					if (status == TwoFactorAuth.STATUS_NONE) {
						res.sendText("Invalid user or 2FA was disabled already", 500);
						return;
					}
					
					if(status == TwoFactorAuth.STATUS_ENABLED) {
						TwoFactorAuth.delete(user, false);
					}
					
					String msg = "Disabled two-factor auth for " + user;
					res.sendText(msg, 200);
					log.info(msg);
				} catch (NoSuchAlgorithmException e) {
					log.log(Level.SEVERE, "TwoFactorReset", e);
					res.sendText("Error TwoFactorReset", 500);
				}
			} else if ("vmware".equals(target)) {
				if (!checkGatewayPassword(res, req.getParameters())) {
					return;
				}
				String server = req.getParameter("server");
				String user = req.getParameter("user");
				String pwd = req.getParameter("pwd");
				String domain = req.getParameter("domain");
				String vmName = req.getParameter("vmname");
				
				if (domain != null && domain.length() > 0 
						&& user != null && !user.startsWith(domain + "\\")) {
					user = user + "@" + domain;
				}
				
				// The password is left out of this log line on purpose. Only the server, user and
				// VM name are written.
				log.info("Control vmware, server:" + server + " user:" + user + " vm:" + vmName);

				// The server parameter is a bare host, and the session URL is always built over
				// https.
				server = "https://" + server;
				Session session = new Session(server);						
				try {
					session.open(user, pwd);
					String url = session.acquireTicket(vmName);
					String proxySession = session.getSesssionStr();;
					
					StringBuilder sb = new StringBuilder();
					sb.append("{");
					// Both values go through JSON.escape because the ticket URL and session string
					// can hold quotes or backslashes.
					sb.append("\"ticket\":\"").append(JSON.escape(url)).append("\"");
					sb.append(",");
					sb.append("\"session\":\"").append(JSON.escape(proxySession)).append("\"");
					sb.append("}");
					res.sendJson(sb.toString(), 200);
					session.close();
				} catch (Exception e) {
					log.log(Level.SEVERE, "Error Control VMWARE", e);
					res.sendText("Error Control VMWARE", 500);
				}
			} else {
				res.sendText("Invalid target: " + target, 500);
			}
		} else {
			if (!checkGatewayPassword(res, params)) {
				return;
			}
			
			Config config = Config.getInstance();
			
			String licFile = params.get("licenseFile");
			// A missing licenseFile or the value "." falls through to showing the current license.
			if (licFile != null && !".".equals(licFile)) {
				try {
					License licInfo = LicenseParser.parseBase64(licFile);
					
					// An expired license, or one with fewer days left than the current one, only
					// causes a warning. It is still saved and applied.
					if (licInfo.isExpired()) {
						log.warning("License expired" + licInfo.toJson(null));
					}
					
					License cur = LicenseManager.getLicense();
					if (cur.daysleft() > licInfo.daysleft()) {
						log.warning("License expires sooner than existing license" + licInfo.toJson(null));
					}
					
					// The license text is written to the config file before the reload, so the
					// reload can pick it up.
					config.put("licenseFile", licFile);
					config.saveToFile();
					
					// refresh current lic
					LicenseManager.loadLicense(true);
					
					res.sendJson(licInfo.toJson(null), 200);
					
					log.info("New license applied:" + licInfo.toJson(null));
				} catch (Exception e) {
					log.log(Level.SEVERE, "Error license", e);
					res.sendText("Error license", 500);
				}
			} else {
				try {
					License cur = LicenseManager.getLicense();
					res.sendJson(cur.toJson(null), 200);
				} catch (Exception e) {
					res.sendText("Error:" + e.getMessage(), 500);
				}
			}
		}
	}
	
}
