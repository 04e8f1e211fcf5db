/*
 * Wraps one LDAP connection to an Active Directory server and answers user queries over it. The
 * connection is opened with a simple bind when getInstance runs the constructor. The constructor
 * turns the login name into a short account name, a bind principal and a domain, derives the
 * search base from the domain, and fixes which attributes searches return. The two search methods
 * build escaped filters on that base, and the lookup, listing and password methods build on them.
 * Static helpers read values out of results, and close releases the connection, as verifyUser and
 * getUserMultiStr do.
 */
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

public class ActiveDirectory {
	private static final String MEMBER_OF = "memberOf";
	private DirContext ctx = null;
	private SearchControls searchCtls;
	/**
	 * Attributes that every search returns; the constructor may append one extra name to a copy of
	 * this array.
	 */
	private static final String[] returnAttributes = { "sAMAccountName", "givenName", "cn", "mail", "distinguishedName",
			"msDS-UserPasswordExpiryTimeComputed", MEMBER_OF };
	private String domainBase;
	/**
	 * The outer "(&" is left open here; searchUser appends the account term and the closing
	 * parenthesis.
	 */
	private String baseFilter = "(&((&(objectCategory=Person)(objectClass=User)))";
	/**
	 * True only when the login name contained '@'; it makes the no-argument getUser and
	 * getUserMultiStr search by userPrincipalName.
	 */
	private boolean isPrincipal = false;
	public String user;
	private String principal;

	private static final String SEC_PROTOCOL_TLS = "tls";
	private static final String SEC_PROTOCOL_SSL = "ssl";

	public enum SecurityProtocols {
		TLS, SSL;

		/**
		 * Matching ignores case. Null or any other name gives null, and the constructor then sets
		 * no security protocol and no socket factory.
		 */
		public static SecurityProtocols fromString(String protocol) {
			if (protocol != null) {
				if (SEC_PROTOCOL_TLS.equals(protocol.toLowerCase())) {
					return TLS;
				} else if (SEC_PROTOCOL_SSL.equals(protocol.toLowerCase())) {
					return SSL;
				}
			}
			return null;
		}

		public static String intoString(SecurityProtocols p) {
			if (p != null) {
				if (p == TLS) {
					return SEC_PROTOCOL_TLS;
				} else if (p == SSL) {
					return SEC_PROTOCOL_SSL;
				}
			}
			return null;
		}
	}

	private static final Logger logger = Logger.getLogger(ActiveDirectory.class.getName());

	private ActiveDirectory(String principal, String password, String domain, String ldapURL,
			SecurityProtocols securityProtocol) throws NamingException {
		this(principal, password, domain, ldapURL, null, securityProtocol);
	}

	private ActiveDirectory(String principal, String password, String domain, String ldapURL, String attrName,
			SecurityProtocols securityProtocol) throws NamingException {
		if (ldapURL == null) {
			throw new NamingException("Active Directory server is null");
		}

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

		// Default port is 389, or 636 for SSL. A ":port" suffix on the URL overrides both:
		// "host:3269" gives host "host" and port ":3269".
		String port = ":389";
		if (securityProtocol != null && securityProtocol == SecurityProtocols.SSL) {
			port = ":636";
		}

		String host = ldapURL;
		int pos = host.lastIndexOf(':');
		if (pos > 0) {
			port = host.substring(pos);
			host = host.substring(0, pos);
		}
		env.put(Context.REFERRAL, "follow");
		env.put(Context.PROVIDER_URL, "LDAP://" + host + port);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");

		this.principal = principal;
		pos = principal.indexOf('@');
		if (pos != -1) {
			isPrincipal = true;
			if (domain == null) {
				domain = principal.substring(pos + 1);
			}
			user = principal.substring(0, pos);
		} else {
			pos = principal.indexOf('\\');
			String receivedDomain = null;
			if (pos > 0) {
				receivedDomain = principal.substring(0, pos);
			}
			if (receivedDomain != null) {
				user = principal.substring(pos + 1);
				if (receivedDomain.indexOf('.') > 0) {
					// receivedDomain is a domain
					if (domain == null) {
						domain = receivedDomain;
					}

					this.principal = user + '@' + domain;
				} else {
					if (domain == null) {
						domain = receivedDomain;
					}
				}
			} else {
				user = principal;
				if (domain != null) {
					this.principal = principal + '@' + domain;
				}
			}
		}

		env.put(Context.SECURITY_PRINCIPAL, this.principal);
		env.put(Context.SECURITY_CREDENTIALS, password);
		if (securityProtocol != null) {
			if (securityProtocol == SecurityProtocols.SSL) {
				env.put(Context.SECURITY_PROTOCOL, "ssl");
			} else if (securityProtocol == SecurityProtocols.TLS) {
				env.put(Context.SECURITY_PROTOCOL, "tls");
			}
			// With either protocol, the connection's sockets come from this factory class instead
			// of the default one.
			env.put("java.naming.ldap.factory.socket", "com.privitra.network.SSLFactoryInstance");
		}

		domainBase = getDomainBase(domain);
		logger.info("AD query, user:" + user + " principal:" + this.principal + " domainBase:" + domainBase + " server:"
				+ host + " port:" + port + " attrName:" + attrName + " sec:" + securityProtocol + " isPrincipal:"
				+ isPrincipal);

		// Creating the context performs the bind, so bad credentials or an unreachable server
		// throw NamingException here and no instance is returned.
		ctx = new InitialDirContext(env);

		searchCtls = new SearchControls();
		searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		String[] tmpAttrs = null;
		if (attrName == null) {
			tmpAttrs = returnAttributes;
		} else {
			// default attributes plus the requested one
			int i = ActiveDirectory.returnAttributes.length;
			tmpAttrs = new String[i + 1];
			System.arraycopy(ActiveDirectory.returnAttributes, 0, tmpAttrs, 0, i);
			tmpAttrs[i] = attrName;
		}
		searchCtls.setReturningAttributes(tmpAttrs);
	}

