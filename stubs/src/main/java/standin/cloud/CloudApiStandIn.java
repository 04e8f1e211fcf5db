/*
 * Stand-in for the cloud services whose password APIs the application gateway's executors call
 * (Salesforce, Rackspace identity, Microsoft identity platform + Graph, Google OAuth + Directory, AWS IAM).
 * One in-memory directory of accounts, OAuth clients and issued tokens answers all of them:
 *  - plain HTTP and HTTPS ports serving the APIs by path;
 *  - an HTTP proxy port: CONNECT to any host is answered with TLS for that host (certificate issued by
 *    this stand-in's own CA, getCaCertificate()) and served by the same API, so code that names a fixed
 *    cloud host runs here when its proxy setting points at this port.
 * Start: java -cp ... standin.cloud.CloudApiStandIn HTTP_PORT HTTPS_PORT PROXY_PORT CA_PEM_FILE user=password... client:id=secret...
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class CloudApiStandIn implements AutoCloseable {
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, SSLContext> hostContexts = new ConcurrentHashMap<>();
    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private final KeyPair leafKeys;
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket proxy;

    public CloudApiStandIn(int httpPort, int httpsPort, int proxyPort) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        caKeys = kpg.generateKeyPair();
        leafKeys = kpg.generateKeyPair();
        X500Name caName = new X500Name("CN=Cloud API stand-in CA");
        JcaX509v3CertificateBuilder ca = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L),
                new Date(System.currentTimeMillis() + 3650L * 86400000L), caName, caKeys.getPublic());
        ca.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        caCert = new JcaX509CertificateConverter().getCertificate(ca.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        http.createContext("/", this::handle);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(contextFor("127.0.0.1")));
        https.createContext("/", this::handle);
        https.start();
        proxy = new ServerSocket(proxyPort, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptProxy, "cloud-standin-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        CloudApiStandIn standIn = new CloudApiStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        Files.writeString(Paths.get(args[3]), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(standIn.getCaCertificate().getEncoded()) + "\n-----END CERTIFICATE-----\n");
        for (int i = 4; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            if (kv[0].startsWith("client:")) {
                standIn.addClient(kv[0].substring(7), kv[1]);
            } else {
                standIn.addUser(kv[0], kv[1]);
            }
        }
        System.out.println("Cloud API stand-in on http " + args[0] + ", https " + args[1] + ", proxy " + args[2]);
    }

    public void addUser(String name, String password) { passwords.put(name, password); }
    public void addClient(String id, String secret) { clients.put(id, secret); }
    public boolean checkPassword(String name, String password) { return password != null && password.equals(passwords.get(name)); }
    public X509Certificate getCaCertificate() { return caCert; }
    public int getHttpPort() { return http.getAddress().getPort(); }
    public int getHttpsPort() { return https.getAddress().getPort(); }
    public int getProxyPort() { return proxy.getLocalPort(); }

    @Override
    public void close() throws IOException {
        http.stop(0);
        https.stop(0);
        proxy.close();
    }

    // ---- TLS for any host, issued by the stand-in's CA

    private SSLContext contextFor(String host) {
        return hostContexts.computeIfAbsent(host, h -> {
            try {
                boolean ip = h.matches("[0-9.]+");
                JcaX509v3CertificateBuilder leaf = new JcaX509v3CertificateBuilder(new X500Name("CN=Cloud API stand-in CA"),
                        BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 86400000L),
                        new Date(System.currentTimeMillis() + 365L * 86400000L), new X500Name("CN=" + h), leafKeys.getPublic());
                leaf.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(ip ? GeneralName.iPAddress : GeneralName.dNSName, h)));
                X509Certificate cert = new JcaX509CertificateConverter().getCertificate(leaf.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(null, null);
                ks.setKeyEntry("host", leafKeys.getPrivate(), new char[0], new Certificate[] {cert, caCert});
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, new char[0]);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(kmf.getKeyManagers(), null, null);
                return context;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    // ---- proxy: CONNECT host:port is opened with TLS for that host and relayed to the plain HTTP port

    private void acceptProxy() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Thread t = new Thread(() -> serveProxy(client), "cloud-standin-tunnel");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serveProxy(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String head = readHead(in);
            String[] requestLine = head.split("\r\n")[0].split(" ");
            Socket target = new Socket("127.0.0.1", getHttpPort());
            if ("CONNECT".equals(requestLine[0])) {
                String host = requestLine[1].split(":")[0];
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                SSLSocket tls = (SSLSocket) contextFor(host).getSocketFactory().createSocket(c, host, c.getPort(), false);
                tls.setUseClientMode(false);
                tls.startHandshake();
                relay(tls.getInputStream(), target.getOutputStream(), null, target);
                relay(target.getInputStream(), tls.getOutputStream(), tls, null);
            } else {
                target.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
                relay(in, target.getOutputStream(), null, target);
                relay(target.getInputStream(), c.getOutputStream(), c, null);
            }
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            byte[] h = head.toByteArray();
            if (h.length >= 4 && h[h.length - 4] == '\r' && h[h.length - 3] == '\n' && h[h.length - 2] == '\r' && h[h.length - 1] == '\n') {
                break;
            }
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    /** Copies until end of stream; a null closeWhenDone means: copy in the background and half-close the target. */
    private static void relay(InputStream from, OutputStream to, Socket closeWhenDone, Socket background) throws IOException {
        Runnable copy = () -> {
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = from.read(buf)) >= 0; ) {
                    to.write(buf, 0, n);
                    to.flush();
                }
                if (background != null) {
                    background.shutdownOutput();
                }
            } catch (IOException ignored) {
                // one side closed
            }
        };
        if (background != null) {
            Thread t = new Thread(copy, "cloud-standin-relay");
            t.setDaemon(true);
            t.start();
        } else {
            copy.run();
        }
    }

    // ---- the APIs

    private static final Pattern SF_PASSWORD = Pattern.compile("/services/data/v[0-9.]+/sobjects/User/([^/]+)/password");
    private static final Pattern RS_USER = Pattern.compile("/v2\\.0/users/([^/]+)");
    private static final Pattern MS_TOKEN = Pattern.compile("/([^/]+)/oauth2/v2\\.0/token");
    private static final Pattern GRAPH_USER = Pattern.compile("/v1\\.0/users/([^/]+)");
    private static final Pattern GOOGLE_USER = Pattern.compile("/admin/directory/v1/users/([^/]+)");

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m;
            if ("HEAD".equals(method) || ("GET".equals(method) && "/".equals(path))) {
                send(ex, 200, null);
            } else if ("/services/oauth2/token".equals(path)) {
                salesforceToken(ex, form(body));
            } else if ((m = SF_PASSWORD.matcher(path)).matches()) {
                String user = bearerUser(ex);
                String target = userById(m.group(1));
                if (user == null || target == null) {
                    send(ex, 401, new JSONArray().put(new JSONObject().put("message", "Session expired or invalid").put("errorCode", "INVALID_SESSION_ID")).toString());
                } else {
                    setPassword(ex, target, new JSONObject(body).optString("NewPassword", null), 204);
                }
            } else if ("/v2.0/tokens".equals(path)) {
                JSONObject cred = new JSONObject(body).getJSONObject("auth").getJSONObject("passwordCredentials");
                if (checkPassword(cred.getString("username"), cred.getString("password"))) {
                    send(ex, 200, new JSONObject().put("access", new JSONObject().put("token", new JSONObject().put("id", issue(cred.getString("username"))))).toString());
                } else {
                    send(ex, 401, new JSONObject().put("unauthorized", new JSONObject().put("code", 401).put("message", "Username or api key is invalid.")).toString());
                }
            } else if ("/v2.0/users".equals(path) && tokens.containsKey(String.valueOf(ex.getRequestHeaders().getFirst("X-Auth-Token")))) {
                String name = form(ex.getRequestURI().getRawQuery()).get("name");
                send(ex, passwords.containsKey(name) ? 200 : 404, new JSONObject().put("user", new JSONObject().put("id", idOf(name)).put("username", name)).toString());
            } else if ((m = RS_USER.matcher(path)).matches()) {
                String target = userById(m.group(1));
                JSONObject user = new JSONObject(body).optJSONObject("user");
                String password = user == null ? null : user.optString("OS-KSADM:password", user.optString("password", null));
                if (!tokens.containsKey(String.valueOf(ex.getRequestHeaders().getFirst("X-Auth-Token")))) {
                    send(ex, 401, new JSONObject().put("unauthorized", new JSONObject().put("code", 401).put("message", "No valid token provided.")).toString());
                } else if (target == null || password == null || password.isEmpty()) {
                    send(ex, 400, new JSONObject().put("badRequest", new JSONObject().put("code", 400).put("message", target == null ? "User not found" : "Password is required")).toString());
                } else {
                    passwords.put(target, password);
                    send(ex, 200, new JSONObject().put("user", new JSONObject().put("id", m.group(1)).put("username", target)).toString());
                }
            } else if ((m = MS_TOKEN.matcher(path)).matches()) {
                microsoftToken(ex, form(body));
            } else if ((m = GRAPH_USER.matcher(path)).matches() && "PATCH".equals(method)) {
                String upn = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
                JSONObject profile = new JSONObject(body).optJSONObject("passwordProfile");
                if (!String.valueOf(bearerUser(ex)).startsWith("client:")) {
                    send(ex, 401, new JSONObject().put("error", new JSONObject().put("code", "InvalidAuthenticationToken").put("message", "Access token is empty or invalid.")).toString());
                } else {
                    setPassword(ex, upn, profile == null ? null : profile.optString("password", null), 204);
                }
            } else if ("/token".equals(path)) {
                googleToken(ex, form(body));
            } else if ((m = GOOGLE_USER.matcher(path)).matches() && "PUT".equals(method)) {
                if (!String.valueOf(bearerUser(ex)).startsWith("client:")) {
                    send(ex, 401, new JSONObject().put("error", new JSONObject().put("code", 401).put("message", "Invalid Credentials")).toString());
                } else {
                    setPassword(ex, URLDecoder.decode(m.group(1), StandardCharsets.UTF_8), new JSONObject(body).optString("password", null), 200);
                }
            } else if ("/".equals(path) && "POST".equals(method) && form(body).containsKey("Action")) {
                awsIam(ex, form(body));
            } else {
                send(ex, 404, new JSONObject().put("error", new JSONObject().put("message", "No such API: " + method + " " + path)).toString());
            }
        } catch (Exception e) {
            send(ex, 400, new JSONObject().put("error", new JSONObject().put("message", "Bad request: " + e.getMessage())).toString());
        }
    }

    private void salesforceToken(HttpExchange ex, Map<String, String> f) throws IOException {
        if (!"password".equals(f.get("grant_type")) || !knownClient(f) || !checkPassword(f.get("username"), f.get("password"))) {
            send(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "authentication failure").toString());
            return;
        }
        String base = (ex.getHttpContext().getServer() instanceof HttpsServer ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
        send(ex, 200, new JSONObject().put("access_token", issue(f.get("username"))).put("instance_url", base)
                .put("id", base + "/id/00D000000000001/" + idOf(f.get("username"))).toString());
    }

    private void microsoftToken(HttpExchange ex, Map<String, String> f) throws IOException {
        if (!knownClient(f)) {
            send(ex, 401, new JSONObject().put("error", "invalid_client").put("error_description", "Invalid client secret provided.").toString());
        } else if ("client_credentials".equals(f.get("grant_type"))) {
            send(ex, 200, new JSONObject().put("token_type", "Bearer").put("access_token", issue("client:" + f.get("client_id"))).toString());
        } else {
            String user = f.containsKey("username") ? f.get("username") : f.get("userName");
            if ("password".equals(f.get("grant_type")) && checkPassword(user, f.get("password"))) {
                send(ex, 200, new JSONObject().put("token_type", "Bearer").put("access_token", issue(user)).toString());
            } else {
                send(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "Error validating credentials due to invalid username or password.").toString());
            }
        }
    }

    /** JWT bearer grant: the assertion must be signed (HS256) with the secret of the client named in its iss claim. */
    private void googleToken(HttpExchange ex, Map<String, String> f) throws Exception {
        String[] jwt = String.valueOf(f.get("assertion")).split("\\.");
        String client = null;
        if (jwt.length == 3) {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
            String secret = clients.get(claims.optString("iss"));
            if (secret != null) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                byte[] expected = mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
                if (MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(jwt[2]))) {
                    client = claims.getString("iss");
                }
            }
        }
        if (client == null) {
            send(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid JWT Signature.").toString());
        } else {
            send(ex, 200, new JSONObject().put("access_token", issue("client:" + client)).put("token_type", "Bearer").toString());
        }
    }

    /** IAM query API: the access key in the Authorization header must be a known client. */
    private void awsIam(HttpExchange ex, Map<String, String> f) throws IOException {
        Matcher key = Pattern.compile("Credential=([^/]+)/").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        if (!key.find() || !clients.containsKey(key.group(1))) {
            send(ex, 403, "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidClientTokenId</Code><Message>The security token included in the request is invalid.</Message></Error><RequestId>1</RequestId></ErrorResponse>");
        } else if (!"UpdateLoginProfile".equals(f.get("Action")) || !passwords.containsKey(f.get("UserName"))) {
            send(ex, 404, "<ErrorResponse><Error><Type>Sender</Type><Code>NoSuchEntity</Code><Message>Login Profile for User " + f.get("UserName") + " cannot be found.</Message></Error><RequestId>1</RequestId></ErrorResponse>");
        } else {
            passwords.put(f.get("UserName"), f.get("Password"));
            send(ex, 200, "<UpdateLoginProfileResponse xmlns=\"https://iam.amazonaws.com/doc/2010-05-08/\"><ResponseMetadata><RequestId>1</RequestId></ResponseMetadata></UpdateLoginProfileResponse>");
        }
    }

    private void setPassword(HttpExchange ex, String user, String password, int okStatus) throws IOException {
        if (!passwords.containsKey(user)) {
            send(ex, 404, new JSONObject().put("error", new JSONObject().put("message", "Resource '" + user + "' does not exist.")).toString());
        } else if (password == null || password.isEmpty()) {
            send(ex, 400, new JSONArray().put(new JSONObject().put("message", "Invalid password").put("errorCode", "INVALID_NEW_PASSWORD")).toString());
        } else {
            passwords.put(user, password);
            send(ex, okStatus, okStatus == 204 ? null : new JSONObject().put("primaryEmail", user).toString());
        }
    }

    private boolean knownClient(Map<String, String> f) {
        return f.get("client_secret") != null && f.get("client_secret").equals(clients.get(String.valueOf(f.get("client_id"))));
    }

    private String issue(String subject) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, subject);
        return token;
    }

    private String bearerUser(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
    }

    private static String idOf(String user) {
        return "005" + Integer.toHexString(user.hashCode() & 0x7fffffff);
    }

    private String userById(String id) {
        return passwords.keySet().stream().filter(u -> idOf(u).equals(id)).findFirst().orElse(null);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        if (body != null) {
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml" : "application/json");
        }
        boolean empty = bytes.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
