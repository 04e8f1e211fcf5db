/*
 * Base class for a session's output processor, which can also act as the main session that other
 * processors join to shadow it. Joined processors are kept in children, and send and showMessge
 * write to this processor's own output before forwarding to each child. Adding or removing a child
 * announces the join or exit over this processor's output and tells the shadowing plugin when one
 * is configured. An optional recorder is created by initSessionRecording and must exist before
 * startSessionRecording is called. close stops the recorder, closes every child and releases the
 * output, once only.
 */
package com.privitra.websocket.general;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.ShadowingInterface;
import com.privitra.recording.RecordingManager;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.handler.AbstractSessionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DataProcessor {

	private static final Logger logger = Logger
			.getLogger(DataProcessor.class.getName());


	public OutputInterface out;
	public ArrayList<DataProcessor> children = null;
	public boolean isText;

	public DataProcessor parent;
	public volatile int level;

	public static final int TYPE_MAIN = 0;
	public static final int TYPE_JOIN = 1;

	public int type = TYPE_MAIN;

	private DataProcessListener listener;
	public RecordingManager record;
	public SessionInformation sessionInfo;

	public volatile boolean recordingSound;

	private static final int RECRODING_SOUND = 2;
	private String recordingFile = null;

	/**
	 * Set by the first close so any later call returns at once.
	 */
	private boolean isClosed;

	public DataProcessor(OutputInterface output, boolean isText) {
		this.out = output;
		this.isText = isText;
	}

	public void setListener(DataProcessListener listener) {
		this.listener = listener;
	}

	public void initSessionRecording(Map<String, String> params) {
		try {
			// On IOException the error is only logged and record keeps its previous value, so
			// startSessionRecording, which needs a non-null record, must not rely on this call
			// having succeeded.
			record = new RecordingManager(params);
			recordingFile = record.filePath;
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	public void startSessionRecording(Map<String, String> params, int level) {
		this.level = level;
		// Sound is recorded only when bit 2 is set: level 3 gives true, level 1 gives false.
		recordingSound = (level & RECRODING_SOUND) != 0;
		// merge the given parameters into the recorder's parameters
		if (params != null) {
			// Keys in the given map override the recorder's own; when the recorder has no map, the
			// caller's map itself is adopted.
			if (record.params != null) {
				record.params.putAll(params);
			} else {
				record.params = params;
			}
		}
		record.start();
	}

	public String getRecordingFile() {
		// The path is read lazily from the recorder when it wasn't captured at init; null comes
		// back only when there is neither a path nor a recorder.
		if (recordingFile == null && record == null) {
			return null;
		} else if (recordingFile == null) {
			recordingFile = record.filePath;
		}
		return recordingFile;
	}
	
	public abstract void processMouseInput(int count, int x, int y);

	public OutputInterface getOutput() {
		return out;
	}

	public void send(String str) throws IOException {
		send(str, false);
	}

	/**
	 * justSelf skips only this processor's own output; every child is sent with justSelf false, so
	 * the whole tree below still gets the text.
	 */
	public void send(String str, boolean justSelf) throws IOException {
		if (out == null) {
			return;
		}
		if (!justSelf) {
			out.send(str);
		}

		if (children == null) {
			return;
		}
		// The walk runs backwards so removing the current child does not shift entries still to be
		// visited; an IndexOutOfBoundsException from a list that has shrunk meanwhile just skips
		// that slot.
		for (int i = children.size() - 1; i >= 0; i--) {
			try {
				children.get(i).send(str, false);
			} catch (IndexOutOfBoundsException e) {
				continue;
			} catch (Throwable e) {
				removeChild(children.get(i));
			}
		}
	}

	public void addChild(DataProcessor child) {
		if (children == null) {
			children = new ArrayList<DataProcessor>();
		}

		// The join notice goes out before the child is listed, so forwarded data only reaches it
		// afterwards; a failed notice is logged and the child is still added.
		child.parent = this;
		try {
			out.send(SessionCommand.ACTION_SYS_CMD
					+ SessionCommand.CMD_SESSION_JOIN
					+ AbstractSessionHandler.sessionInfoJson(child.sessionInfo, true));
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		if (child.listener != null) {
			child.listener.beforeConnect();
		}

		children.add(child);
		ManagerInterface manager = Config.getInstance().getPluginManager();
		if (manager != null) {
			ShadowingInterface shadow = manager.getShadowingPlugin();
			if (shadow != null) {
				shadow.onJoin(child.sessionInfo);
			}
		}
	}

	private final void sessionExit(SessionInformation sessionInfo) {
		if (out == null) {
			return;
		}
		try {
			out.send(SessionCommand.ACTION_SYS_CMD
					+ SessionCommand.CMD_SESSION_EXIT
					+ AbstractSessionHandler.sessionInfoJson(sessionInfo, true));
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	public void removeChild(DataProcessor child) {
		// A child that is not in the list produces no exit notice and no plugin callback.
		if (children == null || children.contains(child) == false) {
			return;
		}

		children.remove(child);
		sessionExit(child.sessionInfo);

		ManagerInterface manager = Config.getInstance().getPluginManager();
		if (manager != null) {
			ShadowingInterface shadow = manager.getShadowingPlugin();
			if (shadow != null) {
				shadow.onExit(child.sessionInfo);
			}
		}
	}

	public abstract void onReset(int w, int h, int bpp, int quality)
			throws IOException;

	public List<SessionInformation> getChildrenAndParent() {
		List<SessionInformation> sessions = getChildren();

		// getChildren builds a new list, so adding the main session here leaves children
		// untouched; the main session comes last.
		sessions.add(sessionInfo);
		return sessions;
	}

	public List<SessionInformation> getChildren() {
		ArrayList<SessionInformation> sessions = new ArrayList<SessionInformation>();
		if (children == null) {
			return sessions;
		}
		for (int i = children.size() - 1; i >= 0; i--) {
			try {
				sessions.add(children.get(i).sessionInfo);
			} catch (Throwable e) {
				continue;
			}
		}
		return sessions;
	}

	public boolean isShadowing() {
		if (children != null && children.size() > 0) {
			return true;
		}
		return false;
	}

	public void showMessge(int info, String msg) throws IOException {
		if (out == null) {
			return;
		}
		// The same message then goes to each child recursively, with the same removal rule as
		// send.
		out.sendMessage(new Message(2, info, msg));

		if (children == null) {
			return;
		}
		for (int i = children.size() - 1; i >= 0; i--) {
			try {
				children.get(i).showMessge(info, msg);
			} catch (IndexOutOfBoundsException e) {
				continue;
			} catch (Throwable e) {
				removeChild(children.get(i));
			}
		}
	}

	public void close() {
		/*
		 * This close method may be called more than once.
		 */
		if (isClosed) {
			return;
		}
		isClosed = true;
		// The listener runs first; a CacheEventHandler uses this to take its runner out of
		// RunnerPool.
		if (listener != null) {
			listener.onClose();
		}

		if (children != null) {
			for (int i = children.size() - 1; i >= 0; i--) {
				try {
					DataProcessor child = children.get(i);
					// Each child is told of the disconnect and closed; exceptions are swallowed so
					// one failing child doesn't stop the rest.
					child.showMessge(Information.INFO_DISCONNCT, null);
					child.close();
				} catch (Exception e) {
				}
			}
		}

		if (record != null) {
			RecordingManager recorder = record;
			// running is cleared and waiters on the recorder's lock are woken before finish, then
			// join blocks until the recorder thread ends.
			recorder.running = false;
			synchronized (recorder.lock) {
				recorder.lock.notifyAll();
			}
			recorder.finish();
			try {
				record.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			record = null;
		}

		// The output is closed last and nulled so that send and showMessge return early
		// afterwards.
		if (out != null) {
			out.close(null, null);
			out = null;
		}
	}
}
