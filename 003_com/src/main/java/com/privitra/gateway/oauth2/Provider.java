/*
 * Describes one OAuth2 provider, with its public fields filled from JSON by Gson in Providers, and
 * builds its authorization and profile URLs. Each getRequestURI call issues a random state key
 * stamped with its creation time. isValidSession later accepts that key only while it is younger
 * than EXPIRY_TIME, removeSession discards it, and clean purges expired keys.
 */
package com.privitra.gateway.oauth2;

import com.privitra.http.HttpTool;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Provider {
	/**
	 * Lifetime of a state key in milliseconds (60000), checked by SessionEntry.isFresh.
	 */
	public static final int EXPIRY_TIME = 60 * 1000;
	public static final String STATE = "state";
	public String request_uri;
	public String redirect_uri;
	public String access_token_uri;
	public String profile_uri;

	public String scope;

	public String name;
	public String client_id;
	public String client_secret;

	/**
	 * Keyed by the bare UUID of each issued state; transient, so Gson skips it when reading the
	 * provider list.
	 */
	private transient Map<String, SessionEntry> sessions = new ConcurrentHashMap<String, SessionEntry>();

	public String getRequestURI() {
		StringBuilder sb = new StringBuilder();
		sb.append(request_uri);
		// Adds '?' when there is no query yet, and '&' when a query exists but does not end in
		// '&'; so "auth?a=1" becomes "auth?a=1&client_id=...".
		if (request_uri.indexOf('?') < 0) {
			sb.append('?');
		} else if (request_uri.charAt(request_uri.length() - 1) != '&') {
			sb.append('&');
		}
		sb.append("client_id=");
		sb.append(client_id);
		sb.append("&response_type=code&scope=");
		sb.append(HttpTool.encode(scope));
		sb.append("&redirect_uri=");
		sb.append(redirect_uri);
		sb.append("&state=");
		// the state is "<session key>@<provider name>", with '@' URL-encoded
		String randomUUIDString = UUID.randomUUID().toString();
		sb.append(randomUUIDString);
		sb.append("%40");
		sb.append(name);
		// Only the UUID is stored, so a callback must strip the "@name" suffix before passing the
		// key to isValidSession.
		sessions.put(randomUUIDString, new SessionEntry());
		return sb.toString();
	}

	public String getProfileURI(String accessToken) {
		if (profile_uri == null)
			return null;
		StringBuilder sb = new StringBuilder();
		sb.append(profile_uri);
		if (profile_uri.indexOf('?') < 0) {
			sb.append('?');
		} else if (profile_uri.charAt(profile_uri.length() - 1) != '&') {
			sb.append('&');
		}
		if (accessToken != null) {
			sb.append("access_token=");
			sb.append(accessToken);
		}
		return sb.toString();
	}

	final class SessionEntry {
		private long createdAt;

		public SessionEntry() {
			createdAt = System.currentTimeMillis();
		}

		final boolean isFresh() {
			// Strict comparison: an entry exactly 60000 ms old already counts as stale.
			if (System.currentTimeMillis() - createdAt < EXPIRY_TIME)
				return true;
			else
				return false;
		}
	}

	public boolean isValidSession(String state) {
		SessionEntry s = sessions.get(state);
		if (s != null && s.isFresh()) {
			return true;
		}
		return false;
	}

	public void removeSession(String state) {
		sessions.remove(state);
	}

	/**
	 * The ConcurrentHashMap iterator allows it.remove() and tolerates keys added by getRequestURI
	 * during the sweep.
	 */
	public void clean() {
		Iterator<Entry<String, SessionEntry>> it = sessions.entrySet()
				.iterator();
		while (it.hasNext()) {
			SessionEntry entry = it.next().getValue();
			if (!entry.isFresh()) {
				it.remove();
			}
		}
	}
}
