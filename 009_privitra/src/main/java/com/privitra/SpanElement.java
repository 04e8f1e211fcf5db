package com.privitra;

import com.privitra.tools.Html;

/**
 * Html 跨行
 */
public final class SpanElement extends HtmlElement {

	private String text = "";

	private String tagValue = "";

	private boolean wasRendered = false;

	private boolean headingDone = false;

	private boolean lineBreakPending = false;

	private boolean isLineBreak = false;

	private boolean isFirst = true;

	private int listLevel = 0;

	public SpanElement() {
		tagName = "span";

	}

	@Override
	public final void openTag(String tag, String content) {

		// Strips the angle brackets, so "<b>" becomes "b"; "<br" tags end here without parsing any
		// content.
		tagName = tag.replace("<", "").replace(">", "");

		if (tag.startsWith("<br")) {
			isLineBreak = true;
			return;
		}
		String endTag = tag.replace(">", "");

		int nextTagPos = content.indexOf(">");

		// The attribute text sits between the tag name and the first '>' of the content.
		String att = content.substring(endTag.length(), nextTagPos);
		parseAttributes(endTag, att);
		String rawContent = content.substring(nextTagPos + 1);
		// Cuts off the closing tag, which is the tag name plus "</" and ">", so length + 2
		// characters; for "<span" that is 7 characters.
		String text = rawContent.substring(0, rawContent.length() - endTag.length() - 2).trim();
		// Content that is itself a span, or a single wrapper tag around one span, is parsed for
		// nested styles; anything else is treated as plain text.
		if (indexOfTag(text, "<span") == 0 || text.startsWith("<") && indexOfTag(text, "<span") == 1 && text.endsWith("</span>")) {
			parseContent(text);
		} else {
			processTag("base", RtfHelper.extractText(text), text);
		}
	}

	@Override
	public final void addChild(String tagName, String tagContent) {

		// The first call fills in this element itself; only later calls create child elements.
		if (isFirst) {
			lineIndent = style.getIndent();
			parseContent(tagContent);
			isFirst = false;
			return;
		}
		HtmlElement child;

		// Whole-tag test: only img, br and hr, bare or in angle brackets, match.
		if ("<img><br><hr>".contains(tagName.startsWith("<") ? tagName : "<" + tagName + ">")) {
			child = new ImageElement();
		} else if ("<p>,<div>,<h1>,<h2>,<h3>,<blockquote>,<ul>,<nav>,<li>,<header>,<footer>,<form>"
				.contains("<" + tagName + ">")) {
			child = new BlockElement();
		} else {
			child = new SpanElement();
		}

		child.settings = settings;
		child.colorMap = colorMap;
		child.context = context;
		child.fontMap = fontMap;

		// The child is attached to this element's parent, as a sibling, not as a child of this
		// span.
		child.parent = parent;
		child.setIndent(lineIndent);

		if (parent != null) {
			parent.appendChild(child);
		}

		child.openTag("<" + tagName + ">", tagContent);
	}

