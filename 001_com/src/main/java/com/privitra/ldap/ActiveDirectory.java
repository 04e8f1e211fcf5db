/*
 * Binds to an LDAP directory with a simple bind as a given user, optionally over LDAPS or
 * StartTLS. It then searches user entries, reads attributes and group membership, lists users
 * under a container and changes passwords. The constructor does all the connecting: it turns the
 * principal into a bind name, account name and domain, derives the DC= search base from the
 * domain, and binds, so a failed bind surfaces as NamingException. Instances come from getInstance
 * and hold one open DirContext until close, while verifyUser and getUserMultiStr open and close
 * their own. Static helpers parse search results without a connection.
 */
package com.privitra.ldap;

import java.io.IOException;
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
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

/**
 * Active Directory Connector
 * 
 */
public class ActiveDirectory {
	private static final String MEMBER_OF="memberOf";
	private DirContext dirContext;
	private SearchControls searchCtls;
	/**
	 * Returned by every search, with the constructor's extraAttr appended when one is given.
	 */
	private static final String[] returnAttributes = { "sAMAccountName",
			"givenName", "cn", "mail", "distinguishedName", "msDS-UserPasswordExpiryTimeComputed", MEMBER_OF };
	private String domainBase;
	/**
	 * Restricts searchUser to person and user objects; searchUser appends the account term and a
	 * closing parenthesis.
	 */
	private String baseFilter = "(&((&(objectCategory=Person)(objectClass=User)))";
	/**
	 * True only when the principal passed in contains '@'; searches for the bound identity then go
	 * by userPrincipalName instead of samaccountname.
	 */
	private boolean isPrincipal = false;

	/**
	 * Account name without any domain or NetBIOS prefix, set by the constructor.
	 */
	public String user;
	/**
	 * The bind name, which the constructor may rewrite to user@domain.
	 */
	private String principal;
	
	private static final String SEC_PROTOCOL_TLS = "tls";
	private static final String SEC_PROTOCOL_SSL = "ssl";
	/**
	 * A null protocol means plain LDAP on port 389 with a simple bind.
	 */
	public enum SecurityProtocols{
		TLS,SSL;
		/**
		 * Case-insensitive: "TLS" and "tls" both give TLS, and anything else, including null,
		 * gives null.
		 */
		public static SecurityProtocols fromString(String p){
			if(p !=null) {
				if(ActiveDirectory.SEC_PROTOCOL_TLS.equals(p.toLowerCase())){
					return TLS;
				}else if (ActiveDirectory.SEC_PROTOCOL_SSL.equals(p.toLowerCase())){
					return SSL;
				}
			}
			return null;
		}
		
		/**
		 * Inverse of fromString, returning the lower-case name or null.
		 */
		public static String intoString(SecurityProtocols sp){
			if(sp !=null){
				if(sp ==TLS){
					return ActiveDirectory.SEC_PROTOCOL_TLS;
				}else if(sp ==SSL){
					return ActiveDirectory.SEC_PROTOCOL_SSL;
				}
			}
			return null;
		}
	}
	
	private final static Logger logger = Logger.getLogger(ActiveDirectory.class.getName());

	/**
	 * 
	 * @param principal
	 *            In format NetBIOS\\user or user@domain or just user
	 * @param credentials
	 * @param domain
	 *            like example.com
	 * @param server
	 *            like 192.168.1.253:389 or someserver
	 * @throws NamingException
	 */
	private ActiveDirectory(String principal, String credentials, String domain,
			String server, SecurityProtocols protocol) throws NamingException 
	{
		this(principal, credentials, domain, server, null,protocol);
	}

