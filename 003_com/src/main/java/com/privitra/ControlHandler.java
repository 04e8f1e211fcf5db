/*
 * Lets callers hand control to an RdpWebSocketHandler session, or take it back, without handling
 * IOException. Failures are logged at SEVERE through the handler's logger and then swallowed.
 */
package com.privitra;

import java.io.IOException;
import java.util.logging.Level;

public final class ControlHandler
{
	public RdpWebSocketHandler	session;

	public ControlHandler(RdpWebSocketHandler s)
	{
		session = s;
	}

	public final void giveControl()
	{
		try {
			session.giveControl();
		} catch (IOException e) {
			RdpWebSocketHandler.getLogger().log(Level.SEVERE, e.getMessage(), e);
		}
	}

	public final void takeBackControl()
	{
		try {
			session.takeBackControl();
		} catch (IOException e) {
			RdpWebSocketHandler.getLogger().log(Level.SEVERE, e.getMessage(), e);
		}
	}
}