	/**
	 * 解析标签内容 <span style='text-align:center;'><b>Documentation:</b>test</span>
	 * 
	 * <span style="line-height: 1.68em; text-align: left;">This text is
	 * displayed in this font: Times New Roman. This text is displayed in this
	 * font: Arial. This text is displayed in this font: Comic Sans MS. This
	 * text has this color: Red</span>
	 * 
	 * <span style="text-decoration: underline;"><em><strong>This
	 * text will be underlined, slanted, with a strong typeface</strong></em>
	 * </span>
	 * 
	 * <span style="color: red; text-decoration: underline; text-align: left;
	 * font-family: Times New Roman,Times,serif; font-size: 100%; 
	 * line-height: normal"><br /></span>
	 */
	private void parseContent(String content) {

		int start = content.indexOf("<");
		int end = content.indexOf(">", start);
		// Only strips tags while the content starts with '<'; the first plain character stops the
		// loop and the rest is kept as text.
		while (start == 0 && end > 0) {
			String tag = content.substring(start + 1, end);

			content.indexOf("</" + tag + ">");
			if (tag.equals("b")) {
				style.fontWeight = "bold";
				// Replaces every occurrence, so nested or repeated tags of the same name are all
				// removed at once.
				content = content.replace("<b>", "").replace("</b>", "");
			} else if (tag.equals("q")) {
				content = content.replace("<q>", "\"").replace("</q>", "\"");
			} else if (tag.equals("u")) {
				style.underline = true;
				content = content.replace("<u>", "").replace("</u>", "");
			} else if (tag.equals("i")) {
				style.italic = true;
				content = content.replace("<i>", "").replace("</i>", "");
			} else if (tag.equals("sub")) {
				style.sub = true;
				content = content.replace("<sub>", "").replace("</sub>", "");
			} else if (tag.equals("sup")) {
				style.sup = true;
				content = content.replace("<sup>", "").replace("</sup>", "");
			} else if (tag.equals("del")) {
				style.strike = true;
				content = content.replace("<del>", "").replace("</del>", "");
			} else if (tag.startsWith("span")) {
				end = content.indexOf(">");
				// Offset 5 skips "<span", and offset 2 for links skips "<a".
				String att = content.substring(5, end);
				parseAttributes(tagName, att);
				content = content.substring(end + 1);
				if (end > 0) {
					content = content.replace("</span>", "");
				}
			} else if (tag.startsWith("a")) {
				inLink = true;
				style.underline = true;
				end = content.indexOf(">");
				String att = content.substring(2, end);
				parseAttributes(tagName, att);
				content = content.substring(end + 1).replace("</a>", "");
			} else {
				content = content.replace("<" + tag + ">", "").replace("</" + tag + ">", "");
				// For a tag with attributes, its literal open tag will not match, so the closing
				// tag is removed by its bare name instead.
				if (tag.indexOf(" ") >= 0) {
					String tag2 = tag.substring(0, tag.indexOf(" ")).trim();
					content = content.replace("</" + tag2 + ">", "");
				}
			}
			start = content.indexOf("<");
			end = content.indexOf(">", start);
		}
		appendText(content);
	}

	private void appendText(String content) {

		if (content.length() > 0) {
			if (!content.equals("\t") && !content.equals("\n")) {
				text += content;
			}
			// Drops everything from the first closing tag onward, unless it sits at position 0.
			if (text.indexOf("</") > 0) {
				text = text.substring(0, text.indexOf("</"));
			}
		}
		// A link with no visible text loses its underline and its link state.
		if (inLink && text.trim().length() == 0) {
			inLink = false;
			style.underline = false;
		}
		// In preformatted mode the text becomes spaces of the same length, with each &nbsp;
		// counted as one.
		if (preformatted) {
			text = text.replaceAll("&nbsp;", " ");
			int length = text.length();
			text = "";
			for (int i = 0; i < length; i++) {
				text += " ";
			}
		} else {
			text = Html.unescapeHtml(text);
		}
	}

	@Override
	public final void setIndent(int indent) {
		this.indent = indent;
	}

