/*
 * Stand-in for the maker's NIO WebSocket client (com.adventnet.wms.nioclient, not served by any
 * registry), written over the served netty 4.1. Only the members the gateway calls.
 * A WebSocket client connection (ws:// or wss://) that reports its events to a listener: connect,
 * upgrade (with the response headers), each message, pings/pongs, read timeouts and disconnect.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.adventnet.wms.nioclient.http.HttpResponse;
import com.adventnet.wms.nioclient.http.NetworkEventProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;

public class WebSocketRequest {

    private static final int MAX_MESSAGE = 64 * 1024 * 1024;
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    private final String host;
    private final int port;
    private final boolean https;
    private final HttpRequestEventListener listener;
    private final DefaultHttpHeaders headers = new DefaultHttpHeaders();
    private String requestURI = "/";
    private int chunkQueueLimit = Integer.MAX_VALUE;
    private int heartBeatMillis;
    private int pingSeconds;

    private volatile Channel channel;
    private volatile boolean upgraded;
    private volatile boolean closed;
    private volatile long lastReadMillis = System.currentTimeMillis();
    private volatile HashMap<String, ArrayList<String>> upgradeHeaders = new HashMap<>();
    private Semaphore pendingMessages;
    private final ArrayList<ScheduledFuture<?>> timers = new ArrayList<>();

    /**
     * @param url "wss://host" or "ws://host"
     */
    public WebSocketRequest(String url, int port, HttpRequestEventListener listener) {
        this.https = url.startsWith("wss://") || url.startsWith("https://");
        this.host = url.contains("://") ? url.substring(url.indexOf("://") + 3) : url;
        this.port = port > 0 ? port : SelectorPoolFactory.getDefaultPort();
        this.listener = listener;
    }

    public void addHeader(String name, String value) throws IOException {
        headers.add(name, value);
    }

    public void setRequestURI(String uri) {
        this.requestURI = uri.startsWith("/") ? uri : "/" + uri;
    }

    /**
     * Messages received and not yet handed to the listener; more are not read until it catches up.
     */
    public void setResponseChunkQueueLimit(int limit) {
        this.chunkQueueLimit = Math.max(1, limit);
    }

    /**
     * A read timeout is reported when nothing came for this many milliseconds.
     */
    public void setHeartBeatInterval(int millis) {
        this.heartBeatMillis = millis;
    }

    public void setPingInterval(int seconds) {
        this.pingSeconds = seconds;
    }

    /**
     * Connects and sends the upgrade request; the upgrade completes afterwards and is reported to
     * the listener (onWSUpgrade, or onConnectError when refused).
     */
    public void connect() throws IOException {
        final WebSocketClientHandshaker handshaker;
        try {
            handshaker = WebSocketClientHandshakerFactory.newHandshaker(new URI((https ? "wss://" : "ws://") + host + ":" + port + requestURI),
                    WebSocketVersion.V13, null, true, headers, MAX_MESSAGE);
        } catch (Exception exception) {
            throw new IOException(exception);
        }
        pendingMessages = new Semaphore(chunkQueueLimit);
        Bootstrap bootstrap = new Bootstrap().group(SelectorPoolFactory.getGroup()).channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MILLIS)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) throws Exception {
                        if (https) {
                            ch.pipeline().addLast(SSLManager.getClientContext(host).newHandler(ch.alloc(), host, port));
                        }
                        ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(MAX_MESSAGE),
                                new WebSocketFrameAggregator(MAX_MESSAGE), new Handler(handshaker));
                    }
                });
        ChannelFuture future = bootstrap.connect(host, port).awaitUninterruptibly();
        if (!future.isSuccess()) {
            fire(listener::onConnectError, null);
            throw new IOException("Unable to connect to " + host + ":" + port, future.cause());
        }
        channel = future.channel();
        fire(listener::onConnect, null);
        handshaker.handshake(channel);
    }

    private void startTimers() {
        if (pingSeconds > 0) {
            timers.add(EventDispatcher.every(pingSeconds * 1000L, () -> {
                if (isConnectionOpen()) {
                    channel.writeAndFlush(new PingWebSocketFrame(Unpooled.wrappedBuffer(new byte[]{1})));
                    fire(listener::onPingSent, null);
                }
            }));
        }
        if (heartBeatMillis > 0) {
            timers.add(EventDispatcher.every(heartBeatMillis, () -> {
                if (isConnectionOpen() && System.currentTimeMillis() - lastReadMillis >= heartBeatMillis) {
                    fire(listener::onReadTimeout, null);
                }
            }));
        }
    }

    public void write(String message) throws IOException, NIOException {
        send(new TextWebSocketFrame(message));
    }

    public void write(byte[] message) throws IOException, NIOException {
        send(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(message)));
    }

    private void send(WebSocketFrame frame) throws IOException, NIOException {
        if (!isConnectionOpen() || !upgraded) {
            frame.release();
            throw new NIOException("The socket is not connected");
        }
        ChannelFuture future = channel.writeAndFlush(frame).awaitUninterruptibly();
        if (!future.isSuccess()) {
            fire(listener::onSubmitError, null);
            throw new IOException("Unable to write to " + host, future.cause());
        }
        fire(listener::onSubmit, null);
    }

    public void close() {
        closed = true;
        timers.forEach(timer -> timer.cancel(false));
        Channel ch = channel;
        if (ch != null && ch.isActive()) {
            ch.writeAndFlush(new CloseWebSocketFrame()).addListener(f -> ch.close());
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isConnectionOpen() {
        Channel ch = channel;
        return ch != null && ch.isActive();
    }

    public boolean isWSUpgraded() {
        return upgraded;
    }

    private interface Event {
        void on(HttpRequestWrapper request);
    }

    private void fire(Event event, WSData frame) {
        final HttpResponse response = new HttpResponse(upgradeHeaders, frame);
        final HttpRequestWrapper wrapper = new HttpRequestWrapper() {
            public String getHost() {
                return host;
            }

            public int getPort() {
                return port;
            }

            public boolean isHttps() {
                return https;
            }

            public String getURL() {
                return (https ? "wss://" : "ws://") + host + ":" + port;
            }

            public String getRequestURI() {
                return requestURI;
            }

            public HttpResponse getResponse() {
                return response;
            }

            @Override
            public String toString() {
                return getURL() + requestURI;
            }
        };
        NetworkEventProcessor.process(() -> {
            if (NioConfManager.isDispatcherThreadSafe()) {
                synchronized (WebSocketRequest.this) {
                    event.on(wrapper);
                }
            } else {
                event.on(wrapper);
            }
        });
    }

    private class Handler extends SimpleChannelInboundHandler<Object> {
        private final WebSocketClientHandshaker handshaker;

        Handler(WebSocketClientHandshaker handshaker) {
            this.handshaker = handshaker;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            lastReadMillis = System.currentTimeMillis();
            if (!handshaker.isHandshakeComplete()) {
                FullHttpResponse response = (FullHttpResponse) msg;
                HashMap<String, ArrayList<String>> responseHeaders = new HashMap<>();
                for (Map.Entry<String, String> header : response.headers()) {
                    responseHeaders.computeIfAbsent(header.getKey().toLowerCase(), k -> new ArrayList<>()).add(header.getValue());
                }
                upgradeHeaders = responseHeaders;
                try {
                    handshaker.finishHandshake(ctx.channel(), response);
                    upgraded = true;
                    startTimers();
                    fire(request -> {
                        try {
                            listener.onWSUpgrade(request);
                        } catch (RuntimeException exception) {
                            close();
                            throw exception;
                        }
                    }, null);
                } catch (RuntimeException exception) {
                    fire(listener::onConnectError, null);
                    ctx.close();
                }
                return;
            }
            if (msg instanceof TextWebSocketFrame || msg instanceof BinaryWebSocketFrame) {
                WSData data = new WSData(msg instanceof TextWebSocketFrame, ByteBufUtil.getBytes(((WebSocketFrame) msg).content()));
                pendingMessages.acquireUninterruptibly();
                fire(request -> {
                    try {
                        listener.onResponse(request);
                    } finally {
                        pendingMessages.release();
                    }
                }, data);
            } else if (msg instanceof PongWebSocketFrame) {
                byte[] data = ByteBufUtil.getBytes(((PongWebSocketFrame) msg).content());
                fire(request -> listener.onPongReceived(request, data), null);
            } else if (msg instanceof PingWebSocketFrame) {
                ctx.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content().retain()));
            } else if (msg instanceof CloseWebSocketFrame) {
                ctx.close();
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            closed = true;
            timers.forEach(timer -> timer.cancel(false));
            fire(request -> listener.onDisconnect(request, 0), null);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            fire(listener::onResponseError, new WSData(true, String.valueOf(cause).getBytes(StandardCharsets.UTF_8)));
            ctx.close();
        }
    }
}
