package com.privitra.ldap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Active Directory authentication based on common LDAP module.
 * <p>
 * <p>
 * Search for user can be done only using entire user name OR account name:
 * </p>
 *
 * 所有从活动目录返回的对象都实现javax.naming.directory.SearchResult接口
 *
 */
public class ActiveDirectory {
	private static final String MEMBER_OF = "memberOf";
	private DirContext dirContext;
	private SearchControls searchCtls;

	private static final String returnAtts[] = { "sAMAccountName",
			"givenName", "cn", "mail", "distinguishedName",
			"msDS-UserPasswordExpiryTimeComputed", MEMBER_OF };

	private String domainBase;
	private String baseFilter = "(&((&(objectCategory=Person)(objectClass=User)))";
	private boolean isPrincipal = false;
	public String user;
	private String principal;

	private static final String SEC_PROTOCOL_TLS = "tls";

	private static final String SEC_PROTOCOL_SSL = "ssl";

	public enum SecurityProtocols {
		TLS, SSL;

		public static SecurityProtocols fromString(String protocol) {
			if (protocol != null) {
				if (SEC_PROTOCOL_TLS.equals(protocol.toLowerCase()))
					return TLS;
				else if (SEC_PROTOCOL_SSL.equals(protocol.toLowerCase()))
					return SSL;
			}
			return null;
		}

		public static String intoString(SecurityProtocols protocol) {
			if (protocol != null) {
				if (protocol == TLS)
					return SEC_PROTOCOL_TLS;
				else if (protocol == SSL)
					return SEC_PROTOCOL_SSL;
			}
			return null;
		}
	}

	private static final Logger logger = Logger.getLogger(ActiveDirectory.class.getName());

	/**
	 * Initialize AD
	 * <p>
	 * 
	 * Microsoft Active Directory serves as a central location for network
	 * administration and security. It is responsible for authenticating and
	 * authorizing all users and computers in a Windows domain type network
	 * </p>
	 * 
	 * @param principal
	 *            user account name with or without domain suffix, e.g.:
	 *            john@milkyway.galaxy, frodo, or milkyway\frodo
	 * @param password
	 * @param domain
	 *            AD domain name, e.g. milkyway.galaxy
	 * @param server
	 *            AD server, e.g.: galactica
	 * @param protocol
	 *            tls or ssl
	 * @throws javax.naming.NamingException
	 */
	private ActiveDirectory(String principal, String password, String domain,
			String server, SecurityProtocols protocol) throws NamingException {
		this(principal, password, domain, server, null, protocol);
	}