	private ActiveDirectory(String principal, String credentials, String domain,
			String server, String extraAttr, SecurityProtocols protocol) throws NamingException {

		// Checked first because the port parsing below dereferences server.
		if(server ==null){
			throw new NamingException("Active Directory server is null");
		}
		
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		// Port 389 serves plain LDAP and StartTLS, and 636 serves LDAPS; a port written inside
		// server overrides both.
		String port = ":389";
		if(protocol !=null && protocol ==SecurityProtocols.SSL) {
			port=":636";
		}
		
		// For example, "dc1:3268" gives port ":3268" and server "dc1"; the idx>0 test ignores a
		// leading colon.
		int idx=server.lastIndexOf(':');
		if(idx>0) {
			port=server.substring(idx);
			server=server.substring(0, idx);
		}
		// Referrals returned by the server are chased automatically.
		env.put(Context.REFERRAL,"follow");
		env.put(Context.PROVIDER_URL, "LDAP://" + server + port);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		
		this.principal = principal;
		idx = principal.indexOf('@');
		if (idx != -1) {
			isPrincipal = true;
			if (domain == null) {
				domain = principal.substring(idx + 1);
			}
			this.user = principal.substring(0, idx);
		} else {//maybe NetBIOS\\username
			String netBiosName=null;
			if((idx=principal.indexOf('\\'))>0){
				netBiosName=principal.substring(0,idx);
			}
			
			if(netBiosName !=null){
				this.user = principal.substring(idx+1);
				if(netBiosName.indexOf('.')>0){//maybe netbios= example.com
					if(domain==null){
						domain=netBiosName;
					}
					this.principal=this.user+'@'+domain;
				}else{//True NetBIOS name
					// For "EXAMPLE\jdoe" the bind name stays as given, and without a domain
					// argument the search base becomes "DC=EXAMPLE".
					if(domain ==null){
						domain= netBiosName;
					}
				}
			}else{
				// A bare name binds as name@domain when a domain is known, and otherwise as the
				// bare name.
				this.user = principal;
				if (domain != null) {
					this.principal = principal + '@' + domain;
				}
			}
		}

		env.put(Context.SECURITY_PRINCIPAL, this.principal);
		env.put(Context.SECURITY_CREDENTIALS, credentials);
		if(protocol !=null){
			if(protocol==SecurityProtocols.SSL) {
				env.put(Context.SECURITY_PROTOCOL, SEC_PROTOCOL_SSL);
			}else if (protocol==SecurityProtocols.TLS){
				// TLS is StartTLS on the plain port: the context opens anonymously and binds with the
				// credentials once the connection is encrypted.
				env.put(Context.SECURITY_AUTHENTICATION, "none");
			}
		}

		// Derived after the principal handling because that step may have filled in the domain.
		domainBase = getDomainBase(domain);
		logger.info(new StringBuilder().append("AD query, user:").append(user).append(" principal:").append(this.principal)
     .append(" domainBase:").append(domainBase).append(" server:").append(server).append(" port:").append(port).append(" attrName:").append(extraAttr).append(" sec:").append(protocol).toString());
		// Creating the context binds with the credentials (with TLS, after StartTLS on the same
		// connection). A failed bind throws NamingException, which verifyUser turns into false.
		if(protocol==SecurityProtocols.TLS){
			dirContext = startTls(env);
		}else{
			dirContext = new InitialDirContext(env);
		}
		// Subtree scope lets searches from domainBase find users in any nested container.
		searchCtls = new SearchControls();
		searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		String[] attrs;
		if (extraAttr == null) {
			attrs = returnAttributes;
		} else {
			// For example, the seven base attributes plus extraAttr make an eight-entry array;
			// returnAttributes itself is left unchanged.
			int len=returnAttributes.length;
			attrs = new String[len+1];
			System.arraycopy(returnAttributes, 0, attrs, 0, len);
			attrs[len]=extraAttr;
		}
		searchCtls.setReturningAttributes(attrs);
	}

