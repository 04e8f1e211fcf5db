/*
 * Completes an OAuth 2 authorization-code login. doGet checks the state parameter against the
 * provider's pending sessions and posts the code to the provider's token endpoint. It then
 * resolves a user id from the returned id_token or, failing that, from the provider's profile
 * endpoint. The id is looked up in UserDataManager's user list, a session is started for the
 * matching user, and session and email cookies are set before redirecting to the provider's
 * auth_uri. okataAuth runs a password grant against a provider's token endpoint and returns a
 * SHA-256 hex digest of the token it receives, reusing the same id_token helper.
 */
package com.privitra.http.handler;

import com.google.gson.Gson;
import com.privitra.HttpHandlerException;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.gateway.oauth2.AccessToken;
import com.privitra.gateway.oauth2.JsonWebTokenPayload;
import com.privitra.gateway.oauth2.Profile;
import com.privitra.gateway.oauth2.Provider;
import com.privitra.gateway.oauth2.Providers;
import com.privitra.http.HttpTool;
import com.privitra.tools.Base64;
import com.privitra.tools.Hex;
import com.privitra.tools.file.FileTool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

/**
 * <p>
 * Following OAuth2 protocol to handle "get" request. And redirect(302) browser
 * depending on authentication result.
 * </p>
 * <p>
 * Dependency:
 * <ul>
 * <li>com.privitra.gateway.connection.UserDataManager, make sure call
 * UserDataManager.getUserList() to initialize user data</li>
 * <li>com.privitra.gateway.oauth2.Providers, which has different sub class of
 * Provider initialized</li>
 * <li>com.google.gson</li>
 * </ul>
 * </p>
 * 
 */
public class Oauth2Handler extends AbstractGetHandler {

	private final static Logger logger = Logger.getLogger(Oauth2Handler.class.getName());

	/**
	 * This charset name is passed to the Scanner, String and getBytes calls that take a name.
	 */
	private final static String UTF_8 = "UTF-8";
	/**
	 * Redirect target used when the provider has no auth_uri. It serves both the error redirect
	 * and the success redirect.
	 */
	private final static String AUTH_URI_DEF = "/login.html";

	/**
	 * Exchanges the authorization code for an access token, resolves the user id
	 * from it and starts a session for that user.
	 */
	@Override
	protected void doGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {

		// state= sessionId + @ + oauth_provider
		// error
		// code=
		String state = request.getParameter("state");
		if (state == null) {
			logger.warning("No state in url");
			throw new HttpHandlerException("No state value");
		}

		// The decoded state is split at the first '@'. For example, "s1@prov" gives session id
		// "s1" and provider name "prov", and a later '@' stays in the provider name.
		String statestr = HttpTool.decode(state);
		int idx = statestr.indexOf('@');
		if (idx < 0) {
			logger.warning("Invalid state info:" + statestr);
			throw new HttpHandlerException("Invalid state");
		}

		String sessionId = statestr.substring(0, idx);
		String py = statestr.substring(idx + 1);

		Provider provider = Providers.getProvider(py);
		if (provider == null) {
			logger.severe("Invalid provider:" + py);
			throw new HttpHandlerException("Invalid provider");
		}
		if (!provider.isValidSession(sessionId)) {
			logger.warning("Session expired for OAuth");
			throw new HttpHandlerException("Session is invalid or has expired");
		}
		// The pending session is removed before the code is exchanged, so each state value is
		// accepted only once, even if the exchange below fails.
		provider.removeSession(sessionId);

		// get error page filename
		String auth_uri = provider.auth_uri;
		if (auth_uri == null || auth_uri.length() == 0) {
			auth_uri = AUTH_URI_DEF;
		}

		// An error parameter from the provider skips the token exchange and sends the browser back
		// to auth_uri without a session or cookies.
		String error = request.getParameter("error");
		if (error != null) {
			response.sendRedirect(auth_uri);
			logger.warning("Error found: " + error + "; Redirected to " + auth_uri);
			return;
		}
		String access_token_uri = provider.access_token_uri;

		try {
			String postdata = "";

			boolean basicAuth = provider.name.toLowerCase().indexOf("") != -1;
			StringBuilder param = new StringBuilder();
			param.append("grant_type=authorization_code");

			param.append("&redirect_uri=");
			param.append(URLEncoder.encode(provider.redirect_uri, "UTF-8"));
			param.append("&code=");
			// The code is appended as received, without URL encoding, while redirect_uri and
			// client_secret go through URLEncoder.
			param.append(request.getParameter("code"));

			// with Basic authorization the client credentials go into the header
			// instead of the form data
			if (!basicAuth) {
				param.append("&client_id=");
				param.append(provider.client_id);

				param.append("&client_secret=");
				param.append(URLEncoder.encode(provider.client_secret, StandardCharsets.UTF_8.toString()));
			}
			String str = param.toString();
			postdata += str;

			URL url = new URL(access_token_uri);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept", "application/json");
			if (basicAuth) {
				String authStr = "" + provider.client_id + "" + provider.client_secret;
				connection.setRequestProperty("Authorization", "Basic " + Base64.encode(authStr.getBytes(UTF_8)));
			}

			// Content-length is the character count of postdata. This equals the bytes sent,
			// because writeBytes emits one byte per char.
			connection.setRequestProperty("Content-length", String.valueOf(postdata.length()));
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0;Windows98;DigExt)");

			connection.setDoOutput(true);
			connection.setDoInput(true);
			DataOutputStream output = new DataOutputStream(connection.getOutputStream());
			output.writeBytes(postdata);
			output.close();

			InputStream fin = null;
			try {
				// server consents. No error
				fin = connection.getInputStream();
			} catch (IOException e) {
				// server returns error contents
				String errmsg = FileTool.scannerToString(new Scanner(connection.getErrorStream(), UTF_8));

				// The provider's error body is only logged. The thrown exception carries the
				// IOException message, which for an error status comes from getInputStream.
				logger.log(Level.SEVERE, errmsg, e);

				throw new HttpHandlerException(e.getLocalizedMessage());
			}

			// get access_token
			try {
				Scanner s = new Scanner(fin, "UTF-8");
				String line;
				// The whole response body is read into one string before it is parsed as JSON.
				line = FileTool.scannerToString(s);
				if (logger.isLoggable(Level.FINE)) {
					logger.finer("Access token received");
				}

				// Parse into authToken
				Gson gson = new Gson();
				AccessToken token = gson.fromJson(line, AccessToken.class);
				String mail = null;
				// The id_token is tried first. The extra profile request is made only when the
				// id_token is absent or yields no id.
				if (token.id_token != null && token.id_token.length() > 0) {
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("Getting id from id_token");
					}
					mail = getEmailFromIdToken(token, gson);
				}
				if (mail == null) {
					// id_token not found. Try with access_token
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("Getting id from access_token");
					}
					mail = getEmailFromAccessToken(provider, token.access_token, gson);
				}

