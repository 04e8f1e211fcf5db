/*
 * Checks Active Directory credentials by binding over LDAP, and walks a directory tree to collect
 * user entries. authenticate builds an instance, which binds as user@domain in its constructor. It
 * then looks up the account by sAMAccountName under a base DN derived from the domain and closes
 * the context. collectUsers is separate: it takes a caller-supplied context and recurses through
 * child entries, filling ADUser objects.
 */
package com.privitra;

import com.privitra.ldap.ADUser;

import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public final class LdapAuthenticator
{
	public DirContext context;
	private SearchControls searchControls;

	private String[] returningAttributes = new String[]{
	         "sAMAccountName", "givenName", "cn", "mail"
		};

	public String baseDn;

	/**
	 * The search filter is completed in checkAccount, which appends the escaped account clause and
	 * a final closing parenthesis.
	 */
	private String userFilter = "(&((&(objectCategory=Person)(objectClass=User)))";

	public LdapAuthenticator(String userName,String password,String domainName,String host) throws NamingException
	{
		if(host==null)
			host = domainName;
		
		Hashtable<String, String> ldapEnv = new Hashtable<String, String>();
		ldapEnv.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		ldapEnv.put( Context.PROVIDER_URL, "LDAP://"+host );
		ldapEnv.put( Context.SECURITY_PRINCIPAL, userName+"@"+domainName);
		ldapEnv.put( Context.SECURITY_CREDENTIALS, password);
		
		// A wrong password or an unreachable host makes this throw NamingException, so a
		// constructed instance means the bind succeeded.
		context = new InitialDirContext( ldapEnv );
		baseDn = domainToDn(domainName);
		
		searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		searchControls.setReturningAttributes(returningAttributes);
	}
	private boolean checkAccount(String sAMAccountName )
	{
		try
		{
			//build a search filter
			String searchFilter = userFilter+"(samaccountname="+escapeFilterValue(sAMAccountName)+"))";
	 
			//execute the search
			NamingEnumeration<SearchResult> results = context.search(baseDn, searchFilter, searchControls);
			// Only the first search result is examined. Any NamingException is swallowed and
			// reported as false.
			try {
	 
			//get the result
			if(results.hasMore())
			{
				 //get the result set
				SearchResult searchResult = results.next();
				
				//get the attributes of the user
				Attributes attributes = searchResult.getAttributes();
				
				//get the account name attribute
				Attribute attr = attributes.get("samaccountname");
				if ( attr == null )
					return false;
	
				// The compare ignores case, so "Alice" matches a stored "alice".
				return sAMAccountName.equalsIgnoreCase((String) attr.get(0));
			}
			} finally {
				results.close();
			}
		}
		catch(NamingException e)
		{
		}
		return false;
	}
	// escapes characters that have a special meaning in an LDAP search filter
	private static String escapeFilterValue(String value)
	{
		if(value==null)
			return null;
		StringBuilder escaped = new StringBuilder();
		// Each special character becomes a backslash and two hex digits. For example, "a*b"
		// becomes "a\2ab".
		for(char ch : value.toCharArray())
		{
			switch(ch)
			{
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(ch);
			}
		}
		return escaped.toString();
	}
	public static boolean authenticate(String username,String password,String domain,String host)
	{
		// An empty password is rejected before any bind is attempted.
		if(password==null || password.length()==0)
			return false;
		int k = username.indexOf("\\");
		if(k>0)
		{
			domain = username.substring(0,k);
			username = username.substring(k+1);
		}
		try {
			LdapAuthenticator ienum = new LdapAuthenticator(username,password,domain,host);
			try {
				return ienum.checkAccount(username);
			} finally {
				ienum.context.close();
			}
		} catch (NamingException  e) {
		};
		return false;
	}
	private static String domainToDn(String domain)
	{
		// The domain is upper-cased and each dot starts a new DC part. Tracing "a.b": 'A' gives
		// "DC=A", then the dot appends ",DC=" plus 'B' and skips past it, giving "DC=A,DC=B".
		char[] dms = domain.toUpperCase().toCharArray();
		String dn = "DC=";
		for ( int i=0; i<dms.length; ++i )
			if ( dms[i]=='.' ) 
				dn += ",DC=" + dms[++i];
			else
				dn += dms[i];
		
		return dn;
	}
	/**
	 * Entries whose objectcategory lacks "CN=Person" are treated as containers and searched
	 * recursively.
	 */
	public final void collectUsers(DirContext ctx,String domain,List<ADUser> users,boolean isEnableUser) throws NamingException
	{
		String[] attributes = new String[]{"memberOf","userAccountControl","mail","name","sAMAccountName"};
		NamingEnumeration<?> eLocal = ctx.list(domain);
		while(eLocal.hasMore())
		{
			// Get entry
			NameClassPair currEntryLocal = (NameClassPair)eLocal.next();
			// Get Entry name
			String strEntryLocal   = currEntryLocal.getName();
			
			// 查询entry类型
			Attributes tAttrs = ctx.getAttributes(strEntryLocal+","+domain, new String[]{"objectcategory"});
			Attribute all = tAttrs.get("objectcategory");
			if(all.toString().indexOf("CN=Person")==-1)
			{
				collectUsers(ctx,strEntryLocal+","+domain,users,isEnableUser);
				continue;
			}

			ADUser u = new ADUser();
			try {
				Attributes attrs = ctx.getAttributes(strEntryLocal+","+domain, attributes);
				Attribute att = attrs.get("memberOf");
				Attribute userControl = attrs.get("userAccountControl");
				Attribute mail = attrs.get("mail");
				Attribute name = attrs.get("name");
				Attribute groups = attrs.get("sAMAccountName");
				// For multi-valued attributes these loops keep only the last value.
				if(groups!=null)
				{
					for(int i=0;i<groups.size();++i)
					{
						u.account = (String)groups.get(i);
					}
				}
				if(att!=null)
				{
					for(int i=0;i<att.size();++i)
					{
						u.groups.add((String)att.get(i));
					}
				}
				if(userControl!=null)
				{
					// bit 0x2 of userAccountControl marks a disabled account
					long v = Long.parseLong(userControl.get(0).toString());
					// For example, 514 & 2 = 2 leaves enabled false, while 512 & 2 = 0 marks the
					// user enabled.
					v = v&0x00000002;
					if(v==0)
					{
						u.enabled = true;
					}
				}
				if(mail!=null)
				{
					for(int i=0;i<mail.size();++i)
					{
						u.email = (String)mail.get(i);
					}
				}
				if(name!=null)
				{
					for(int i=0;i<name.size();++i)
					{
						u.name= (String)name.get(i);
					}
				}
			} catch (NamingException e1) {
				e1.printStackTrace();
			}
			
			// If the attribute fetch failed, enabled stays false. The partly filled user is then
			// added only when isEnableUser is false.
			if(!isEnableUser || u.enabled)
			{
				users.add(u);
			}
		}
	}
}
