/*
 * Relays WebSocket frames from a per-session client connection to the spark channel registered
 * under the same id in SocketListenerManager, once the client handshake is done. The first inbound
 * message must be the handshake's FullHttpResponse, and finishing it counts down the latch a
 * caller waits on. After that, data frames are forwarded and a close frame drops the session
 * channel. When this channel goes inactive, it either asks AtSocketClient to reconnect while the
 * spark side is still active or removes both channels for the session.
 */
package com.calvodex.appgateway.server.components.connection.primary.listener;

import com.calvodex.appgateway.server.components.connection.primary.wmsnioclient.AtSocketClient;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.util.concurrent.CountDownLatch;

public class SessionNettyClientListener extends SimpleChannelInboundHandler<Object> {

    private final AppGatewayLogger logger = AppGatewayLogger.getLogger(SessionNettyClientListener.class.getName());
    private WebSocketClientHandshaker handshaker;
    /**
     * Set once the handshake response has been processed; the setters below do not reset it, so a
     * replaced handshaker is only used if it is installed before the first response arrives.
     */
    private boolean handshakeComplete = false;
    private final String sessionId;
    private CountDownLatch handshakeLatch;

    public SessionNettyClientListener(WebSocketClientHandshaker handshaker, String sessionId, CountDownLatch latch) {
        this.handshaker = handshaker;
        this.sessionId = sessionId;
        this.handshakeLatch = latch;
    }

    public void setHandshaker(WebSocketClientHandshaker handshaker) {
        this.handshaker = handshaker;
    }

    public void setHandshakeLatch(CountDownLatch latch) {
        this.handshakeLatch = latch;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object message) {
        // Any IllegalStateException thrown here reaches this handler's exceptionCaught, which logs
        // it and closes the channel.
        if (!handshakeComplete) {
            if (message instanceof FullHttpResponse) {
                handshaker.finishHandshake(ctx.channel(), (FullHttpResponse) message);
                handshakeComplete = true;
                // Reached only when finishHandshake returns normally; if it throws, the latch is
                // never counted down by this listener.
                handshakeLatch.countDown();
                return;
            }
            throw new IllegalStateException(
                    "Received unexpected message before handshake completion: " + message.getClass().getSimpleName()
            );
        }

        if (message instanceof FullHttpResponse) {
            throw new IllegalStateException("Unexpected FullHttpResponse after handshake: " + ((FullHttpResponse) message).status());
        }

        if (message instanceof CloseWebSocketFrame) {
            onCloseChannel((CloseWebSocketFrame) message);
            return;
        }

        if (message instanceof WebSocketFrame) {
            handleWebSocketFrame((WebSocketFrame) message);
        }
    }

    private void handleWebSocketFrame(WebSocketFrame frame) {
        try {
            Channel sparkChannel = SocketListenerManager.getInstance().getSparkChannel(sessionId);
            if (sparkChannel != null && sparkChannel.isActive()) {
                // SimpleChannelInboundHandler releases the message once channelRead0 returns, so
                // retain adds the reference that the outbound write consumes, and the frame is
                // passed on unchanged.
                sparkChannel.writeAndFlush(frame.retain());
            } else {
                // Clean up the session channel as its spark client is disconnected
                // Without a forward no retain was taken; the superclass still releases the frame
                // once.
                SocketListenerManager.getInstance().removeAllChannelsForSession(sessionId);
            }
        } catch (Exception e) {
            logger.exception(e);
            frame.release();
        }
    }

    private void onCloseChannel(CloseWebSocketFrame frame) {
        // The close frame itself is not forwarded to the spark side; if the removed channel is
        // this one, closing it triggers channelInactive below, which reconnects while the spark
        // channel is active.
        SocketListenerManager.getInstance().removeSessionChannel(sessionId);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {

        logger.info("Session channel closed for session: " + sessionId);
        super.channelInactive(ctx);

        // Failures from the lookup or the reconnect are only logged, so inactivity handling does
        // not rethrow.
        try {
            Channel sparkChannel = SocketListenerManager.getInstance().getSparkChannel(sessionId);
            if (sparkChannel != null && sparkChannel.isActive()) {
                // Spark side is still alive, so reconnect the session websocket client
                AtSocketClient.reconnectSessionSocket(sessionId);
            } else {
                // With no live spark channel there is nothing to reconnect for, so both map
                // entries are dropped and any still-open channel is closed.
                SocketListenerManager.getInstance().removeAllChannelsForSession(sessionId);
            }
        } catch (Exception e) {
            logger.exception(e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.exception(cause);
        ctx.close();
    }
}
