/*
 * Keeps a process-wide registry that pairs each session id with two Netty channels, a session
 * channel and a spark channel, in separate concurrent maps. The listeners use it to find the peer
 * channel that frames are forwarded to. Adding under an existing id replaces the previous channel
 * without closing it, while the remove methods both drop the entry and close the channel if it is
 * still open.
 */
package com.calvodex.appgateway.server.components.connection.primary.listener;

import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentHashMap;

public class SocketListenerManager {

    public static final SocketListenerManager INSTANCE = new SocketListenerManager();
    private final ConcurrentHashMap<String, Channel> sessionChannelMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Channel> sparkChannelMap = new ConcurrentHashMap<>();
    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(SocketListenerManager.class.getName());

    public static SocketListenerManager getInstance() {
        return INSTANCE;
    }

    public void addSessionChannel(String sessionId, Channel channel) {
        sessionChannelMap.put(sessionId, channel);
    }

    public void addSparkChannel(String sessionId, Channel channel) {
        sparkChannelMap.put(sessionId, channel);
    }

    public Channel getSessionChannel(String sessionId) {
        return sessionChannelMap.get(sessionId);
    }

    public Channel getSparkChannel(String sessionId) {
        return sparkChannelMap.get(sessionId);
    }

    /**
     * The entry is removed before close is called, so handlers fired by the close already see it
     * gone; removing an unknown id does nothing.
     */
    public void removeSessionChannel(String sessionId) {
        Channel sessionChannel = sessionChannelMap.remove(sessionId);
        if (sessionChannel != null && sessionChannel.isOpen()) {
            sessionChannel.close();
        }
    }

    public void removeSparkChannel(String sessionId) {
        Channel sparkChannel = sparkChannelMap.remove(sessionId);
        if (sparkChannel != null && sparkChannel.isOpen()) {
            sparkChannel.close();
        }
    }

    /**
     * The spark entry goes first, so a session listener whose channel closes here finds no spark
     * channel and does not try to reconnect.
     */
    public void removeAllChannelsForSession(String sessionId) {
        removeSparkChannel(sessionId);
        removeSessionChannel(sessionId);
    }

}
