/*
 * Starts SAML single sign-on. The constructor builds a SAML client from the identity-provider and
 * service-provider metadata files named in the configuration. Each GET then redirects the browser
 * to the provider's login URL with a new authentication request.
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

	/**
	 * Both metadata paths must be configured; a missing one throws SAMLException before any
	 * metadata file is read, so the handler is never built.
	 */
	public SamlLoginHandler() throws IOException, SAMLException {
		SAMLInit.initialize();
		String path = Config.getInstance().getIdpMetadataFile();
		if (path == null)
			throw new SAMLException("SAML IDP Metadata file missed.");
		
		String path2 = Config.getInstance().getSpMetadataFile();
		if (path2 == null)
			throw new SAMLException("SAML SP Metadata file missed.");
		
		IdPConfig idp = new IdPConfig(new File(path));
		SPConfig sp = new SPConfig(new File(path2));

		this.samlClient = new SAMLClient(sp, idp);
	}


	@Override
	public void doGet (HttpRequest req, HttpResponse resp) throws HttpHandlerException {
		try {
			String requestId = SAMLUtils.generateRequestId();
			String authnRequest = samlClient.generateAuthnRequest(requestId);
			// The request is URL-encoded as the SAMLRequest query parameter, and each call
			// generates a new request id for it.
			String redirect = samlClient.getIdPConfig().getLoginUrl() + "?SAMLRequest=" + URLEncoder.encode(authnRequest, "UTF-8");
			resp.sendRedirect(redirect);
			
		} catch (UnsupportedEncodingException  ex) {
			// Both failures are rethrown as HttpHandlerException carrying only the original
			// message.
			ex.printStackTrace();
			throw new HttpHandlerException(ex.getMessage());
		} catch (SAMLException ex) {
			ex.printStackTrace();
			throw new HttpHandlerException(ex.getMessage());
		}
	}
}