	/**
	 * Opens the context of env anonymously, runs StartTLS on its connection and then binds with
	 * env's credentials over it. A failed handshake or bind closes the context and throws.
	 */
	static InitialLdapContext startTls(Hashtable<String, String> env) throws NamingException {
		InitialLdapContext tlsContext = new InitialLdapContext(env, null);
		try {
			((StartTlsResponse) tlsContext.extendedOperation(new StartTlsRequest())).negotiate();
			// Must come before reconnect, which binds using the context's current environment;
			// otherwise the connection would stay anonymous.
			tlsContext.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
			tlsContext.reconnect(null);
		} catch (IOException e) {
			tlsContext.close();
			// The IOException is kept as the cause, so callers only ever see a NamingException.
			throw (NamingException) new NamingException("StartTLS failed: " + e).initCause(e);
		} catch (NamingException e) {
			tlsContext.close();
			throw e;
		}
		return tlsContext;
	}

	/**
	 * Escapes the LDAP filter special characters of a value (RFC 4515).
	 */
	private static String escapeFilter(String value) {
		// A null value returns null, which StringBuilder.append then writes into the filter as the
		// text "null".
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// For example, "a*(b" becomes "a\2a\28b", so these characters match literally instead of
		// acting as filter syntax.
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

	public NamingEnumeration<SearchResult> searchUser(String account)
			throws NamingException {
		StringBuilder filter = new StringBuilder();
		filter.append(baseFilter);
		filter.append("(");
		filter.append("samaccountname=");
		filter.append(escapeFilter(account));
		filter.append(")");
		filter.append(")");

		return dirContext.search(domainBase, filter.toString(), searchCtls);
	}

	public NamingEnumeration<SearchResult> searchUserByPrincipalName(
			String account) throws NamingException {
		StringBuilder filter = new StringBuilder();
		filter.append("(");
		filter.append("userPrincipalName=");
		// No base filter here: any object whose userPrincipalName equals the escaped account
		// matches.
		filter.append(escapeFilter(account));
		filter.append(")");

		return dirContext.search(domainBase, filter.toString(), searchCtls);
	}

	public boolean hasUser(String account) {
		try {
			NamingEnumeration<SearchResult> enm = searchUser(account);
			// Only the first result is checked, and its samaccountname must equal the account,
			// ignoring case.
			if (!enm.hasMore()) {
				return false;
			}
			SearchResult result = enm.next();
			Attribute attr = result.getAttributes().get("samaccountname");
			if (attr == null) {
				return false;
			}
			return account.equalsIgnoreCase((String) attr.get(0));
		} catch (NamingException e) {
			// A failed search counts as no such user.
			logger.log(Level.WARNING,"AD user not found:", e);
			return false;
		}
	}

	public SearchResult getUser(String account) {
		try {
			NamingEnumeration<SearchResult> enm = searchUser(account);
			if (!enm.hasMore()) {
				return null;
			}
			SearchResult result = enm.next();
			Attribute attr = result.getAttributes().get("samaccountname");
			if (attr == null) {
				return null;
			}
			// Returns the entry only under the same first-result, case-insensitive check that
			// hasUser makes.
			if (account.equalsIgnoreCase((String) attr.get(0))) {
				return result;
			}
			return null;
		} catch (NamingException e) {
			logger.log(Level.WARNING,"AD user not found:", e);
			return null;
		}
	}

	public SearchResult getUser() {
		try {
			// Searches for the bound identity itself, by principal or by account name as
			// isPrincipal decides, and returns the first hit without rechecking the name.
			NamingEnumeration<SearchResult> enm = isPrincipal ? searchUserByPrincipalName(principal)
					: searchUser(user);

			if (!enm.hasMore()) {
				return null;
			}
			return enm.next();
		} catch (NamingException e) {
			logger.log(Level.WARNING,"AD user not found:", e);
			return null;
		}
	}

	public static long passwordExpires(SearchResult result) throws NumberFormatException, NamingException{
		// The attribute counts 100-nanosecond ticks since the file-time epoch. Dividing by 10^7
		// gives seconds, and subtracting 11644473600 moves them to the Unix epoch before scaling
		// to milliseconds.
		long expires=Long.parseLong(result.getAttributes().get("msDS-UserPasswordExpiryTimeComputed").get().toString()) ;
		// 0 is mapped to Long.MAX_VALUE, which gives 910692730085000 ms, a far-future result.
		if (expires==0) {
			expires = Long.MAX_VALUE;
		}

		return (expires / 10000000L - 11644473600L) * 1000;
	}
	
	
	public static boolean memberOf(SearchResult result, String[] groups) throws NamingException{
		Attribute attr=result.getAttributes().get(MEMBER_OF);
		// An entry without memberOf is in none of the groups.
		if(attr ==null) return false;
		
	    NamingEnumeration<?> groupEnum=attr.getAll();
	    while(groupEnum.hasMore()){
    		String groupStr=(String)groupEnum.next();
	    	if(logger.isLoggable(Level.FINE)) {
	    		logger.fine(new StringBuilder().append("AD Groups: ").append(groupStr).append(" target:").append(Arrays.toString(groups)).toString());
	    	}
	    	
	    	// Every CN= part of each group DN counts. For example,
	    	// "CN=Admins,CN=Users,DC=EX,DC=COM" yields Admins and Users, and each is compared to
	    	// groups ignoring case.
	    	List<String> list=getGroups(groupStr);
	    	for(String s : list) {
	    		for(String g : groups){
	    			if(g.equalsIgnoreCase(s)){
	    				return true;
	    			}
	    		}
	    	}
	    }
	    
	    return false;
	}


	private static List<String> getGroups(String groupDN) {
		
		List<String> list=new ArrayList<String>();
		
		// Splits on every comma and keeps the text after each case-insensitive "cn=" prefix,
		// trimmed.
		String ss[]=groupDN.split(",");
		for(String s : ss){
			if(s.toLowerCase().startsWith("cn=")){
				s=s.substring(3);
				list.add(s.trim());
			}
		}   	    

		return list;
	}
	
	public static List<String> getMultiStrAttr(Attributes attrs, String name){
		List<String> list=new ArrayList<String>(); 
		// A null Attributes gives an empty list.
		if(attrs ==null) return list;
		try {
			NamingEnumeration enm = attrs.getAll();
			while (enm.hasMore()) {
				javax.naming.directory.Attribute attr = (javax.naming.directory.Attribute) enm
						.next();
				if(logger.isLoggable(Level.FINE)) {
					logger.fine(new StringBuilder().append("attrID:").append(attr.get()).toString());
				}
				// The ID match is case-sensitive, and every value of a matching attribute is
				// collected as a string.
				if (attr.getID().equals(name)) {
					NamingEnumeration valueenm = attr.getAll();
					while (valueenm.hasMore()) {
						String s = valueenm.next().toString();
						logger.fine("Value: "+s);
						list.add(s);
					}
				}
			}
		}catch(NamingException e) {
			// A NamingException ends the scan, but the values collected so far are still returned.
			e.printStackTrace();
		}
		return list;
	}
	
	
	/**
	 * Values of the attribute from the first search result of the bound identity that has any,
	 * else an empty list.
	 */
	public List<String> getMultiStr(String name) throws NamingException {
		// Looks up the bound identity. A search only returns the attributes in searchCtls, so name
		// must be a base attribute or the extraAttr given at construction.
		NamingEnumeration<SearchResult> enm = isPrincipal ? searchUserByPrincipalName(principal) : searchUser(user);
		while (enm.hasMore()) {
			List<String> list = getMultiStrAttr(enm.next().getAttributes(), name);
			if (!list.isEmpty())
				return list;
		}
		return new ArrayList<String>();
	}

	public static List<String> getUserMultiStr(String princial, String credentials, String domain,
            String server, String name,SecurityProtocols protocol) throws NamingException{
		logger.info(new StringBuilder().append("Get User Attribute ").append(name).append(" for user ").append(princial).toString());
		// Opens a dedicated connection that returns name as its extra attribute, and closes it in
		// the finally block whether the lookup succeeds or fails.
		ActiveDirectory ad = getInstance(princial, credentials, domain, server, name, protocol);
		try {
		// Searches the principal as passed in when it contained '@', and otherwise the parsed
		// account name.
		NamingEnumeration<SearchResult> enm=ad.isPrincipal?ad.searchUserByPrincipalName(princial):ad.searchUser(ad.user);
		try {
			while (enm.hasMore()) {
				SearchResult result = enm.next();
				Attributes attrs = result.getAttributes();
				List<String> list=getMultiStrAttr(attrs, name);
				if(!list.isEmpty()){
					return list;
				}
			}
		}catch(Throwable e) {
			// Any failure while reading results is logged, and the method falls through to an
			// empty list; a failed connection or search instead throws NamingException.
			logger.log(Level.SEVERE,"getUserMultiStr", e);
		}
		} finally {
			ad.close();
		}
		
	  return new ArrayList<String>();
	}


	public static ActiveDirectory getInstance(String principal,
			String credentials, String domain, String server, SecurityProtocols protocol)
			throws NamingException {
		return getInstance(principal,credentials,domain,server,null,protocol);
	}
	
	public static ActiveDirectory getInstance(String principal,
			String credentials, String domain, String server, String attr, SecurityProtocols protocol)
			throws NamingException {
		if(logger.isLoggable(Level.FINEST)) {
			logger.finest(new StringBuilder().append("Connect to AD, user: ").append(principal).append(" domain: ").append(domain).toString());
		}
		return new ActiveDirectory(principal, credentials, domain, server, attr, protocol);
	}
	
	public static boolean verifyUser(String principal,
			String credentials, String domain, String server, SecurityProtocols protocol){
		// Rejected before connecting, because an LDAP simple bind with an empty password is an
		// unauthenticated bind that a server may accept without checking a password.
		if(credentials ==null || credentials.isEmpty()){
			return false;
		}
		try{
			// Success means the bind in the constructor succeeded; the connection is closed
			// straight away.
			getInstance(principal, credentials, domain, server, protocol).close();
			return true;
		}catch(NamingException e) {
			logger.log(Level.SEVERE,e.getMessage(),e);
			return false;
		}
		
	}

	public void close() {
		try {
			if(dirContext !=null){
				// Any NamingException from closing is dropped.
				dirContext.close();
			}
		} catch (NamingException e) {
		}
	}

	/**
	 * A null domain gives an empty search base.
	 */
	private static String getDomainBase(String domain) {
		if (domain == null)
			return "";
		// For example, "example.com" becomes "DC=EXAMPLE,DC=COM": each dot closes one DC= part and
		// opens the next.
		char[] cs = domain.toUpperCase().toCharArray();
		String domainBase = "DC=";
		for (int i = 0;i<cs.length;i++) {
			char b = cs[i];
			if (b == '.') {
				domainBase += ",DC=";
				// The character after a dot is copied here and i is advanced past it, so the loop
				// resumes after that character.
				i++;
				domainBase += cs[i];
			} else {
				domainBase += b;
			}
		}
		return domainBase;
	}

  @SuppressWarnings("unchecked")
  public List<ADUser> getAllUsers(boolean enableOnly, String ou) throws NamingException {
  	List<ADUser> adusers=new ArrayList<ADUser>();
  	// Lists "CN=Users" under the domain base by default, or "ou=<ou>" when one is given; for
  	// example, ou "Sales" on example.com gives "ou=Sales,DC=EXAMPLE,DC=COM".
  	String useOu= "CN=Users,";
    if(ou!=null&&ou.trim().length()!=0){
    	useOu="ou="+ou+",";
    }
    useOu+=this.domainBase;
    listSubContext(this.dirContext,useOu,adusers, enableOnly);
    
    return adusers;
  }
  
  @SuppressWarnings("unchecked")
  private void listSubContext(DirContext dirContext, String searchName ,List<ADUser> adusers, boolean enableOnly) throws NamingException{
		String[] sources= {MEMBER_OF, "userAccountControl","mail","name","sAMAccountName"};
	  // Lists direct children only and recurses by hand, building each child's DN from its
	  // relative name plus the parent DN.
	  NamingEnumeration answer = dirContext.list(searchName);
		while (answer.hasMore()) {     
			String childNodeName = ((NameClassPair)answer.next()).getName();
				// The string form of the attribute carries its objectcategory value, so the check
				// below looks for "CN=Person" anywhere in that text.
				String typeName=dirContext.getAttributes(childNodeName+","+searchName, new String[]{"objectcategory"} )
				.get("objectcategory").toString();
				// Entries that are not persons, such as OUs and containers, are searched
				// recursively for more users.
				if(typeName.indexOf("CN=Person")==-1){
					listSubContext(dirContext,childNodeName+","+searchName, adusers, enableOnly);
				}else{
					ADUser aduser = new ADUser();
					try {
						Attributes attrQuery = dirContext.getAttributes(childNodeName+","+searchName, sources);
						//collect the attribute
		      	Attribute memberOfAttr = attrQuery.get(MEMBER_OF);
		      	Attribute isEnableAttr = attrQuery.get("userAccountControl"); 
		      	Attribute email = attrQuery.get("mail");
		      	Attribute nameAttr = attrQuery.get("name");
		      	//put the attribute into the aduser object
		      	Attribute aduseraccount = attrQuery.get("sAMAccountName");
		      	if(aduseraccount!=null){
		      		// For a multi-valued attribute the last value wins here, and the same holds
		      		// for mail and name below.
		      		for(int i=0; i<aduseraccount.size();i++){
		      			aduser.account=(String) aduseraccount.get(i);
		      		}
		      	}
		      	if (memberOfAttr != null) {
		      		for (int i = 0; i < memberOfAttr.size(); i++) {
		      			String memberOfStr = (String) memberOfAttr.get(i);
		      			aduser.groups.add(memberOfStr);
		      		}
		      	}
						if (isEnableAttr != null) {
							// For example, 512 (0x200) leaves bit 0x02 clear, so the user is
							// enabled, while 514 (0x202) is disabled; this code only ever sets
							// enabled to true.
							long accountControlLong = Long.parseLong(isEnableAttr.get(0).toString());
							// bit 0x02 of userAccountControl marks a disabled account
							if ((accountControlLong & 0x02) == 0) {
								aduser.enabled = true;
							}
						}					  
						
						if (email != null) {
							for(int i=0; i<email.size();i++){
								String emailstr= (String) email.get(i);
								aduser.email=emailstr;
							}
						}
						if (nameAttr != null) {
							for(int i=0; i<nameAttr.size();i++){
								String nameAttristr= (String) nameAttr.get(i);
								aduser.name=nameAttristr;	
							}
						};
						
	  			} catch (NamingException e1) {  
	  				// A failed attribute read is printed, and the user is still added with
	  				// whatever was filled in, subject to enableOnly.
	  				e1.printStackTrace();
	  			}  
	  			if(enableOnly&&!aduser.enabled){
	  					continue;
	  				}
					adusers.add(aduser);
				}
		  }
  }
  
  // Update Password
  public void updatePassword(String user, String newPasswd, String oldPasswd) throws NamingException,UnsupportedEncodingException {
  	
  		NamingEnumeration answer = searchUser(user);
  		// Uses the first match for the account; no match throws NamingException.
  		if(!answer.hasMore()){
  			throw new NamingException("Inlvalid user name");
  		}
  		SearchResult rs = (SearchResult)answer.next();
      Attributes attrs = rs.getAttributes();
      String userDN = (String) attrs.get("distinguishedName").get(0);
      // Removing the old unicodePwd and adding the new one in a single request is the directory's
      // change-password form, so oldPasswd must be correct. Each value is the password wrapped in
      // double quotes and encoded as UTF-16LE.
      dirContext.modifyAttributes(userDN, new ModificationItem[] { new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("unicodePwd",("\""+oldPasswd+"\"").getBytes("UTF-16LE"))),                              
      		new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("unicodePwd",("\""+newPasswd+"\"").getBytes("UTF-16LE"))) 
     });
  }
}
