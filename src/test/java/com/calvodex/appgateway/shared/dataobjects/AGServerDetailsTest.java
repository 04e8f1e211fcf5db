package com.calvodex.appgateway.shared.dataobjects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The installer windows tell a bad install file by the IllegalArgumentException of its parse.
 */
class AGServerDetailsTest {

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void installFileIsParsed() {
        AGServerDetails details = AGServerDetails.parseConfigurationString(encode(
                "{\"remotePrimaryHostHttpUrl\":\"pam.local:8443\",\"remotePrimaryHostWssUrl\":\"pam.local:8444\",\"oneTimeToken\":\"t1\"}") + "\n");
        assertEquals("pam.local:8443", details.remotePrimaryHostHttpUrl());
        assertEquals("pam.local:8444", details.remotePrimaryHostWssUrl());
        assertEquals("t1", details.oneTimeToken());
        assertEquals("applicationgatewaysocket", details.wssPath());
        assertEquals("", details.remoteSecondaryHostHttpUrls());
    }

    @Test
    void badInstallFilesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> AGServerDetails.parseConfigurationString("not base64 !"));
        assertThrows(IllegalArgumentException.class, () -> AGServerDetails.parseConfigurationString(encode("plain text")));
        assertThrows(IllegalArgumentException.class, () -> AGServerDetails.parseConfigurationString(encode("{\"oneTimeToken\":\"t1\"}")));
    }
}