	/**
	 * Initialize AD
	 * <p>
	 * 
	 * Microsoft Active Directory serves as a central location for network
	 * administration and security. It is responsible for authenticating and
	 * authorizing all users and computers in a Windows domain type network
	 * </p>
	 * 
	 * @param principal
	 *            user account name with or without domain suffix, e.g.:
	 *            john@milkyway.galaxy, frodo, or milkyway\frodo
	 * @param password
	 * @param domain
	 *            AD domain name, e.g. milkyway.galaxy
	 * @param server
	 *            AD server, e.g.: galactica
	 * @param attributeName
	 *            Get specific attribute from AD
	 * @param protocol
	 *            tls or ssl
	 * @throws javax.naming.NamingException
	 */
	private ActiveDirectory(String principal, String password, String domain,
			String server, String attributeName, SecurityProtocols protocol)
			throws NamingException {
		String port;
		int index;

		if (server == null)
			throw new NamingException("Active Directory server is null");

		Hashtable<String, String> env = new Hashtable<String, String>();

		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put("com.sun.jndi.ldap.read.timeout", "12000");
		
		String port1 = ":389"; // default, cleartext

		if (protocol != null)
			port1 = ":636"; // secured

		if ((index = server.lastIndexOf(':')) > 0) {
			port = server.substring(index);
			server = server.substring(0, index);
		} else
			port = port1;

		env.put(Context.REFERRAL, "follow");
		env.put(Context.SECURITY_AUTHENTICATION, "simple");

		this.principal = principal;

		// extract login established as principal in a form of:
		// ? loginName@domainName
		if ((index = principal.indexOf('@')) != -1) {
			isPrincipal = true;
			if (domain == null) {
				domain = principal.substring(index + 1);
			}
			user = principal.substring(0, index);
		} else {
			// ? domainName\loginName
			// ? loginName
			String domainName;
			if ((index = principal.indexOf('\\')) > 0) {
				domainName = principal.substring(0, index);
			} else {
				domainName = null;
			}
			if (domainName != null) {
				user = principal.substring(index + 1);
				// extract user's account from a DOMAIN\USERNAME string
				if (domainName.indexOf('.') > 0) {
					if (domain == null)
						domain = domainName;
					this.principal = user + '@' + domain;
				}
				// domain in DOMAIN\USERNAME format is originated in Windows
				else {
					if (domain == null)
						domain = domainName;
				}
			} else {
				user = principal;
				if (domain != null)
					this.principal = principal + '@' + domain;
			}
		}

		env.put(Context.SECURITY_PRINCIPAL, this.principal);
		env.put(Context.SECURITY_CREDENTIALS, password);

		// Enable SSL security when issuing this binding request
		if (protocol != null) {
			env.put("java.naming.ldap.factory.socket",
					LdapSslSocketFactory.class.getName());

			if (protocol == SecurityProtocols.SSL) {
				env.put(Context.SECURITY_PROTOCOL, SEC_PROTOCOL_SSL);
			} else if (protocol == SecurityProtocols.TLS) {
				env.put(Context.SECURITY_PROTOCOL, SEC_PROTOCOL_TLS);
			}
			env.put(Context.PROVIDER_URL, new StringBuilder(64)
					.append("ldaps://").append(server).append(port).toString());
		} else {
			env.put(Context.PROVIDER_URL, new StringBuilder(64)
					.append("ldap://").append(server).append(port).toString());
		}

		domainBase = getDomainBase(domain);

		// information for debugging
		logger.info(new StringBuilder(128).append("AD query, user:")
				.append(user).append(" principal:").append(this.principal)
				.append(" domainBase:").append(domainBase)
				.append(" server:").append(server).append(" port:").append(port)
				.append(" attrName:").append(attributeName)
				.append(" sec:").append(protocol).append(" isPrincipal:")
				.append(isPrincipal).toString());

		// Get a connection to LDAP server
		dirContext = new InitialDirContext(env);

		// Configure search
		searchCtls = new SearchControls();
		searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		String[] atts;
		if (attributeName == null)
			atts = returnAtts;
		else {
			atts = new String[returnAtts.length + 1];
			System.arraycopy(returnAtts, 0, atts, 0, returnAtts.length);
			atts[atts.length - 1] = attributeName;
		}
		searchCtls.setReturningAttributes(atts);
	}

