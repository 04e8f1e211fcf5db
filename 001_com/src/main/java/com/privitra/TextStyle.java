package com.privitra;

/**
 * Character style of an HTML element on its way to RTF: colors, font, weight, decorations and the
 * link target; copy() gives a child element its own style to change.
 */
public final class TextStyle {
	public final RtfElement element;
	public String color = "";
	public String background = "";
	public String fontFamily = "";
	public String fontSize = "";
	public String fontWeight = "";
	public String href;
	public String target;
	public boolean italic;
	public boolean underline;
	public boolean strikethrough;
	public boolean subscript;
	public boolean superscript;

	public TextStyle(RtfElement element) {
		this.element = element;
	}

	public TextStyle copy() {
		TextStyle style = new TextStyle(element);
		style.color = color;
		style.background = background;
		style.fontFamily = fontFamily;
		style.fontSize = fontSize;
		style.fontWeight = fontWeight;
		style.href = href;
		style.target = target;
		style.italic = italic;
		style.underline = underline;
		style.strikethrough = strikethrough;
		style.subscript = subscript;
		style.superscript = superscript;
		return style;
	}
}
