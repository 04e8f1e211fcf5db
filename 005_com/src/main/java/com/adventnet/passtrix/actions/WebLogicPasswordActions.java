/*
 * Changes and verifies a user's password on a WebLogic server through a remote JMX connection.
 * initConnection builds the service URL and credential environment from the JSON data and stores
 * the connector and MBean server connection in instance fields. changeRemotePasswordForWebLogic
 * uses that connection: getAuthprovider reads the realm's authentication providers into
 * atnProviders, getUsereditor picks one of them, and resetUserPassword is invoked on it. Both
 * public actions close the connector once they finish, so every call opens a fresh connection.
 */
package com.adventnet.passtrix.actions;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

import org.json.JSONObject;

public class WebLogicPasswordActions {
	
	private static final Logger LOGGER = Logger.getLogger(WebLogicPasswordActions.class.getName());
	private final JSONObject webLogicActionData;
	
	/**
	 * Each instance keeps the JMX connector and connection that its own initConnection opened;
	 * changeRemotePasswordForWebLogic relies on that connection being set before getAuthprovider
	 * and getUsereditor run.
	 */
	private JMXConnector connector = null;
	private MBeanServerConnection connection = null;
	/**
	 * Set by getAuthprovider and read by getUsereditor, so getAuthprovider must run first on the
	 * same instance.
	 */
	ObjectName[] atnProviders =null;
	ObjectName mBeanTypeService =null;
	
	public WebLogicPasswordActions( JSONObject webLogicActionData) {
		this.webLogicActionData = webLogicActionData;
	}
	
	/**
	 * A failed connection gives false here, while any failure after connecting reaches the caller
	 * as a RuntimeException instead.
	 */
	public boolean changePassword(){
		JSONObject resetResult = changeRemotePasswordForWebLogic(webLogicActionData);
		return resetResult.getBoolean("isResetDone");
	}
	
	// 1: connection succeeded, 2: connection failed
	public int verifyPassword(){
		boolean verifyResult = initConnection(webLogicActionData);
		closeConnector();
		return verifyResult?1:2;
	}
	
	/**
	 * userName and newPassword are read before the try, so a missing key throws from org.json
	 * before any connection is opened.
	 */
	public JSONObject changeRemotePasswordForWebLogic(JSONObject data)
	{
		JSONObject resultData = new JSONObject();
		String userName = data.getString("userName");
		String newPassword = data.getString("newPassword");
		
		try 
		{
			// A false result means the connector or MBean connection could not be obtained, which
			// is reported as isResetDone false rather than thrown.
			boolean check=initConnection(data);
			if(check)
			{
				try
				{
					getAuthprovider();
					ObjectName userEditor= getUsereditor();
					// Passes the user and new password with an explicit two-String signature, as
					// JMX invoke requires to select the operation.
					connection.invoke(userEditor,"resetUserPassword",new Object[]{userName, newPassword},new String[]{"java.lang.String","java.lang.String"});
				}
				catch(Exception ce)
				{
					LOGGER.log(Level.SEVERE, "Password Reset for WebLogic Server failed "+ce);
					// This wrapper is caught again by the outer catch, so callers get a
					// RuntimeException nested inside another RuntimeException.
					throw new RuntimeException(ce);
				}	
				LOGGER.log(Level.FINEST, "Password Reset Success for WebLogic Server");
				resultData.put("isResetDone", true);
			}
			else
			{
				resultData.put("isResetDone",false);
			}
			return resultData;
		}
		catch (Exception exception) {
			LOGGER.log(Level.INFO, "exception occured while changing password for webLogic resType "+exception);
			throw new RuntimeException(exception);
		}
		finally
		{
			// Runs on success, on a false connection result and on every thrown path, so the
			// connector opened by initConnection is released.
			closeConnector();
		}
	}
	
		
	
