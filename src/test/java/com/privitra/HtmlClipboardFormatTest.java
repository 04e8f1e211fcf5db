package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privitra.gateway.GatewayConf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renvatec.utils.DataView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The clipboard's "HTML Format" (CF_HTML): a header of byte offsets in front of the UTF-8 page.
 */
class HtmlClipboardFormatTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void config() throws Exception {
		Path conf = dir.resolve("gateway.conf");
		Files.writeString(conf, "html=" + dir.resolve("www") + "\n");
		GatewayConf.load(conf.toString());
	}

	private static int offset(String header, String name) {
		Matcher m = Pattern.compile(name + ":(\\d{8})\r\n").matcher(header);
		m.find();
		return Integer.parseInt(m.group(1));
	}

	@Test
	void headerOffsetsCountUtf8Bytes() {
		String fragment = "<b>gr\u00fc\u00dfe</b>";
		byte[] data = new HtmlClipboardFormat().toClipboardBytes(fragment);
		String header = new String(data, StandardCharsets.US_ASCII);
		assertEquals(header.indexOf("<!DOCTYPE>"), offset(header, "StartHTML"));
		assertEquals(data.length - 1, offset(header, "EndHTML"));
		int start = offset(header, "StartFragment");
		int end = offset(header, "EndFragment");
		assertEquals(fragment, new String(data, start, end - start, StandardCharsets.UTF_8));

		ClipboardContent content = new HtmlClipboardFormat().parseData(new DataView(data), data.length);
		assertEquals("text/html", content.mimeType);
		assertEquals(fragment, content.text);
	}

	@Test
	void fragmentInsideTableCellTakesWholeBody() {
		String page = "Version:1.0\r\n<html><head><meta charset=utf-8><style>td{color:red}</style></head><body><table><tr><!--StartFragment-->"
				+ "<td>a</td><!--EndFragment--></tr></table></body></html>";
		byte[] data = page.getBytes(StandardCharsets.UTF_8);
		ClipboardContent content = new HtmlClipboardFormat().parseData(new DataView(data), data.length);
		assertEquals("<style>td{color:red}</style><table><tr><!--StartFragment--><td>a</td><!--EndFragment--></tr></table>",
				content.text);
	}
}
