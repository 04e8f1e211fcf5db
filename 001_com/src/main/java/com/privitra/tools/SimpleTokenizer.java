package com.privitra.tools;

/**
 * Splits a string at one delimiter char; empty tokens are kept. Reusable through reset.
 */
public final class SimpleTokenizer {

	private String text;
	private char delimiter;
	private int position;

	public SimpleTokenizer() {
	}

	public SimpleTokenizer(String text, char delimiter) {
		reset(text, delimiter);
	}

	public void reset(String text, char delimiter) {
		this.text = text;
		this.delimiter = delimiter;
		this.position = 0;
	}

	/** The next token, or null when there are no more. */
	public String next() {
		if (text == null || position > text.length()) {
			return null;
		}
		int end = text.indexOf(delimiter, position);
		if (end < 0) {
			end = text.length();
		}
		String token = text.substring(position, end);
		position = end + 1;
		return token;
	}
}
