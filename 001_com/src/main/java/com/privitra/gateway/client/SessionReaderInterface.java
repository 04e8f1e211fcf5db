/*
 * Gives read access to live sessions by string or numeric id, plus their id sets, connection count
 * and license usage.
 */
package com.privitra.gateway.client;

import java.util.Set;

public interface SessionReaderInterface {
	public Set<String> getSessionIds();
	public SessionInformation getSessionInfo(String sessionId);
	public SessionInformation getSessionInfo(int numericId);
	public Set<Integer> getNumericIds();
	public String getSessionIdByNumericId(int id);
	public int getTotalClients();
	public int getLicenseUsed();
}
