package com.calvodex.appgateway.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The installer window configures the server from the install file, the edit window saves
 * a changed port, and the about window shows the saved settings; each on an Xvfb display.
 */
class AgWindowsTest {

    private static Process xvfb;
    private static String display;

    @BeforeAll
    static void startDisplay() throws Exception {
        // Xvfb picks a free display and writes its number to its output
        xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp", "-screen", "0", "1280x900x24")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(xvfb.getInputStream(), StandardCharsets.UTF_8))) {
            display = ":" + out.readLine().trim();
        }
        assertTrue(xvfb.isAlive(), "Xvfb runs on " + display);
    }

    @AfterAll
    static void stopDisplay() {
        xvfb.destroy();
    }

    private static String drive(AgServerHome home, String name, String... args) throws Exception {
        File log = home.home.resolve(name + ".log").toFile();
        String[] all = new String[args.length + 1];
        all[0] = name;
        System.arraycopy(args, 0, all, 1, args.length);
        Process window = home.start(AgWindowDriver.class.getName(), log, Map.of("DISPLAY", display), all);
        assertTrue(AgServerHome.waitFor(window, 90), "window job ends: " + home.read(name + ".log"));
        String out = home.read(name + ".log");
        assertEquals(0, window.exitValue(), out);
        return out;
    }

    @Test
    void windowsConfigureEditAndShowTheServer() throws Exception {
        try (AgServerHome home = new AgServerHome()) {
            String installer = drive(home, "installer", home.installFile.getPath(), "localhost");
            assertTrue(installer.contains("SHOWN server 127.0.0.1"), installer);
            assertTrue(installer.contains("MESSAGE Configuration done successfully!"), installer);
            assertFalse(home.installFile.exists(), "the chosen install file is removed");
            Properties conf = new Properties();
            conf.load(new StringReader(home.read("conf/configuration.properties")));
            assertEquals("localhost", conf.getProperty("remote.server.primary.hostname"), "the typed host wins");

            String edit = drive(home, "edit", "9443");
            assertTrue(edit.contains("MESSAGE Configuration edited successfully!"), edit);
            conf.load(new StringReader(home.read("conf/configuration.properties")));
            assertEquals("9443", conf.getProperty("remote.server.primary.port.wss"));

            String about = drive(home, "about");
            assertTrue(about.contains("LABEL localhost") && about.contains("LABEL 9443"), about);
            assertTrue(about.contains("WINDOW CLOSED"), about);
        }
    }
}
