/*
 * Discovers a device over SNMP by requesting five fixed OID values and returning the answer as a
 * JSON result. discoverSnmpResForAG tries each discovery profile in turn, with the resolved host
 * name and retry count copied in, and stops at the first result whose status is true.
 * discoverSNMPResources builds a fresh SnmpTarget through createSnmpTargetInstance for every
 * attempt and releases it after the request.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.utils.HelperUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SnmpResourceDiscoveryActions {

	private static final Logger LOGGER = Logger.getLogger(SnmpResourceDiscoveryActions.class.getName());

	/**
	 * Returns the last profile's result: an empty JSONObject when the list is empty or the last
	 * profile got no answer. A RuntimeException from one profile stops the loop and propagates.
	 */
	public static JSONObject discoverSnmpResForAG(JSONObject discoverResourcesJSON) throws SQLException, ClassNotFoundException, InterruptedException {
		JSONObject returnJSON = new JSONObject();

		for (Object object : discoverResourcesJSON.getJSONArray("discoveryProfiles")) {
			JSONObject objJson = (JSONObject)object;
			String ipAddress = LinuxPasswordActions.getHostNameForResourceDiscovery(discoverResourcesJSON);
			int retries = discoverResourcesJSON.optInt("retries", 0);
			// The host is stored on the top-level JSON only when it lacks hostName, and is copied
			// into every profile because the methods below read it from the profile.
			if (!discoverResourcesJSON.has("hostName")) {
				discoverResourcesJSON.put("hostName", ipAddress);
			}
			objJson.put("hostName",ipAddress);
			objJson.put("retries",retries);
			returnJSON = discoverSNMPResources(objJson);
			if (returnJSON.optBoolean("status", false)) {
				break;
			}
		}
		return returnJSON;
	}

	/*
	 * This method is used to discover SNMP Resources
	 */
	public static JSONObject discoverSNMPResources(JSONObject discoverResourceJSON){

		JSONObject resultData = new JSONObject();
		try
		{		
			Long retries = discoverResourceJSON.getLong("retries");
			String ipAddress = discoverResourceJSON.getString("hostName");
			Long profileId = discoverResourceJSON.optLong("profileId",0); //Set default value as 0

			SnmpTarget snmp=null ;
			SnmpVarBind[] varbinds = null;	
			// The answer is read by position, so indexes 0, 1 and 3 below depend on this order and
			// on all five bindings coming back.
			SnmpOID l_oids[] = new SnmpOID[5];
			l_oids[0] = new SnmpOID("1.1.0");
			l_oids[1] = new SnmpOID("1.2.0");
			l_oids[2] = new SnmpOID("1.4.0");
			l_oids[3] = new SnmpOID("1.5.0");
			l_oids[4] = new SnmpOID("1.6.0");
			LOGGER.log(Level.FINEST, "Before calling createSnmpTarget()");
			snmp =  createSnmpTargetInstance(discoverResourceJSON); 
			snmp.setSnmpOIDList(l_oids);
			LOGGER.log(Level.FINEST, "After calling createSnmpTarget()");
			varbinds = snmp.snmpGetVariableBindings();
			snmp.releaseResources();
				
			// Retry only when a profile id is given
			if(profileId > 0) {
				// Each retry uses a new target after a 5 ms pause and stops once bindings arrive;
				// with retries 2 and profileId 7 at most three requests are made, while the
				// default profileId 0 allows only one.
				for(int i=0; i<retries && varbinds == null; i++) {
					 Thread.sleep(5);
					 LOGGER.log(Level.FINEST, "Before calling createSnmpTarget() retry no : "+ (i + 1));
					 snmp =  createSnmpTargetInstance(discoverResourceJSON); 
					 snmp.setSnmpOIDList(l_oids);
					 LOGGER.log(Level.FINEST, "After calling createSnmpTarget()");
					 varbinds = snmp.snmpGetVariableBindings();
					 snmp.releaseResources();
				 }
			}
			
			LOGGER.log(Level.FINEST,"After getting variable bindings");
		
			// Without bindings the result has no status key, which discoverSnmpResForAG reads as
			// false before moving to the next profile.
			if(varbinds == null)
			{	
				return resultData;
			}
			 
			String resourceInfo = varbinds[0].getVariable().toString();
			String oId = varbinds[1].getVariable().toString();
			String hostName = varbinds[3].getVariable().toString();
			LOGGER.log(Level.FINEST,"varbinds[0].getVariable() : " + resourceInfo);  
			LOGGER.log(Level.FINEST,"varbinds[1].getVariable() : " + oId); 
			LOGGER.log(Level.FINEST,"varbinds[2].getVariable() : " + varbinds[2].getVariable());
			LOGGER.log(Level.FINEST,"varbinds[3].getVariable() : " + varbinds[3].getVariable());
			LOGGER.log(Level.FINEST,"varbinds[4].getVariable() : " + varbinds[4].getVariable());
			String desc="";

			if(hostName!=null && !"".equals(hostName))
			{
				desc=hostName;
			}
			try {
				// Reverse lookup runs unless the discovery.reverseDNS property is set to something
				// other than "true"; a NullPointerException from it leaves the unresolved address
				// in place.
				if("true".equals(System.getProperty("discovery.reverseDNS","true"))){    //No I18N
					ipAddress=HelperUtil.reverseDns(ipAddress);
				}
			} catch (NullPointerException e) {
				LOGGER.log(Level.INFO,e.getMessage());
			}

			resultData.put("oId", oId);
			resultData.put("resourceInfo", resourceInfo);
			resultData.put("desc", desc);
			resultData.put("ipAddress", ipAddress);
			resultData.put("varbinds", varbinds);
			resultData.put("status", true);
			resultData.put("profileId", profileId);

			return resultData;
		}
		catch(Exception exception){
			LOGGER.log(Level.SEVERE,"Exception in snmp resource discovery ",exception);
			throw new RuntimeException();
		}
	}

	/**
	 * Library retries are set to 0, and retrying is done by the caller's loop. The config version
	 * maps to the library's numbering: 2 becomes 1, 3 stays 3, and any other value becomes 0,
	 * using community strings as for version 2.
	 */
	public static SnmpTarget createSnmpTargetInstance(JSONObject discoverResourceJSON) throws SQLException, ClassNotFoundException {		
		SnmpTarget snmp=new SnmpTarget();
		
		Long port = discoverResourceJSON.getLong("port");
		int version = discoverResourceJSON.getInt("version");
		String ipAddress = discoverResourceJSON.getString("hostName");
		Long timeOut = discoverResourceJSON.getLong("timeOut");
		
		snmp.setTargetHost(ipAddress);
		snmp.setTargetPort(port.intValue());
		snmp.setTimeout(timeOut.intValue());
		snmp.setRetries(0);
		
		if(version == 2){   //snmp v2
	        String readCommunity=discoverResourceJSON.getString("readCommunity");
	        String writeCommunity=discoverResourceJSON.getString("writeCommunity");
	        snmp.setCommunity(readCommunity);
	        if(writeCommunity!=null && writeCommunity.length()>0)
	        {
	        	snmp.setWriteCommunity(writeCommunity);
	        }
			snmp.setSnmpVersion(1); 
		}else if(version == 3){   //snmp v3
			// Every v3 credential and database key is read with getString, so any missing key
			// throws a JSONException before the target is configured.
			String contextName = discoverResourceJSON.getString("contextName");
			String authPassword = discoverResourceJSON.getString("authPassword");
			String privPassword = discoverResourceJSON.getString("privPassword");
			String securityLevel = discoverResourceJSON.getString("securityLevel");
			
			// The key named password is the JDBC password passed to initJdbcParams, separate from
			// the auth and privacy passwords.
			String password = discoverResourceJSON.getString("password");
			Long authProtocol = discoverResourceJSON.getLong("authProtocol");
			Long privProtocol = discoverResourceJSON.getLong("privProtocol");
			String userName = discoverResourceJSON.getString("userName");
			String driverName = discoverResourceJSON.getString("driverName");
			String url = discoverResourceJSON.getString("url");
			String dbUsername = discoverResourceJSON.getString("dbUsername");
			
	        if(contextName != null && contextName.length()>0)
	        {
	        	snmp.setContextName(contextName);
	        }	        
	        snmp.setAuthProtocol(authProtocol.intValue());       
	        if(authPassword != null && authPassword.length() > 0)
	        {
	        	snmp.setAuthPassword(authPassword);
	        }       
	        snmp.setPrivProtocol(privProtocol.intValue());      
	        if(privPassword!=null && privPassword.length()>0)
	        {
	        	snmp.setPrivPassword(privPassword);
	        }
	        snmp.setPrincipal(userName);
			snmp.setSnmpVersion(3);
			snmp.setV3DatabaseFlag(true); 
			// securityLevel arrives as text and must parse as a byte, or a NumberFormatException
			// is thrown.
			snmp.setSecurityLevel(Byte.parseByte(securityLevel));
			// The JDBC parameters are set, with the v3 database flag already on, before
			// create_v3_tables is called on the same target.
			snmp.initJdbcParams(driverName, url, dbUsername, password);      
			snmp.create_v3_tables();
			LOGGER.info("Dummy printed in order to add a little delay to wait for snmp target creation. If not for this print, then for some customers, the discovery will fail.");
		}
		else {  // snmp v1
			String readCommunity=discoverResourceJSON.getString("readCommunity");
			String writeCommunity=discoverResourceJSON.getString("writeCommunity");
			snmp.setCommunity(readCommunity);			
			if(writeCommunity!=null && writeCommunity.length()>0)
			{
				snmp.setWriteCommunity(writeCommunity);
			}
			snmp.setSnmpVersion(0); 		
		}
		return snmp;
	}
}
