/*
 * Starts an OAuth login by redirecting the browser to the authorization URI of the provider named
 * in the request. The constructor only checks, by logging, that a web address starting with http
 * is configured.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.oauth2.Provider;
import com.privitra.gateway.oauth2.Providers;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class OAuthLoginHandler extends AbstractGetHandler
{

    /**
     * A missing or non-http webAddress is logged as severe, but the handler is still created.
     */
    public OAuthLoginHandler() {
    	String webAddress = Config.getInstance().getWebAddress();
    	if (webAddress == null) {
    		logger.severe("Please set up webAddress in gateway.conf for OpenId");
    		return;
    	}
    	if (!webAddress.startsWith("http") && !webAddress.startsWith("https")) {
    		logger.severe("webAddress in gateway.conf must start with http or https");
    		return;
    	}
        return;
    }

    @Override
    public void doGet(final HttpRequest request, final HttpResponse response) throws HttpHandlerException {
        // The provider name comes from a request parameter; an unknown name raises an
        // HttpHandlerException that carries the name instead of redirecting.
        String provideStr = request.getParameter("");
        final Provider provider = Providers.getProvider(provideStr);
        if(provider != null) {
            response.sendRedirect(provider.getRequestURI());
        }
        else {
            String message = "Provider not found:" + provideStr;
            logger.severe(message);
            throw new HttpHandlerException(message);
        }
    }
    
    private static final Logger logger;
    private static final Map<String,String> stateMap;
    
    static {
        logger = Logger.getLogger(OAuthLoginHandler.class.getName());
        stateMap = new HashMap<String,String>();
    }
}
