/*
 * Gates HTTP API GET requests. The client's real IP is first checked against the TCP connection
 * policy. Then, unless a subclass turns auth off, the gatewayPwd parameter is compared with the
 * MD5 digest of the configured password before the subclass's processAPI runs. Local sources skip
 * the password check when the configuration trusts them. The expected digest is computed once and
 * kept in a static field shared by all handlers.
 */
package com.privitra.http.handler;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.tools.Hex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public abstract class AbstractHttpAPIHandler extends AbstractGetHandler {

	/**
	 * MD5 digest of the configured password, filled by the first auth call that reaches it and
	 * reused after that.
	 */
	private static byte[] expected;

	@Override
	protected final void doGet(HttpRequest request, HttpResponse response) throws com.privitra.HttpHandlerException {

		String realIP = header.getRealIP();
		if (!UserDataManager.allowTcpConnection("HTTP_API", realIP, header.getSourcePort(), false)) {
			response.sendText("Denied " + realIP, 500);
			return;
		}

		Map<String, String> parameters = request.getParameters();

		if (needAuth() && !auth(response, parameters))
			return;

		try {
			processAPI(request, response);
		} catch (HttpHandlerException e) {
			// Wraps the subclass's exception in com.privitra.HttpHandlerException, keeping only
			// its message.
			throw new com.privitra.HttpHandlerException(e.getMessage());
		}
	}

	protected boolean auth(HttpResponse response, Map<String, String> parameters) {

		if (isFromLocal(header.getSourceIp()) && Config.getInstance().isTrustLocal())
			return true;

		String input = parameters.get("gatewayPwd");
		if (input == null) {
			response.sendText("No gatewayPwd (Hexadecimal MD5 hash)", 500);
			return false;
		}

		// Once set, the digest is not recomputed, so later changes to the configured password are
		// not seen here.
		if (expected == null) {
			String password = Config.getInstance().getPassword();
			if (password == null) {
				response.sendText("Must set up password in gateway.conf first", 500);
				return false;
			}
			try {
				expected = MessageDigest.getInstance("MD5").digest(password.getBytes());
			} catch (NoSuchAlgorithmException e) {
				response.sendText("MD5 init error", 500);
				return false;
			}
		}

		// The parameter is read as hexadecimal: 32 hex characters give the 16 bytes of an MD5
		// digest. isEqual's time does not depend on where the bytes differ.
		byte[] actual = Hex.decodeHex(input.toCharArray());
		if (!MessageDigest.isEqual(expected, actual)) {
			response.sendText("Wrong gatewayPwd (BASE64 encoded MD5 hash)", 500);
			return false;
		}

		return true;
	}

	protected abstract void processAPI(HttpRequest request, HttpResponse response) throws HttpHandlerException;

	/**
	 * Subclasses return false here to skip the password check; the IP policy check in doGet still
	 * applies.
	 */
	protected boolean needAuth() {
		return true;
	}

}
