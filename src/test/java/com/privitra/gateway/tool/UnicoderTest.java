package com.privitra.gateway.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class UnicoderTest {

	@Test
	public void mainWritesTheShiftJisMap() throws Exception {
		File out = new File("lan_shift_jis.js");
		try {
			Unicoder.main(new String[0]);
			String js = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			assertTrue(js.startsWith("hi5.codec.shiftjismap=["));
			assertTrue(js.endsWith("];"));
			// 0x82A0 is HIRAGANA LETTER A (U+3042) in Shift_JIS
			assertTrue(js.contains("12354,"));
			String body = js.substring(js.indexOf('[') + 1, js.length() - 2).replace("\r\n", "");
			// 31 and 15 lead bytes of 189 trail bytes each, then the last area's 390 codes
			assertEquals(31 * 189 + 15 * 189 + 390, body.split(",").length);
		} finally {
			out.delete();
		}
	}
}
