/*
 * Discovers a VMware host by logging in through its SDK URL and classifying the product line the
 * server reports. discoverVmwareResForAG walks the discovery profiles with the resolved host name
 * and retry count copied in, stopping at the first result whose status is true.
 * createVmWareInstance opens the connection with retries, and discoverVMWareResources turns the
 * about-info into result fields.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.utils.HelperUtil;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class VMWareResDiscoveryActions {

	private static final Logger LOGGER = Logger.getLogger(VMWareResDiscoveryActions.class.getName());

	public static JSONObject discoverVmwareResForAG(JSONObject discoverResourcesJSON) {
		JSONObject returnJSON = new JSONObject();

		for (Object object : discoverResourcesJSON.getJSONArray("discoveryProfiles")) {
			JSONObject objJson = (JSONObject)object;
			String ipAddress = LinuxPasswordActions.getHostNameForResourceDiscovery(discoverResourcesJSON);
			int retries = discoverResourcesJSON.optInt("retries", 0);
			if (!discoverResourcesJSON.has("hostName")) {
				discoverResourcesJSON.put("hostName", ipAddress);
			}
			objJson.put("hostName",ipAddress);
			objJson.put("retries",retries);
			returnJSON = discoverVMWareResources(objJson);
			if (returnJSON.optBoolean("status")) break;
		}
		return returnJSON;
	}

	/**
	 * A RemoteException other than InvalidLogin retries while i++ < retries, so retries 2 allows
	 * at most three attempts. A bad login, any other exception or exhausted retries returns null.
	 */
	private static ServiceInstance createVmWareInstance(JSONObject discoverResourcesJSON) {
		int retries = discoverResourcesJSON.getInt("retries");

		String port = discoverResourcesJSON.getString("port");
		
		String userName = discoverResourcesJSON.getString("username");
		String password = discoverResourcesJSON.getString("password");
		String ipAddress = discoverResourcesJSON.getString("hostName");

		ServiceInstance si = null;
		int i = 0;
		String url = "https://" + ipAddress + ":" + port + "/sdk";
		while (true) {
			try {
				si = new ServiceInstance(new URL(url), userName, password, true);
				break;
			} catch (RemoteException re) {
				if (re instanceof InvalidLogin) break;
				if (i++ < retries)
					continue;
			} catch (Exception ex) {
				LOGGER.log(Level.INFO,ex.getMessage());
				si = null;
			}
			break;
		}

		return si;
	}

	public static JSONObject discoverVMWareResources(JSONObject discoverResourcesJSON){
		JSONObject resultData = new JSONObject();
		String ipAddress = discoverResourcesJSON.optString("hostName");

		ServiceInstance si = createVmWareInstance(discoverResourcesJSON);
		if (si != null){
			String osType = "";
			// Any product line id other than gsx, esx or embeddedEsx falls through to
			// VirtualCenter.
			String productLineId = si.getAboutInfo().getProductLineId();
			if (productLineId.equals("gsx")) {
				osType = "VMware Server";//No I18N
			} 
			else if ("esx".equals(productLineId) || "embeddedEsx".equals(productLineId)){//No I18N
				osType = "VMware ESXi";//No I18N
			} 
			else {
				osType = "VMware VirtualCenter";//No I18N
			}

			String hostName = si.getAboutInfo().name;
			String desc="";

			if(hostName!=null && !"".equals(hostName)) {
				desc=hostName;
			}
			// A NullPointerException here skips the remaining puts, leaving no status; a missing
			// profileId key throws a JSONException that this catch does not handle.
			try {
				if("true".equals(System.getProperty("discovery.reverseDNS","true"))){//No I18N
					ipAddress=HelperUtil.reverseDns(ipAddress);
				}
				resultData.put("osType", osType);//No I18N
				resultData.put("desc", desc);//No I18N
				resultData.put("byteValue", 2);//No I18N
				resultData.put("fqdn", ipAddress);//No I18N
				resultData.put("status", true);
				resultData.put("profileId", discoverResourcesJSON.getString("profileId"));
				} catch (NullPointerException e) {
				LOGGER.log(Level.INFO,e.getMessage());
			}
		}
		// A null ServiceInstance yields an empty result, which the caller reads as status false.
		return resultData;
	}
}
