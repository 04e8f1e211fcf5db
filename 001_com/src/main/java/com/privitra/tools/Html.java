package com.privitra.tools;

import org.jsoup.parser.Parser;

/**
 * Conversions between plain text and HTML text.
 */
public final class Html {

	private Html() {
	}

	/** The text with its HTML special chars escaped; backslashes are doubled. */
	public static String fromText(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The text with its HTML character references (named and numeric) decoded. */
	public static String unescapeHtml(String text) {
		return Parser.unescapeEntities(text, false);
	}
}
