/*
 * Handles a SAML POST coming back from an identity provider and turns it into a local session. The
 * constructor loads IdP and SP metadata from the files named in Config and builds the SAML client;
 * a missing path fails construction. doPost takes SAMLResponse from the form body and validates
 * it. It then maps the EmailAddress attribute, or else the NameId, to an existing user, starts
 * that user's session, sets session cookies and redirects to /login.html.
 */
package com.privitra.http.handler;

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
import com.privitra.http.HttpTool;
import com.privitra.protocol.HttpHeader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

/**
 * Handler for SAML POST response
 */
public class SamlHandler extends AbstractPostHandler {
    private static final Logger logger = Logger.getLogger(SamlHandler.class.getName());
    private static final String CHARSET = "UTF-8";
    /**
     * Built once in the constructor and reused for every response this handler validates.
     */
    private SAMLClient sClient;

    public SamlHandler() throws IOException, SAMLException {
        init();
    }

    private void init() throws IOException, SAMLException {
        SAMLInit.initialize();
        String idpConfig = Config.getInstance().getIdpMetadataFile();
        if (idpConfig == null) {
        	throw new SAMLException("SAML IDP Metadata file missed.");
        }
        
        String spConfig = Config.getInstance().getSpMetadataFile();
        if (spConfig == null) {
        	throw new SAMLException("SAML SP Metadata file missed.");
        }
        
        IdPConfig idpCfg = new IdPConfig(new File(idpConfig));
        SPConfig spCfg = new SPConfig(new File(spConfig));

        sClient = new SAMLClient(spCfg, idpCfg);
    }

    /**
     * Falls back to the text after the first '=' up to the next '&', URL-decoded, when the form
     * map has no SAMLResponse key; e.g. "x=ab%2B&y=1" gives "ab+". A body without '=' gives null.
     */
    static String getSamlResponse(String body) throws UnsupportedEncodingException {
    	String resp = HttpTool.queryToMap(body).get("SAMLResponse");
    	if (resp == null) {
    		final int pos = body.indexOf("=") +1;
        	if (pos > 0) {
        		// take the value up to the first '&' only.
        		int pos2 = body.indexOf("&", pos);
        		if (pos2 == -1) {
        			pos2 = body.length();
        		}
        		resp = URLDecoder.decode( body.substring(pos, pos2) , CHARSET);
        	}
    	}

        return resp;
    }

    @Override
    protected void doPost(HttpHeader header, String body, HttpResponse response) throws HttpHandlerException, UnsupportedEncodingException {
        if (body == null || body.isEmpty()) {
        	logger.severe("SamlHandler body is empty");
            throw new HttpHandlerException("SamlHandler body is empty");
        }

        final String samlResponse = getSamlResponse(body);
        if (samlResponse == null || samlResponse.isEmpty()) {
        	logger.severe("SamlHandler SAMLResponse is empty:" + body);
            throw new HttpHandlerException("SamlHandler SAMLResponse is empty");
        }
        // The decoded XML serves only for logging; validation below works on the still-encoded
        // string.
        byte[] samlData = DatatypeConverter.parseBase64Binary(samlResponse);
        String respSaml = new String(samlData, "UTF-8");
        logger.log(Level.FINE, "DecodedSAML response = " + respSaml);

        try {
            // A failed validation raises SAMLException, which becomes HttpHandlerException with a
            // fixed message.
            AttributeSet attrs = sClient.validateResponse(samlResponse);
            String nameId = attrs.getNameId();
            Map<String, List<String>> attrsMap = attrs.getAttributes();
            if (logger.isLoggable(Level.FINE)) logger.fine("SAML user:" + nameId + " Attrs:" + attrsMap.toString());
            
            final UserListInterface userlist = UserDataManager.getUserList();
            // An empty user list means no identity can be mapped, so the client gets a 500 text
            // reply instead of an exception.
            if (!userlist.hasUsers()) {
            	final String err = "No user in database.";
            	logger.severe(err);
    	        response.sendText(err, HttpURLConnection.HTTP_INTERNAL_ERROR);
    	        return;
            }
            
            String user = null;
            // The first EmailAddress value takes precedence; the NameId is used only when that
            // attribute is missing or empty.
            List<String> userEmail = attrsMap.get("EmailAddress");
            if (userEmail == null || userEmail.isEmpty()) {
            	if (logger.isLoggable(Level.FINE)) logger.fine("Using NameId instead:" + nameId);
                user = nameId;
            } else {
                user = userEmail.get(0);
                if (logger.isLoggable(Level.FINE)) logger.fine("Use SAML EmailAddress, NameID = " + nameId +", email is \"" + user + "\".");
            }
            
            final User newUser = userlist.getUserByName(user);
            if (newUser == null) {
            	final String err = "No such user.";
            	logger.severe("No user defined for SAML, user: " + user + " resp: " + respSaml);
    	        response.sendText(err, HttpURLConnection.HTTP_INTERNAL_ERROR);
    	        return;
            } 
            
            // The client IP is recorded before startSession, and the resulting session value is
            // what goes into the svSession cookie.
            newUser.ip = clientIp;
            newUser.startSession();
            
            // Cookies are marked secure when the connection is SSL or a front proxy reports https
            // through X-Forwarded-Proto.
            boolean secure = this.isSSL || "https".equalsIgnoreCase(header.getHeader("X-Forwarded-Proto"));

        	response.addCookie("svSession", newUser.session, null, "/", 30L, secure, false);
            response.addCookie("svEmail", user, null, "/", 30L, secure, false);
            response.sendRedirect("/login.html");
            if (logger.isLoggable(Level.FINE)) logger.fine("SAML Auth OK");
        } catch (SAMLException ex) {
        	logger.log(Level.SEVERE, "SamlHandler", ex);
            throw new HttpHandlerException("Invalid SAMLResponse");
        }
    }
}
