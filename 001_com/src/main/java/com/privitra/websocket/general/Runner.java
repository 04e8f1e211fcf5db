/*
 * Base thread for one remote display connection that also serves as its input target and shares
 * the connection with joined viewer sessions. The DataProcessor in processor is the hub: its
 * parent is the main session and its children are shadow sessions. The control, pause, join and
 * close methods here all walk the processor's child lists and call SessionInformation operations
 * on the matches. Subclasses supply the protocol side: ping, refresh, reconnect, scancodes and
 * keyboard sync. setSessionId only stores and logs the id, and exit closes the processor when one
 * is set.
 */
package com.privitra.websocket.general;

import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.InputInterface;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.websocket.Message;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.AccessException;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Runner<T extends AbstractSessionHandler> extends Thread implements InputInterface
{
	public static final Logger logger = Logger.getLogger(Runner.class.getName());
	protected String sessionId;
	protected String tag;
	/**
	 * Shared hub for the main session and its shadow sessions; the session-management methods
	 * below dereference it directly, while exit checks it for null first.
	 */
	protected DataProcessor<AbstractSessionHandler> processor;
	public int timeout;
	/**
	 * Join settings are only stored here; both getters return 0 until a setter runs.
	 */
	private int joineMode = 0;
	private int joinCloseMode = 0;
	public int cachePolicy;
	public String cacheId;
	public long startTime;

	public Runner(DataProcessor<AbstractSessionHandler> processor)
	{
		this.processor = processor;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
		if (logger.isLoggable(Level.FINE))
		{
			logger.fine(new StringBuilder("Start Runner, id:").append(getId()).append(" session:").append(sessionId)
					.toString());
		}
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public void setDataProcessor(DataProcessor<AbstractSessionHandler> processor)
	{
		this.processor = processor;
	}

	public void exit()
	{
		if (logger.isLoggable(Level.FINE))
		{
			logger.fine(new StringBuilder("Stop Runner, id:").append(getId()).append(" session:").append(sessionId)
					.toString());
		}
		if (processor != null)
		{
			processor.close();
		}
	}

	/**
	 * Falls back to toString() when the message is null or empty, so an exception built with no
	 * message still yields at least its class name.
	 */
	protected final static String getErrMsg(Throwable e)
	{
		String m = e.getMessage();
		if (m == null || m.length() <= 0)
		{
			m = e.toString();
		}
		return m;
	}

	/**
	 * Send ping and returns true if the server received the ping.
	 * 
	 * @throws IOException
	 */
	public abstract boolean ping() throws IOException;

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract void refresh(int width, int height, int quality, int compress) throws IOException;

	public abstract void reconnect(int width, int height);

	public DataProcessor<AbstractSessionHandler> getDataProcessor()
	{
		return processor;
	}

	public abstract int getReconnectDelay();

	/**
	 * Shadow sessions are added to and removed from the processor's child list, which the lookups
	 * below then search.
	 */
	public void addShadowProcessor(AbstractSessionHandler handler)
	{
		processor.addChild(handler);
	}

	public void removeShadowProcessor(AbstractSessionHandler handler)
	{
		processor.removeChild(handler);
	}

	public boolean hasShadowProcessor(AbstractSessionHandler handler)
	{
		return processor.hasMore(handler);
	}

	/**
	 * Joined sessions are a separate list from all children: pauseSession with id 0 and
	 * closeSession with id <= 0 act on the joined list, while lookups by id search every child.
	 */
	public List<SessionInformation> getJoinedSessions()
	{
		return processor.getJoinedChildren();
	}

	public List<SessionInformation> getAllSessions()
	{
		return processor.getChildren();
	}

	public void giveControlToAll() throws IOException
	{
		for (SessionInformation s : processor.getChildren())
		{
			s.giveControl();
		}
	}

	public int getJoinMode()
	{
		return joineMode;
	}

	public void setJoinMode(int mode) throws IOException, AccessException
	{
		joineMode = mode;
	}

	public int getJoinCloseMode()
	{
		return joinCloseMode;
	}

	public void setJoinCloseMode(int mode)
	{
		joinCloseMode = mode;
	}

	
	/**
	 * Returns the first child that reports having control, or null when none does.
	 */
	public SessionInformation getSessionInControl()
	{
		for (SessionInformation s : processor.getChildren())
		{
			if (s.hasControl())
			{
				return s;
			}
		}
		return null;
	}

	public SessionInformation getSessionById(int id)
	{
		for (SessionInformation s : processor.getChildren())
		{
			if (s.getNumericId() == id)
			{
				return s;
			}
		}
		return null;
	}

	public SessionInformation getMainSession()
	{
		return processor.getParent();
	}

	/**
	 * With revokeAll the loop visits every child and each non-matching child loses control;
	 * without it the loop stops at the first match and leaves the others alone. Example: children
	 * 1, 2, 3 and giveControl(2, true) takes control back from 1 and 3 and gives it to 2.
	 */
	public void giveControl(int id, boolean revokeAll) throws IOException
	{
		for (SessionInformation s : processor.getChildren())
		{
			int nid = s.getNumericId();
			if (nid == id)
			{
				s.giveControl();
				if (!revokeAll)
				{
					break;
				}
			}
			else
			{
				if (revokeAll)
				{
					s.takeBackControl();
				}
			}
		}
	}

	/**
	 * Looks the id up through ClientManager rather than among this runner's children, so any
	 * session it knows can be reached; an unknown id does nothing.
	 */
	public void allowJoin(int id, boolean allow) throws Exception
	{
		SessionInformation s;
		if ((s = ClientManager.getInstance().getSessionInfo(id)) != null)
		{
			s.allowJoin(allow);
		}
	}

	public void refuseControl(int id) throws IOException
	{
		SessionInformation s;
		if ((s = getSessionById(id)) == null)
		{
			return;
		}
		s.refuseControl();
	}

	public void pauseSession(int id, boolean pause) throws IOException
	{
		// Id 0 means every joined session; each child's failure is logged so that the remaining
		// children are still paused or resumed.
		if (id == 0)
		{
			List<SessionInformation> childrens = getJoinedSessions();
			for (int i = 0, n = childrens.size(); i < n; i++)
			{
				SessionInformation child = childrens.get(i);
				try
				{
					child.pauseSession(pause);
				}
				catch (Throwable t)
				{
					logger.log(Level.SEVERE, t.getMessage(), t);
				}
			}
			return;
		}
		SessionInformation s;
		if ((s = getSessionById(id)) == null)
		{
			return;
		}
		s.pauseSession(pause);
	}

	/**
	 * A positive id closes one child and zero or a negative id closes all joined sessions. Each
	 * session gets a disconnect notice first, and an IOException from that notice is ignored so
	 * termination still happens.
	 */
	public void closeSession(int id)
	{
		Message message = new Message(Message.TYPE_ERROR, Information.INFO_DISCONNCT, null);
		if (id > 0)
		{
			SessionInformation s;
			if ((s = getSessionById(id)) == null)
			{
				return;
			}
			try
			{
				((AbstractSessionHandler) s).showMessage(message);
			}
			catch (IOException e)
			{
			}
			ClientManager.getInstance().terminateSession(s.getSessionId());
		}
		else
		{
			List<SessionInformation> childrens = getJoinedSessions();
			// Walking from the end keeps the indices not yet visited valid even if terminating a
			// session removes it from this list.
			for (int i = childrens.size() - 1; i >= 0; i--)
			{
				try
				{
					((AbstractSessionHandler) childrens.get(i)).showMessage(message);
				}
				catch (IOException e)
				{
				}
				ClientManager.getInstance()
						.terminateSession(childrens.get(i).getSessionId());
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.privitra.gateway.client.InputInterface#sendScancode(int, int)
	 */
	public void sendScancode(int code, int state)
	{
		// Two-argument form required by InputInterface; it forwards with flags 0.
		sendScancode(code, state, 0);
	}

	public abstract void sendScancode(int code, int state, int flags);

	public abstract void syncKeyboard(int state, int kls);

	public abstract void keepAlive();

	public abstract SessionConfig getConfig();

	public abstract void suppressOutput(boolean allow, int left, int top, int right, int bottom);

	public abstract void disableClipboard();
	
	public abstract boolean isConnected();
}
