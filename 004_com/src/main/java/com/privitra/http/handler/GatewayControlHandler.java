/*
 * Handles gateway control API calls. needAuth returns false, so this class calls auth itself. A
 * request with a target parameter is routed by processTarget: gateway returns build information
 * without auth, while twofa and vmware require it. Without a target, an authenticated call either
 * applies a new licenseFile and saves it to Config, or returns the current license as JSON.
 */
package com.privitra.http.handler;

import com.privitra.cq;
import com.privitra.ct;
import com.privitra.dx;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.TwoFactorAuth;
import com.privitra.license.License;
import com.privitra.resource.vmware.Session;
import com.privitra.tools.JSON;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Web API handler, control gateway.
 * 
 *
 */
public class GatewayControlHandler extends AbstractHttpAPIHandler {
	public static final String TARGET = "target";

	private static final String TARGET_GATEWAY = "gateway";
	private static final String TARGET_TWO_FACTOR = "twofa";
	private static final String TARGET_VMWARE = "vmware";

	private static final Logger logger = Logger.getLogger(GatewayControlHandler.class.getName());

	/**
	 * Returning false leaves authentication to the explicit auth calls in this class, which lets
	 * the gateway target answer without credentials.
	 */
	@Override
	protected boolean needAuth() {
		return false;
	}

	@Override
	protected void processAPI(HttpRequest request, HttpResponse response)
			throws HttpHandlerException {
		Map<String, String> parameters = request.getParameters();
		String target = parameters.get(TARGET);

		// Any target other than gateway, unknown ones included, must pass auth before
		// processTarget handles it.
		if (target != null) {
			if (!TARGET_GATEWAY.equals(target)) {
				if (!auth(response, parameters)) {
					return;
				}
			}

			processTarget(request, response, target);
			return;
		}

		// license command
		if (!auth(response, parameters)) {
			return;
		}
		Config config = Config.getInstance();

		String licenseFile = parameters.get("licenseFile");
		// A missing licenseFile or the value "." only reports the JSON from ct.b().
		if (licenseFile != null && ! ".".equals(licenseFile)) {
			try {
				License license = dx.a(licenseFile);
				// An expired license, or one with fewer days left than the current one, is only
				// logged. It is still saved to Config and applied.
				if (license.isExpired()) {
					logger.warning("License expired"
							+ license.toJson(null));
				}

				if (ct.b().daysleft() > license.daysleft()) {
					logger.warning("License expires sooner than existing license"
							+ license.toJson(null));
				}

				// The key is put and written to file before ct.a(true) runs. An exception from
				// saveToFile therefore skips ct.a and answers 500.
				config.put("licenseFile", licenseFile);
				config.saveToFile();
				ct.a(true);

				response.sendJson(license.toJson(null),
						HttpURLConnection.HTTP_OK);

				logger.info("New license applied:"
						+ license.toJson(null));
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error license", e);
				response.sendText("Error license",
						HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		} else {
			try {
				response.sendJson(ct.b()
						.toJson(null),
						HttpURLConnection.HTTP_OK);
			} catch (Exception e) {
				response.sendText("Error:" + e.getMessage(),
						HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		}
	}

	/**
	 * Handling target command
	 */
	private void processTarget(HttpRequest request, HttpResponse response,
			String target) {
		if (TARGET_GATEWAY.equals(target)) {
			processGateway(request, response);

		} else if (TARGET_TWO_FACTOR.equals(target)) {
			processTwoFactorAuth(request, response);

		} else if (TARGET_VMWARE.equals(target)) {
			processVmware(request, response);
		} else {
			// Unknown targets get a 500 whose text echoes the target.
			response.sendText("Invalid target: " + target,
					HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
	}

	/**
	 * Handling VMWARE API command
	 */
	private void processVmware(HttpRequest request, HttpResponse response) {
		Map<String, String> parameters = request.getParameters();
		if (!auth(response, parameters)) {
			return;
		}
		String server = request.getParameter("server");
		String user = request.getParameter("user");
		String pwd = request.getParameter("pwd");
		String domain = request.getParameter("domain");
		String vm = request.getParameter(ConnectHandler.VMNAME);

		// Unlike ConnectHandler, the domain is always added in user@domain form; e.g. bob with
		// CORP gives bob@CORP.
		if (domain != null && domain.length() > 0) {
			if (user != null && !user.startsWith(domain + "\\")) {
				user = user + "@" + domain;
			}
		}

		logger.info("Control vmware, server:" + server
				+ " user:" + user + " vm:" + vm);
		String url = "https://" + server;
		Session s = new Session(url);
		try {
			s.open(user, pwd);
			String ticket = s.acquireTicket(vm);
			String sesssion = s
					.getSesssionStr();
			// The JSON is built by hand, with ticket and session passed through JSON.escape.
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			sb.append("\"ticket\":\"").append(JSON.escape(ticket));
			sb.append("\"").append(",\"session\":\"")
					.append(JSON.escape(sesssion));
			sb.append("\"}");
			response.sendJson(sb.toString(), HttpURLConnection.HTTP_OK);
			s.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Control VMWARE", e);
			response.sendText("Error Control VMWARE",
					HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
	}

	/**
	 * Handling 2FA command 
	 */
	private void processTwoFactorAuth(HttpRequest request, HttpResponse response) {
		Map<String, String> parameters = request.getParameters();
		if (!auth(response, parameters)) {
			return;
		}
		String user = request.getParameter("user");
		if (user == null) {
			response.sendText("User is not specified",
					HttpURLConnection.HTTP_INTERNAL_ERROR);
			return;
		}
		try {
			// Only STATUS_ENABLED leads to delete. A status that is neither none nor enabled skips
			// delete but still returns the disabled message with 200.
			int status = TwoFactorAuth.getStaus(user);
			if (status == TwoFactorAuth.STATUS_NONE) {
				response.sendText("Invalid user or 2FA was not enabled",
						HttpURLConnection.HTTP_INTERNAL_ERROR);
				return;
			}

			if (status == TwoFactorAuth.STATUS_ENABLED) {
				TwoFactorAuth.delete(user, false);
			}

			String message = "Disabled two-factor auth for " + user;
			response.sendText(message, HttpURLConnection.HTTP_OK);
			logger.info(message);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "TwoFactorReset", e);
			response.sendText("Error TwoFactorReset",
					HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
	}

	/**
	 * Handling gateway command
	 */
	private void processGateway(HttpRequest request, HttpResponse response) {
		Config config = Config.getInstance();
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// buildNumber, buildTime and appId are inserted inside quotes without escaping, while
		// startTime is written as a bare value with no quotes.
		sb.append("\"version\":\"").append("7.2.0");
		sb.append("\"").append(",\"buildNumber\":\"")
				.append(config.getBuildNumber());
		sb.append("\"").append(",\"buildTime\":\"")
				.append(config.getBuildTime());
		sb.append("\"").append(",\"startTime\":")
				.append(cq.a_4);
		sb.append(",\"appId\":\"").append(config.getAppId());
		sb.append("\"").append("}");
		response.sendJson(sb.toString(), HttpURLConnection.HTTP_OK);
	}
}
