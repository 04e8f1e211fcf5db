/*
 * Session listener that reacts only to a session closing: it asks the JoinManager to remove the
 * symlink path it was built with. Every other callback does nothing.
 */
package com.privitra;

import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionListenerExt;
import com.privitra.websocket.handler.JoinManager;

public final class SymlinkCloseListener implements SessionListenerExt {
	
	private JoinManager joinManager;
	
	private String symlinkPath;

	/**
	 * Both values are held for onClose, which uses them when the session ends.
	 */
	public SymlinkCloseListener(JoinManager joinManager,String symlinkPath) {
		this.joinManager=joinManager;
		this.symlinkPath=symlinkPath;
	}

	@Override
	public void onClientDisconnected(SessionInformation session) {
		
	}

	@Override
	public void onLoggedin(SessionInformation session) {
		
	}

	@Override
	public void onCreate(SessionInformation session) {
		
	}

	/**
	 * Removes this listener's symlink path through the JoinManager once the session closes.
	 */
	@Override
	public void onClose(SessionInformation session) {
		this.joinManager.removeSymlink(symlinkPath);
	}

	@Override
	public void onGiveControl(SessionInformation session) {
		
	}

	@Override
	public void onJoinModeChange(int joinmode) {
		
	}

	@Override
	public void onTakeBackControl(SessionInformation session) {
		
	}

	@Override
	public void onRequestControl(SessionInformation session, SessionInformation controller) {
		
	}

	@Override
	public void onRequestJoin(SessionInformation session, SessionInformation newClient) {
		
	}

	@Override
	public void onJoinCloseModeChange(int closemode) {
		
	}

	@Override
	public void onRefuseControl(SessionInformation session) {
		
	}

	@Override
	public void onSessionPaused(SessionInformation session) {
		
	}

}