	@Override
	public final void appendRtf(boolean isFirst, StringBuilder rtf) {
		if (isLineBreak == true) {

			rtf.append("{\\rtlch\\ltrch\\par}");
			return;
		}

		String symbolFont = "";
		// List items add a list-text group and a hanging-indent paragraph before the run; bullets
		// always use symbol \'6c.
		if (isOrderedList || isBulletList) {
			rtf.append("{\\rtlch \\ltrch");
			RtfHelper.listUsed = true;
			rtf.append("\\listtext");
			if (symbolFont.equals("Wingdings")) {
				if (RtfHelper.wingdingsMap.containsKey(text)) {
					text = RtfHelper.wingdingsMap.get(text);
				}
			}
			String rtfText = RtfHelper.findSymbol(text);
			if (rtfText.equals(""))
				rtfText = text;
			if (isBulletList)
				rtfText = "\\'6c";
			RtfHelper.addSymbol(rtfText);
			String verInt = "1";
			if (RtfHelper.symbols.indexOf(rtfText) >= 0) {
				verInt = "" + (RtfHelper.symbols.indexOf(rtfText) + 1);
			}
			// 420 twips matches the \fi-420 hanging indent, so the first line starts at the left
			// margin.
			if (indent == 0) {
				indent = 420;
			}

			if (rtfText.equals("chinese")) {
				text = " " + RtfHelper.encodeChinese(text);
			} else {
				text = " " + text;

			}
			rtf.append(rtfText);
			rtf.append("\\tab}\\pard \\ltrpar\\qj \\fi-420\\li");

			rtf.append(indent);
			rtf.append("\\ls");
			rtf.append(verInt);
		}
		if (inLink) {
			if (style.hyperlink.equals("")) {
				// default target when no link is set
				style.hyperlink = "http://www.goole.com";
			}

			rtf.append("{\\field\\fldedit{\\*\\fldinst{\\rtlch\\ltrch\\hich\\dbch\\loch  HYPERLINK ");
			rtf.append(style.hyperlink);
			rtf.append(" \\\\t ");
			rtf.append(style.linkTarget);
			rtf.append("  }}{\\fldrslt");
		}
		rtf.append("{\\rtlch \\ltrch");
		if (style.fontWeight != null && style.fontWeight.toLowerCase().equals("bold")) {
			rtf.append("\\b");
		}
		rtf.append(" \\hich\\dbch\\loch");
		if (style.underline) {
			rtf.append("\\ul");
		}
		if (style.italic) {
			rtf.append("\\i");
		}
		if (style.strike) {
			rtf.append("\\strike");
		}
		if (style.sub) {
			rtf.append("\\sub");
		}
		if (style.sup) {
			rtf.append("\\super");
		}
		if (style.highlight != null && !style.highlight.equals("")) {
			String fontCode = colorMap.get(style.highlight);

			rtf.append("\\highlight");
			rtf.append(fontCode);
		}
		if (style.fontFamily != null) {
			String fontCode = fontMap.get(style.fontFamily);
			if (fontCode != null && !fontCode.equals("")) {
				rtf.append("\\");
				rtf.append(fontCode);
			} else {
				rtf.append("\\");
				rtf.append("f0");
			}

		} else {
			rtf.append("\\");
			rtf.append("f0");

		}

		if (style.fontSize != null && !style.fontSize.equals("")) {
			String fontSize;
			String fontSizeRTF;
			fontSize = style.fontSize.trim();
			float fontFloat = parseSize(fontSize);
			int fontInt = (int) (fontFloat);
			// This constant is the value that parseSize is compared against to mean "no numeric
			// size"; the CSS size keywords are then mapped to RTF half-points.
			if (fontFloat != -9.1456824E7F) {
				fontSizeRTF = String.valueOf(fontInt);
			} else {
				if ("medium".equals(fontSize)) {
					fontSizeRTF = "32";
				} else if ("small".equals(fontSize)) {
					fontSizeRTF = "26";
				} else if ("large".equals(fontSize)) {
					fontSizeRTF = "36";
				} else {
					fontSizeRTF = "32";
				}
			}

			rtf.append("\\fs");
			rtf.append(fontSizeRTF);

		} else {

			rtf.append("\\");
			rtf.append("fs21");
		}
		if (style.color != null && !style.color.equals("")) {
			String fontCode = colorMap.get(style.color);

			rtf.append("\\cf");
			rtf.append(fontCode);
		}
		
		rtf.append(" ");

		rtf.append(escapeRtf(text));
		
		rtf.append(" ");

		rtf.append("}");
		if (inLink) {
			// Closes the field result group and the field group opened above.
			rtf.append("}}" + "\\sectd \\ltrsect" + "\\linex0\\sectdefaultcl\\sftnbj");
		}
		rtf.append("\r\n");

	}

	/**
	 * 转义符
	 */
	public static String escapeRtf(String input) {
		if (input == null) {
			return input;
		}
		int length = input.length();
		StringBuilder buffer = new StringBuilder(length);
		for (int idx = 0; idx < length; idx++) {
			char c = input.charAt(idx);
			// Printable ASCII is copied as is, with \, { and } escaped.
			if ((c >= ' ') && (c < 128)) {
				if ((c == '\\') || (c == '{') || (c == '}')) {
					buffer.append('\\');
				}
				buffer.append(c);
			} else if (c >= ' ' && (c < 128 || c > 255)) {
				buffer.append("\\u");
				buffer.append((short) c);
				buffer.append("?");
			} else {
				buffer.append("\\'");
				buffer.append(String.format("%02x", (int) c));
			}
		}
		return buffer.toString();
	}

}
