/*
 * Handles gateway admin GET requests and chooses its action from the target parameter.
 * target=gateway returns version and build data without a password. twofa turns off a user's
 * two-factor record, vmware opens a vSphere session and returns a ticket and session string as
 * JSON, and any other target gets a 500. Those three cases first need checkGatewayPassword to
 * succeed. With no target, after the same check, a licenseFile parameter installs a new license;
 * otherwise the current license is returned as JSON.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientStore;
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

public class GatewayHandler2 extends PasswordProtectedGetHandler  {
  

	private static final Logger logger = Logger.getLogger(GatewayHandler2.class.getName());


	@Override
	protected final boolean requiresAuth() {
		return false;
	}
	
	@Override
	protected final void handleGet(HttpRequest request, HttpResponse response)
			throws com.privitra.HttpHandlerException {
		
		Map<String, String> paras = request.getParameters();

    
    String target = paras.get("target");
    if (target != null) {

			// Only "gateway" skips the password here; when checkGatewayPassword returns false the
			// handler stops.
			if (!"gateway".equals(target) && !checkGatewayPassword(response, paras)) {
				return;
			}

      // gateway version and build information
      if ("gateway".equals(target)) {

        Config conf = Config.getInstance();

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // The version is a fixed literal, while the build fields come from Config; startTime is
        // written unquoted, as a JSON number.
        sb.append("\"version\":\"").append("6.2.0").append("\"");
        sb.append(",\"buildNumber\":\"").append(conf.getBuildNumber()).append("\"");
        sb.append(",\"buildTime\":\"").append(conf.getBuildTime()).append("\"");
        sb.append(",\"startTime\":").append(BuildInfo.startTimeMillis).append("");
        sb.append(",\"appId\":\"").append(conf.getAppId()).append("\"");
        sb.append("}");
        response.sendJson(sb.toString(), 200);
        return;
      }
      
      // disable two factor
      if ("twofa".equals(target)) {
      	if (!checkGatewayPassword(response, request.getParameters())) {
					return;
				}
      	String user = request.getParameter("user");
				if (user == null) {
					response.sendText("User is not specified", 500);
					return;
				}
  			try {
  				ClientStore store = ClientStore.getInstance();
  				// A null result means the user has no record, and the same error text covers both
  				// cases.
  				TwoFactorAuth tfa = TwoFactorAuth.getTwoFactorAuth(user);
					if (tfa == null) {
						response.sendText("Invalid user or 2FA was disabled already", 500);
						return;
					}
					// Only an enabled record is changed: the flag is cleared, its digest entry is
					// deleted and the store is committed. A record that is already off still gets
					// the success message.
					if (tfa.enabled) {
						tfa.enabled = false;
						store.delete(tfa.digest);
						store.commit();
					}
					String msg = "Disabled two-factor auth for " + user;
					response.sendText(msg, 200);
					logger.info(msg);
				} catch (NoSuchAlgorithmException e) {
					logger.log(Level.SEVERE, "TwoFactorReset", e);
					response.sendText(e.toString(), 500);
					return;
				}
      	return;
      }

      // control vmware instance
      if ("vmware".equals(target)) {     	
      	String msg = null;
      	if (!checkGatewayPassword(response, request.getParameters())) {
      		return;
      	}

				String server = request.getParameter("server");
				String user = request.getParameter("user");
				String pwd = request.getParameter("pwd");
				String ad = request.getParameter("domain");
				String vmname = request.getParameter("vmname");
				// A user without the domain prefix gets @domain appended, e.g. bob with domain
				// corp becomes bob@corp, while corp\bob stays as it is.
				if (ad != null && ad.length() > 0 && user != null) {
					if (!user.startsWith(ad + "\\")) {
						user = user + '@' + ad;
					}
				}
        
        logger.info("Control vmware, server:" + server + " user:" + user + " vm:" + vmname);
				String address = "https://" + server;
				com.privitra.resource.vmware.Session ss = new com.privitra.resource.vmware.Session(address);
				try {
					ss.open(user, pwd);
					String ticket = ss.acquireTicket(vmname);
					String sessionStr = ss.getSesssionStr();
					// {'ticket':TICKET, 'session':SESSION}
					StringBuilder sb = new StringBuilder();
					sb.append("{");
					sb.append("\"ticket\":\"").append(JSON.escape(ticket)).append("\"");
					sb.append(",\"session\":\"").append(JSON.escape(sessionStr)).append("\"");
					sb.append("}");
					msg = sb.toString();
					response.sendJson(msg, 200);
					// The session is closed only after the JSON has been sent, and any failure
					// during open, ticket or send becomes a 500 with the exception text.
					ss.close();
				} catch (Exception e1) {
					logger.log(Level.SEVERE, "Control VMWARE", e1);
					response.sendText(e1.toString(), 500);
					return;
				}
				return;
		
			}

      // Any other target reaches this point after the password check and gets a 500.
      response.sendText("Invalid target: " + target, 500);
      return;
    }


		if (!checkGatewayPassword(response, paras)) {
			return;
		}

		// check or apply license

		Config conf = Config.getInstance();

		String newlicenseFile = paras.get("licenseFile");
		// A missing licenseFile or "." means report the current license instead of applying one.
		if (newlicenseFile != null && !".".equals(newlicenseFile)) {
			// apply
			License newlicense;
			try {
				newlicense = LicenseParser.parseBase64(newlicenseFile);
				// An expired license, or one with fewer days left than the current one, is only
				// logged as a warning and is still applied.
				if (newlicense.isExpired()) {
					logger.warning("License expired" + newlicense.toJson(null));
				}
				License lic = LicenseManager.checkLicense();
				if (lic.daysleft() > newlicense.daysleft()) {
					logger.warning("License expires sooner than existing license" + newlicense.toJson(null));
				}

				// The new license is saved to the config file before it is reloaded, and the reply
				// shows the parsed license, not what was reloaded.
				conf.put("licenseFile", newlicenseFile);
				conf.saveToFile();
				LicenseManager.loadLicense(true);

				response.sendJson(newlicense.toJson(null), 200);
				logger.info("New license applied:" + newlicense.toJson(null));
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				response.sendText(e.toString(), 500);
			}
			return;
		} else {
			// report existing license
			try {
				License license = LicenseManager.checkLicense();
				String json = license.toJson(null);
				response.sendJson(json, 200);
			} catch (Exception e) {
				// Any error while reading the current license is sent as plain text with status
				// 500.
				String msg = "Error:" + e.getMessage();
				response.sendText(msg, 500);
			}
		}

	}
}
