package com.calvodex.appgateway.server.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.adventnet.wms.nioclient.http.HttpResponse;
import com.adventnet.wms.nioclient.websocket.WSData;
import com.calvodex.appgateway.server.components.connection.primary.listener.PAMAGSparkSocketListener;
import com.calvodex.appgateway.server.components.connection.primary.listener.SessionNettyClientListener;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The server starts the web gateway inside itself with its plug-in; a protocol: request on the
 * AGSpark socket relays a session from the primary server to it, and the plug-in takes the
 * connection details from the primary server (here an SSH session to the local sshd).
 */
class AgWebGatewayTest {

    @Test
    void sparkSocketRelaysASessionToTheWebGateway() throws Exception {
        try (AgServerHome home = new AgServerHome()) {
            int webPort = home.withWebGateway();
            Process install = home.start(AppGatewayStarter.class.getName(), home.home.resolve("install.log").toFile(), Collections.emptyMap());
            assertTrue(AgServerHome.waitFor(install, 60) && install.exitValue() == 0, home.read("install.log"));

            Process server = home.start(AppGatewayStarter.class.getName(), home.home.resolve("server.log").toFile(), Collections.emptyMap());
            try {
                relaySsh(home, webPort);
                // the host and port came only from the primary server, through the plug-in; the runner logs them once its
                // SSH connection is made, which can come after the answer above
                long until = System.currentTimeMillis() + 30000;
                while (!home.read("server.log").contains("Connecting to SSH server, server:127.0.0.1 port:22") && System.currentTimeMillis() < until) {
                    Thread.sleep(200);
                }
                assertTrue(home.read("server.log").contains("Connecting to SSH server, server:127.0.0.1 port:22"), home.read("server.log"));
            } finally {
                server.destroy();
                AgServerHome.waitFor(server, 60);
            }
        }
    }

    /**
     * Certificates checked as the README ships them (no trust-all): this machine is named a secondary of the
     * primary server, and the relay takes the web gateway's own key store.
     */
    @Test
    void theRelayChecksTheWebGatewayCertificate() throws Exception {
        try (AgServerHome home = new AgServerHome()) {
            int webPort = home.withWebGateway();
            Files.copy(Paths.get("007_server/conf/application.properties"), home.home.resolve("conf/application.properties"),
                    StandardCopyOption.REPLACE_EXISTING);
            Process install = home.start(AppGatewayStarter.class.getName(), home.home.resolve("install.log").toFile(), Collections.emptyMap());
            assertTrue(AgServerHome.waitFor(install, 60) && install.exitValue() == 0, home.read("install.log"));
            Properties conf = new Properties();
            conf.load(new StringReader(home.read("conf/configuration.properties")));
            String port = conf.getProperty("remote.server.primary.port.http");
            Files.write(home.home.resolve("conf/configuration.properties"), ("remote.server.secondary.hostname.1=" + InetAddress.getLocalHost().getHostName()
                    + "\nremote.server.secondary.port.http.1=" + port + "\nremote.server.secondary.port.wss.1=" + port + "\n")
                    .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

            Process server = home.start(AppGatewayStarter.class.getName(), home.home.resolve("server.log").toFile(), Collections.emptyMap());
            try {
                relaySsh(home, webPort);
            } finally {
                server.destroy();
                AgServerHome.waitFor(server, 60);
            }
        }
    }

    /**
     * A binary frame on the AGSpark socket that carries no session id line is passed over.
     */
    @Test
    void aSparkFrameWithoutASessionIdIsPassedOver() {
        WSData frame = new WSData(false, new byte[] {1, 2, 3});
        HttpRequestWrapper request = new HttpRequestWrapper() {
            public String getHost() {
                return "127.0.0.1";
            }

            public int getPort() {
                return 8443;
            }

            public boolean isHttps() {
                return true;
            }

            public String getURL() {
                return "wss://127.0.0.1:8443/AGSpark";
            }

            public String getRequestURI() {
                return "/AGSpark";
            }

            public HttpResponse getResponse() {
                return new HttpResponse(new HashMap<>(), frame);
            }
        };
        new PAMAGSparkSocketListener().onResponse(request);
    }

    /**
     * A frame that comes on a session socket whose spark side is gone is dropped, and the session
     * socket stays usable (its frame is released once).
     */
    @Test
    void aSessionFrameWithNoSparkSideIsReleasedOnce() throws Exception {
        WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(
                new URI("ws://127.0.0.1/SessionSocket"), WebSocketVersion.V13, null, true, new DefaultHttpHeaders(), 65536);
        CountDownLatch latch = new CountDownLatch(1);
        EmbeddedChannel channel = new EmbeddedChannel(new HttpClientCodec(), new HttpObjectAggregator(65536),
                new SessionNettyClientListener(handshaker, "no-spark-side", latch));
        handshaker.handshake(channel);
        ByteBuf upgrade = channel.readOutbound();
        Matcher key = Pattern.compile("(?i)sec-websocket-key: (\\S+)").matcher(upgrade.toString(StandardCharsets.US_ASCII));
        upgrade.release();
        assertTrue(key.find());
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
        channel.writeInbound(Unpooled.copiedBuffer("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n", StandardCharsets.US_ASCII));
        assertTrue(latch.getCount() == 0 && channel.isOpen(), "upgraded");

        channel.writeInbound(Unpooled.wrappedBuffer(new byte[] {(byte) 0x82, 2, 'h', 'i'}));
        assertTrue(channel.isOpen(), "the session socket is still open");
        channel.finishAndReleaseAll();
    }

    /**
     * Waits until the server is connected, the web gateway listens and the session socket port is known, then relays
     * one SSH session from the primary server to the web gateway.
     */
    private static void relaySsh(AgServerHome home, int webPort) throws Exception {
        long until = System.currentTimeMillis() + 90000;
        // ready once connected, the web gateway listens and the session socket port is known
        while (!(home.primary.isGatewayConnected() && home.read("server.log").contains("Fetched PSM port") && listening(webPort))
                && System.currentTimeMillis() < until) {
            Thread.sleep(1000);
        }
        assertTrue(home.primary.isGatewayConnected() && home.read("server.log").contains("Fetched PSM port") && listening(webPort), home.read("server.log"));

        home.primary.addConnectionDetails("pmp-1", new JSONObject().put("IS_SUCCESS", true).put("server", "127.0.0.1").put("port", "22")
                .put("username", "nobody"));
        home.primary.sendToSpark("s-1", "protocol:SSH?PMPRDPIDENTIFIER=pmp-1&width=800&height=600&cols=80&rows=24");
        until = System.currentTimeMillis() + 60000;
        while (!frames(home).contains("\"width\":800") && System.currentTimeMillis() < until) {
            Thread.sleep(500);
        }
        assertTrue(frames(home).contains("\"width\":800"), "the web gateway's session answer came back\n" + frames(home) + tail(home));
    }

    private static String tail(AgServerHome home) throws Exception {
        String out = home.read("server.log");
        return out.substring(Math.max(0, out.length() - 4000));
    }

    private static String frames(AgServerHome home) {
        List<String> frames = home.primary.sessionFrames("s-1");
        return String.join("\n", frames);
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception exception) {
            return false;
        }
    }
}
