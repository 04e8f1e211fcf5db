/*
 * Starts an OAuth 2 login by redirecting the browser to the request URI of the provider named by a
 * request parameter. An unknown provider is logged and raised as HttpHandlerException. The
 * constructor only checks the configured web address and logs, without failing, when it is missing
 * or does not start with http.
 */
package com.privitra.http.handler;

import com.privitra.HttpHandlerException;
import com.privitra.gateway.Config;
import com.privitra.gateway.oauth2.Provider;
import com.privitra.gateway.oauth2.Providers;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Redirects the browser to the request URI of the OAuth 2 provider named in the
 * request.
 */
public class OpenIdHandler extends AbstractGetHandler {

	private final static Logger logger = Logger.getLogger(OpenIdHandler.class.getName());

	class MacKey {
		long time;
		byte[] key;
		String alias;

		MacKey(String alias, byte[] key, long time) {
			this.alias = alias;
			this.time = time;
			this.key = key;
		}
	}

	/**
	 * Static map keyed by Integer, shared by all instances, holding MacKey entries with an alias,
	 * key bytes and a time.
	 */
	static Map<Integer, MacKey> keys = new HashMap<Integer, MacKey>();

	public OpenIdHandler() {
		String webSite = Config.getInstance().getWebAddress();
		if (webSite == null) {
			logger.severe("Please set up webAddress in gateway.conf for OpenId");
			return;
		}

		if (!webSite.startsWith("http") && !webSite.startsWith("https")) {
			logger.severe("webAddress in gateway.conf must start with http or https");
			return;
		}
	}

	@Override
	protected void doGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {

		String providerName = request.getParameter("");

		Provider provider = Providers.getProvider(providerName);
		// A found provider ends the request with a redirect. Only a missing provider reaches the
		// exception below.
		if (provider != null) {
			response.sendRedirect(provider.getRequestURI());
			return;
		}

		String message = "Provider not found:" + providerName;
		logger.severe(message);
		throw new HttpHandlerException(message);
	}

}