	public NamingEnumeration<SearchResult> searchUser(String user) throws NamingException {
		// For example, "a*b" gives
		// "(&((&(objectCategory=Person)(objectClass=User)))(samaccountname=a\2ab))", so the value
		// cannot add wildcards or extra filter terms.
		String searchFilter = baseFilter + "(samaccountname=" + escapeFilterValue(user) + "))";
		return ctx.search(domainBase, searchFilter, searchCtls);
	}

	public NamingEnumeration<SearchResult> searchUserByPrincipalName(String userPrincipleName) throws NamingException {
		String searchFilter = "(userPrincipalName=" + escapeFilterValue(userPrincipleName) + ")";
		return ctx.search(domainBase, searchFilter, searchCtls);
	}

	// escapes the special characters of an LDAP search filter value
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Each filter metacharacter becomes a backslash plus two hex digits. Escaping the
		// backslash itself means any backslash in the input is sent literally.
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
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public boolean hasUser(String user) {
		try {
			NamingEnumeration ne = searchUser(user);
			// Only the first match is examined, and its sAMAccountName must equal the argument,
			// ignoring case. A search error counts as no such user.
			if (!ne.hasMore()) {
				return false;
			}
			SearchResult sr = (SearchResult) ne.next();
			Attributes attrs = sr.getAttributes();
			Attribute an = attrs.get("samaccountname");
			if (an == null) {
				return false;
			}
			return user.equalsIgnoreCase((String) an.get(0));
		} catch (NamingException e) {
			logger.log(Level.WARNING, "AD user not found:", e);
			return false;
		}
	}

	public SearchResult getUser(String user) {
		try {
			// Applies the same checks as hasUser but returns the matching result, or null where
			// hasUser would return false.
			NamingEnumeration ne = searchUser(user);
			if (!ne.hasMore()) {
				return null;
			}
			SearchResult sr = (SearchResult) ne.next();
			Attributes attrs = sr.getAttributes();
			Attribute an = attrs.get("samaccountname");
			if (an == null) {
				return null;
			}
			if (user.equalsIgnoreCase((String) an.get(0)))
				return sr;
			else
				return null;
		} catch (NamingException e) {
			logger.log(Level.WARNING, "AD user not found:", e);
			return null;
		}
	}

	public SearchResult getUser() {
		if (logger.isLoggable(Level.FINE))
			logger.fine("isPrincipal:" + isPrincipal + " principal:" + this.principal + " user:" + this.user);
		try {
			// Finds the bound account itself and returns the first hit without a name check.
			NamingEnumeration ne = isPrincipal ? searchUserByPrincipalName(this.principal) : searchUser(this.user);
			if (!ne.hasMore()) {
				return null;
			}
			return (SearchResult) ne.next();
		} catch (NamingException e) {
			logger.log(Level.WARNING, "AD user not found:", e);
			return null;
		}
	}

	public static long passwordExpires(SearchResult sr) throws NumberFormatException, NamingException {
		Attributes attrs = sr.getAttributes();
		Attribute expire = attrs.get("msDS-UserPasswordExpiryTimeComputed");
		// 1601年1月1日午夜以来的100纳秒，到本地时间
		long expires = Long.parseLong(expire.get().toString());
		// Zero becomes Long.MAX_VALUE, which the conversion below turns into 910692730085000 ms,
		// far in the future.
		if (expires == 0) {
			expires = Long.MAX_VALUE; // the maximum value because it never
										// expires
		}
		// 11644473600秒，到1970年1月1日
		long nanosecond = expires / 10000000;
		return (nanosecond - 11644473600L) * 1000L;
	}

