/*
 * Answers text commands on a gateway management socket: license details, a client report and
 * password login. Each message starts with a two-digit hex command code, and answers begin with
 * the hex code one higher, so a 0x10 report request is answered with "11". The authorised flag is
 * set by a successful plain-password (0x12) or MD5-hash (0x16) login and is cleared at the start
 * of every login attempt. The report and license command 0x14 require it, while 0xaa returns the
 * license without login.
 */
package com.privitra.websocket.handler;

import com.privitra.LicenseManager;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.license.License;
import com.privitra.tools.Hex;
import com.privitra.tools.NumberUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class GatewayHandler extends AbstractHandler {

	private final static int REPORT_REQ = 0x10;
	/**
	 * toHexString gives lowercase with no padding, so 0x10 + 1 becomes "11", 0x12 + 1 becomes "13"
	 * and 0x14 + 1 becomes "15".
	 */
	private final static String REPORT_RSP = Integer.toHexString(REPORT_REQ + 1);

	private final static int AUTH_REQ = 0x12;
	private final static int AUTH_REQ_HASH = 0x16;
	private final static String AUTH_RSP = Integer.toHexString(AUTH_REQ + 1);

	private final static int LIC_REQ = 0x14;
	private final static String LIC_RSP = Integer.toHexString(LIC_REQ + 1);
	private boolean authorised = false;

	@Override
	public void onText(String msg) throws Exception {
		int ctrl = NumberUtil.parseHexInt(msg.substring(0, 2));

		String body = msg.substring(2);
		switch (ctrl) {
		case LIC_REQ:
			processLicReq(body, true);
			break;
		case REPORT_REQ:
			processReport(body);
			break;
		case AUTH_REQ:
			processAuth(body);
			break;
		case AUTH_REQ_HASH:
			processAuthHash(body);
			break;
		case 0xaa:
			processLicReq(body, false);
			break;
		}
	}

	private void processLicReq(String callback, boolean needAuth) throws IOException {
		// needAuth is false only for command 0xaa.
		if(needAuth && !authorised) {
			sendError(LIC_RSP, "not authorised");
			return;
		}
		
		try {
			License l = LicenseManager.checkLicense();

			String result = LIC_RSP + "{\"total\":" + l.arg1 + ",\"expire\": " + l.expire.getTime()+ ", \"licensor\": \""+ l.licensor + "\", \"licensee\": \""
					+l.licensee + "\", \"ver\": \"Gateway, Version: 6.2.0\", \"sn\":" + l.arg3;
			
			// The request body is echoed as "callback" only when non-empty; any exception from
			// checkLicense is sent as an error under LIC_RSP.
			if(callback.length() > 0)
				result += ", \"callback\": \""+ callback + "\"";

			result += "}";
			out.send(result);
		} catch (Exception e) {
			sendError(LIC_RSP, e.getMessage());
		}
	}

	private void processReport(String params) throws IOException {

		if(!authorised){
			sendError(REPORT_RSP, "not authorised");
			return;
		}
		String report = ClientManager.getInstance().toJson(params);

		out.send(REPORT_RSP + report);
	}

	private void processAuth(String password) throws IOException {
		String pwd = Config.getInstance().getPassword();
		
		// "13" equals AUTH_RSP, so success ("13{}") and failure share the same code and differ
		// only in the body.
		final String ERROR = "13"; 
		
		// Cleared first so a failed or refused attempt also revokes an earlier login.
		authorised = false;
		if (pwd == null || pwd.length() == 0) {
			sendError(ERROR, "No password. reporting API is disabled.");
			return;
		}

		if (pwd.equals(password)) {
			out.send(ERROR + "{}");
			authorised = true;
		}else
			sendError(ERROR, "Wrong password.");
	}

	private void processAuthHash(String hash) throws IOException {
		String pwd = Config.getInstance().getPassword();
		
		final String ERROR = "13"; 
		
		authorised = false;
		if (pwd == null || pwd.length() == 0) {
			sendError(ERROR, "No password. reporting API is disabled.");
			return;
		}

		byte[] key;
		try {
			// The client must send the hex form of the MD5 of the password bytes in the platform
			// default charset; the digests are compared with MessageDigest.isEqual.
			key = MessageDigest.getInstance("MD5").digest(pwd.getBytes());
		
		} catch (NoSuchAlgorithmException e) {
			sendError(ERROR, "MD5 init error");
			return;
		}

		if(MessageDigest.isEqual(key , Hex.decodeHex(hash.toCharArray()))){
			out.send(ERROR + "{}");
			authorised = true;
			return;
		}

		sendError(ERROR, "Wrong password.");
	}

	private void sendError(String paddingCmd, String errorMsg) throws IOException {
		// Prefixes the response code to an error object, e.g. "13{\"error\":\"Wrong password.\"}".
		out.send(paddingCmd + "{\"error\":\"" + errorMsg + "\"}");
	}

	@Override
	public void onBinaryReceived(byte[] message) {
	}

	@Override
	public void processHandShake(String header, Map<String, String> params) throws Exception {
	}

}
