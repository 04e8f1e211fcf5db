/*
 * Completes SAML sign-on from a posted form. It URL-decodes the value after the first '=',
 * validates it as a SAML response, and maps the first EmailAddress attribute to a known user by
 * name. On success the user gets a new session recorded with the caller's IP. The browser then
 * receives svSession and svEmail cookies and a redirect to /login.html, while each failure ends in
 * a 500 text reply. The constructor builds the SAML client from the configured IdP and SP metadata
 * and throws SAMLException if either path is unset.
 */
package com.privitra;

import com.lastpass.saml.AttributeSet;
import com.lastpass.saml.IdPConfig;
import com.lastpass.saml.SAMLClient;
import com.lastpass.saml.SAMLException;
import com.lastpass.saml.SAMLInit;
import com.lastpass.saml.SPConfig;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.http.handler.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

public class SamlResponseHandler extends AbstractPostHandler {
	private static final Logger logger = Logger.getLogger(SamlResponseHandler.class.getName());
	private SAMLClient samlClient;

	public SamlResponseHandler() throws IOException, SAMLException {

		SAMLInit.initialize();

		String filePath = Config.getInstance().getIdpMetadataFile();
		if (filePath == null) {
			throw new SAMLException("SAML IDP Metadata file missed.");
		}
		String spMetadataPath = Config.getInstance().getSpMetadataFile();
		if (spMetadataPath == null) {
			throw new SAMLException("SAML SP Metadata file missed.");
		}

		IdPConfig config = new IdPConfig(new File(filePath));
		SPConfig spConfig = new SPConfig(new File(spMetadataPath));
		samlClient = new SAMLClient(spConfig, config);
	}

	@Override
	protected void handlePostBody(String body, HttpResponse response) throws HttpHandlerException, UnsupportedEncodingException {
		// An empty body gets no reply at all.
		if (body.isEmpty()) {
			return;
		}
		int pos = body.indexOf("=");
		// A body with no '=' after its first character, such as abc or =x, is ignored in the same
		// way.
		if (pos > 0) {
			String ssoData = body.substring(pos + 1);
			ssoData = URLDecoder.decode(ssoData, "UTF-8");

			// The Base64 is decoded here only for the FINE log; validation receives the
			// still-encoded string.
			byte[] xmlBytes = DatatypeConverter.parseBase64Binary(ssoData);
			String xml = new String(xmlBytes, "UTF-8");
			logger.log(Level.FINE, "DecodedSAML response = " + xml);

			try {
				AttributeSet attrs = samlClient.validateResponse(ssoData);
				String nameId = attrs.getNameId();
				List<String> emails = attrs.getAttributes().get("EmailAddress");
				// The response must carry an EmailAddress attribute, because it is the only key
				// used to find the user.
				if (emails == null || emails.isEmpty()) {
					logger.log(Level.SEVERE, "Could not find email address for the User on SAML.");
					response.sendText("Could not find email address for the User on SAML.", 500);
					return;
				}
				String email = emails.get(0);
				logger.log(Level.FINE, "User SAML NameID = " + nameId + ", email is \"" + email + "\".");

				UserListInterface users = UserDataManager.getUserList();
				if (!users.hasUsers()) {
					response.sendText("No user in database.", 500);
					return;
				}
				// The email is matched against user names.
				User user = users.getUserByName(email);
				if (user == null) {
					response.sendText("No such user.", 500);
					return;
				}
				user.ip = this.sourceIp;
				// The session is started before the cookie is written, so the cookie gets the new
				// session value.
				user.startSession();
				response.addCookie("svSession", user.session, null, "/", 30);

				response.addCookie("svEmail", email, null, "/", 30);
				response.sendRedirect("/login.html");
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("OAuth OK");
				}
			} catch (SAMLException e) {
				logger.log(Level.WARNING, "SAML response validation failed.", e);
				response.sendText("Invalid SAML response.", 500);
			}
		}
	}
}
