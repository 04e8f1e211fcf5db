/*
 * Stand-in for the primary server that commands the application gateway (a server that can't be
 * had here). It speaks what the gateway speaks and computes nothing for it:
 * - HTTPS calls on /<http path>?requestType=... answering {"RESPONSE-STATUS":..,"RESPONSE-DATA":..}
 *   (getAuthToken, fetchTaskDataJson, workResultUpdate, getNettyServerPort, getConnectionDetails,
 *   the session calls);
 * - the WSS control socket /<socket path>: the upgrade answers with the session-secret-indentity
 *   header, TASK messages are Base64 SocketTransportObject JSON texts (ADD_WORK out, states in);
 * - the AGSpark socket ("<session id>\n<command>" texts such as protocol:, close:) and the
 *   SessionSocket, over which the caller exchanges a session's frames with the gateway's web gateway.
 * Tasks come from its caller: POST /standin/task {"taskTypeName":..,"agTaskJson":{..},"isHighPriority":..}
 * hands one on with that flag (false when left out) and GET /standin/task?taskId=N shows the states the
 * gateway reported and the result it posted;
 * POST /standin/spark?sessionId=S (text) sends a command on the AGSpark socket, POST/GET
 * /standin/session?sessionId=S sends a frame on / shows the frames of that session's SessionSocket,
 * POST /standin/connection?sessionIdentifier=I (JSON) keeps the details getConnectionDetails answers.
 * Start: PrimaryServerStandIn <port> <install file to write> <trust store to write>
 */
