/*
 * Relays WebSocket frames from a spark-side client connection to the session channel registered
 * under the same id in SocketListenerManager, after completing the client handshake on the first
 * inbound message. The handshake response finishes the handshaker and counts down a latch a caller
 * waits on. Later data frames are forwarded when the session channel is active and dropped
 * otherwise. A close frame is passed on to the session channel as an empty close frame and
 * announced to MessageBuffer, and losing this channel tears down both channels of the session.
 */
package com.calvodex.appgateway.server.components.connection.primary.listener;

import com.calvodex.appgateway.server.components.buffer.MessageBuffer;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

public class SparkNettyClientListener extends SimpleChannelInboundHandler<Object> {

    private final AppGatewayLogger logger = AppGatewayLogger.getLogger(SparkNettyClientListener.class.getName());
    private WebSocketClientHandshaker handshaker;
    private boolean handshakeComplete = false;
    private final String sessionId;
    private CountDownLatch handshakeLatch;
    /**
     * Prefix of the queue message sent on close; for session id abc the message is close:abc.
     */
    private static final String CLOSE_SIGNAL = "close:";

    public SparkNettyClientListener(WebSocketClientHandshaker handshaker, String sessionId, CountDownLatch latch) {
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
        // Before the handshake only a FullHttpResponse is accepted; anything else throws, and this
        // handler's exceptionCaught logs it and closes the channel.
        if (!handshakeComplete) {
            if (message instanceof FullHttpResponse) {
                handshaker.finishHandshake(ctx.channel(), (FullHttpResponse) message);
                handshakeComplete = true;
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
            Channel sessionChannel = SocketListenerManager.getInstance().getSessionChannel(sessionId);
            if (sessionChannel != null && sessionChannel.isActive()) {
                // The extra reference offsets the release SimpleChannelInboundHandler performs
                // after channelRead0; with no active session channel no retain is taken, so the
                // frame is just freed.
                sessionChannel.writeAndFlush(frame.retain());
            }
        } catch (Exception e) {
            logger.exception(e);
            frame.release();
        }
    }

    private void onCloseChannel(WebSocketFrame frame) {
        CloseWebSocketFrame closeFrame = (CloseWebSocketFrame) frame;
        int statusCode = closeFrame.statusCode();
        String reasonText = closeFrame.reasonText();
        logger.log(Level.FINE, "Closing spark websocket for session: " + sessionId + " with status code: "+statusCode+" and reason: "+reasonText);
        try {
            Channel sessionChannel = SocketListenerManager.getInstance().getSessionChannel(sessionId);
            if(sessionChannel != null && sessionChannel.isActive()){
                // A new close frame without status or reason is sent, so the spark side's code and
                // reason reach only the log, not the session client.
                sessionChannel.writeAndFlush(new CloseWebSocketFrame());
            }
            // Queued even when no session channel is active, so the close is signalled whatever
            // state the session side is in.
            MessageBuffer.addToQueue(CLOSE_SIGNAL+sessionId);
        } catch (Exception e) {
            logger.exception(e);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {

        logger.info("Spark channel closed for session: " + sessionId);
        // Removing both channels here closes the session channel, whose listener then finds no
        // spark channel and skips reconnecting.
        SocketListenerManager.getInstance().removeAllChannelsForSession(sessionId);
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.exception(cause);
        ctx.close();
    }
}