	/**
	 * Returns true only when both the connector and its MBean server connection are obtained;
	 * connection errors return false, but a missing or mistyped JSON field is rethrown as a
	 * RuntimeException.
	 */
	public boolean initConnection(JSONObject data){
		JMXServiceURL serviceURL = null;
		try
		{
			Long portL = data.getLong("portL");
			String protocol = data.getString("protocol") ;        
		    String secureProtocol = data.getString("secureProtocol") ;        
		    String hostname = data.getString("hostname") ;         
		    String jndiroot = data.getString("jndiroot") ;         
		    String mserver = data.getString("mserver") ;   
		    
		    Integer portInteger = portL.intValue();

			HashMap<String, Object> connectionDetails = new HashMap<>();
			connectionDetails.put("java.naming.security.principal", data.getString("adminusername"));
			connectionDetails.put("java.naming.security.credentials", data.getString("password"));
			
			// The match is exact and case-sensitive; "SSL" selects secureProtocol and installs the
			// SSL socket factory for both the JNDI lookup and the RMI client, and any other value
			// uses the plain protocol.
			if("SSL".equals(data.getString("connectionType")))
			{
				// The URL path is jndiroot and mserver joined with no separator added, so "/a/"
				// plus "b" gives "/a/b".
				serviceURL = new JMXServiceURL(secureProtocol,hostname,portInteger, jndiroot+mserver);
				SslRMIClientSocketFactory clientSocket = new SslRMIClientSocketFactory();
				connectionDetails.put("com.sun.jndi.rmi.factory.socket",clientSocket);
				connectionDetails.put("jmx.remote.rmi.client.socket.factory",clientSocket);
			}
			else
			{
				serviceURL = new JMXServiceURL(protocol,hostname,portInteger, jndiroot+mserver);
			}

			// The provider package lets JMXConnectorFactory find the WebLogic protocol handler,
			// and the waiting timeout is set to 10000.
			connectionDetails.put("jmx.remote.protocol.provider.pkgs", "weblogic.management.remote");
			connectionDetails.put("jmx.remote.x.request.waiting.timeout", new Long(10000));
			try 
			{
				// If getMBeanServerConnection then fails, this connector is already stored, so
				// closeConnector can still close it.
				connector = JMXConnectorFactory.connect(serviceURL,connectionDetails);
			}
			catch(Exception ce) 
			{
				LOGGER.log(Level.INFO, "Exception occurred while creating connector in the WebLogic server "+ce);
				return false;		
			}
			try
			{
				connection = connector.getMBeanServerConnection();
				return true;
			}
			catch (Exception ce) 
			{
				LOGGER.log(Level.INFO, "Exception occurred while connecting to WebLogic server "+ce);
				return false;                   
			}
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.INFO, exception.getMessage());
			throw new RuntimeException(exception);
		}		
	}
	
	void getAuthprovider()
	{
		try
		{
			ObjectName service = null;
			ObjectName domainMBean = null;
			ObjectName securityConfiguration = null;
			ObjectName defaultRealm=null;
			// Kept in a field because getUsereditor calls getSubtypes on this MBean.
			mBeanTypeService = new ObjectName("com.bea:Name=MBeanTypeService,Type=weblogic.management.mbeanservers.MBeanTypeService");
			service = new ObjectName("com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
			// Each attribute holds the ObjectName of the next MBean, going from the domain
			// configuration to its security configuration, then the default realm, then that
			// realm's provider array.
			domainMBean = (ObjectName) connection.getAttribute(service, "DomainConfiguration");
			securityConfiguration = (ObjectName) connection.getAttribute(domainMBean,"SecurityConfiguration");
			defaultRealm = (ObjectName) connection.getAttribute(securityConfiguration,"DefaultRealm");
			atnProviders = (ObjectName[]) connection.getAttribute(defaultRealm,"AuthenticationProviders");
		}
		catch (Exception ce)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while getting Authprovider "+ce);
			throw new RuntimeException(ce);
		}

	}
	
	// Finds the first authentication provider whose interface is a subtype of UserEditorMBean
	ObjectName getUsereditor()
	{
		ObjectName userEditorProvider=null;	
		try 
		{
			ModelMBeanInfo info = null;
			// With an empty provider array the loop never runs and null is returned.
			for (ObjectName provider : atnProviders)
			{
				// Stops at the first match, so provider order in the realm decides which editor is
				// used.
				if (userEditorProvider != null) 
				{
					break;
				}
				info = (ModelMBeanInfo) connection.getMBeanInfo(provider);
				String className = (String) info.getMBeanDescriptor().getFieldValue("interfaceClassName");
				// Providers whose descriptor has no interfaceClassName are skipped.
				if (className == null) 
				{
					continue;
				}
				// The subtype list is fetched again for every provider checked.
				String[] beans = (String[]) connection.invoke(mBeanTypeService, "getSubtypes",new Object[] {"weblogic.management.security.authentication.UserEditorMBean" },new String[] { "java.lang.String" });
				for (String bean : beans) 
				{
					if (bean.equals(className)) 
					{
						
						userEditorProvider = provider;
						
					}
				}
			}
		}
		catch (Exception ce)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while getting Users from Server "+ce);
			throw new RuntimeException(ce);
		}
		
		return userEditorProvider;	
			
	}
	
	// Closes the connector that initConnection opened, if any, which releases its connection to the server.
	private void closeConnector()
	{
		try
		{
			// Errors while closing are only logged, and the field is not reset to null.
			if(connector != null)
			{
				connector.close();
			}
		}
		catch(Exception ce)
		{
			LOGGER.log(Level.INFO, "Exception occurred while closing the connector to the WebLogic server "+ce);
		}
	}
}
