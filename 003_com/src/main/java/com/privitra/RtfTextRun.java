package com.privitra;

import java.io.File;

/**
 * A text or picture run of RtfDestination, under the names that converter sets: type "img" with
 * the picture's hex data, or styled text with a pending character border and font size. It is
 * rendered to HTML by a TextRun that is given these values.
 */
public final class RtfTextRun {
	String type = "";
	String data = "";
	boolean wmf = false;
	String baseUrl;
	File sourceFile;
	boolean boxed = false;
	int borderWidth = 0;
	String fontSize = "";
	private final TextRun run = new TextRun();

	public final void init(String text, boolean italic, boolean underline, boolean strike,
			boolean subscript, boolean superscript, boolean listText, String style) {
		run.configure(text, italic, underline, strike, subscript, superscript, listText, style, "");
	}

	private TextRun prepare() {
		run.kind = type;
		run.hexData = data;
		run.wmf = wmf;
		run.filePrefix = baseUrl;
		run.file = sourceFile;
		run.charBorder = boxed;
		run.indentTwips = borderWidth;
		run.widthText = fontSize;
		return run;
	}

	/** The font size in points, e.g. 11.5 for "11.5pt". */
	public final float getFontSize() {
		return prepare().getWidthPt();
	}

	public final String toHtml(int mode) {
		return prepare().toHtml(mode);
	}
}
