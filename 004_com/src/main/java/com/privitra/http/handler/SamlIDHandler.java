package com.privitra.http.handler;

import com.lastpass.saml.IdPConfig;
import com.lastpass.saml.SAMLClient;
import com.lastpass.saml.SAMLException;
import com.lastpass.saml.SAMLInit;
import com.lastpass.saml.SAMLUtils;
import com.lastpass.saml.SPConfig;
import com.privitra.HttpHandlerException;
import com.privitra.gateway.Config;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SamlIDHandler extends AbstractGetHandler {
  private static final Logger logger = Logger.getLogger(SamlIDHandler.class.getName());
  private static final String CHARSET = "UTF-8";
  private SAMLClient samlClient;

  public SamlIDHandler() throws IOException, SAMLException {
    super();
    init();
  }

  private void init() throws IOException, SAMLException {
    SAMLInit.initialize();
    String idpPath = Config.getInstance().getIdpMetadataFile();
    if (idpPath == null) {
      throw new SAMLException("SAML IDP Metadata file missed.");
    }
    String spPath = Config.getInstance().getSpMetadataFile();
    if (spPath == null) {
      throw new SAMLException("SAML SP Metadata file missed.");
    }

    if (logger.isLoggable(Level.FINE)) {
      logger.fine("loading SAML IdpConfig: " + idpPath);
    }
    final IdPConfig idpConfig = new IdPConfig(new File(idpPath));

    if (logger.isLoggable(Level.FINE)) {
      logger.fine("loading SAML spConfig: " + spPath);
    }
    final SPConfig spConfig = new SPConfig(new File(spPath));
    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Starting SMAL client");
    }
    samlClient = new SAMLClient(spConfig, idpConfig);
  }

  private String generateSamlRequestURI() throws SAMLException, UnsupportedEncodingException {
    final String requestId = SAMLUtils.generateRequestId();
    String samlRequestDoc = samlClient.generateAuthnRequest(requestId);
    return samlClient.getIdPConfig().getLoginUrl() + "?SAMLRequest="
        + URLEncoder.encode(samlRequestDoc, CHARSET);
  }

  @Override
  protected void doGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {
    try {
      response.sendRedirect(generateSamlRequestURI());
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      throw new HttpHandlerException(e.getMessage());
    } catch (SAMLException e) {
      e.printStackTrace();
      throw new HttpHandlerException(e.getMessage());
    }
  }
}
