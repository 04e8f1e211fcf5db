/*
 * Changes or verifies the passwords of local accounts on an ESXi host through the vim25 web
 * services API. verifyRemotePassword logs in with "loginName"/"password" and reports whether the
 * login worked. isDeviceAvailable reuses it with isConn set, so a rejected login still counts as
 * reachable. changeRemotePassword logs in with "userName"/"password" and sets "accountName" to
 * "accountPassword" through the host's local account manager. Both act only when "protocol" is
 * "api"; any other value returns false without contacting the host.
 */
package com.adventnet.passtrix.actions;

import com.vmware.vim25.HostAccountSpec;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.mo.HostLocalAccountManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EsxiPasswordActions {
	
    private static final Logger LOGGER = Logger.getLogger(EsxiPasswordActions.class.getName());
    
    private final JSONObject esxiPasswordActionData;
    
    public EsxiPasswordActions(final JSONObject esxiPasswordActionData){
    	this.esxiPasswordActionData = esxiPasswordActionData;
    }
	
	public boolean changePassword() {
			
		return changeRemotePassword(this.esxiPasswordActionData);
	}
	
	public int verifyPassword() {
		// 1 when the stored password logs in, 2 when the login is rejected.
		return verifyRemotePassword(this.esxiPasswordActionData, false) ? 1 : 2;
	}
	
	public static boolean isDeviceAvailable(JSONObject json) {
		return verifyRemotePassword(json, true);
	}
	
	
	public static boolean verifyRemotePassword(JSONObject json, boolean isConn)
	{
		String protocol = json.getString("protocol");
		String url = json.getString("url");
		String loginName = json.getString("loginName");
		String password = json.getString("password");
		ServiceInstance si = null;
		boolean isAccountSync = false;
		if("api".equals(protocol))
		{
			try
			{
				 si = new ServiceInstance(new URL(url), loginName, password, true);
				 // Reaching this line means the login succeeded; the session is then logged out,
				 // because only the outcome of the login matters.
				 isAccountSync = true;
				 si.getServerConnection().logout();
			}
			catch(InvalidLogin loginEx)
			{
				// For a reachability check, a rejected login still shows the host answered, so it
				// counts as available; for a password check it means out of sync.
				if(isConn) {
                    isAccountSync = true;
				}
				else {
                    isAccountSync = false;		
				}
				LOGGER.log(Level.INFO, "DataObject : {0}" + loginEx.getMessage());
			}
			catch(NoPermission noPerEx)
			{
				isAccountSync = true;
		       	LOGGER.log(Level.SEVERE, "DataObject : {0}" + noPerEx.getMessage());
				// Missing permission is rethrown for both kinds of check rather than reported as a
				// status.
				throw new RuntimeException(noPerEx);
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.SEVERE, "DataObject : {0}" + ex.getMessage());   
				throw new RuntimeException(ex);
			}
		}
		return isAccountSync;
	}
	
	public static boolean changeRemotePassword(JSONObject json)
	{
		String protocol = json.getString("protocol");
		String url = json.getString("url");
		String username = json.getString("userName");
		String password = json.getString("password");
		String accountName = json.getString("accountName");
		String accountPassword = json.getString("accountPassword");
		ServiceInstance si = null;
		boolean isResetDone = false;
		if("api".equals(protocol))
		{
			try
			{
				 si = new ServiceInstance(new URL(url), username, password, true);
				 HostLocalAccountManager hLocalAccMgr = si.getAccountManager();
				 // The spec names the account by id and carries only the new password for
				 // updateUser.
				 HostAccountSpec hlSpec = new HostAccountSpec();
				 hlSpec.id = accountName;
				 hlSpec.password = accountPassword;
				 hLocalAccMgr.updateUser(hlSpec);
				 isResetDone = true;
			}
			catch(InvalidLogin loginEx)
			{
				// Both failures rethrow only the message, so the original exception type and stack
				// do not reach the caller.
				throw new RuntimeException(loginEx.getMessage());
			}
			catch(Exception ex)
			{
				throw new RuntimeException(ex.getMessage());
			}
		}
		return isResetDone;
	}
	
}
