/*
 * Completes SAML sign-on. It validates the posted SAML response with a client built from the same
 * two metadata files as the login step, then looks up the user named by the first EmailAddress
 * attribute. On success it starts that user's session, sets the svSession and svEmail cookies and
 * redirects to /login.html. A missing email, an empty user store, an unknown user or a failed
 * validation each get a status 500 text reply.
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

		String path = Config.getInstance().getIdpMetadataFile();
		if (path == null)
			throw new SAMLException("SAML IDP Metadata file missed.");
		
		String path2 = Config.getInstance().getSpMetadataFile();
		if (path2 == null)
			throw new SAMLException("SAML SP Metadata file missed.");
		IdPConfig idp = new IdPConfig(new File(path));
		SPConfig sp = new SPConfig(new File(path2));
		this.samlClient = new SAMLClient( sp , idp);
	}


	@Override
	protected final void handlePost(String query, HttpResponse resp) throws HttpHandlerException, UnsupportedEncodingException {
		// An empty body gets no response at all.
		if (query.isEmpty()) 
			return;

		// The value after the first '=' is used whatever the key is, and a body with no '=' or one
		// starting with '=' is ignored; "SAMLResponse=ab%2B" gives "ab+".
		int index = query.indexOf("=");
		if (index > 0) {
			String SAMLResponse = query.substring(index + 1);
	      	SAMLResponse = URLDecoder.decode(SAMLResponse, "UTF-8");
	      	// The XML is decoded only for the debug log; validation receives the URL-decoded
	      	// base64 string.
	      	byte[] data = DatatypeConverter.parseBase64Binary(SAMLResponse);
	      	String xml = new String(data, "UTF-8");
	      	logger.log(Level.FINE, "DecodedSAML response = " + xml);
	      	
	      	try {
				AttributeSet as = samlClient.validateResponse(SAMLResponse);
				String nameID = as.getNameId();
				
				// The email address is used as the user name.
				List<String> emails = as.getAttributes().get("EmailAddress");
				if( emails == null || emails.isEmpty() ) {
					logger.log(Level.SEVERE, "Could not find email address for the User on SAML.");
					resp.sendText("Could not find email address for the User on SAML.", 500);
					return;
				}
				
				// Only the first listed address is used for the user lookup.
				String userEmail = emails.get(0);
				logger.log(Level.FINE, "User SAML NameID = " + nameID + ", email is \"" + userEmail + "\".");
				UserListInterface ulist = UserDataManager.getUserList();
				if( ! ulist.hasUsers() ) {
					resp.sendText("No user in database.", 500);
					return;
				}
				
				User u = ulist.getUserByName(userEmail);
				if( u == null ) {
					resp.sendText("No such user.", 500);
					return;
				}
				
				// The user's ip is set to the posting address, and u.session is read for the
				// cookie only after startSession has run on that user.
				u.ip = this.sourceIp;
				u.startSession();
				
				// Success and redirect to the login page.
				resp.addCookie("svSession", u.session, null, "/", 30L);
				resp.addCookie("svEmail", userEmail, null, "/", 30L);
				resp.sendRedirect("/login.html");
				if( logger.isLoggable(Level.FINE) ) 
					logger.fine("OAuth OK");
				
			} catch( SAMLException ex) {
				ex.printStackTrace();
				logger.log(Level.SEVERE, "SAML response validation failed.", ex);
				resp.sendText("SAML response validation failed.", 500);
			}
	   }
	}
}
