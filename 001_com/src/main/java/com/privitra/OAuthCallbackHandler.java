/*
 * Completes an OAuth 2 authorization-code login and offers a helper that gets a token with the
 * password grant. doGet checks the callback's state value, which holds a session and a provider
 * name separated by '@', and uses up that session. It then posts the code to the provider's access
 * token URI and takes the user id from the id_token payload or, failing that, from the provider's
 * profile endpoint. The id must match a stored user, who then gets a session, cookies and a
 * redirect to the login page. getPasswordToken posts a password grant to a provider's token
 * endpoint and returns a SHA-256 hex digest of the token it gets back.
 */
package com.privitra;

import com.google.gson.Gson;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.gateway.oauth2.AccessToken;
import com.privitra.gateway.oauth2.JsonWebTokenPayload;
import com.privitra.gateway.oauth2.Profile;
import com.privitra.gateway.oauth2.Provider;
import com.privitra.gateway.oauth2.Providers;
import com.privitra.http.HttpTool;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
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

public class OAuthCallbackHandler extends AbstractGetHandler {

	private final static Logger logger = Logger
			.getLogger(OAuthCallbackHandler.class.getName());

	@Override
	public void doGet(HttpRequest request, HttpResponse response)
			throws HttpHandlerException {
		// A provider-reported error sends the browser back to the login page before the state is
		// checked at all.
		if (request.getParameter("error") != null) {
			response.sendRedirect("/login.html");
			logger.warning("Error found, redirected to login.html");
			return;
		}
		String stateStr = request.getParameter("state");
		if (stateStr == null) {
			// missing state info
			logger.warning("No state in url");
			throw new HttpHandlerException("No state value");
		}
		// State is decoded before it is split at the first '@', so "x1@prov" gives session "x1"
		// and provider name "prov"; a provider name may itself contain '@'.
		stateStr = HttpTool.decode(stateStr);
		int sep = stateStr.indexOf('@');
		if (sep < 0) {
			// invalid state info
			logger.warning("Invalid state info:" + stateStr);
			throw new HttpHandlerException("Invalid state");
		}
		String session = stateStr.substring(0, sep);
		String provideStr = stateStr.substring(sep + 1);
		Provider provider = Providers.getProvider(provideStr);
		if (provider == null) {
			logger.severe("Invalid provider:" + provideStr);
			throw new HttpHandlerException("Invalid provider");
		}
		if (!provider.isValidSession(session)) {
			logger.warning("Session expired for OAuth");
			throw new HttpHandlerException("Session is invalid or has expired");
		}
		// The session is removed as soon as it passes validation, before the token exchange, so it
		// is used up even if a later step fails.
		provider.removeSession(session);
		// access token URI
		String auri = provider.access_token_uri;
		// Declared outside the try so the finally block can close it.
		InputStream inputStream = null;
		try {
			boolean useProtocol = (provider.name.toLowerCase().indexOf(
					"") != -1);
			StringBuilder sb = new StringBuilder();
			sb.append("grant_type=authorization_code");
			sb.append("&redirect_uri=").append(
					URLEncoder.encode(provider.redirect_uri, "UTF-8"));
			sb.append("&code=").append(request.getParameter("code"));
			// Without useProtocol the client credentials go in the form body; with it they go in a
			// Basic Authorization header set below instead.
			if (!useProtocol) {
				sb.append("&client_id=").append(provider.client_id);
				sb.append("&client_secret=").append(
						URLEncoder.encode(provider.client_secret, StandardCharsets.UTF_8.toString()));
			}
			String data = sb.toString();
			URL url = new URL(auri);
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url
					.openConnection();
			httpsURLConnection.setRequestMethod("POST");
			httpsURLConnection.setRequestProperty("Accept", "application/json");
			if (useProtocol) {
				httpsURLConnection.setRequestProperty("Authorization",
						"Basic " + Base64.encode(
								(provider.client_id + "" + provider.client_secret)
										.getBytes("UTF-8")));
			}
			httpsURLConnection.setRequestProperty("Content-length",
					String.valueOf(data.length()));
			httpsURLConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			httpsURLConnection.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 5.0;Windows98;DigExt)");
			httpsURLConnection.setDoOutput(true);
			httpsURLConnection.setDoInput(true);

			// Writing and closing the body sends the POST; the response is read only after that.
			DataOutputStream outputStream = new DataOutputStream(
					httpsURLConnection.getOutputStream());
			outputStream.writeBytes(data);
			outputStream.close();
			String emailUri = null;
			AccessToken accessToken;
			try {
				inputStream = httpsURLConnection.getInputStream();
			} catch (IOException ex) {
				String msg = FileTool.scannerToString(new Scanner(
						httpsURLConnection.getErrorStream(), "UTF-8"));
				logger.log(Level.SEVERE, msg, ex);
				throw new HttpHandlerException(ex.getLocalizedMessage());
			}

			String assessTokenStr = FileTool.scannerToString(new Scanner(
					inputStream, "UTF-8"));
			boolean fineLogable = logger.isLoggable(Level.FINE);
			if (fineLogable) {
				logger.finer("Access token received");
			}
			Gson gson = new Gson();
			// An id_token, when present and non-empty, is tried first because its payload can give
			// the id without a second request.
			accessToken = gson.fromJson(assessTokenStr, AccessToken.class);
			String id = null;
			if (accessToken.id_token != null
					&& accessToken.id_token.length() > 0) {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Getting id from id_token");
				}
				id = getEmailFromIdToken(accessToken, gson);
			}

