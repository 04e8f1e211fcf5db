package com.privitra.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Small helpers for JSON text that the gateway builds by hand.
 */
public final class JSON {

	private JSON() {
	}

	/** The string with quotes, backslashes and control chars escaped for use inside "..."; null gives "". */
	public static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/** The text, or "" for null. */
	public static String checkNull(String s) {
		return s == null ? "" : s;
	}

	/** A JSON array of strings. */
	public static String toJSON(String[] values) {
		if (values == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(values[i] == null ? "null" : "\"" + escape(values[i]) + "\"");
		}
		return sb.append(']').toString();
	}

	/** A JSON array of booleans. */
	public static String toJSON(boolean[] values) {
		if (values == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(values[i]);
		}
		return sb.append(']').toString();
	}

	/** True when the text parses as a JSON object or array (an encrypted file does not). */
	public static boolean isJSON(String text) {
		if (text == null) {
			return false;
		}
		try {
			JsonElement e = JsonParser.parseString(text);
			return e.isJsonObject() || e.isJsonArray();
		} catch (JsonParseException | IllegalStateException e) {
			return false;
		}
	}
}