				if (mail == null) {
					logger.severe("Failed to get id from OAuth");
					throw new HttpHandlerException("Can not get id from OAuth");
				} else {
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("Id from OAuthe:" + mail);
					}
				}

				// An empty user list or an unknown id ends with a 500 text response instead of a
				// redirect, and no cookies are set.
				UserListInterface userList = UserDataManager.getUserList();
				if (!userList.hasUsers()) {
					response.sendText("No user in database.", 500);
					return;
				}

				// Validate name
				User user = userList.getUserByName(mail);
				if (user == null) {
					response.sendText("No such user:" + mail, 500);
					return;
				}
				// clientIp, isSSL and header are inherited fields. The session is started only
				// after the user is found, and its session value feeds the svSession cookie.
				user.ip = clientIp;
				user.startSession();

				// Cookies are marked secure when the connection itself is SSL or when a proxy
				// reports https in X-Forwarded-Proto, as for plain HTTP behind a TLS-terminating
				// proxy.
				boolean isSecure = isSSL || "https".equalsIgnoreCase(header.getHeader("X-Forwarded-Proto"));
				// send 2 cookies:
				// one for session
				// one for showing email in menu
				response.addCookie("svSession", user.session, null, "/", 30L, isSecure, false);
				response.addCookie("svEmail", mail, null, "/", 30L, isSecure, false);
				// Redirect
				response.sendRedirect(auth_uri);

				if (logger.isLoggable(Level.FINE)) {
					logger.fine("OAuth OK");
				}
				return;
			} finally {
				// Closing in finally covers the early returns above as well as exceptions.
				if (fin != null)
					fin.close();
			}
		} catch (Exception e) {
			// Exceptions raised inside this try are logged and written to the response output as
			// an error rather than propagated. Checks made before the try still throw to the
			// caller.
			logger.log(Level.SEVERE, e.getMessage(), e);
			HttpResponse.writeError(response.getOuputStream(), e);
		}
	}

	/**
	 * Fetches the profile with the access token as a Bearer header and takes the first present
	 * field as the id: email, then emails.account or emails.preferred, then upn, unique_name and
	 * name, then first and last name joined by a space. Returns null when none of these fields is
	 * set.
	 */
	private static String getEmailFromAccessToken(Provider provider, String accessToken, Gson gson)
			throws IOException, HttpHandlerException {
		// A null profile URI for this provider is a hard error, not a fallback to null.
		String url = provider.getProfileURI(accessToken);
		if (url == null) {
			logger.severe("profile_uri needed for " + provider.name);
			throw new HttpHandlerException("profile_uri needed for " + provider.name);
		}
		if ("".equals(provider.name)) {
			url += "&format=json";
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("id from access_token:" + url);
		}

		URL profileUrl = new URL(url);
		HttpsURLConnection connection = (HttpsURLConnection) profileUrl.openConnection();
		connection.setRequestMethod("GET");
		connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0;Windows98;DigExt)");
		connection.setRequestProperty("Authorization", "Bearer " + accessToken);

		connection.setDoOutput(false);
		connection.setDoInput(true);

		// An HTTP error status makes getInputStream throw IOException, which reaches doGet's catch
		// block.
		InputStream in = connection.getInputStream();
		String line;
		Scanner scanner = new Scanner(in, UTF_8);
		line = FileTool.scannerToString(scanner);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Id from access_token outptu:" + line);
		}

		Profile profile = gson.fromJson(line, Profile.class);
		String mail = null;
		if (profile.email != null) {
			mail = profile.email;
		} else if (profile.emails != null) {
			mail = (profile.emails.account != null) ? profile.emails.account : profile.emails.preferred;
		} else if (profile.upn != null) {
			mail = profile.upn;
		} else if (profile.unique_name != null) {
			mail = profile.unique_name;
		} else if (profile.name != null) {
			mail = profile.name;
		} else if (profile.first_name != null) {
			mail = profile.first_name + " " + profile.last_name;
		} else if (profile.firstName != null) {
			mail = profile.firstName + " " + profile.lastName;
		}

		return mail;
	}

	/**
	 * Takes the middle segment between the first and last '.', Base64-decodes it and parses it as
	 * JSON; for "h.p.s" the segment is "p". The email is used only when email_verified is true;
	 * otherwise the result is upn, then unique_name, and either may be null.
	 */
	private static String getEmailFromIdToken(AccessToken token, Gson gson) throws UnsupportedEncodingException {
		int idx = token.id_token.indexOf('.');
		int last = token.id_token.lastIndexOf('.');
		String sub = token.id_token.substring(idx + 1, last);
		String payload = new String(Base64.decode(sub), UTF_8);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("payload from id_token:" + payload);
		}
		JsonWebTokenPayload jwt = gson.fromJson(payload, JsonWebTokenPayload.class);
		if (jwt.email_verified == null || !jwt.email_verified.booleanValue()) {
			logger.warning(jwt.email + " is not verified.");
		}
		String mail = jwt.email_verified != null && jwt.email_verified.booleanValue() ? jwt.email : null;
		if (mail == null) {
			if (jwt.upn != null) {
				mail = jwt.upn;
			} else {
				mail = jwt.unique_name;
			}
		}
		return mail;
	}

	/**
	 * 
	 * @param username
	 * @param password
	 * @return sessionKey (SHA256:HEX)
	 */
	public static String okataAuth(String username, String password) {
		// Sends a password grant with scope openid and passes the client credentials in a Basic
		// Authorization header. Returns null when the provider is missing or when any step throws.
		Provider provider = Providers.getProvider("");
		if (provider == null) {
			logger.severe("okta oauther provider not found");
			return null;
		}
		String access_token_uri = provider.access_token_uri;

		try {

			// client credentials are sent with Basic authorization
			StringBuilder param = new StringBuilder();
			param.append("grant_type=password");

			param.append("&username=");
			param.append(URLEncoder.encode(username, "UTF-8"));

			param.append("&password=");
			param.append(URLEncoder.encode(password, "UTF-8"));

			param.append("&scope=openid");
			String postdata = param.toString();
			
			String authStr = "" + provider.client_id + "" + provider.client_secret;
			String basicAuth = "Basic " + Base64.encode(authStr.getBytes());
			
			HttpsURLConnection connection = (HttpsURLConnection) new URL(access_token_uri).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Authorization", basicAuth);
			connection.setRequestProperty("Content-length", String.valueOf(postdata.length()));
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			connection.setDoOutput(true);
			connection.setDoInput(true);

			DataOutputStream output = new DataOutputStream(connection.getOutputStream());
			output.writeBytes(postdata);
			output.close();

			InputStream fin = connection.getInputStream();
			// get access_token
			try {
				Scanner s = new Scanner(fin, UTF_8);
				String line;
				line = FileTool.scannerToString(s);
				if (logger.isLoggable(Level.FINE)) {
					logger.finer("Access token received");
				}

				// Parse into authToken
				Gson gson = new Gson();
				AccessToken token = gson.fromJson(line, AccessToken.class);
				String mail = null;
				if (token.id_token != null && token.id_token.length() > 0) {
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("Getting id from id_token");
					}
					// The id from the id_token is only logged here. No user lookup follows, and
					// the return value depends only on the tokens.
					mail = getEmailFromIdToken(token, gson);
				}

				if (mail != null) {
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("Id from okata OAuthe:" + mail);
					}
				}

				// no check for okata 

				String tk;
				// The digest input is access_token, or id_token when access_token is null. If both
				// are null, 32 random bytes are hashed, so the result is still a 64-character hex
				// string but cannot be reproduced.
				if(token.access_token != null) {
					tk = token.access_token;
				} else {
					tk = token.id_token;
				}
				
				byte[] tmp = null;
				if(tk != null) {
					// getBytes here uses the platform default charset, unlike the UTF-8 name used
					// elsewhere in this class.
					tmp = tk.getBytes();
				} else {
					tmp = new byte[32];
					new SecureRandom().nextBytes(tmp);
				}
				MessageDigest mdx = MessageDigest.getInstance("SHA-256");
				byte[] digest = mdx.digest(tmp);
				return new String( Hex.encodeHex(digest));
			} finally {
				if (fin != null)
					fin.close();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
		// Reached only when an exception was caught and logged above.
		return null;
	}
}
