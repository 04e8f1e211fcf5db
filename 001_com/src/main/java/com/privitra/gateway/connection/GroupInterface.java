package com.privitra.gateway.connection;

/**
 * A group of servers from which a server assignment handler picks the server(s) for a user.
 */
public interface GroupInterface {

	/**
	 * Set the name of the server assignment handler (SERVERASSIGNMENT_RANDOM, ..._WEIGHT, ..._REUSE).
	 */
	public void setServerAssignmentHandler(String serverAssignmentHandler);

	/**
	 * @return the id, or comma separated ids, of the server(s) chosen for the user.
	 */
	public String getServerIDsFromGroup(String userEmail);
}
