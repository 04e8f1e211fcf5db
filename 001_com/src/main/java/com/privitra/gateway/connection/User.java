/*
 * Holds one gateway user's account data and login-session state, and builds the JSON payload that
 * the client receives. Transient fields hold runtime session data, and Gson skips transient fields
 * by default. startSession sets the session id and both timers, verifyUser checks the id and
 * server access and then refreshes startTime, and terminateSession clears the id. Server access
 * combines the user's own server ids with group memberships read through UserDataManager.
 * connectedSessions, filled by sessionConnected and emptied by sessionDisconnected, stops
 * isSessionTimeout from reporting idleness while any session is running.
 */
package com.privitra.gateway.connection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.WriterException;
import com.privitra.HtmlToRtf;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.TwoFactorAuth;
import com.privitra.gateway.connection.json.PathTypeAdapter;
import com.privitra.tools.Base64;
import com.privitra.tools.JSON;

import java.io.IOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class User implements Cloneable {
	private static transient Logger logger = Logger.getLogger(Connection.class.getName());
	public String name;
	public String password;
	public String[] servers;
	public String session;
	public transient long startTime;
	public transient String agent;
	public transient String ip;
	public transient String cookie;
	public transient String lastUpdated;
	public transient String token;

	public transient long idleStartTime;

	public transient List<String> connectedSessions = new ArrayList<String>();
	public boolean isDomainUser;
	public String domainServer;
	public String secProtocol;
	public long passwordExpires;
	protected Boolean transferCredential;

	/**
	 * A null flag, meaning the value was never set or stored, counts as false.
	 */
	public boolean isTransferCredential() {
		if (transferCredential != null && transferCredential)
			return true;
		return false;
	}

	public void setServers(String[] servers) {
		this.servers = servers;
	}

	public void setTransferCredential(boolean transferCredential) {
		this.transferCredential = transferCredential;
	}

	/**
	 * Uses a random UUID as the session id and delegates, so both overloads set the start and idle
	 * times the same way.
	 */
	public void startSession() {
		String sessionId = UUID.randomUUID().toString();
		startSession(sessionId);
	}

	public void startSession(String sessionId) {
		this.session = sessionId;
		this.startTime = System.currentTimeMillis();
		// The idle timer starts equal to startTime, so a new session is not already idle.
		this.idleStartTime = this.startTime;
	}

	/**
	 * Moves only startTime; the idle clock is reset separately by resetIdleTimer.
	 */
	public void updateSession() {
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * After this, verifyUser fails because session is null; idleStartTime and ip are left as they
	 * were.
	 */
	public void terminateSession() {
		this.session = null;
		this.startTime = 0;
	}

	/**
	 * Returns null when 2FA is off in config (getTwoFA() == 0); otherwise the PNG bytes for this
	 * name and the organization are Base64-encoded so they can go inside a JSON string.
	 */
	public String get2FAQRPng(int width, int height) throws NoSuchAlgorithmException, WriterException, IOException {
		Config cfg = Config.getInstance();
		if (cfg.getTwoFA() == 0) {
			return null;
		}
		String org = cfg.getOrganization();

		byte[] bytes = TwoFactorAuth.get2FAQRPng(this.name, width, height, org);
		return Base64.encode(bytes);
	}

	public TwoFactorAuth getTwoFactorAuth() throws NoSuchAlgorithmException {
		return TwoFactorAuth.getTwoFactorAuth(this.name);
	}

	public String get2FACode() throws NoSuchAlgorithmException {
		return HtmlToRtf.totpNow(getTwoFactorAuth().secret);
	}

	public boolean setTwoFA(boolean enable, String secret) throws NoSuchAlgorithmException {
		return TwoFactorAuth.setTwoFA(this.name, enable, secret);
	}

	/**
	 * Writes the object by hand in a fixed order: session, escaped name, accessNotInList,
	 * isDomainUser, twoFA mode, optional 2FA fields, then the servers array.
	 */
	public String toJson() {
		Config cfg = Config.getInstance();
		int twoFA = cfg.getTwoFA();
		StringBuilder sb = new StringBuilder();
		sb.append("{\"session\":\"" + session);
		sb.append("\",\"name\":\"" + JSON.escape(name));
		sb.append("\",\"accessNotInList\":" + cfg.isAccessNotInList());

		sb.append(",\"isDomainUser\":" + isDomainUser);

		sb.append(",\"twoFA\":");
		sb.append(twoFA);

		// The QR code is sent only while 2FA is not yet enabled for the user, so the client can
		// enroll. Any failure is logged, and the rest of the object is still written.
		if (twoFA != 0) {
			try {
				TwoFactorAuth tf = getTwoFactorAuth();
				sb.append(",\"twoFAEnabled\":");
				sb.append(tf != null ? tf.enabled : false);

				if (tf == null || !tf.enabled) {

					String qr = get2FAQRPng(200, 200);
					if (qr != null) {
						sb.append(",\"twoFAQR\":\"");
						sb.append(qr);
						sb.append("\"");
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "GetQRCode", e);
			}

		}

		sb.append(",\"servers\":[");
		boolean has = false;
		// Group-derived ids come first, then the user's own ids that are not already present.
		// Example: groups give [a,b] and servers is [b,c], which yields [a,b,c].
		List<String> serverIds = new ArrayList<String>();

		UserGroupList usrGrp = UserDataManager.getUserGroupList();
		if (usrGrp != null) {
			List<String> ng = usrGrp.getServersForUser(this.name);
			serverIds.addAll(ng);
		}
		if (this.servers != null) {
			for (String id : servers) {
				if (!serverIds.contains(id))
					serverIds.add(id);
			}
		}
		if (serverIds.size() > 0) {
			ServerListInterface list = UserDataManager.getServerList();
			// HTML escaping is off so characters such as < or & appear literally in the serialized
			// connections.
			Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter())
					.disableHtmlEscaping().create();

			for (String id : serverIds) {
				Connection con = list.getConnectionById(id);
				if (con != null) {
					// don't send IP limited connections
					if (con.ipRanges != null && con.ipRanges.length > 0)
						continue;
					con = (Connection) con.clone();
					// The has flag places commas only between entries that are actually written,
					// so skipped or unknown ids leave no stray separators.
					if (has)
						sb.append(',');
					// A missing id falls back to the server value before server is cleared, so the
					// entry stays addressable by the client.
					if (con.id == null) {
						con.id = con.server;
					}
					con.server = null;

					// Host and protocol credentials are nulled before serialization so they are
					// not sent to the client.
					if (con.rdp != null) {
						con.rdp.username = null;
						con.rdp.password = null;
						con.rdp.domain = null;
					}
					if (con.vnc != null) {
						con.vnc.password = null;
						con.vnc.username = null;
					}
					if (con.ssh != null) {
						con.ssh.username = null;
						con.ssh.password = null;
						con.ssh.keyfile = null;
						con.ssh.keyfilePwd = null;
					}
					if (con.telnet != null) {
						con.telnet.username = null;
						con.telnet.password = null;
					}
					sb.append(gson.toJson(con, Connection.class));
					has = true;
				}
			}
		}
		sb.append("]}");
		return sb.toString();
	}

	/**
	 * Checks the user's own list first and asks the group list only on a miss.
	 */
	public boolean hasServer(String server) {
		boolean hasServer = false;
		if (this.servers != null) {
			for (String serv : this.servers) {
				if (serv.equals(server)) {
					hasServer = true;
					break;
				}
			}
		}
		if (!hasServer) {
			UserGroupList usrGrp = UserDataManager.getUserGroupList();
			if (usrGrp != null) {
				hasServer = usrGrp.hasServer(this.name, server);
			}
		}

		return hasServer;
	}

	/**
	 * Fails when no session is active or no ip has been recorded. On an id match, access is
	 * granted if the server is assigned directly or through a group, or if config allows servers
	 * that are not in the list, and only then is startTime refreshed.
	 */
	public boolean verifyUser(String session, String server, String ip) {
		if (this.session == null || this.ip == null) {
			logger.warning("verify user, session:" + this.session + " ip:" + this.ip);
			return false;
		}
		if (!this.session.equals(session)) {
			logger.warning("verify user, session or ip doesn't match");
			return false;
		} else {
			boolean verified = false;
			if (this.hasServer(server) || Config.getInstance().isAccessNotInList()) {
				verified = true;
				this.updateSession();
			} else {
				logger.warning("verify user, doesn't have server:" + server);
			}
			return verified;
		}
	}

	/**
	 * Hashing and equality rely on name alone, so name must be non-null.
	 */
	@Override
	public int hashCode() {
		return this.name.hashCode();
	}

	@Override
	public boolean equals(Object user) {
		if (user == null)
			return false;
		return ((User) user).name.equals(name);
	}

	/**
	 * Example: "CORP\alice" gives "alice". With no backslash, or a backslash at index 0, the name
	 * is returned unchanged.
	 */
	public static final String parseUser(String name) {
		int index = name.indexOf("\\");
		if (index > 0) {
			return name.substring(index + 1);
		}
		return name;
	}

	/**
	 * Example: "CORP\alice" gives "CORP"; without a domain part the result is "".
	 */
	public static final String parseDomain(String name) {
		int index = name.indexOf("\\");
		if (index > 0) {
			return name.substring(0, index);
		}
		return "";
	}

	/**
	 * Object.clone is shallow, so the servers array and connectedSessions list are shared with the
	 * copy.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	private transient String domainPassword;

	/**
	 * A non-empty domain password takes precedence over the stored password.
	 */
	public String getPassword() {
		if (domainPassword != null && domainPassword.length() > 0)
			return domainPassword;
		return password;
	}

	public void setDomainPassword(String password) {
		this.domainPassword = password;
	}

	public void resetIdleTimer() {
		this.idleStartTime = System.currentTimeMillis();
	}

	public void sessionConnected(String sessionId) {
		this.connectedSessions.add(sessionId);
	}

	public void sessionDisconnected(String sessionId) {
		this.connectedSessions.remove(sessionId);
	}

	/**
	 * The timeout is compared in milliseconds. Example: idleStartTime 0, timeout 600000, now
	 * 700000 gives 700000 > 600000, so the session has timed out.
	 */
	public boolean isSessionTimeout() {
		// there are some running sessions. not time out
		if (connectedSessions.size() > 0)
			return false;
		long timeout = Config.getInstance().getIdleUserSession();

		// no limit
		if (timeout < 1)
			return false;
		if (System.currentTimeMillis() - idleStartTime > timeout) {
			return true;
		}
		return false;
	}

	/**
	 * Zero or a negative value means no expiry.
	 */
	public boolean passwordExpired() {
		if (passwordExpires > 0) {
			if (passwordExpires < System.currentTimeMillis())
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Integer division truncates toward zero: 36 hours left gives 1, and 12 hours overdue gives 0.
	 * Integer.MAX_VALUE is returned when no expiry is set.
	 */
	public int passowordExpirationDays() {
		if (passwordExpires > 0) {
			long timeDiff = this.passwordExpires - System.currentTimeMillis();
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Password for User " + this.name + " is about to expire in " + timeDiff + " ms");
			}
			return (int) (timeDiff / (24 * 60 * 60 * 1000));
		}
		return Integer.MAX_VALUE;
	}

}
