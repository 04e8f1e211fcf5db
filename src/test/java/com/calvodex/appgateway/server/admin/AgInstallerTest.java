package com.calvodex.appgateway.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;
import java.io.StringReader;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * An install file in conf configures the server at start (AgInstaller), with the auth token
 * the primary server gives for the file's one-time token.
 */
class AgInstallerTest {

    @Test
    void installFileConfiguresTheServer() throws Exception {
        try (AgServerHome home = new AgServerHome()) {
            File log = home.home.resolve("install.log").toFile();
            Process run = home.start(AppGatewayStarter.class.getName(), log, Collections.emptyMap());
            assertTrue(AgServerHome.waitFor(run, 60), "the install run ends");
            assertEquals(0, run.exitValue(), home.read("install.log"));

            Properties conf = new Properties();
            conf.load(new StringReader(home.read("conf/configuration.properties")));
            assertEquals("127.0.0.1", conf.getProperty("remote.server.primary.hostname"));
            assertEquals(String.valueOf(portOf(home)), conf.getProperty("remote.server.primary.port.wss"));
            assertEquals("applicationgatewaysocket", conf.getProperty("remote.transport.socket.path"));
            assertEquals("standin-gateway-1", conf.getProperty("remote.server.uniqueid"));
            assertTrue(home.home.resolve("conf/authed.keystore").toFile().length() > 0, "the auth token is kept");
            assertFalse(home.installFile.exists(), "the install file is removed");
        }
    }

    @Test
    void refusedTokenKeepsTheInstallFile() throws Exception {
        try (AgServerHome home = new AgServerHome()) {
            JSONObject config = new JSONObject(new String(Base64.getDecoder().decode(home.read("conf/applicationgateway.config")), StandardCharsets.UTF_8));
            config.put("oneTimeToken", "not-the-token");
            Files.write(home.installFile.toPath(), Base64.getEncoder().encode(config.toString().getBytes(StandardCharsets.UTF_8)));
            File log = home.home.resolve("install.log").toFile();
            Process run = home.start(AppGatewayStarter.class.getName(), log, Collections.emptyMap());
            assertTrue(AgServerHome.waitFor(run, 60), "the install run ends");
            assertEquals(1, run.exitValue());
            assertTrue(home.read("install.log").contains("Invalid one time token"), home.read("install.log"));
            assertTrue(home.installFile.exists(), "a failed install keeps the file for the next start");
            assertFalse(home.home.resolve("conf/authed.keystore").toFile().exists());
        }
    }

    private static int portOf(AgServerHome home) {
        JSONObject config = new JSONObject(new String(Base64.getDecoder().decode(home.primary.installConfiguration()), StandardCharsets.UTF_8));
        return Integer.parseInt(config.getString("remotePrimaryHostWssUrl").split(":")[1]);
    }
}
