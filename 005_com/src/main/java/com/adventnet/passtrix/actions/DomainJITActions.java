/*
 * Forwards a domain group operation to a native connector as a JSON string and returns the
 * connector's JSON reply. Only "data" and "operationName" are copied from the action data. For two
 * known operations one field of data is trimmed before serializing; any other operation name sends
 * data through untouched.
 */
package com.adventnet.passtrix.actions;

import com.calvodex.pam360.PamCppConnect;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DomainJITActions {

	private final JSONObject domainJITActionData;

	private static final Logger LOGGER = Logger.getLogger(DomainJITActions.class.getName());

	public static final String FETCHUSERGROUP= "group-listAllUserGroups";
    public static final String FETCHDOMAINGROUPINLOCALGROUP = "group-listDomainGroupsInWindowsLocalGroup";
    public static final String EXISTINGGROUP = "existingGroup";
    public static final String PRODUCTNAME = "productName";
	public static final String OPERATION_NAME = "operationName";
	public static final String DATA = "data";

	public DomainJITActions(final JSONObject domainJITActionData) {
		this.domainJITActionData = domainJITActionData;
	}

	public JSONObject executeNativeConnector() {
        
	    String operationType = domainJITActionData.getString(OPERATION_NAME);
		JSONObject object = new JSONObject();
		// data is reparsed from its string form, so the removals below change the copy and leave
		// domainJITActionData as it was.
		object.put(DATA, new JSONObject(domainJITActionData.get(DATA).toString()));
		object.put(OPERATION_NAME, domainJITActionData.get(OPERATION_NAME));
		if(FETCHUSERGROUP.equals(operationType)) {
	          // Listing all user groups drops "existingGroup" from the request, so
	          // {"existingGroup":"g","a":1} is sent as {"a":1}.
	          object.getJSONObject(DATA).remove(EXISTINGGROUP);
	    }else if(FETCHDOMAINGROUPINLOCALGROUP.equals(operationType)) {
	    	// Listing domain groups in a local group drops "productName" instead.
	    	object.getJSONObject(DATA).remove(PRODUCTNAME);
	    }
		String jsonString = object.toString();
		LOGGER.log(Level.INFO, "Domain JIT native code function started");
		jsonString = PamCppConnect.nativeConnector(jsonString);
		LOGGER.log(Level.INFO, "Domain JIT native code function completed");
		// The connector's reply must parse as a JSON object, or this constructor throws
		// JSONException to the caller.
		return new JSONObject(jsonString);
	}

}