	public static boolean memberOf(SearchResult sr, String[] groups) throws NamingException {
		Attributes attrs = sr.getAttributes();
		// Matches on common names only. "CN=Admins,OU=Groups,DC=CORP,DC=LOCAL" reduces to
		// "Admins", which is compared with each entry of groups, ignoring case. No memberOf
		// attribute means false.
		Attribute moa = attrs.get(MEMBER_OF);
		if (moa == null) {
			return false;
		}

		for (NamingEnumeration<?> en = moa.getAll(); en.hasMore();) {
			String group = (String) en.next();
			if (logger.isLoggable(Level.FINE))
				logger.fine("AD Groups: " + group + " target:" + Arrays.toString(groups));

			for (String g : getGroups(group)) {
				for (String v : groups) {
					if (v.equalsIgnoreCase(g)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static List<String> getGroups(String group) {
		String[] g = group.split(",");
		List<String> groups = new ArrayList<String>();
		for (String v : g) {
			// Keeps the text after every "cn=" prefix (matched ignoring case) and drops the OU and
			// DC parts.
			if (v.toLowerCase().startsWith("cn=")) {
				groups.add(v.substring(3).trim());
			}
		}
		return groups;
	}

	public static List<String> getMultiStrAttr(Attributes attrs, String attrName) {
		List<String> ret = new ArrayList<>();
		if (attrs != null) {
			try {
				// Attribute IDs are compared with exact, case-sensitive equality, and every value
				// of a matching attribute is added as a string. Null attrs gives an empty list,
				// and a NamingException part way through returns what was collected so far.
				NamingEnumeration<? extends Attribute> ae = attrs.getAll();
				while (ae.hasMore()) {
					Attribute attr = (Attribute) ae.next();
					if (logger.isLoggable(Level.FINE))
						logger.fine("attrID:" + attr.get());
					if (attr.getID().equals(attrName)) {
						NamingEnumeration<?> en = attr.getAll();
						while (en.hasMore()) {
							String a = en.next().toString();
							logger.fine("Value: " + a);
							ret.add(a);
						}
					}
				}
			} catch (NamingException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static List<String> getUserMultiStr(String user, String password, String domain, String serverURL,
			String attributeName, SecurityProtocols protocol) throws NamingException {
		logger.info("Get User Attribute " + attributeName + " for user " + user);
		// Opens its own connection that also requests attributeName, and the finally block closes
		// it on every path.
		ActiveDirectory ad = ActiveDirectory.getInstance(user, password, domain, serverURL, attributeName, protocol);
		try {
		// The UPN search uses the login name exactly as passed, not the normalized principal. The
		// first result with any values wins. Errors while reading results are logged and give an
		// empty list, but a failing search throws once the connection is closed.
		NamingEnumeration<SearchResult> ne = ad.isPrincipal ? ad.searchUserByPrincipalName(user)
				: ad.searchUser(ad.user);
		try {
			while (ne.hasMore()) {
				SearchResult sr = (SearchResult) ne.next();
				Attributes sa = sr.getAttributes();
				List<String> ret = getMultiStrAttr(sa, attributeName);
				if (!ret.isEmpty()) {
					return ret;
				}
			}
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "getUserMultiStr", e);
		}
		} finally {
			ad.close();
		}
		return new ArrayList<>();
	}

	public static ActiveDirectory getInstance(String user, String password, String domain, String serverURL,
			SecurityProtocols protocol) throws NamingException {
		return getInstance(user, password, domain, serverURL, null, protocol);
	}

	public static ActiveDirectory getInstance(String user, String password, String domain, String serverURL,
			String attrName, SecurityProtocols protocol) throws NamingException {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("Connect to AD, user: " + user + " domain: " + domain);
		return new ActiveDirectory(user, password, domain, serverURL, attrName, protocol);
	}

	/**
	 * Success means only that the bind succeeded.
	 */
	public static boolean verifyUser(String user, String password, String domain, String serverURL,
			SecurityProtocols protocol) {
		// An empty password is refused before any network call, because LDAP treats a simple bind
		// with no password as an unauthenticated bind.
		if (password == null || password.isEmpty())
			return false;
		try {
			// The connection is closed at once; only whether the bind threw matters.
			getInstance(user, password, domain, serverURL, protocol).close();
		} catch (NamingException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
		return true;
	}

	public void close() {
		try {
			if (ctx != null)
				ctx.close();
		} catch (NamingException e) {
			return;
		}
	}

	private static String getDomainBase(String domain) {
		if (domain == null) {
			return "";
		}
		String ud = domain.toUpperCase();
		char[] bytes = ud.toCharArray();
		String domainBase = "DC=";
		// Each '.' emits ",DC=" followed by the next character, which is consumed, so "corp.local"
		// becomes "DC=CORP,DC=LOCAL".
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == '.') {
				domainBase += ",DC=" + bytes[++i];
			} else {
				domainBase += bytes[i];
			}
		}
		return domainBase;
	}

	public List<ADUser> getAllUsers(boolean isActive, String ou) throws NamingException {
		List<ADUser> al = new ArrayList<ADUser>();
		// A non-blank ou names an organizational unit under the base, so "Sales" gives
		// "ou=Sales,DC=CORP,DC=LOCAL"; otherwise the Users container is listed.
		if (ou != null && ou.trim().length() != 0) {
			ou = "ou=" + ou + ",";
		} else
			ou = "CN=Users,";
		listSubContext(ctx, ou + domainBase, al, isActive);
		return al;
	}

	/**
	 * Recursive function to retrieve user objects inside an
	 * organization. The logic is to look into a context at one level only and
	 * extract out users and call subcontext recursively against itself until
	 * all containers have been exhausted AND users appended to a list
	 */
	private void listSubContext(DirContext ctx, String dn, List<ADUser> al, boolean isActive)
			throws NamingException {

		String[] attribs = { "memberOf", "userAccountControl", "mail", "name", "sAMAccountName" };
		// list returns direct children only, so the recursion below is what walks nested
		// containers.
		NamingEnumeration<NameClassPair> objs = ctx.list(dn);

		while (objs.hasMore()) {
			NameClassPair rawName = objs.next();
			String name = rawName.getName();
			/*
			 * To differentiate users, just like group, organizational unit do
			 * some processing to lookup category.
			 */
			Attributes enumName = ctx.getAttributes(name + "," + dn, new String[] { "objectcategory" });
			Attribute attr = enumName.get("objectcategory");
			/* If it is a user category, fetch out more attribs else recurse */

			if (attr.toString().indexOf("CN=Person") != -1) {

				ADUser u = new ADUser();

				try {
					Attributes objattribs = ctx.getAttributes(name + "," + dn, attribs);

					Attribute memberof_attr = objattribs.get("memberOf");
					Attribute userAccountControl_attr = objattribs.get("userAccountControl");
					Attribute mail_attr = objattribs.get("mail");
					Attribute name_attr = objattribs.get("name");
					Attribute sam_attr = objattribs.get("sAMAccountName");

					if (sam_attr != null) {
						// For the multi-valued sAMAccountName, mail and name attributes, these
						// loops keep the last value.
						for (int i = 0; i < sam_attr.size(); i++) {
							u.account = (String) sam_attr.get(i);

						}
					}

					if (memberof_attr != null) {
						for (int i = 0; i < memberof_attr.size(); i++) {
							u.groups.add((String) memberof_attr.get(i));
						}
					}

					/* Check for disabled accounts */
					if (userAccountControl_attr != null) {
						long flag = Long.parseLong(userAccountControl_attr.get(0).toString());
						// Bit 0x0002 is the account-disabled flag. enabled is set only when the
						// bit is clear and is left alone when the attribute is missing.
						if ((flag & 0x0002) == 0) {
							u.enabled = true;
						}
					}

					if (mail_attr != null) {
						for (int i = 0; i < mail_attr.size(); i++) {
							u.email = (String) mail_attr.get(i);
						}
					}

					if (name_attr != null) {
						for (int i = 0; i < name_attr.size(); i++) {
							u.name = (String) name_attr.get(i);
						}
					}

				} catch (NamingException ex) {
					ex.printStackTrace();
				}
				// A user whose attributes failed to load is still added, unless isActive requires
				// the entry to be marked enabled.
				if (!isActive || u.enabled)
					al.add(u);

			} else {
				listSubContext(ctx, name + "," + dn, al, isActive);
			}
		}

	}

	public void updatePassword(String user, String newPass, String oldPass) throws NamingException, UnsupportedEncodingException {
		NamingEnumeration<SearchResult> ne = searchUser(user);
		if (!ne.hasMore()) {
			throw new NamingException("Inlvalid user name");
		}
		SearchResult sr = (SearchResult) ne.next();
		Attributes attrs = sr.getAttributes();
		Attribute attr = attrs.get("distinguishedName");
		String userDN = (String) attr.get(0);

		// Removing the old value and adding the new one in a single modify is the Active Directory
		// form for a user changing their own password. Each value must be the password in double
		// quotes, encoded as UTF-16LE, and a wrong old password makes the server reject the whole
		// change.
		ModificationItem[] items = new ModificationItem[2];

		items[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
				new BasicAttribute("unicodePwd", ("\"" + oldPass + "\"").getBytes("UTF-16LE")));
		items[1] = new ModificationItem(DirContext.ADD_ATTRIBUTE,
				new BasicAttribute("unicodePwd", ("\"" + newPass + "\"").getBytes("UTF-16LE")));
		ctx.modifyAttributes(userDN, items);
	}
}