package com.calvodex.appgateway.standin;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.AttributeKey;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class PrimaryServerStandIn {

    public static final String HTTP_PATH = "applicationgateway";
    public static final String SOCKET_PATH = "applicationgatewaysocket";
    public static final String SPARK_PATH = "AGSpark";
    public static final String SESSION_PATH = "SessionSocket";
    private static final AttributeKey<String> PATH = AttributeKey.valueOf("standin.path");
    private static final AttributeKey<WebSocketServerHandshaker> HANDSHAKER = AttributeKey.valueOf("standin.handshaker");
    private static final AttributeKey<String> SESSION = AttributeKey.valueOf("standin.session");

    private final int port;
    private final String oneTimeToken = UUID.randomUUID().toString();
    private final String authToken = UUID.randomUUID().toString();
    private final AtomicLong taskIds = new AtomicLong(1000);
    private final Map<Long, JSONObject> tasks = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> connectionDetails = new ConcurrentHashMap<>();
    private final Map<String, Channel> sessionSockets = new ConcurrentHashMap<>();
    private final Map<String, List<String>> sessionFrames = new ConcurrentHashMap<>();
    // the tasks handed on over the current control socket, so that none goes out twice on it
    private volatile Set<Long> handedOn = ConcurrentHashMap.newKeySet();
    private volatile String sessionToken;
    private volatile Channel controlSocket;
    private volatile Channel sparkSocket;
    private X509Certificate certificate;
    private SslContext sslContext;
    private EventLoopGroup group;
    private Channel serverChannel;

    public PrimaryServerStandIn(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        PrimaryServerStandIn server = new PrimaryServerStandIn(Integer.parseInt(args[0]));
        server.start();
        server.writeInstallFile(new File(args[1]));
        server.writeTrustStore(new File(args[2]));
        System.out.println("Primary server stand-in on https://127.0.0.1:" + server.port + " ; install file " + args[1]);
        server.serverChannel.closeFuture().sync();
    }

    public void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 30L * 86400000), name, keyPair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        sslContext = SslContextBuilder.forServer(keyPair.getPrivate(), certificate).build();
        group = new NioEventLoopGroup(2);
        serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        ch.pipeline().addLast(sslContext.newHandler(ch.alloc()), new HttpServerCodec(), new HttpObjectAggregator(64 * 1024 * 1024),
                                new WebSocketFrameAggregator(64 * 1024 * 1024), new Handler());
                    }
                }).bind(new InetSocketAddress("127.0.0.1", port)).sync().channel();
    }

    public void stop() {
        serverChannel.close().syncUninterruptibly();
        group.shutdownGracefully();
    }

    /**
     * The install file the primary server hands out for a new gateway.
     */
    public String installConfiguration() {
        JSONObject json = new JSONObject().put("remotePrimaryHostHttpUrl", "127.0.0.1:" + port).put("remotePrimaryHostWssUrl", "127.0.0.1:" + port)
                .put("httpPath", HTTP_PATH).put("wssPath", SOCKET_PATH).put("oneTimeToken", oneTimeToken)
                .put("gatewayUniqueIdentifier", "standin-gateway-1");
        return Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void writeInstallFile(File file) throws Exception {
        Files.write(file.toPath(), installConfiguration().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A PKCS12 trust store (password changeit) holding this server's certificate, for the gateway's JVM.
     */
    public void writeTrustStore(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("primary-standin", certificate);
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
    }

    public boolean isGatewayConnected() {
        Channel ch = controlSocket;
        return ch != null && ch.isActive() && sparkSocket != null && sparkSocket.isActive();
    }

    /**
     * Hands a task on to the gateway (ADD_WORK; at its next connect if it is not connected) and returns its id.
     */
    public long addTask(String taskTypeName, JSONObject agTaskJson) {
        return addTask(taskTypeName, agTaskJson, false);
    }

    /**
     * The same with the task's high-priority flag, which the gateway's task engine reads from the task's metadata.
     */
    public long addTask(String taskTypeName, JSONObject agTaskJson, boolean highPriority) {
        long taskId = taskIds.incrementAndGet();
        tasks.put(taskId, new JSONObject().put("taskId", taskId).put("taskTypeName", taskTypeName).put("agTaskJson", agTaskJson)
                .put("isHighPriority", highPriority).put("createdTime", System.currentTimeMillis()).put("states", new JSONArray()));
        if (handedOn.add(taskId)) {
            sendAddWork(new JSONArray().put(taskMeta(taskId)));
        }
        return taskId;
    }

    /**
     * The task with the states the gateway reported and, once posted, its "result".
     */
    public JSONObject task(long taskId) {
        JSONObject task = tasks.get(taskId);
        synchronized (task) {
            return new JSONObject(task.toString());
        }
    }

    /**
     * Connection details the primary server keeps for a session, for getConnectionDetails.
     */
    public void addConnectionDetails(String sessionIdentifier, JSONObject details) {
        connectionDetails.put(sessionIdentifier, details);
    }

    /**
     * Sends a session control text ("protocol:..", "close:"...) for a session to the gateway's AGSpark socket.
     */
    public void sendToSpark(String sessionId, String text) {
        sparkSocket.writeAndFlush(new TextWebSocketFrame(sessionId + "\n" + text));
    }

    /**
     * Sends a frame to the gateway over the session's SessionSocket, which the gateway relays to its web gateway.
     */
    public void sendToSession(String sessionId, String text) {
        sessionSockets.get(sessionId).writeAndFlush(new TextWebSocketFrame(text));
    }

    public boolean isSessionConnected(String sessionId) {
        Channel ch = sessionSockets.get(sessionId);
        return ch != null && ch.isActive();
    }

    /**
     * The text frames that came back from the gateway's web gateway over the session's SessionSocket.
     */
    public List<String> sessionFrames(String sessionId) {
        return new ArrayList<>(sessionFrames.getOrDefault(sessionId, Collections.emptyList()));
    }

    private JSONObject taskMeta(long taskId) {
        JSONObject task = tasks.get(taskId);
        return new JSONObject().put("taskId", taskId).put("createdTime", task.getLong("createdTime")).put("taskTypeName", task.getString("taskTypeName"))
                .put("agServerId", 1L).put("agTaskUnqIdentity", "task-" + taskId).put("isHighPriority", task.getBoolean("isHighPriority")).put("jobStyle", "ONE_TO_ONE");
    }

    private void sendAddWork(JSONArray metaList) {
        sendControl("ADD_WORK", new JSONObject().put("taskMetaList", metaList.toString()));
    }

    private void sendControl(String header, JSONObject data) {
        Channel ch = controlSocket;
        if (ch == null || !ch.isActive()) {
            // kept: the gateway asks for its pending work when it connects
            return;
        }
        String message = new JSONObject().put("category", "TASK").put("header", header).put("data", data).toString();
        ch.writeAndFlush(new TextWebSocketFrame(Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8))));
    }

    private void onControlMessage(String text) {
        JSONObject message = new JSONObject(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8));
        JSONObject data = message.optJSONObject("data", new JSONObject());
        String header = message.getString("header");
        System.out.println("[standin] control message " + header + " " + data);
        if (header.startsWith("UPDATE_") && data.has("taskId") && tasks.containsKey(data.getLong("taskId"))) {
            JSONObject task = tasks.get(data.getLong("taskId"));
            synchronized (task) {
                task.getJSONArray("states").put(data);
            }
        } else if (header.startsWith("WORK_METADATA_ON_")) {
            // the gateway (re)started: hand on the tasks it has not answered and not been given on this socket
            JSONArray pending = new JSONArray();
            tasks.forEach((id, task) -> {
                if (!task.has("result") && handedOn.add(id)) {
                    pending.put(taskMeta(id));
                }
            });
            if (!pending.isEmpty()) {
                sendAddWork(pending);
            }
        }
    }

    private JSONObject handleCall(FullHttpRequest request, QueryStringDecoder query) {
        String requestType = param(query, "requestType");
        if ("getAuthToken".equals(requestType)) {
            if (!oneTimeToken.equals(request.headers().get("secret-pass"))) {
                return ok(new JSONObject().put("workStatus", false).put("message", "Invalid one time token"));
            }
            return ok(new JSONObject().put("workStatus", true).put("authenticationToken", authToken));
        }
        if (sessionToken == null || !sessionToken.equals(request.headers().get("session-secret-indentity"))) {
            return new JSONObject().put("RESPONSE-STATUS", false).put("message", "Invalid session");
        }
        switch (String.valueOf(requestType)) {
            case "fetchTaskDataJson": {
                JSONObject task = tasks.get(Long.valueOf(param(query, "taskId")));
                return task == null ? new JSONObject().put("RESPONSE-STATUS", false).put("message", "No such task")
                        : ok(new JSONObject().put("taskTypeName", task.getString("taskTypeName")).put("agTaskJson", task.getJSONObject("agTaskJson")));
            }
            case "workResultUpdate": {
                JSONObject body = new JSONObject(request.content().toString(StandardCharsets.UTF_8));
                JSONObject task = tasks.get(body.getJSONObject("payload").getLong("taskId"));
                synchronized (task) {
                    task.put("result", body.getJSONObject("payload"));
                }
                System.out.println("[standin] result " + body.getJSONObject("payload"));
                return ok(new JSONObject().put("workStatus", true));
            }
            case "getNettyServerPort":
                return ok(new JSONObject().put("nettyPort", port));
            case "getConnectionDetails":
                return ok(connectionDetails.getOrDefault(param(query, "sessionIdentifier"), new JSONObject()));
            case "isValidJoinRequest":
                return ok(new JSONObject().put("isValidJoin", connectionDetails.containsKey(param(query, "sessionIdentifier"))));
            case "onSessionCreate":
                return ok(new JSONObject().put("constructedFileName", new JSONObject().put("fileName", param(query, "fileName")).toString()));
            case "onSessionLogin":
            case "onSessionTerminate":
            case "sessionEnded":
                return ok(new JSONObject().put("workStatus", true));
            default:
                return new JSONObject().put("RESPONSE-STATUS", false).put("message", "Unknown requestType " + requestType);
        }
    }

    private static JSONObject ok(JSONObject data) {
        return new JSONObject().put("RESPONSE-STATUS", true).put("RESPONSE-DATA", data);
    }

    private static String param(QueryStringDecoder query, String name) {
        return query.parameters().containsKey(name) ? query.parameters().get(name).get(0) : null;
    }

    private class Handler extends SimpleChannelInboundHandler<Object> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof FullHttpRequest) {
                onRequest(ctx, (FullHttpRequest) msg);
            } else if (msg instanceof WebSocketFrame) {
                onFrame(ctx, (WebSocketFrame) msg);
            }
        }

        private void onRequest(ChannelHandlerContext ctx, FullHttpRequest request) {
            QueryStringDecoder query = new QueryStringDecoder(request.uri());
            String path = query.path().replaceFirst("^/", "");
            if (request.headers().contains(HttpHeaderNames.UPGRADE)) {
                upgrade(ctx, request, path, query);
                return;
            }
            JSONObject answer;
            String body = request.content().toString(StandardCharsets.UTF_8);
            String sessionId = param(query, "sessionId");
            if ("standin/task".equals(path)) {
                answer = request.method() == HttpMethod.POST ? new JSONObject().put("taskId", addTaskFrom(request)) : task(Long.parseLong(param(query, "taskId")));
            } else if ("standin/spark".equals(path)) {
                sendToSpark(sessionId, body);
                answer = new JSONObject().put("sent", true);
            } else if ("standin/connection".equals(path)) {
                addConnectionDetails(param(query, "sessionIdentifier"), new JSONObject(body));
                answer = new JSONObject().put("kept", true);
            } else if ("standin/session".equals(path)) {
                if (request.method() == HttpMethod.POST) {
                    sendToSession(sessionId, body);
                }
                answer = new JSONObject().put("connected", isSessionConnected(sessionId)).put("frames", new JSONArray(sessionFrames(sessionId)));
            } else if (HTTP_PATH.equals(path)) {
                answer = handleCall(request, query);
            } else {
                reply(ctx, HttpResponseStatus.NOT_FOUND, new JSONObject().put("message", "Not found"));
                return;
            }
            reply(ctx, HttpResponseStatus.OK, answer);
        }

        private long addTaskFrom(FullHttpRequest request) {
            JSONObject body = new JSONObject(request.content().toString(StandardCharsets.UTF_8));
            return addTask(body.getString("taskTypeName"), body.getJSONObject("agTaskJson"), body.optBoolean("isHighPriority"));
        }

        private void upgrade(ChannelHandlerContext ctx, FullHttpRequest request, String path, QueryStringDecoder query) {
            boolean gatewaySocket = SOCKET_PATH.equals(path) || SPARK_PATH.equals(path) || SESSION_PATH.equals(path);
            if (!gatewaySocket || !authToken.equals(request.headers().get("appgateway-secret"))) {
                reply(ctx, HttpResponseStatus.UNAUTHORIZED, new JSONObject().put("message", "Not allowed"));
                return;
            }
            WebSocketServerHandshaker handshaker = new WebSocketServerHandshakerFactory("wss://127.0.0.1:" + port + "/" + path, null, true, 64 * 1024 * 1024)
                    .newHandshaker(request);
            DefaultHttpHeaders headers = new DefaultHttpHeaders();
            if (SOCKET_PATH.equals(path)) {
                handedOn = ConcurrentHashMap.newKeySet();
                sessionToken = UUID.randomUUID().toString();
                headers.add("session-secret-indentity", sessionToken);
            }
            ctx.channel().attr(PATH).set(path);
            ctx.channel().attr(HANDSHAKER).set(handshaker);
            handshaker.handshake(ctx.channel(), request, headers, ctx.newPromise());
            if (SOCKET_PATH.equals(path)) {
                controlSocket = ctx.channel();
            } else if (SPARK_PATH.equals(path)) {
                sparkSocket = ctx.channel();
            } else {
                String sessionId = param(query, "sessionId");
                ctx.channel().attr(SESSION).set(sessionId);
                sessionSockets.put(sessionId, ctx.channel());
            }
            System.out.println("[standin] gateway socket connected: /" + path);
        }

        private void onFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
            String path = ctx.channel().attr(PATH).get();
            if (frame instanceof CloseWebSocketFrame) {
                ctx.channel().attr(HANDSHAKER).get().close(ctx.channel(), (CloseWebSocketFrame) frame.retain());
            } else if (frame instanceof PingWebSocketFrame) {
                ctx.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
            } else if (SOCKET_PATH.equals(path) && frame instanceof TextWebSocketFrame) {
                onControlMessage(((TextWebSocketFrame) frame).text());
            } else if (SESSION_PATH.equals(path)) {
                // what the gateway relays from its web gateway, kept for the caller (binary frames in Base64)
                String sessionId = ctx.channel().attr(SESSION).get();
                sessionFrames.computeIfAbsent(sessionId, id -> Collections.synchronizedList(new ArrayList<>()))
                        .add(frame instanceof TextWebSocketFrame ? ((TextWebSocketFrame) frame).text() : Base64.getEncoder().encodeToString(ByteBufUtil.getBytes(frame.content())));
            } else if (SPARK_PATH.equals(path) && frame instanceof TextWebSocketFrame) {
                System.out.println("[standin] AGSpark message " + ((TextWebSocketFrame) frame).text());
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            System.out.println("[standin] " + cause);
            ctx.close();
        }
    }

    private static void reply(ChannelHandlerContext ctx, HttpResponseStatus status, JSONObject body) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(body.toString(), StandardCharsets.UTF_8));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json");
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
}
