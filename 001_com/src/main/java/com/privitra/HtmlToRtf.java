package com.privitra;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.imageio.ImageIO;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the gateway: paths of its files, data stores, time-based one-time passwords
 * (RFC 6238: HMAC-SHA1, 30 s steps, 6 digits) with their otpauth QR codes, and the clipboard's
 * HTML to RTF conversion.
 */
public class HtmlToRtf {

	private static final char[] BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

	/**
	 * A file name of the configuration as an absolute path; a relative one is taken from the
	 * working folder.
	 */
	public static Path resolvePath(String path) throws IOException {
		if (path == null || path.isEmpty())
			throw new IllegalArgumentException("No path");
		return Paths.get(path).toAbsolutePath().normalize();
	}

	public static Exporter createExporter(String format, Path dir) {
		return new Exporter(format, dir);
	}

	/**
	 * The one-time password of the secret for the current 30 second step.
	 */
	public static String totpNow(byte[] secret) {
		return totp(secret, System.currentTimeMillis() / 30000L);
	}

	static String totp(byte[] secret, long step) {
		byte[] hash;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret, "HmacSHA1"));
			hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		int off = hash[hash.length - 1] & 0x0f;
		int bin = ((hash[off] & 0x7f) << 24) | ((hash[off + 1] & 0xff) << 16) | ((hash[off + 2] & 0xff) << 8) | (hash[off + 3] & 0xff);
		return String.format("%06d", bin % 1000000);
	}

	public static String base32Encode(byte[] data) {
		StringBuilder sb = new StringBuilder();
		int buffer = 0, bits = 0;
		for (byte b : data) {
			buffer = (buffer << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 5) {
				sb.append(BASE32[(buffer >> (bits - 5)) & 31]);
				bits -= 5;
			}
		}
		if (bits > 0)
			sb.append(BASE32[(buffer << (5 - bits)) & 31]);
		return sb.toString();
	}

	/**
	 * The otpauth:// URI that authenticator apps read from a QR code.
	 */
	public static String buildOtpAuthUri(String base32Secret, String account, String issuer) {
		String label = issuer == null ? account : issuer + ":" + account;
		String uri = "otpauth://totp/" + URLEncoder.encode(label, StandardCharsets.UTF_8).replace("+", "%20") + "?secret=" + base32Secret;
		if (issuer != null)
			uri += "&issuer=" + URLEncoder.encode(issuer, StandardCharsets.UTF_8).replace("+", "%20");
		return uri;
	}

	/**
	 * The text as a QR code PNG image.
	 */
	public static byte[] encodeQrPng(String text, int width, int height) throws WriterException, IOException {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		BufferedImage img = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++)
				img.setRGB(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "PNG", out);
		return out.toByteArray();
	}

	/**
	 * Converts an HTML clipboard fragment to an RTF document through the HTML element tree
	 * (HtmlBlockNode, InlineNode, HtmlTableToRtf, RtfTableBuilder, RtfCell, RtfPicture): the
	 * elements share one color table and write their RTF, and the document gets the font, color
	 * and list tables that the RTF refers to.
	 */
	public String toRtf(java.io.BufferedReader reader) throws IOException {
		StringBuilder html = new StringBuilder();
		for (String line; (line = reader.readLine()) != null;) {
			html.append(line).append(' ');
		}
		String text = html.toString().trim();
		int bodyStart = text.indexOf("<body");
		if (bodyStart >= 0) {
			// only the content of the body element is converted
			int start = text.indexOf('>', bodyStart) + 1;
			int end = text.lastIndexOf("</body>");
			text = text.substring(start, end >= start ? end : text.length()).trim();
		}
		HtmlBlockNode root = new HtmlBlockNode();
		root.colors = new java.util.ArrayList<String>();
		root.colorIndexes = new java.util.HashMap<String, String>();
		root.fonts = new java.util.ArrayList<String>();
		root.fontIndexes = new java.util.HashMap<String, String>();
		StringBuilder rtf = new StringBuilder("{\\rtf1\\ansi\\ansicpg1252\\deff0{\\fonttbl{\\f0\\fswiss Helvetica;}}");
		synchronized (RtfHtmlUtils.items) {
			// list markers are numbered by their place in the shared list, per document
			RtfHtmlUtils.items.clear();
			RtfHtmlUtils.enabled = false;
			String tag = RtfHtmlUtils.getTagName(text);
			if (tag.equals("")) {
				root.writeTag("<span>", "<span >" + text + "</span>");
			} else {
				root.convertTags("block", tag, text);
			}
			StringBuilder body = new StringBuilder();
			root.writeText(true, body);

			rtf.append("{\\colortbl;");
			for (String color : root.colors) {
				int rgb = rgbOf(color);
				rtf.append("\\red").append(rgb >> 16 & 0xff).append("\\green").append(rgb >> 8 & 0xff).append("\\blue").append(rgb & 0xff).append(';');
			}
			rtf.append('}');
			if (RtfHtmlUtils.enabled) {
				StringBuilder overrides = new StringBuilder("{\\*\\listoverridetable");
				rtf.append("{\\*\\listtable");
				for (int i = 0; i < RtfHtmlUtils.items.size(); i++) {
					String list = RtfHtmlUtils.listTemplates.get(RtfHtmlUtils.items.get(i));
					if (list != null) {
						int id = list.lastIndexOf(" listid");
						rtf.append(list, 0, id);
						overrides.append("{\\listoverride\\listid").append(list.substring(id + 7)).append("\\listoverridecount0\\ls").append(i + 1).append('}');
					}
				}
				rtf.append('}').append(overrides).append('}');
			}
			rtf.append("\r\n").append(body);
		}
		return rtf.append('}').toString();
	}

	/** The RGB value of a CSS color as the elements keep it: #rrggbb, #rgb or rgb(r, g, b); else black. */
	private static int rgbOf(String color) {
		String value = color.trim().toLowerCase();
		try {
			if (value.startsWith("rgb")) {
				value = RtfHtmlUtils.rgbToHex(value);
			}
			if (value.startsWith("#") && value.length() == 4) {
				value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
			}
			if (value.startsWith("#") && value.length() == 7) {
				return Integer.parseInt(value.substring(1), 16);
			}
		} catch (NumberFormatException e) {
			// not a color value
		}
		return 0;
	}
}
