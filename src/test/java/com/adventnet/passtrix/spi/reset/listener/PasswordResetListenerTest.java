package com.adventnet.passtrix.spi.reset.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.remote.windows.ProcessCommandUtil;
import com.adventnet.taskexecutor.TaskRun;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The password reset listener task on the application gateway: the listener file it is sent is written under
 * app.home and run with the resource, account and password values as its arguments.
 */
class PasswordResetListenerTest {

    @TempDir
    Path home;

    /** The PasswordResetListener task's input for a shell script and its params. */
    private static JSONObject listenerInput(String script, String params) {
        return new JSONObject().put("accountId", 7).put("orgId", 1).put("fromAG", true).put("isWindows", false)
                .put("file", Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8))).put("filename", "listener.sh")
                .put("resourcename", "web server").put("dnsname", "web.example.com").put("accountname", "admin")
                .put("oldPassword", "Old'Pass1").put("newPassword", "New'Pass2").put("params", params);
    }

    @Test
    void listenerGetsEachValueAsOneArgument() throws Exception {
        System.setProperty("app.home", home.toString());
        Path out = home.resolve("args.txt");
        String script = "#!/bin/sh\nfor a in \"$@\"; do printf '%s\\n' \"$a\"; done > '" + out + "'\n";
        JSONObject input = listenerInput(script, "-v");
        JSONObject result = TaskRun.run("PasswordResetListener", input);
        assertTrue(result.getBoolean("isPwdResetListenerDone"), result.optString("EXCEPTION_NAME"));
        assertEquals(List.of("web server", "web.example.com", "admin", "Old'Pass1", "New'Pass2", "-v"), Files.readAllLines(out));
    }

    @Test
    void listenerThatLogsMuchToStandardErrorFinishes() throws Exception {
        System.setProperty("app.home", home.toString());
        String script = "#!/bin/sh\ni=0\nwhile [ $i -lt 5000 ]; do echo \"step $i of the reset\" >&2; i=$((i+1)); done\necho done\n";
        JSONObject input = listenerInput(script, "");
        JSONObject result = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> TaskRun.run("PasswordResetListener", input));
        assertTrue(result.getBoolean("isPwdResetListenerDone"), result.optString("EXCEPTION_NAME"));
    }

    @Test
    void customListenerThatLogsMuchToStandardErrorFinishes() throws Exception {
        System.setProperty("app.home", home.toString());
        String script = "i=0\nwhile [ $i -lt 5000 ]; do echo \"logMessagewriter: step $i\" >&2; i=$((i+1)); done\necho done\n";
        JSONObject input = new JSONObject().put("accountId", 7).put("orgId", 1).put("fromAG", true)
                .put("file", Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8))).put("filename", "listener.ps1")
                .put("implclass", "com.adventnet.passtrix.listener.PowerShellListener").put("powershellCommand", "sh")
                .put("resourceObj", new JSONObject().put("RESOURCENAME", "web server").put("IPADDRESS", "web.example.com"))
                .put("accountsObj", new JSONObject().put("LOGINNAME", "admin").put("PASSWORD", "New'Pass2")).put("oldPassword", "Old'Pass1");
        JSONObject result = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> TaskRun.run("CustomResetListener", input));
        assertTrue(result.getBoolean("isPwdResetListenerDone"), result.optString("EXCEPTION_NAME"));
    }

    @Test
    void commandThatFailsWithoutItsOutputFileReturns() {
        String outFile = home.resolve("never-written.txt").toString();
        assertEquals("NA", assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> ProcessCommandUtil.execProcess(null, new String[] {"false"}, "false", true, false, false, outFile)));
    }
}
