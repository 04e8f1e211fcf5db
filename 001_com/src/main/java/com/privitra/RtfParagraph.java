package com.privitra;

/**
 * A line of RTF outside tables: its text runs are collected into paragraphs at each \par and
 * written as HTML paragraphs.
 */
public final class RtfParagraph extends RtfParser {

	@Override
	public final void onControl(String word) {
		handleWord(word, false, false);
	}

	@Override
	public final void onGroupOpen() {
		italic = false;
		underline = false;
		strike = false;
		subscript = false;
		superscript = false;
		inListText = false;
		charFormat = new CssStyle();
	}

	@Override
	public final String resolveCode(int mode) {
		StringBuilder html = new StringBuilder();
		for (int i = 0; i < paragraphs.size(); i++) {
			paragraphs.get(i).render(mode, html);
		}
		return html.toString();
	}
}