	/**
	 * Escapes the special characters of an LDAP search filter value.
	 * 
	 * @param value
	 *            raw value
	 * @return escaped value, or null if value is null
	 */
	private static String escapeFilterValue(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\u0000':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Search user on AD server
	 * <p>
	 * There is possibility that same user accounts names are in different
	 * domains. It is responsibility of invoking authority to make assumptions
	 * about user's domain.
	 * </p>
	 * 
	 * @param userName
	 *            user account name (INTER)
	 * @return enumeration containing search results
	 * @throws javax.naming.NamingException
	 */
	public NamingEnumeration<SearchResult> searchUser(String userName) throws NamingException {
		NamingEnumeration<SearchResult> sr;
		String filter;

		filter = baseFilter + "(samaccountname=" + escapeFilterValue(userName) + "))";

		// search AD
		sr = dirContext.search(domainBase, filter, searchCtls);

		return sr;
	}

	/**
	 * Use entire principal name to find user on AD server
	 * <p>
	 * There is possibility that same user accounts names are in different
	 * domains. It is responsibility of invoking authority to make assumptions
	 * about user's domain.
	 * </p>
	 * 
	 * @param principal
	 *            user principal name
	 * @return enumeration containing search results
	 * @throws javax.naming.NamingException
	 */
	public NamingEnumeration<SearchResult> searchUserByPrincipalName(String principal)
			throws NamingException {

		String filter = new StringBuilder().append("(userPrincipalName=")
				.append(escapeFilterValue(principal)).append(")").toString();

		// search AD
		NamingEnumeration<SearchResult> result = dirContext.search(domainBase, filter, searchCtls);

		return result;
	}

	/**
	 * Verify that AD user exist on server
	 * <p>
	 * There is possibility that same user accounts names are in different
	 * domains. It is responsibility of invoking authority to make assumptions
	 * about user's domain.
	 * </p>
	 * 
	 * @param userName
	 *            user account name (INTER)
	 * @return true if user exists
	 */
	public boolean hasUser(String userName) {
		NamingEnumeration<SearchResult> searchResults;
		SearchResult result;
		Attribute samAccount;

		try {
			searchResults = searchUser(userName);
			if (searchResults.hasMore()) {
				result = searchResults.next();
				samAccount = result.getAttributes().get("samaccountname");
				if (samAccount == null)
					return false;
				else
					return userName.equalsIgnoreCase((String) samAccount.get(0));
			} else {
				return false;
			}
		} catch (NamingException ex) {
			logger.log(Level.WARNING, "AD user not found:", ex);
			return false;
		}
	}

	/**
	 * Get AD user attributes
	 * 
	 * @param userName
	 *            user account name (INTER)
	 * @return user attributes
	 */
	public SearchResult getUser(String userName) {
		NamingEnumeration<SearchResult> searchResults;
		SearchResult result;
		Attribute samAccount;

		try {
			searchResults = searchUser(userName);
			if (searchResults.hasMore()) {
				result = searchResults.next();

				samAccount = result.getAttributes().get("samaccountname");
				if (samAccount == null)
					return null;

				if (userName.equalsIgnoreCase((String) samAccount.get(0)))
					return result;
			}
		} catch (NamingException ex) {
			logger.log(Level.WARNING, "AD user not found:", ex);
		}

		return null;
	}

	/**
	 * Get AD user with account or principal name
	 * 
	 * @return user attributes
	 */
	public SearchResult getUser() {
		NamingEnumeration<SearchResult> searchResults;
		SearchResult result;

		if (logger.isLoggable(Level.FINE)) {
			logger.fine(new StringBuilder(128).append("isPrincipal:")
					.append(isPrincipal).append(" principal:")
					.append(principal).append(" user:").append(user)
					.toString());
		}

		try {
			if (isPrincipal)
				searchResults = searchUserByPrincipalName(principal);
			else
				searchResults = searchUser(user);

			if (searchResults.hasMore()) {
				result = searchResults.next();
			} else {
				return null;
			}
			return result;
		} catch (NamingException ex) {
			logger.log(Level.WARNING, "AD user not found:", ex);
			return null;
		}
	}

	/**
	 * Get a time when AD user password expires.
	 * 
	 * @param searchResult
	 * @return milliseconds from 01/01/1970
	 * @throws NumberFormatException
	 * @throws NamingException
	 */
	public static long passwordExpires(SearchResult searchResult)
			throws NumberFormatException, NamingException {
		long date;
		long v;

		v = Long
				.parseLong(searchResult
						.getAttributes()
						.get("msDS-UserPasswordExpiryTimeComputed").get()
						.toString());
		if (v == 0)
			v = Long.MAX_VALUE;
		date = (v / 10000000L - 11644473600L) * 1000;

		return date;
	}

	/**
	 * Helper for testing if AD user belongs to groups
	 *
	 * @param searchResult
	 * @param groups
	 * @return true, member of array of groups
	 * @throws NamingException
	 */
	public static boolean memberOf(SearchResult searchResult, String[] groups) throws NamingException {
		NamingEnumeration<?> result;
		Attribute memberOf;
		List<String> gs;

		memberOf = searchResult.getAttributes().get(MEMBER_OF);
		if (memberOf == null)
			return false;

		result = memberOf.getAll();
		while (result.hasMore()) {
			String g;
			if (logger.isLoggable(Level.FINE)) {
				g = (String) result.next();
				logger.fine(new StringBuilder(512).append("AD Groups: ").append(g).append(" target:")
						.append(Arrays.toString(groups)).toString());
			} else {
				g = (String) result.next();
			}
			gs = getGroups(g);
			for (String s2 : gs) {
				for (String s1 : groups) {
					if (s1.equalsIgnoreCase(s2))
						return true;
				}
			}
		}

		return false;
	}

	private static List<String> getGroups(String dn) {
		// components of the distinguished name
		String[] x = dn.split(",");

		// names of the components starting with "cn="
		List<String> list = new ArrayList<String>(); 
		
		// used as an iterator to iterate over the array
		String s;

		for (int m = 0; m < x.length; ++m) {
			s = x[m];
			if (s.toLowerCase().startsWith("cn=")) {
				list.add(s.substring(3).trim());
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public static List<String> getMultiStrAttr(Attributes attributes,
			String attrID) {
		List<String> list = new ArrayList<String>();
		if (attributes != null) {
			NamingEnumeration<? extends Attribute> xxx;
			try {
				xxx = attributes.getAll();
				Attribute attr;
				NamingEnumeration<String> strEnum;
				String aValue;
				while (xxx.hasMore()) {
					Attribute nxt = (Attribute) xxx.next();
					if (logger.isLoggable(Level.FINE))
						logger.fine(new StringBuilder().append("attrID:")
								.append(nxt.get()).toString());

					if (nxt.getID().equals(attrID)) {
						attr = nxt;
						strEnum = (NamingEnumeration<String>) attr.getAll();
						while (strEnum.hasMore()) {
							aValue = strEnum.next().toString();
							logger.fine("Value: " + aValue);
							list.add(aValue);
						}
					}
				}
			} catch (NamingException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Extract multi string attribute from an AD user attributes
	 *
	 * @param user
	 * @param password
	 * @param domain
	 * @param server
	 * @param atributeName
	 * @param protocol
	 * @return list of attributes
	 * @throws NamingException
	 */
	public static List<String> getUserMultiStr(String user, String password, String domain,
			String server, String atributeName, SecurityProtocols protocol)
			throws NamingException {
		List<String> list;
		NamingEnumeration<SearchResult> results;
		logger.info(new StringBuilder(128).append("Get User Attribute ")
				.append(atributeName).append(" for user ").append(user)
				.toString());
		ActiveDirectory ai = getInstance(user, password, domain, server,
				atributeName, protocol);
		try {
			if (ai.isPrincipal)
				results = ai.searchUserByPrincipalName(user);
			else
				results = ai.searchUser(ai.user);
			try {
				while (results.hasMore()) {
					SearchResult r = results.next();

					list = getMultiStrAttr(r.getAttributes(), atributeName);
					if (!list.isEmpty())
						return list;
				}
			} catch (Throwable t) {
				logger.log(Level.SEVERE, "getUserMultiStr", t);
			}
			list = new ArrayList<String>();
			return list;
		} finally {
			ai.close();
		}
	}

	/**
	 * Connect to AD server and return AD instance
	 * 
	 * @param principal
	 *            user account name with or without domain suffix, e.g.:
	 *            john@milkyway.galaxy, frodo, or milkyway\frodo
	 * @param password
	 * @param domain
	 *            AD domain name, e.g. milkyway.galaxy
	 * @param server
	 *            AD server, e.g.: galactica
	 * @param protocol
	 *            tls or ssl
	 * @return Connected instance of AD class
	 * @throws NamingException
	 */
	public static ActiveDirectory getInstance(String principal,
			String password, String domain, String server, SecurityProtocols protocol)
			throws NamingException {
		return getInstance(principal, password, domain, server, null, protocol);
	}

	/**
	 * Connect to AD server and return AD instance
	 * 
	 * @param principal
	 *            user account name with or without domain suffix, e.g.:
	 *            john@milkyway.galaxy, frodo, or milkyway\frodo
	 * @param password
	 * @param domain
	 *            AD domain name, e.g. milkyway.galaxy
	 * @param server
	 *            AD server, e.g.: galactica
	 * @param attrName
	 *            Get attribute
	 * @param protocol
	 *            tls or ssl
	 * @return Connected instance of AD class
	 * @throws NamingException
	 */
	public static ActiveDirectory getInstance(String principal,
			String password, String domain, String server, String attrName, SecurityProtocols protocol)
			throws NamingException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(new StringBuilder().append("Connect to AD, user: ")
					.append(principal).append(" domain: ").append(domain)
					.toString());
		}
		ActiveDirectory ad = new ActiveDirectory(principal, password, domain,
				server, attrName, protocol);
		return ad;
	}

	/**
	 * Verify user credentials by connecting to the AD server
	 * 
	 * @param principal
	 *            user account name with or without domain suffix, e.g.:
	 *            john@milkyway.galaxy, frodo, or milkyway\frodo
	 * @param password
	 * @param domain
	 *            AD domain name, e.g. milkyway.galaxy
	 * @param server
	 *            AD server, e.g.: galactica
	 * @param protocol
	 *            tls or ssl
	 * @return true if the connection succeeded
	 */
	public static boolean verifyUser(String principal, String password, String domain, String server, SecurityProtocols protocol) {
		if (password == null || password.isEmpty())
			return false;
		try {
			getInstance(principal, password, domain, server, protocol).close();
			return true;
		} catch (NamingException ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		}

	}
	
	/**
	 * Close LDAP connection.
	 */
	public void close() {
		try {
			if (dirContext != null)
				dirContext.close(); // close the connection
		} catch (NamingException ex) {
		}
	}

	/**
	 * Get root for an ADS server.
	 * 
	 * @param domainName
	 * @return base DN, e.g. DC=A,DC=B for a.b
	 */
	private static String getDomainBase(String domainName) {
		String base;
		int i;
		char[] chars;

		if (domainName == null) {
			return "";
		}

		base = "DC=";
		chars = domainName.toUpperCase().toCharArray();
		for (i = 0; i < chars.length; ++i) {
			if (chars[i] == '.') {
				base = new StringBuilder().append(base).append(",DC=")
						.append(chars[++i]).toString();
			} else
				base += chars[i];
		}

		return base;
	}

	/**
	 * Get List of Enabled/Disabled users in a particular OU
	 *
	 * @param enabledOnly true - only enabled users are returned
	 * @param OUName Name of the OU containing the users that are needed
	 * @param groupName Group that the needed users are a part of (optional)
	 *
	 * @return users, list if AD user names
	 *
	 * @throws javax.naming.NamingException
	 */
	public List<ADUser> getAllUsers(boolean enabledOnly, String OUName,
			String groupName) throws NamingException {

		ArrayList<ADUser> list = new ArrayList<ADUser>();
		if (groupName != null && groupName.trim().length() == 0)
			groupName = null;
		if (OUName == null)
			OUName = "CN=Users," + domainBase;
		else if (OUName.length() > 2) {
			if (!OUName.substring(0, 3).toUpperCase().equals("OU="))
				OUName = "OU=" + OUName + "," + domainBase;
		} else
			OUName = "OU=" + OUName + "," + domainBase;
		listSubContext(dirContext, OUName, list, enabledOnly, groupName);

		return list;
	}

	/**
	 * Tells if a AD MemberOf name includes a group name.
	 *
	 * @param memberOf
	 * @param groupName
	 * @return true - the memberOf string contains the groupName.
	 */
	public final static boolean hasGroupName(String memberOf, String groupName) {
		int index, count, groupLength;
		boolean hasLeftEdge, hasRightEdge;

		if (groupName == null || memberOf == null)
			return false;

		index = memberOf.indexOf(groupName);
		if (index != -1) {
			hasLeftEdge = index == 0 || memberOf.charAt(index - 1) == '='
					|| memberOf.charAt(index - 1) == ' '
					|| memberOf.charAt(index - 1) == ':'
					|| memberOf.charAt(index - 1) == ';';

			groupLength = groupName.length();
			count = index + groupLength;
			hasRightEdge = (count >= memberOf.length())
					|| (memberOf.charAt(count) == ',')
					|| (memberOf.charAt(count) == ' ')
					|| (memberOf.charAt(count - 1) == ';');

			return hasLeftEdge && hasRightEdge;
		} else
			return false;
	}

	/**
	 * Process AD user attributes
	 *
	 * @param atts AD user attributes
	 * @return ActiveDirectory.User
	 */
	private final static ADUser attrsToUser(Attributes atts, String group) {
		if (atts == null)
			return null;
		try {
			Attribute uac;
			ADUser user = new ADUser();

			Attribute memberOf = atts.get("memberOf");
			uac = atts.get("userAccountControl");
			Attribute email = atts.get("mail");
			Attribute name = atts.get("name");

			Attribute acc = atts.get("sAMAccountName");
			if (acc != null) {
				for (int i = 0; i < acc.size(); i++) {
					user.account = (String) acc.get(i);
				}
			}

			boolean groupFound = false;
			if (memberOf != null) {
				for (int i = 0; i < memberOf.size(); i++) {
					String memberOfName = (String) memberOf.get(i);
					if (group != null && hasGroupName(memberOfName, group))
						groupFound = true;
					user.groups.add(memberOfName);
				}
			}
			if (uac != null) {
				// bit 2 of userAccountControl: account disabled
				if ((Long.parseLong(uac.get(0).toString()) & 2) == 0)
					user.enabled = true;
			}
			if (email != null) {
				for (int i = 0; i < email.size(); i++) {
					user.email = (String) email.get(i);
				}
			}
			if (name != null) {
				for (int i = 0; i < name.size(); i++) {
					user.name = (String) name.get(i);
				}
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(new StringBuilder().append("attrsToUser, user:")
						.append(user.toString()).append(" group: ")
						.append(group).append(" inGroup: ").append(groupFound)
						.toString());

			}
			if (group != null && groupFound == false)
				user = null;
			return user;
		} catch (NamingException e) {
			logger.log(Level.SEVERE, "attrsToUser", e);
			return null;
		}
	}

	/**
	 * Recursively collects the users below a context
	 *
	 * @param dctx
	 *            directory context
	 * @param dn
	 *            context to list, e.g. OU=xyz,DC=xyz,DC=com
	 * @param users
	 *            The list to store users
	 * @param enabledOnly
	 *            true - only enabled users are added
	 * @param group
	 *            group the users must be a member of (optional)
	 */
	private void listSubContext(DirContext dctx, String dn,
			List<ADUser> users, boolean enabledOnly, String group) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(new StringBuilder().append("listSubContext: ")
					.append(dn).append(" eanbleOnly: ").append(enabledOnly)
					.append(" group: ").append(group).toString());
		}

		NamingEnumeration<NameClassPair> list;
		NameClassPair ncp;
		Attributes attrs;
		Attribute a;
		String sdn, probe;
		String[] filter;
		ADUser user;

		filter = new String[] { MEMBER_OF, "userAccountControl", "mail",
				"name", "sAMAccountName" };

		try {
			list = dctx.list(dn);
		} catch (NamingException ex) {
			logger.log(Level.SEVERE, dn, ex);
			return;
		}

		try {
			while (list.hasMore()) {
				ncp = list.next();
				sdn = ncp.getName();

				try {
					attrs = dctx.getAttributes(sdn + "," + dn, new String[] { "objectCategory" });
				} catch (NamingException ex) {
					logger.log(Level.SEVERE, dn, ex);
					continue;
				}

				if (attrs == null) {
					logger.warning("objectCategory attrributes is null");
					continue;
				}

				a = attrs.get("objectCategory");
				if (a == null) {
					logger.warning("objectCategory attr is null");
					continue;
				}

				probe = a.toString();
				if (probe == null) {
					logger.warning("objectCategory attr value is null");
					continue;
				} else if (probe.indexOf("Person") == -1) {
					listSubContext(dctx, sdn + "," + dn, users, enabledOnly, group);
					continue;
				}

				try {
					user = attrsToUser(dctx.getAttributes(sdn + "," + dn, filter), group);
				} catch (NamingException ex) {
					logger.log(Level.SEVERE, sdn + "," + dn, ex);
					continue;
				}

				if (user == null)
					continue;

				if (enabledOnly == true && user.enabled == false)
					continue;

				users.add(user);
			}
		} catch (NamingException ex) {
			logger.log(Level.SEVERE, dn + "hasMore", ex);
		}
	}
	
	/**
     * Updates user's password on AD server.
     *
     * The old unicodePwd value is removed and the new one is added
     * in a single modification request.
     *
     * @param username      	user account name (INTER)
     * @param newPassword		user's new password
     * @param oldPassword		user's old password
     * @throws javax.naming.NamingException
     */
    public void updatePassword(String username, String newPassword, String oldPassword) throws NamingException, UnsupportedEncodingException {
    	ModificationItem[] mods = null;
		NamingEnumeration<SearchResult> e = searchUser(username);
		if (e.hasMore()) {
			SearchResult sr = (SearchResult) e.next();
			Attributes attrs = sr.getAttributes();	
	    	String dn = (String) attrs.get("distinguishedName").get(0);
			  mods = new ModificationItem[2];
			  
			  mods[0]= new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("unicodePwd", ("\"" + oldPassword + "\"").getBytes("UTF-16LE")));
			  mods[1]= new ModificationItem(DirContext.ADD_ATTRIBUTE,new BasicAttribute("unicodePwd", ("\"" + newPassword + "\"").getBytes("UTF-16LE")));
			  dirContext.modifyAttributes(dn, mods);
		  } else {
		   throw new NamingException("Inlvalid user name");
		  }
    }
    
    public List<String> getGroupUsers(String groupName) throws NamingException {
  	  NamingEnumeration<? extends Attribute> nen;
  	  NamingEnumeration<? extends Object> en;
  	  List<String> list = new ArrayList<String>();
  	  
  	  if (!groupName.toUpperCase().startsWith("CN=")) {
  		  groupName = "CN=" + groupName;
  	  }
  	  
  	  NamingEnumeration results;
  	  Object obj;
  	  String member;
  	  String filter;
  	  filter = "(CN=" + escapeFilterValue(groupName.substring(3)) + ")";
  	  
  	  String[] attr = {"member", "name"};

          SearchControls constraints = new SearchControls();
          constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
          constraints.setReturningAttributes(attr);
          results = dirContext.search( domainBase, filter, constraints);
          if (!results.hasMoreElements()) {
          	 System.out.println("Not find any object with this filter " + filter + " and searchBase " + domainBase);
          }
   
          if (results.hasMore()) {
              SearchResult sr = (SearchResult)results.next();
              nen = sr.getAttributes().getAll();
               while(nen.hasMore()) {
                 Attribute attribute = (Attribute)nen.next();
             	String name = attribute.getID();
                        
                     en = attribute.getAll();
                     //getAll() is the key method to enumerate all the returned values!!
                     while(en.hasMore()) {
                         obj = en.next();
                         member = (String)obj;
                   
                         if (name.equalsIgnoreCase("member")) {
                   	      System.out.println("member :" + member );
                   	      list.add(member);
                         }
            
                     }
               }
          }
  	  return list;
    }
}
