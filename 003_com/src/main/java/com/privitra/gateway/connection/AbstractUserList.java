/*
 * Holds the configured users as an array and looks them up by name, or by name and password. It
 * renders them as a columns-and-rows JSON table and merges accounts found under an Active
 * Directory container into the array. Saving and single-entry changes are left to subclasses.
 */
package com.privitra.gateway.connection;

import com.privitra.DirectoryEntry;
import com.privitra.LdapAuthenticator;
import com.privitra.tools.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

public abstract class AbstractUserList implements UserListInterface {

	public User[] users;

	/**
	 * Joins with commas and no spaces; an empty array gives an empty string.
	 */
	private final String arrayToString(String[] servers) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String s : servers) {
			if (!first)
				sb.append(',');
			sb.append(s);

			first = false;
		}
		return sb.toString();

	}

	public String toJsonTable() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"cols\":[");
		sb.append("{\"name\":\"name\"}");
		sb.append(",{\"name\":\"password\"}");
		sb.append(",{\"name\":\"servers\"}");
		sb.append(",{\"name\":\"isDomainUser\"}");
		sb.append(",{\"name\":\"domainServer\"}");
		sb.append(",{\"name\":\"transferCredential\"}");

		sb.append("]");

		sb.append(",\"rows\":[");
		boolean first = true;
		if (users != null) {
			for (User u : users) {
				if (!first)
					sb.append(',');
				// Each row holds the name, the password, the comma-joined servers (empty when
				// null), the domain-user flag as a bare boolean, the domain server and the
				// transfer-credential flag.
				sb.append("[\"");
				sb.append(JSON.escape(u.name));
				sb.append("\",\"");
				sb.append(JSON.escape(u.password));
				sb.append("\",\"");
				sb.append(u.servers == null ? "" : JSON.escape(arrayToString(u.servers)));
				sb.append("\",").append(u.isDomainUser);
				sb.append(", \"").append(JSON.escape(u.domainServer));
				sb.append("\",").append(u.isTransferCredential());
				sb.append("]");
				first = false;
			}
		}
		sb.append("]");

		sb.append("}");
		return sb.toString();

	}

	@Override
	public User getUserByName(String name) {
		if (users == null)
			return null;
		for (User usr : users) {
			// Names match without regard to case, and the first match wins.
			if (usr.name.equalsIgnoreCase(name))
				return usr;
		}
		return null;
	}

	@Override
	public User getUserByName(String name, String password) {
		User u = getUserByName(name);
		// Unlike the name, the password comparison is case-sensitive.
		if (u != null && u.password.equals(password))
			return u;
		return null;
	}

	@Override
	public boolean hasUsers() {
		if (users != null && users.length > 0)
			return true;
		else
			return false;
	}

	public abstract boolean delete(String name) throws IOException;

	public abstract boolean add(User usr) throws IOException;

	public abstract boolean update(User usr) throws IOException;

	public abstract boolean persistent() throws IOException;

	/**
	 * add users read from AD; names are formatted as
	 * domain\\username
	 * 
	 * @param ou
	 *            organization unit which contains users
	 * 
	 */
	public synchronized void importADUser(String username, String password, String domain, String domainServer, String ou)
			throws NamingException {
		// import all users
		LdapAuthenticator att = new LdapAuthenticator(username, password, domain, domainServer);
		List<DirectoryEntry> list = new ArrayList<DirectoryEntry>();

		StringBuilder searchBase = new StringBuilder();
		// The search starts in the given organizational unit, or in the default Users container
		// when ou is null or blank. For example, ou "Sales" with base DN "DC=example,DC=com" gives
		// "ou=Sales,DC=example,DC=com".
		if (ou != null && ou.trim().length() != 0) {
			searchBase.append("ou=").append(ou).append(",");
		} else
			searchBase.append("CN=Users,");

		searchBase.append(att.baseDn);

		att.collectUsers(att.context, searchBase.toString(), list, true);

		// Existing users are copied first, so imported entries merge into them instead of
		// replacing them.
		List<User> tmp = new ArrayList<User>();

		// add old users
		for (int i = 0, len = users == null ? 0 : users.length; i < len; i++)
			tmp.add(users[i]);

		for (DirectoryEntry entry : list) {
			User user = new User();
			if (domain == null)
				domain = "";

			// Directory entries become domain\name; a null domain gives a name that starts with
			// the backslash.
			user.name = new StringBuilder().append(domain).append('\\').append(entry.name).toString();
			// Matching relies on User.equals, so a user already listed is updated rather than
			// added twice.
			int idx = tmp.indexOf(user);

			if (idx >= 0) {
				// if user exists
				User existUser = tmp.get(idx);
				// Existing and new accounts alike get the password "***" and are marked as domain
				// users of domainServer.
				existUser.password = "***";
				existUser.isDomainUser = true;
				existUser.domainServer = domainServer;
			} else {
				user.password = "***";
				user.isDomainUser = true;
				user.domainServer = domainServer;

				tmp.add(user);
			}
		}

		// The field is replaced once, after the merge completes; nothing is persisted here.
		this.users = tmp.toArray(new User[tmp.size()]);
	}
}
