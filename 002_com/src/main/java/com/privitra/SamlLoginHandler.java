/*
 * Starts SAML single sign-on. On each GET it builds an authentication request and redirects the
 * browser to the identity provider's login URL, with the request in the SAMLRequest parameter. The
 * SAML client is built once in the constructor from the configured IdP and SP metadata files.
 * Construction therefore fails with SAMLException when either path is unset.
 */
package com.privitra;

import com.lastpass.saml.IdPConfig;
import com.lastpass.saml.SAMLClient;
import com.lastpass.saml.SAMLException;
import com.lastpass.saml.SAMLInit;
import com.lastpass.saml.SAMLUtils;
import com.lastpass.saml.SPConfig;
import com.privitra.gateway.Config;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Logger;

public class SamlLoginHandler extends AbstractGetHandler {
	private static final Logger logger = Logger.getLogger(SamlLoginHandler.class.getName());
	private SAMLClient samlClient;

	public SamlLoginHandler() throws IOException, SAMLException {
		// The SAML library is initialised before any metadata is parsed.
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
	public void doGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {

		try {
			// Each login attempt gets a freshly generated request id.
			String id = SAMLUtils.generateRequestId();
			String authnRequest = samlClient.generateAuthnRequest(id);
			// Send user to IdP's login URL with a GET param "SAMLRequest"
			response.sendRedirect(samlClient.getIdPConfig().getLoginUrl() + "?SAMLRequest=" + URLEncoder.encode(authnRequest, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Both failures are printed, then rethrown as HttpHandlerException that carries only
			// the message.
			throw new HttpHandlerException(e.getMessage());
		} catch (SAMLException e) {
			e.printStackTrace();
			throw new HttpHandlerException(e.getMessage());
		}
	}
}
