package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.GatewayConf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import net.renvatec.utils.DataView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The clipboard's Rich Text Format as the clipboard channel uses it: HTML copied in the browser
 * becomes RTF for the remote side, and RTF copied on the remote side becomes HTML.
 */
class RtfFormatTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void config() throws Exception {
		Path conf = dir.resolve("gateway.conf");
		Files.writeString(conf, "html=" + dir.resolve("www") + "\n");
		GatewayConf.load(conf.toString());
	}

	private static String rtfOf(String clipboardText) throws Exception {
		byte[] bytes = new RtfFormat().toClipboardBytes(clipboardText);
		assertEquals(0, bytes[bytes.length - 1]);
		return new String(bytes, 0, bytes.length - 1, StandardCharsets.US_ASCII);
	}

	private static ClipboardContent htmlOf(String rtf) {
		byte[] bytes = (rtf + "\0").getBytes(StandardCharsets.ISO_8859_1);
		return new RtfFormat().parseData(new DataView(bytes), bytes.length);
	}

	@Test
	void htmlTableBecomesRtfTable() throws Exception {
		String rtf = rtfOf("<html><body><!--StartFragment--><p>Total <b>due</b></p>"
				+ "<table border='1' width='400'><tr><td style='background:#ff0000'>A1</td><td>B1</td></tr>"
				+ "<tr><td>A2</td><td>B2</td></tr></table><!--EndFragment--></body></html>");
		assertTrue(rtf.startsWith("{\\rtf1"), rtf);
		assertTrue(rtf.contains("{\\colortbl;\\red255\\green0\\blue0;}"), rtf);
		assertTrue(rtf.contains("\\b \\hich\\dbch\\loch"), rtf);
		assertTrue(rtf.contains("\\trowd\\irow0"), rtf);
		assertTrue(rtf.contains("\\trowd\\irow1\\lastrow"), rtf);
		assertTrue(rtf.contains("\\clcbpat1"), rtf);
		assertEquals(4, RtfElement.countOccurrences(rtf, "\\cell}"), rtf);
		assertTrue(rtf.indexOf("A1") < rtf.indexOf("B1") && rtf.indexOf("B1") < rtf.indexOf("A2"), rtf);
		assertTrue(rtf.endsWith("}"));
		assertEquals(RtfElement.countOccurrences(rtf, "{") - RtfElement.countOccurrences(rtf, "\\{"),
				RtfElement.countOccurrences(rtf, "}") - RtfElement.countOccurrences(rtf, "\\}"), rtf);
	}

	@Test
	void unclosedOuterTagStillConverts() {
		String rtf = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> rtfOf("<body><!--StartFragment--><div><div>a</div><p>b</p><!--EndFragment--></body>"));
		assertTrue(rtf.contains(" a }") && rtf.contains(" b }"), rtf);
	}

	@Test
	void headerCellsKeepTheirText() throws Exception {
		String rtf = rtfOf("<body><!--StartFragment--><table><tr><th>H1</th></tr></table><!--EndFragment--></body>");
		assertTrue(rtf.contains(" H1 }"), rtf);
	}

	@Test
	void rtfDocumentBecomesHtml() {
		String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fswiss\\fcharset0 Arial;}{\\f1\\froman Times New Roman;}}\r\n"
				+ "{\\colortbl ;\\red255\\green0\\blue0;\\red0\\green0\\blue255;}\r\n"
				+ "{\\*\\defchp \\fs22}\r\n"
				+ "\\pard\\qc{\\b\\f1\\cf1 Hello}{\\i  world}\\par\r\n"
				+ "\\trowd\\irow0\\irowband0\\lastrow\\clbrdrb\\brdrs\\brdrw10\\brdrcf2\\clcbpat1\\cellx1500\\cellx3000\r\n"
				+ "\\pard\\intbl{x \\'e9\\cell}{y\\cell}\\pard\\intbl{\\trowd\\irow0\\irowband0\\lastrow\\clbrdrb\\brdrs\\brdrw10"
				+ "\\brdrcf2\\clcbpat1\\cellx1500\\cellx3000\\row}\r\n"
				+ "\\pard{after}\\par}";
		ClipboardContent content = htmlOf(rtf);
		assertEquals("text/html", content.mimeType);
		String html = content.text;
		assertTrue(html.contains("<p style=\"text-align:center;\">"), html);
		assertTrue(html.contains("color:#ff0000;font-size:11.0pt;font-family:Times New Roman;font-weight:bold;"), html);
		assertTrue(html.contains("<i>"), html);
		assertTrue(html.contains("<table"), html);
		assertTrue(html.contains("width='100'"), html);
		assertTrue(html.contains("background:#ff0000;"), html);
		assertTrue(html.contains("border-bottom:0.75pt solid #0000ff;"), html);
		int x = html.indexOf(">x <"), e = html.indexOf(">\u00e9<"), y = html.indexOf(">y<");
		assertTrue(x > 0 && x < e && e < y && y < html.indexOf("</table>"), html);
		assertTrue(html.indexOf("after") > html.indexOf("</table>"), html);
	}

	@Test
	void numericItalicOffEndsItalic() {
		String html = htmlOf("{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\pard\\i one\\i0  two\\par}").text;
		assertTrue(html.contains("<span > two</span>"), html);
	}

	@Test
	void groupEndRestoresFormatting() {
		String html = htmlOf("{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\pard{{\\i\\b one} two}\\par}").text;
		assertTrue(html.contains("<span > two</span>"), html);
	}

	@Test
	void tableWithoutLastRowKeepsItsText() {
		String html = htmlOf("{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\r\n"
				+ "\\trowd\\cellx1500\r\n"
				+ "\\pard\\intbl{x\\cell}{\\trowd\\cellx1500\\row}}").text;
		assertTrue(html.contains(">x<"), html);
	}

	@Test
	void binaryDataDoesNotEndTheText() {
		String html = htmlOf("{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\pard one\\bin3 abc two\\par}").text;
		assertTrue(html.contains("one") && html.contains(" two"), html);
		assertTrue(!html.contains("abc"), html);
	}

	@Test
	void htmlRoundTripKeepsText() throws Exception {
		String html = htmlOf(rtfOf("<body><p>one &amp; two</p><table><tr><td>cell</td></tr></table></body>")).text;
		assertTrue(html.contains("one &amp; two"), html);
		assertTrue(html.contains("cell"), html);
		assertTrue(html.contains("<td"), html);
	}

	@Test
	void accentedTextBecomesRtfEscapes() throws Exception {
		String rtf = rtfOf("<p>caf\u00e9 <b>x</b></p>");
		assertTrue(rtf.contains("caf\\'e9"), rtf);
	}

	@Test
	void plainTextAndNonRtfData() throws Exception {
		assertEquals("{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Helvetica;}\\f0\\pard a\\{b\\}\\\\c}", rtfOf("a{b}\\c"));
		String rtf = "{\\rtf1 keep}";
		assertEquals(rtf, rtfOf(rtf));
		String png = rtfOf("iVBORw0KGgo=");
		assertTrue(png.contains("\\pngblip") && png.contains("89504e470d0a1a0a}}}"), png);

		byte[] utf16 = "plain".getBytes(StandardCharsets.UTF_16LE);
		ClipboardContent content = new RtfFormat().parseData(new DataView(utf16), utf16.length);
		assertEquals("text/plain", content.mimeType);
		assertEquals("plain", content.text);
		assertEquals(1, new RtfFormat().toClipboardBytes("").length);
	}
}
