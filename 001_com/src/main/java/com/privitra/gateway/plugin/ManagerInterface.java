package com.privitra.gateway.plugin;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.SessionWriterInterface;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserListInterface;

import net.renvatec.mcs.AbstractChannel;

/**
 * A gateway plug-in (the "plugin" setting names its class): it hands the gateway the plug-ins for
 * each part of its work; a getter that returns null leaves that part to the gateway.
 */
public interface ManagerInterface {

	/** Called once after loading, with the gateway's settings. */
	void initialize(Config config);

	/** The gateway's sessions, for plug-ins that look them up. */
	void setSessionManager(SessionWriterInterface manager);

	HandshakeInterface getHandshakePlugin();

	SessionInterface getSessionPlugin();

	UserListInterface getUsersPlugin();

	ServerListInterface getServersPlugin();

	RemoteAppInterface getRemoteAppPlugin();

	PlayerInterface getPlayerPlugin();

	ShadowingInterface getShadowingPlugin();

	/** Extra virtual channels for the RDP session with the given name. */
	AbstractChannel[] getChannels(String name);
}
