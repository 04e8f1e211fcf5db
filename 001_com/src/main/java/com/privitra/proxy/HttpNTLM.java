package com.privitra.proxy;

import com.privitra.DataLimitException;
import com.privitra.protocol.HttpHeader;
import com.privitra.NtlmContext;
import com.privitra.AuthException;
import com.privitra.tools.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpNTLM {

	private NtlmContext manager;
	private InputStream input;
	private OutputStream output;
	private static final Logger logger = Logger.getLogger(HttpNTLM.class.getName());

	public HttpNTLM(String userName, String password, InputStream in, OutputStream out) {
		String domain = "";
		// The check is i > 0, so a name with no backslash, or with one at index 0, keeps an empty
		// domain; "CORP\bob" gives domain "CORP" and user "bob".
		int i = userName.indexOf("\\");
		if (i > 0) {
			domain = userName.substring(0, i);
			userName = userName.substring(i + 1);
		}

		this.manager = new NtlmContext(domain, userName, password, null);

		this.input = in;
		this.output = out;
	}

	public void login(HttpHeader req) throws IOException, DataLimitException, InvalidKeyException, NoSuchAlgorithmException, AuthException {
		// Both handshake rounds are sent without a body, so the length is forced to zero.
		req.setHeader("Content-Length", "0");
		byte[] type1Msg = this.manager.createNegotiateMessage();

		String type1 = "NTLM " + Base64.encode(type1Msg);

		req.setHeader("Authorization", type1);
		
		logger.info("HTTP NTLM Negociate: method="+req.getMethod()+", path="+req.getPath());

		// The request line is built once and reused, so both rounds target the same method and
		// path.
		String reqLine = req.getMethod() + " " + req.getPath() + " HTTP/1.1\r\n";
		output.write(reqLine.getBytes());
		output.write(req.getBytes());
		output.flush();

		HttpHeader resp = new HttpHeader(input, false);
		if (logger.isLoggable(Level.FINE))
			logger.fine("NTLM Negociate response: " + resp);

		if (resp.getStatus() != 401) {
			logger.warning("NTLM Negociate unexpected header: " + resp);

			throw new IOException("NTLM Negociate failed: " + resp.getStatus());
		}

		String wwwAuthenticate = null;

		// The 401 body must be consumed before the second round on the same connection, or its
		// bytes would be read as the next response header.
		ProxyBody.skipRespBody(input, resp);
		if ((wwwAuthenticate = resp.getHeader("WWW-Authenticate")) != null && wwwAuthenticate.startsWith("NTLM ")) {

			// substring(5) drops the "NTLM " prefix; the negotiate bytes are passed along because
			// the context uses them to build the authenticate message.
			byte[] serverChallenge = Base64.decode(wwwAuthenticate.substring(5).trim());
			byte[] type3Msg = this.manager.createAuthenticateMessage(serverChallenge, type1Msg);

			String type3 = "NTLM " + Base64.encode(type3Msg);
			req.setHeader("Authorization", type3);

			output.write(reqLine.getBytes());
			output.write(req.getBytes());
			output.flush();
		} else {
			logger.warning("NTLM Negociate missing WWW-Authenticate, header: " + resp);

			throw new IOException("NTLM Negociate failed: no NTLM in WWW-Authenticate");
		}

	}
}
