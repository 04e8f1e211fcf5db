package com.adventnet.passtrix.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskexecutor.TaskRun;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.cloud.CloudApiStandIn;

/**
 * The HTTP-API executors (Salesforce, Rackspace, Office 365, Google Workspace, AWS IAM) against the cloud
 * stand-in started here; the fixed cloud hosts are reached through its proxy port.
 */
class CloudApiPasswordTasksTest {
    private static CloudApiStandIn cloud;
    private static String savedTrustStore;
    private static javax.net.ssl.SSLSocketFactory savedFactory;

    @BeforeAll
    static void startCloud() throws Exception {
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        cloud = new CloudApiStandIn(0, 0, 0);
        cloud.addClient("app-1", "app-secret");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("cloud-ca", cloud.getCaCertificate());
        File file = File.createTempFile("cloud-trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        savedTrustStore = System.getProperty("javax.net.ssl.trustStore");
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // the JVM's proxy setting sends the code's fixed cloud hosts to the stand-in
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(cloud.getProxyPort()));
    }

    @AfterAll
    static void stopCloud() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        if (savedTrustStore == null) {
            System.clearProperty("javax.net.ssl.trustStore");
        } else {
            System.setProperty("javax.net.ssl.trustStore", savedTrustStore);
        }
        cloud.close();
    }

    private static JSONArray direct() {
        return new JSONArray().put("true");
    }

    @Test
    void salesforce() throws Exception {
        cloud.addUser("sf@example.org", "SfOld#1");
        JSONObject task = new JSONObject().put("dnsName", "https://127.0.0.1:" + cloud.getHttpsPort()).put("connectionUrl", "/services/oauth2/token")
                .put("userName", "sf@example.org").put("clientId", "app-1").put("clientSecret", "app-secret").put("proxyDetails", direct());
        JSONObject reset = TaskRun.run("PasswordResetSalesForce", new JSONObject(task.toString()).put("userPass", "SfOld#1").put("newPassword", "SfNew#2"));
        assertTrue(reset.getBoolean("isResetDone"), reset.optString("EXCEPTION_NAME"));
        assertTrue(cloud.checkPassword("sf@example.org", "SfNew#2"));
        assertEquals(1, TaskRun.run("PasswordVerifySalesForce", new JSONObject(task.toString()).put("userPass", "SfNew#2")).getInt("syncStatus"));
        JSONObject old = TaskRun.run("PasswordVerifySalesForce", new JSONObject(task.toString()).put("userPass", "SfOld#1"));
        assertEquals(2, old.getInt("syncStatus"));
        assertTrue(old.getBoolean("isErrorOrException"));
        JSONObject wrongOld = TaskRun.run("PasswordResetSalesForce", new JSONObject(task.toString()).put("userPass", "SfOld#1").put("newPassword", "SfNew#3"));
        assertFalse(wrongOld.getBoolean("isResetDone"));
        assertTrue(cloud.checkPassword("sf@example.org", "SfNew#2"));
    }

    @Test
    void rackspace() throws Exception {
        cloud.addUser("rsadmin", "RsAdmin1");
        cloud.addUser("rsuser", "RsOld#1");
        String base = "http://127.0.0.1:" + cloud.getHttpPort() + "/v2.0";
        JSONObject task = new JSONObject().put("targetUrl", base + "/tokens").put("dnsName", base).put("userIdUrl", base + "/users?name=rsuser")
                .put("proxyDetails", direct()).put("userName", "rsuser").put("loginUser", "rsadmin").put("loginPass", "RsAdmin1");
        JSONObject reset = TaskRun.run("PasswordResetRackSpace", new JSONObject(task.toString()).put("userPass", "RsOld#1").put("newPassword", "RsNew#2")
                .put("input", new JSONObject().put("user", new JSONObject().put("username", "rsuser").put("OS-KSADM:password", "RsNew#2")).toString()));
        assertTrue(reset.getBoolean("isResetDone"), reset.optString("EXCEPTION_NAME"));
        assertEquals(1, TaskRun.run("PasswordVerifyRackSpace", new JSONObject(task.toString()).put("userPass", "RsNew#2")).getInt("syncStatus"));
        assertEquals(2, TaskRun.run("PasswordVerifyRackSpace", new JSONObject(task.toString()).put("userPass", "RsOld#1")).getInt("syncStatus"));
    }

    @Test
    void office365ThroughTheProxySetting() throws Exception {
        cloud.addUser("o365@contoso.example", "MsOld#1");
        JSONArray proxy = new JSONArray().put("false").put("127.0.0.1").put(String.valueOf(cloud.getProxyPort())).put("").put("");
        JSONObject task = new JSONObject().put("tenentId", "contoso").put("clientId", "app-1").put("clientSecret", "app-secret").put("proxyDetails", proxy);
        JSONObject reset = TaskRun.run("PasswordResetOffice365", new JSONObject(task.toString()).put("accountName", "o365@contoso.example")
                .put("oldPassword", "MsOld#1").put("newPassword", "MsNew#2"));
        assertTrue(reset.getBoolean("isResetDone"), reset.optString("EXCEPTION_NAME"));
        assertEquals(1, TaskRun.run("PasswordVerifyOffice365", new JSONObject(task.toString()).put("userName", "o365@contoso.example").put("userPass", "MsNew#2")).getInt("syncStatus"));
        assertEquals(2, TaskRun.run("PasswordVerifyOffice365", new JSONObject(task.toString()).put("userName", "o365@contoso.example").put("userPass", "MsOld#1")).getInt("syncStatus"));
        JSONObject badApp = TaskRun.run("PasswordResetOffice365", new JSONObject(task.toString()).put("clientSecret", "wrong").put("accountName", "o365@contoso.example")
                .put("oldPassword", "MsNew#2").put("newPassword", "MsNew#3"));
        assertFalse(badApp.getBoolean("isResetDone"));
        assertTrue(cloud.checkPassword("o365@contoso.example", "MsNew#2"));
    }

    private static String jwt(String issuer, String secret) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(new JSONObject().put("iss", issuer).put("scope", "https://www.googleapis.com/auth/admin.directory.user").toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void googleWorkspace() throws Exception {
        cloud.addUser("g@example.org", "GOld#1");
        JSONObject task = new JSONObject().put("accountName", "g@example.org").put("proxyDetails", direct()).put("reqBody", new JSONObject().put("password", "GNew#2").toString());
        JSONObject reset = TaskRun.run("PasswordVerifyGapps", new JSONObject(task.toString()).put("jwt", jwt("app-1", "app-secret")));
        assertTrue(reset.getBoolean("isResetDone"), reset.optString("EXCEPTION_NAME"));
        assertTrue(cloud.checkPassword("g@example.org", "GNew#2"));
        JSONObject forged = TaskRun.run("PasswordVerifyGapps", new JSONObject(task.toString()).put("jwt", jwt("app-1", "guessed")));
        assertFalse(forged.getBoolean("isResetDone"));
        assertTrue(forged.getBoolean("isErrorOrException"));
    }

    @Test
    void awsIam() throws Exception {
        cloud.addUser("iamuser", "AwsOld#1");
        cloud.addClient("AKIDSTANDIN", "aws-secret");
        JSONObject reset = TaskRun.run("PasswordResetAwsIam", new JSONObject().put("accessKey", "AKIDSTANDIN").put("secretKey", "aws-secret")
                .put("accountName", "iamuser").put("newPassword", "AwsNew#2"));
        assertTrue(reset.getBoolean("isResetDone"), reset.optString("EXCEPTION_NAME"));
        assertTrue(cloud.checkPassword("iamuser", "AwsNew#2"));
        JSONObject unknownKey = TaskRun.run("PasswordResetAwsIam", new JSONObject().put("accessKey", "AKIDUNKNOWN").put("secretKey", "x")
                .put("accountName", "iamuser").put("newPassword", "AwsNew#3"));
        assertFalse(unknownKey.getBoolean("isResetDone"));
        assertTrue(cloud.checkPassword("iamuser", "AwsNew#2"));
    }
}
