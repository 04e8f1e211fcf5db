/*
 * Base thread for one remote session connection, holding the main DataProcessor and its output.
 * Shadow viewers come in through addShadowProcessor: they are attached at once when no reconnect
 * delay applies and nothing is pending, or else queued in pool until a TimeoutTimer fires. When
 * the timer fires, the connection is reconnected at its current size and every queued processor
 * becomes a child of the main processor. Control, pause and close operations find sessions among
 * the main processor's children and its own session. Subclasses supply size, reconnect,
 * keep-alive, exit and config.
 */
package com.privitra.websocket.general;

import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.InputInterface;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.tools.TimeoutCallbackInterface;
import com.privitra.tools.TimeoutTimer;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.handler.AbstractSessionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Runner extends Thread implements InputInterface,
		TimeoutCallbackInterface {

	public DataProcessor processor;
	public OutputInterface outInterface;
	public String sessionId;
	public String cacheId;

	/**
	 * startTime, timeout and cachePolicy are filled in by RunnerPool.push; the pool checker
	 * compares the age against timeout in whole minutes.
	 */
	public long startTime;
	public int timeout;
	public int cachePolicy;

	private ArrayList<DataProcessor> pool = new ArrayList<DataProcessor>();
	private TimeoutTimer timer;

	public Runner(DataProcessor processor, OutputInterface outInterface) {
		this.processor = processor;
		this.outInterface = outInterface;
	}

	public void setDataProcessor(DataProcessor processor) {
		this.processor = processor;
	}

	public void setClientInterface(OutputInterface outInterface) {
		this.outInterface = outInterface;
	}

	public abstract void exit();

	/**
	 * Falls back to toString when the message is null or empty, so callers get text that at least
	 * names the exception class.
	 */
	public static final String getErrMsg(Throwable e) {
		String msg = e.getMessage();
		if (msg == null || msg.length() <= 0) {
			msg = e.toString();
		}

		return msg;
	}

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract void refresh();

	public abstract void reconnect(int width, int height);

	public DataProcessor getDataProcessor() {
		return processor;
	}

	public abstract int getReconnectDelay();

	public synchronized void addShadowProcessor(DataProcessor processor) {
		synchronized (this.pool) {
			int delay = getReconnectDelay();
			// A direct join needs no configured delay, no timer pending and an empty queue;
			// otherwise the processor is queued so it joins after those already waiting.
			boolean isDirectlyJoin = delay <= 0
					&& (timer == null || !timer.isRunning()) && pool.size() == 0;

			if (isDirectlyJoin) {
				reconnect(getWidth(), getHeight());
				this.processor.addChild(processor);
				return;
			}

			pool.add(processor);

			// A running timer is reset to 3000 rather than replaced, so joins that arrive close
			// together share one reconnect.
			if (timer != null && timer.isRunning()) {
				timer.reset(3000);
			} else {
				timer = new TimeoutTimer(delay, this,false);
				timer.start();
			}
		}
	}

	public synchronized void removeShadowProcessor(DataProcessor processor) {
		this.processor.removeChild(processor);

	}

	@Override
	public synchronized void tiemeoutFired() {
		synchronized (pool) {
			reconnect(getWidth(), getHeight());

			for (DataProcessor dp : pool) {
				this.processor.addChild(dp);
			}
			pool.clear();
		}
	}

	public List<SessionInformation> getJoinedSessions() {
		return processor.getChildren();
	}

	public void giveControlToAll() throws IOException {
		processor.sessionInfo.giveControl();
		List<SessionInformation> children = processor.getChildren();
		for (SessionInformation sess : children) {
			sess.giveControl();
		}

	}

	public abstract void syncKeyboard(int keys);

	public int getJoinMode() {
		return processor.sessionInfo.getJoinMode();
	}

	/**
	 * Children are checked before the main session, which getChildrenAndParent puts last; null
	 * when no session has control.
	 */
	public SessionInformation getSessionInControl() {
		Iterator<SessionInformation> iter = processor.getChildrenAndParent()
				.iterator();

		while (iter.hasNext()) {
			SessionInformation sess = iter.next();
			if (sess.hasControl()) {
				return sess;
			}
		}
		return null;
	}

	private SessionInformation getSessionById(int id) {
		Iterator<SessionInformation> iter = processor.getChildrenAndParent()
				.iterator();

		while (iter.hasNext()) {
			SessionInformation sess = iter.next();
			if (sess.getNumericId() == id) {
				return sess;
			}
		}
		return null;
	}

	public SessionInformation getMainSession() {
		return processor.sessionInfo;
	}

	/**
	 * With takeBackOthers false the loop stops at the first matching id and others keep their
	 * state; with true every other session loses control and the loop continues past the match.
	 */
	public void giveControl(int id, boolean takeBackOthers) throws IOException {
		List<SessionInformation> allSessions = processor
				.getChildrenAndParent();
		for (SessionInformation sess : allSessions) {

			if (sess.getNumericId() == id) {
				sess.giveControl();
				if (!takeBackOthers) {
					return;
				}
			} else {
				if (takeBackOthers) {
					sess.takeBackControl();
				}
			}
		}
	}

	public void allowJoin(int id, boolean isAllow) throws Exception {
		// The id is looked up in ClientManager, not among joined sessions, so it need not belong
		// to a joined session; an unknown id is ignored.
		SessionInformation sess = ClientManager.getInstance()
				.getSessionInfo(id);

		if (sess == null) {
			return;
		}
		sess.allowJoin(isAllow);
	}

	public void refuseControl(int id) throws IOException {
		SessionInformation sess = getSessionById(id);
		if (sess == null) {
			return;
		}
		sess.refuseControl();
	}

	public void pauseSession(int sessionId, boolean isPause) throws IOException {
		SessionInformation info = getSessionById(sessionId);

		if (info == null) {
			return;
		}
		info.pauseSession(isPause);
	}

	public void closeSession(int sessionId) {
		Message msg = new Message(2, Information.INFO_DISCONNCT, null);
		// A positive id closes just that session; zero or negative closes every joined session but
		// leaves the main session open.
		if (sessionId > 0) {
			SessionInformation info = getSessionById(sessionId);

			if (info == null) {
				return;
			}

			// The cast needs the session to be an AbstractSessionHandler; a failed message is
			// ignored so termination still happens.
			try {
				((AbstractSessionHandler) info).showMessage(msg);
			} catch (IOException e) {
			}
			ClientManager.getInstance().terminateSession(
					info.getSessionId());
			return;

		}
		List<SessionInformation> children = getJoinedSessions();
		for (int i = children.size() - 1; i >= 0; i--) {
			try {
				((AbstractSessionHandler) children.get(i)).showMessage(msg);
			} catch (IOException e1) {
			}
			ClientManager.getInstance().terminateSession(
					children.get(i).getSessionId());
		}
	}

	public abstract void keepAlive();

	public abstract SessionConfig getConfig();
}
