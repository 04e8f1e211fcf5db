/*
 * Holds users as an array and offers case-insensitive name lookup, password-checked lookup, a JSON
 * table export, and a merge of Active Directory accounts into the array. Storage is left to
 * subclasses through add, update, delete, updatePassword and persistent. importADUser rebuilds
 * users from the current array plus the directory accounts without calling persistent().
 */
package com.privitra.gateway.connection;

import com.privitra.ldap.ADUser;
import com.privitra.ldap.ActiveDirectory;
import com.privitra.tools.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

/**
 * 
 * Doing all the common work of a user list and usermanager.
 *
 */
public abstract class AbstractUserList implements UserListInterface {

	/**
	 * May be null; hasUsers and the lookups treat null as empty.
	 */
	public User[] users;

	public DataSource source;

	/**
	 * @param arr
	 * @return
	 */
	public static final String arrayToString(String[] arr) {
		// Escapes each element and joins them with commas, so {"a","b"} gives a,b and null gives
		// an empty string.
		if (arr == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String s : arr) {
			if (!first) {
				sb.append(',');
			}
			sb.append(JSON.escape(s));
			first = false;
		}
		return sb.toString();
	}

	/**
	 * output a JSON string {cols:[{"name":"id"}...],
	 * rows:[["fds","sdf"],["aa","ffsd"]] }
	 * 
	 * @return
	 */
	public String toJsonTable() {
		StringBuilder sb = new StringBuilder();
		// column meta.
		sb.append("{\"cols\":[");
		sb.append("{\"name\":\"name\"}");
		sb.append(",{\"name\":\"password\"}");
		sb.append(",{\"name\":\"servers\"}");
		sb.append(",{\"name\":\"isDomainUser\"}");
		sb.append(",{\"name\":\"domainServer\"}");
		sb.append(",{\"name\":\"transferCredential\"}");
		sb.append("]");

		// data
		sb.append(",\"rows\":[");
		boolean first = true;
		if (users != null) {
			for (User con : users) {
				if (!first) {
					sb.append(',');
				}
				sb.append("[\"");
				sb.append(JSON.escape(con.name));
				sb.append("\",\"");
				sb.append(JSON.escape((con.password)));
				sb.append("\",\"");
				// The servers cell holds one comma-joined string, and null servers give an empty
				// cell.
				sb.append(con.servers == null ? "" : JSON.escape(arrayToString(con.servers)));
				sb.append("\",");
				// isDomainUser and transferCredential are written as bare JSON booleans.
				sb.append(con.isDomainUser);
				sb.append(", \"");
				sb.append(JSON.escape(con.domainServer));
				sb.append("\",");
				sb.append(con.isTransferCredential());
				sb.append("]");
				first = false;
			}
		}
		sb.append("]"); // end rows
		sb.append("}"); // end
		return sb.toString();
	}

	@Override
	public User getUserByName(String name) {
		if (users == null) {
			return null;
		}

		for (User c : users) {
			// Names match ignoring case, and the first user in array order wins.
			if (c.name.equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * @param name
	 * @return null when not exists or password not match.
	 */
	@Override
	public User getUserByName(String name, String psw) {
		User u = getUserByName(name);
		// The password comparison is exact and case-sensitive.
		if (u != null && u.password.equals(psw)) {
			return u;
		} else {
			return null;
		}
	}

	@Override
	public boolean hasUsers() {
		if (users == null || users.length <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * @param name
	 * @return true when deleted. false when failed
	 * @throws IOException
	 */
	abstract public boolean delete(String name) throws IOException;

	/**
	 * insert user.
	 * 
	 * @param user
	 * @return
	 */
	abstract public boolean add(User user) throws IOException;

	abstract public boolean update(User user) throws IOException;

	abstract public boolean updatePassword(User user, String psw) throws IOException;

	/**
	 * Persistent to file.
	 * 
	 * @return
	 */
	public abstract boolean persistent() throws IOException;

	/**
	 * import user from active directory.
	 * 
	 * @param server
	 * @param domain
	 *            prefix of the imported user names
	 * @param bindUser
	 * @param base
	 */
	public synchronized void importADUser(String bindUser, String psw, String domain, String server, String base, String servers, String protocol)
			throws NamingException {
		// Binds with the given credentials, with the protocol string mapped through
		// SecurityProtocols.fromString.
		ActiveDirectory ad = ActiveDirectory.getInstance(bindUser, psw, domain, server, ActiveDirectory.SecurityProtocols.fromString(protocol));
		List<ADUser> domainUsers = ad.getAllUsers(true, base);

		// The method is synchronized on this list, so two imports cannot interleave their merges
		// into users.
		ArrayList<User> localUsers = new ArrayList<User>();
		for (int i = 0, count = users == null ? 0 : users.length; i < count; i++) {
			localUsers.add(users[i]);
		}

		User currentUser;
		int index;
		// With a null domain, names start with a bare backslash; otherwise domain CORP and account
		// acct give CORP\acct.
		if (domain == null) {
			domain = "";
		}
		// Split on commas without trimming, so "a, b" gives "a" and " b". The one resulting array
		// is shared by every imported user.
		String[] serverArr = servers == null ? null : servers.split(",");
		for (ADUser domainUser : domainUsers) {
			currentUser = new User();
			currentUser.name = domain + "\\" + domainUser.account;

			// indexOf finds a match through User.equals. A match keeps the existing object but
			// overwrites its password, domain fields, server list and transferCredential.
			if ((index = localUsers.indexOf(currentUser)) >= 0) {
				currentUser = localUsers.get(index);
				// "***" replaces any local password of a matched user.
				currentUser.password = "***";
				currentUser.isDomainUser = true;
				currentUser.domainServer = server;
				currentUser.servers = serverArr;
				currentUser.transferCredential = true;
			} else {
				currentUser.password = "***";
				currentUser.isDomainUser = true;
				currentUser.domainServer = server;
				currentUser.servers = serverArr;
				currentUser.transferCredential = true;
				// New domain users are appended after the existing ones.
				localUsers.add(currentUser);
			}
		}

		// The field is replaced only after the whole directory list has been merged.
		users = localUsers.toArray(new User[localUsers.size()]);
	}

}