			// The profile endpoint is the fallback when there is no id_token or its payload gave
			// no id; the access token goes in a Bearer header.
			if (id == null) {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Getting id from access_token");
				}
				String token = accessToken.access_token;
				emailUri = provider.getProfileURI(token);
				// A null profile URI leaves no way to find the id, so the request fails here.
				if (emailUri == null) {
					logger.severe("profile_uri needed for " + provider.name);
					throw new HttpHandlerException("profile_uri needed for "
							+ provider.name);
				}
				if ("".equals(provider.name)) {
					// The appended text begins with '&', so this relies on the profile URI for
					// this provider already having a query string.
					emailUri += "&format=json";
				}
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("id from access_token:" + emailUri);
				}

				URL eurl = new URL(emailUri);
				HttpsURLConnection emailConnection = (HttpsURLConnection) eurl
						.openConnection();
				emailConnection.setRequestMethod("GET");
				emailConnection.setRequestProperty("User-Agent",
						"Mozilla/4.0 (compatible; MSIE 5.0;Windows98;DigExt)");
				emailConnection.setRequestProperty("Authorization", "Bearer "
						+ token);
				emailConnection.setDoOutput(false);
				emailConnection.setDoInput(true);
				InputStream emailStream = emailConnection.getInputStream();
				String emailStr = FileTool.scannerToString(new Scanner(
						emailStream, "UTF-8"));
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Id from access_token outptu:" + emailStr);
				}
				// Candidates are taken in order: email, emails.account, emails.preferred, upn,
				// unique_name; if none is set, id stays null and the check below fails.
				Profile profile = gson.fromJson(emailStr, Profile.class);
				if (profile.email != null) {
					id = profile.email;
				} else if (profile.emails != null) {
					if (profile.emails.account != null) {
						id = profile.emails.account;
					} else {
						id = profile.emails.preferred;
					}
				} else if (profile.upn != null) {
					id = profile.upn;
				} else if (profile.unique_name != null) {
					id = profile.unique_name;
				}
			}

			if (id == null) {
				logger.severe("Failed to get id from OAuth");
				throw new HttpHandlerException("Can not get id from OAuth");
			} else if (logger.isLoggable(Level.FINER)) {
				logger.finer("Id from OAuthe:" + id);
			}
			UserListInterface userList = UserDataManager.getUserList();
			boolean hasUser = userList.hasUsers();
			// An empty user list gets its own 500 text reply, distinct from the unknown-user reply
			// below.
			if (!hasUser) {
				response.sendText("No user in database.", 500);
				return;
			}
			// The OAuth id is looked up as the user name; no match gets a 500 text reply that
			// names the id.
			User user = userList.getUserByName(id);
			if (user == null) {
				StringBuilder message = new StringBuilder();
				message.append("No such user:");
				message.append(id);
				response.sendText(message.toString(), 500);
				return;
			} else {
				user.ip = clientIp;
				// startSession runs before the cookies are added because the svSession cookie
				// takes its value from user.session.
				user.startSession();
				response.addCookie("svSession", user.session, null, "/", 30L);
				response.addCookie("svEmail", id, null, "/", 30L);
				response.sendRedirect("/login.html");
				if (fineLogable) {
					logger.fine("OAuth OK");
				}
			}
		} catch (Exception ex) {
			// Failures inside the try are logged and written to the response stream instead of
			// reaching the caller. The state and provider failures above are thrown before the try
			// and are not handled here.
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			HttpResponse.writeError(response.getOuputStream(), ex);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * The payload is the JWT segment between the first and last '.', so "h.p.s" yields "p"; it is
	 * Base64-decoded and read as UTF-8 JSON. A verified email wins; an unverified or missing one
	 * falls back to upn, then unique_name, which may itself be null. A token with no '.' gives
	 * substring(0, -1), which throws; the caller's catch handles it.
	 */
	private static String getEmailFromIdToken(AccessToken accessToken, Gson gson) throws UnsupportedEncodingException {
		int sep1 = accessToken.id_token.indexOf('.');
		int sep2 = accessToken.id_token.lastIndexOf('.');
		String payload = accessToken.id_token.substring(sep1+1, sep2);
		byte[] decoded = com.privitra.tools.Base64.decode(payload);
		payload = new String(decoded, "UTF-8");
		boolean fineLoggable = logger.isLoggable(Level.FINER);
		if (fineLoggable) {
			logger.finer("payload from id_token:"+payload);
		}
		JsonWebTokenPayload jwtPayload = gson.fromJson(payload, JsonWebTokenPayload.class);
		if (jwtPayload.email_verified != null && jwtPayload.email_verified.booleanValue()) {
		} else {
			logger.warning(jwtPayload.email+" is not verified.");
		}
		// An unverified email is never returned, even when no upn or unique_name exists.
		String id = jwtPayload.email_verified != null && jwtPayload.email_verified.booleanValue() ? jwtPayload.email : null;
		if (id == null) {
			if (jwtPayload.upn != null) {
				id = jwtPayload.upn;
			} else {
				id = jwtPayload.unique_name;
			}
		}
		return id;
	}

	/**
	 * Sends a password grant with scope openid and authenticates the client with a Basic header
	 * built from client_id and client_secret. Returns null if the provider is missing or any step
	 * throws, including an error status from the endpoint.
	 */
	public static String getPasswordToken(String userid, String password) {
		Provider provider = Providers.getProvider("");
		if (provider == null) {
			logger.severe("okta oauther provider not found");
			return null;
		} else {
			// access token URI
			String auri = provider.access_token_uri;
			InputStream inputStream = null;
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("grant_type=password&username=");
				sb.append(URLEncoder.encode(userid, "UTF-8"));
				sb.append("&password=");
				sb.append(URLEncoder.encode(password, "UTF-8"));
				sb.append("&scope=openid");
				String data = sb.toString();
				URL url = new URL(auri);
				String client_id = provider.client_id;
				String client_secret = provider.client_secret;
				String basics = com.privitra.tools.Base64.encode((client_id + "" + client_secret).getBytes());
				HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url
						.openConnection();
				httpsURLConnection.setRequestMethod("POST");
				httpsURLConnection.setRequestProperty("Accept", "application/json");
				httpsURLConnection.setRequestProperty("Authorization",
						"Basic " + basics);
				httpsURLConnection.setRequestProperty("Content-length",
						String.valueOf(data.length()));
				httpsURLConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				httpsURLConnection.setDoOutput(true);
				httpsURLConnection.setDoInput(true);

				DataOutputStream outputStream = new DataOutputStream(
						httpsURLConnection.getOutputStream());
				outputStream.writeBytes(data);
				outputStream.close();
				String id = null;
				AccessToken accessToken;
				// Unlike doGet, an error status is not handled here; the IOException goes to the
				// outer catch and the method returns null.
				inputStream = httpsURLConnection.getInputStream();

				try {
					String assessTokenStr = FileTool.scannerToString(new Scanner(
							inputStream, "UTF-8"));
					boolean fineLoggable = logger.isLoggable(Level.FINE);
					if (fineLoggable) {
						logger.finer("Access token received");
					}
					Gson gson = new Gson();
					accessToken = gson.fromJson(assessTokenStr, AccessToken.class);
					if (accessToken.id_token != null
							&& accessToken.id_token.length() > 0) {
						if (logger.isLoggable(Level.FINER)) {
							logger.finer("Getting id from id_token");
						}
						id = getEmailFromIdToken(accessToken, gson);
					}
					if (id != null) {
						if (logger.isLoggable(Level.FINER)) {
							logger.finer("Id from okata OAuthe:" + id);
						}
					}
				} finally {
					// The response stream is closed as soon as the body is read, before the token
					// is hashed.
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException ignore) {
						}
					}
				}

				String token = null;
				byte[] bytes = null;
				// access_token is preferred and id_token is used when it is null. Only when both
				// are null are 32 random bytes hashed. On this path the result is always the hex
				// form of a 32-byte SHA-256 digest, never null.
				if (accessToken.access_token != null) {
					token = accessToken.access_token;
				} else {
					token = accessToken.id_token;
				}
				if (token != null) {
					bytes = token.getBytes();
				}
				if (bytes == null) {
					// no token returned, hash random bytes instead
					bytes = new byte[32];
					new SecureRandom().nextBytes(bytes);
				}
				MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
				byte[] sha = sha256.digest(bytes);
				return new String(Hex.encodeHex(sha));
			} catch (Exception ex) {
				logger.log(Level.SEVERE, ex.getMessage(), ex);
				return null;
			}
		}
	}

}
