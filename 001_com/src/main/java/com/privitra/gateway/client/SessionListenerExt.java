package com.privitra.gateway.client;

/**
 * Told of a session's life: log-in, creation, close, and the events of joined sessions.
 */
public interface SessionListenerExt extends SessionListener {
	void onLoggedin(SessionInformation session);

	void onCreate(SessionInformation session);

	void onClose(SessionInformation session);

	void onGiveControl(SessionInformation session);

	void onJoinModeChange(int joinmode);

	void onTakeBackControl(SessionInformation session);

	void onRequestControl(SessionInformation session, SessionInformation controller);

	void onRequestJoin(SessionInformation session, SessionInformation newClient);

	void onJoinCloseModeChange(int closemode);

	void onRefuseControl(SessionInformation session);

	void onSessionPaused(SessionInformation session);
}
