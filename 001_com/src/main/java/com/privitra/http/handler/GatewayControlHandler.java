/*
 * Serves gateway control API calls chosen by the 'target' parameter. "gateway" returns build and
 * start information without authentication. "twofa", "vmware", unknown targets and calls with no
 * target must first pass auth. With no target, the call returns the current license, or installs a
 * new one given as base64 in licenseFile. needAuth returns false, and each path calls auth itself.
 */
package com.privitra.http.handler;

import com.privitra.BuildInfo;
import com.privitra.LicenseManager;
import com.privitra.LicenseParser;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.TwoFactorAuth;
import com.privitra.license.License;
import com.privitra.resource.vmware.Session;
import com.privitra.tools.JSON;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GatewayControlHandler extends AbstractHttpAPIHandler {
	private final static Logger logger = Logger.getLogger(GatewayControlHandler.class.getName());
	
	public static final String TARGET = "target";
	private static final String TARGET_GATEWAY = "gateway";
	private static final String TARGET_TWO_FACTOR = "twofa";
	private static final String TARGET_VMWARE = "vmware";
	
	public GatewayControlHandler() {
	}
	
	@Override
	protected boolean needAuth() {
		return false;
	}
	
	@Override
	protected void processAPI(HttpRequest req, HttpResponse res) throws HttpHandlerException {
		Map<String, String> params = req.getParameters();
		String target = params.get(TARGET);
		if(target != null) {
			// Every target except "gateway", including unknown ones, is authenticated here; the
			// twofa and vmware paths call auth again on the same parameters.
			if(!TARGET_GATEWAY.equals(target) && !auth(res, params)) {
				return;
			}
			processTarget(req, res, target);
			return;
		}
		if(!auth(res, params)) {
			return;
		}
		
		Config c = Config.getInstance();

		String licenseFile = params.get("licenseFile");
		// A missing licenseFile, or ".", returns the current license as JSON instead of replacing
		// it.
		if (licenseFile == null || ".".equals(licenseFile)) {
			try {
				res.sendJson(LicenseManager.getLicense().toJson(null), HttpURLConnection.HTTP_OK );
			} catch (Exception e) {
				res.sendText("Error:" + e.getMessage(),HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
			return;
		}
		try {
			License lic =LicenseParser.parseBase64(licenseFile);
			// An expired license, or one with fewer days left than the current one, is only
			// logged; it is still stored and loaded.
			if(lic.isExpired()) {
				logger.warning("License expired" + lic.toJson(null));
			}
			if(LicenseManager.getLicense().daysleft() > lic.daysleft()) {
				logger.warning("License expires sooner than existing license" + lic.toJson(null));
			}
			
			// The new value is stored in the config and written to file before the license manager
			// reloads, and the parsed license is echoed back as JSON.
			c.put("licenseFile", licenseFile);
			c.saveToFile();
			LicenseManager.loadLicense(true);
			res.sendJson(lic.toJson(null), HttpURLConnection.HTTP_OK );
			logger.info("New license applied:"+lic.toJson(null));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error license", e);
			res.sendText("Error license", HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
	}

	private void processTarget(HttpRequest req, HttpResponse res, String target) {
		if(TARGET_GATEWAY.equals(target)) {
			processGateway(req, res);
		}else if(TARGET_TWO_FACTOR.equals(target)) {
			processTwoFactorAuth(req, res);
		}else if(TARGET_VMWARE.equals(target)) {
			processVmware(req, res);
		}else {
			res.sendText("Invalid target: "+target, HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
	}

	private void processVmware(HttpRequest req, HttpResponse res) {
		Map<String, String> params = req.getParameters();
		if(!auth(res, params)) {
			return;
		}
		String server = req.getParameter("server");
		String user = req.getParameter("user");
		String pwd = req.getParameter("pwd");
		String domain = req.getParameter("domain");
		String vmname = req.getParameter(ConnectHandler.VMNAME);
		
	
		// Unlike ConnectHandler, the domain is always appended as user@domain, whatever the
		// hypervisor.
		if (domain != null && domain.length() > 0 && user != null && !user.startsWith(domain + "\\")) {
			user = user + "@" + domain;
		}
		
		logger.info(new StringBuilder().append("Control vmware, server:").append(server).append(" user:").append(user)
				.append(" vm:").append(vmname).toString());
		String target = "https://" + server;
		Session session = new Session(target);
		try {
			session.open(user, pwd);
			String ticket = session.acquireTicket(vmname);
			String sesssion = session.getSesssionStr();
			
			// Builds {"ticket":"...","session":"..."} by hand, with both values passed through
			// JSON.escape.
			StringBuilder sb = new StringBuilder();
			sb.append("{");

			sb.append('"');
			sb.append("ticket");
			sb.append('"');
			sb.append(":");
			sb.append('"');
			sb.append(JSON.escape(ticket));
			sb.append('"');
			
			sb.append(",");
			sb.append('"');
			sb.append("session");
			sb.append('"');
			sb.append(":");
			sb.append('"');
			sb.append(JSON.escape(sesssion));
			sb.append('"');
			sb.append("}");
			
			String json = sb.toString();
			res.sendJson(json, HttpURLConnection.HTTP_OK);
			session.close();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Control VMWARE", e);
			res.sendText("Error Control VMWARE", HttpURLConnection.HTTP_INTERNAL_ERROR);
		} 
	}

	
	private void processTwoFactorAuth(HttpRequest req, HttpResponse res) {
		Map<String, String> params = req.getParameters();
		if(!auth(res, params)) {
			return;
		}
		
		String userId = req.getParameter("user");
		if(userId == null) {
			res.sendText("User is not specified", HttpURLConnection.HTTP_INTERNAL_ERROR);
			return;
		}
		try {
			// Only STATUS_ENABLED deletes the user's 2FA record; any status other than STATUS_NONE
			// still reaches the success message.
			int status = TwoFactorAuth.getStaus(userId);
			if (status == TwoFactorAuth.STATUS_NONE) {
				res.sendText("Invalid user or 2FA was not enabled",HttpURLConnection.HTTP_INTERNAL_ERROR);
				return;
			}
			if (status == TwoFactorAuth.STATUS_ENABLED) {
				TwoFactorAuth.delete(userId, false);
			}
			String msg = "Disabled two-factor auth for " + userId;
			res.sendText(msg, HttpURLConnection.HTTP_OK);
			logger.info(msg);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "TwoFactorReset", e);
			res.sendText("Error TwoFactorReset",HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
	}
	
	private void processGateway(HttpRequest req, HttpResponse res) {
		Config c = Config.getInstance();
		
		// Values are appended without escaping. startTime is written as a bare number, and the
		// other fields as quoted strings.
		StringBuilder sb = new StringBuilder();
		sb.append("{");

		sb.append('"');
		sb.append("version");
		sb.append('"');
		sb.append(":");
		sb.append('"');
		sb.append("7.3.0");
		sb.append('"');

		sb.append(",");
		sb.append('"');
		sb.append("buildNumber");
		sb.append('"');
		sb.append(":");
		sb.append('"');
		sb.append(c.getBuildNumber());
		sb.append('"');
		
		
		sb.append(",");
		sb.append('"');
		sb.append("buildTime");
		sb.append('"');
		sb.append(":");
		sb.append('"');
		sb.append(c.getBuildTime());
		sb.append('"');

		sb.append(",");
		sb.append('"');
		sb.append("startTime");
		sb.append('"');
		sb.append(":");
		sb.append(BuildInfo.startTimeMillis);
		
		sb.append(",");
		sb.append('"');
		sb.append("appId");
		sb.append('"');
		sb.append(":");
		sb.append('"');
		sb.append(c.getAppId());
		sb.append('"');
		
		sb.append("}");

		String json = sb.toString();
		res.sendJson(json,  HttpURLConnection.HTTP_OK);
	}
	
}
