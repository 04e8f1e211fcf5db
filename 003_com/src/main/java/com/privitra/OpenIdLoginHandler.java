/*
 * Starts an OAuth login by sending the browser to the provider whose id is in the query. The
 * constructor only checks the configured web address and logs problems. It never fails, so the
 * handler is created even when the address is unusable.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.oauth2.Provider;
import com.privitra.gateway.oauth2.Providers;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Redirects to the request URI of the OAuth provider named by the "id" parameter.
 */
public class OpenIdLoginHandler extends AbstractGetHandler{
  private static final Logger logger = Logger.getLogger(OpenIdLoginHandler.class.getName());
  
  static {
    new HashMap<String, String>();
  }
  
  public OpenIdLoginHandler(){
    String webAddress = Config.getInstance().getWebAddress();
    if (webAddress == null){
      logger.severe("Please set up webAddress in gateway.conf for OpenId");
      // Returning early here only skips the later check; the object is still fully built and
      // usable.
      return;
    }
    // Any value starting with "https" also starts with "http", so this one prefix test decides the
    // outcome for both schemes.
    if (!webAddress.startsWith("http") && !webAddress.startsWith("https")){
      logger.severe("webAddress in gateway.conf must start with http or https");
      return;
    }
  }
  
  @Override
  protected void doGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {
    String id = request.getParameter("id");

    Provider provider = Providers.getProvider(id);
    if (provider != null){
      // The return keeps a found provider from falling through to the error path.
      response.sendRedirect(provider.getRequestURI());
      return;
      
    }
    // The message joins the id straight on, for example "Provider not found:abc"; a missing
    // parameter shows as "null".
    String message = "Provider not found:"+id;
    logger.severe(message);
    throw new HttpHandlerException(message);
  }
  
}
