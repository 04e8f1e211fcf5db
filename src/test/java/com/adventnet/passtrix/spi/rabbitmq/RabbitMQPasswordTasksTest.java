package com.adventnet.passtrix.spi.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskexecutor.TaskRun;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RabbitMQ password tasks against the local broker's management API (https://127.0.0.1:15671, certificate
 * /etc/rabbitmq/ssl/cert.pem): agrabbitadmin (RabbitAdmin1) resets agrabbit (RabbitOld#1).
 */
class RabbitMQPasswordTasksTest {
    private static final String USER_URL = "https://127.0.0.1:15671/api/users/agrabbit";

    private static javax.net.ssl.SSLSocketFactory savedFactory;

    @BeforeAll
    static void trustTheBrokerCertificate() throws Exception {
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        try (FileInputStream in = new FileInputStream("/etc/rabbitmq/ssl/cert.pem")) {
            trust.setCertificateEntry("rabbitmq", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @AfterAll
    static void restoreTrust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
    }

    private static JSONObject task(String adminPassword) {
        String encoded = Base64.getEncoder().encodeToString(("agrabbitadmin:" + adminPassword).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("rabbitMQUrl", "https://127.0.0.1:15671/").put("pwdChangeURL", USER_URL).put("proxyDetails", new JSONArray().put("true"))
                .put("connectionTimeout", 5000).put("encoded", encoded).put("userName", "agrabbit");
    }

    private static int verify(String password) throws Exception {
        return TaskRun.run("PasswordVerifyRabbitMQ", task("RabbitAdmin1").put("password", password)).getInt("syncStatus");
    }

    private static JSONObject reset(String adminPassword, String newPassword) throws Exception {
        return TaskRun.run("PasswordResetRabbitMQ", task(adminPassword).put("newPassword", newPassword));
    }

    @Test
    void resetThenVerify() throws Exception {
        assertEquals(1, verify("RabbitOld#1"));
        assertTrue(reset("RabbitAdmin1", "RabbitNew#2").getBoolean("isResetDone"));
        try {
            assertEquals(1, verify("RabbitNew#2"));
            assertEquals(2, verify("RabbitOld#1"));
        } finally {
            reset("RabbitAdmin1", "RabbitOld#1");
        }
    }

    @Test
    void wrongAdminPasswordIsAFailure() throws Exception {
        JSONObject result = reset("WrongAdmin", "RabbitNew#3");
        assertFalse(result.getBoolean("isResetDone"));
        assertTrue(result.getBoolean("isErrorOrException"));
        assertEquals(1, verify("RabbitOld#1"));
    }
}
