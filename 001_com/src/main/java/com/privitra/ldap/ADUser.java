package com.privitra.ldap;

import java.util.ArrayList;
import java.util.List;

/**
 * A user read from a directory: account (sAMAccountName), display name, mail, groups (memberOf)
 * and whether the account is enabled.
 */
public class ADUser {
	public String account;
	public String name;
	public String email;
	public boolean enabled;
	public List<String> groups = new ArrayList<String>();

	/**
	 * Equal by account, ignoring case.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof ADUser && account != null && account.equalsIgnoreCase(((ADUser) o).account);
	}

	@Override
	public int hashCode() {
		return account == null ? 0 : account.toLowerCase().hashCode();
	}
}
