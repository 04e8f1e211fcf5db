/*
 * Holds LDAP connection settings read from a data source's properties, with connect and read
 * timeouts that start at 10000 each. The timeouts are not taken from the source. clone gives a
 * field-by-field copy, so a caller can change the copy's settings separately.
 */
package com.privitra.gateway.connection;

public class LDAPOption implements Cloneable {
	public String domain;
	public String groups;
	public String serversAttribute;
	public String secProtocol;
	public String objClass;
	public int connectTimeout = 10 * 1000;
	public int readTimeout = 10 * 1000;

	@Override
	public Object clone() throws CloneNotSupportedException {

		return super.clone();
	}

	/**
	 * Reads only the five string settings from the source's properties. The two timeouts keep
	 * their defaults.
	 */
	public static LDAPOption fromSource(DataSource source) {
		LDAPOption option = new LDAPOption();
		option.domain = source.properties.get(DataSource.DOMAIN);
		option.groups = source.properties.get(DataSource.GROUPS);
		option.serversAttribute = source.properties.get(DataSource.SERVERS_ATTR);
		option.secProtocol = source.properties.get(DataSource.SEC_PROTOCOL);
		option.objClass = source.properties.get(DataSource.OBJECTCLASS);
		return option;
	}

}
