package com.privitra;

import com.privitra.tools.Html;

public final class InlineNode extends RtfElement
{
	private String text;
	private String altText;
	private boolean preformatted;
	private boolean ignoreWhitespace;
	private boolean collapsed;
	private boolean lineBreak;
	private boolean first;
	private int depth2;

	public InlineNode()
	{
		ignoreWhitespace = false;
		preformatted = false;
		collapsed = false;
		lineBreak = false;
		first = true;
		depth2 = 0;
		text = "";
		altText = "";
		content = "span";
	}

	@Override
	public final void writeBlock(String startTag, String html)
	{
		// localize tag info and remove delimiters
		content = startTag.replace("<", "");
		content = content.replace(">", "");
		if (startTag.startsWith("<br"))
		{
			lineBreak = true;
			return; // no need to go for other start tag
		}

		String tag = startTag.replace(">", "");

		int p1 = tag.length();
		int p2 = html.indexOf(">");
		String open = html.substring(p1, p2);

		parseTag(tag, open);
		html = html.substring(p2 + 1);
		// obtain contained text and eliminate contained / closing tag
		// i.e., <tag> Text </tag> => Text
		p2 = html.length() - tag.length() - 2;
		String trimmedHtml = html.substring(0, p2).trim();
		if (countOccurrences(trimmedHtml, "<span") == 0 || trimmedHtml.startsWith("<") && countOccurrences(trimmedHtml, "<span") == 1 && trimmedHtml.endsWith("</span>"))
		{
			applyInlineTags(trimmedHtml);
		}
		else
		{
			convertTags("base", RtfHtmlUtils.getTagName(trimmedHtml), trimmedHtml);
		}
	}

	@Override
	public final void writeTag(String startTag, String content)
	{
		if (first)
		{
			parentStyle = currentStyle.copy();
			applyInlineTags(content);
			first = false;
			return; // no need to go for other start tag
		}

		RtfElement e;
		if ("<img><br><hr>".indexOf(startTag.startsWith("<") ? startTag : "<" + startTag + ">") >= 0)
		{
			e = new RtfPicture();
		}
		else if ("<p>,<div>,<h1>,<h2>,<h3>,<blockquote>,<ul>,<nav>,<li>,<header>,<footer>,<form>".indexOf("<" + startTag + ">") >= 0)
		{
			e = new HtmlBlockNode();
		}
		else
		{
			e = new InlineNode();
		}

		// Copy shared render parameters
		e.colors = colors;
		e.colorIndexes = colorIndexes;
		e.fonts = fonts;
		e.fontIndexes = fontIndexes;
		e.parent = parent;
		e.attachStyle(parentStyle);


		if (parent != null)
		{
			parent.addChild(e);
		}
		e.writeBlock("<" + startTag + ">", content);
	}

	/** 
	 Tries to parse a span text run based on <b></b> tags.
	 
	 @param fRun Input string.
	*/
	private void applyInlineTags(String fRun)
	{
		String fTag;
		int tagStart = fRun.indexOf("<");
		int tagEnd = fRun.indexOf(">", tagStart);
		while (tagStart == 0 && tagEnd > 0)
		{
			fTag = fRun.substring(tagStart + 1, (tagStart + 1) + (tagEnd - tagStart - 1));
			fRun.indexOf("</" + fTag + ">");
			if (fTag.equals("b"))
			{
				currentStyle.fontWeight = "bold";
				fRun = fRun.replace("<b>", "");
				fRun = fRun.replace("</b>", "");
			}
			else if (fTag.equals("q"))
			{
				fRun = fRun.replace("<q>", "\"");
				fRun = fRun.replace("</q>", "\"");
			}
			else if (fTag.equals("u"))
			{
				currentStyle.underline = true;
				fRun = fRun.replace("<u>", "");
				fRun = fRun.replace("</u>", "");
			}
			else if (fTag.equals("i"))
			{
				currentStyle.italic = true;
				fRun = fRun.replace("<i>", "");
				fRun = fRun.replace("</i>", "");
			}
			else if (fTag.equals("sub"))
			{
				currentStyle.subscript = true;
				fRun = fRun.replace("<sub>", "");
				fRun = fRun.replace("</sub>", "");
			}
			else if (fTag.equals("sup"))
			{
				currentStyle.superscript = true;
				fRun = fRun.replace("<sup>", "");
				fRun = fRun.replace("</sup>", "");
			}
			else if (fTag.equals("del"))
			{
				currentStyle.strikethrough = true;
				fRun = fRun.replace("<del>", "");
				fRun = fRun.replace("</del>", "");
			}
			else if (fTag.startsWith("span"))
			{
				int openTagEnd = fRun.indexOf(">");
				parseTag(content, fRun.substring(5, 5 + (openTagEnd - 5)));
				fRun = fRun.substring(openTagEnd + 1);
				if (openTagEnd > 0)
				{
					fRun = fRun.replace("</span>", "");
				}
			}
			else if (fTag.startsWith("a"))
			{

				anchor = true;
				currentStyle.underline = true;
				int openTagEnd = fRun.indexOf(">");
				parseTag(content, fRun.substring(2, 2 + (openTagEnd - 2)));
				fRun = fRun.substring(openTagEnd + 1);
				fRun = fRun.replace("</a>", "");
			}
			else
			{
				fRun = fRun.replace("<" + fTag + ">", "");
				fRun = fRun.replace("</" + fTag + ">", "");
				if (fTag.indexOf(" ") >= 0)
				{
					String shortEnd = fTag.substring(0, fTag.indexOf(" ")).trim();
					fRun = fRun.replace("</" + shortEnd + ">", "");
				}
			}
			tagStart = fRun.indexOf("<");
			tagEnd = fRun.indexOf(">", tagStart);
		}

		// Append only if no tag is found
		appendText(fRun);
	}

	private void appendText(String content)
	{
		if (content.length() > 0)
		{
			if (!content.equals("\u0009") && !content.equals("\n"))
			{
				text += content;
			}
			if (text.indexOf("</") > 0)
			{
				text = text.substring(0, text.indexOf("</"));
			}
		}

		// An anchor without text is not rendered as a link
		if (this.anchor & text.trim().length() == 0)
		{
			anchor = false;
			currentStyle.underline = false;
		}

		if (spaceRun)
		{
			text = text.replaceAll("&nbsp;", " ");
			int n = text.length();
			text = "";
			for (int i = 0; i < n; i++)
			{
				text += " ";
			}
		}
		else
		{
			text = Html.unescapeHtml(text);
		}
	}

	@Override
	public final void setDepth(int param)
	{
		depth = param;
	}

	/** 
	 Writes the RTF for the text run.
	*/
	@Override
	public final void writeText(boolean raw, StringBuilder writer)
	{
		//content variable contains the tagName

		if (lineBreak)
		{
			writer.append("{\\rtlch\\ltrch\\par}");

			return;
		}
		String fontName;
		fontName = "";
		if (strikethrough || subscript)
		{
			writer.append("{\\rtlch \\ltrch");
			RtfHtmlUtils.enabled = true;
			writer.append("\\listtext");
			String index = "1";
			if ("Wingdings".equals(fontName))
			{
				if (RtfHtmlUtils.htmlEntities.containsKey(text))
				{
					text = RtfHtmlUtils.htmlEntities.get(text);
				}
			}

			String k = RtfHtmlUtils.classifyKey(text);
			if (k.equals(""))
			{
				k = text;
			}
			if (subscript)
			{
				k = "\\'6c";
			}

			RtfHtmlUtils.addIfAbsent(k);

			index = RtfHtmlUtils.items.indexOf(k) >= 0 ? String.valueOf((RtfHtmlUtils.items.indexOf(k) + 1)) : "1";

			if (depth == 0)
			{
				depth = 420;
			}
			text = k.equals("chinese") ? " " + RtfHtmlUtils.encodeGb2312Rtf(text) : " " + text;
			writer.append(k);
			writer.append("\\tab}\\pard \\ltrpar\\qj \\fi-420\\li");
			writer.append(depth);
			writer.append("\\ls");
			writer.append(index);
		}
		if (this.anchor)
		{
			if (currentStyle.href.equals(""))
			{
				currentStyle.href = "http://www.goole.com";
			}
			writer.append("{\\field\\fldedit{\\*\\fldinst{\\rtlch\\ltrch\\hich\\dbch\\loch  HYPERLINK ");
			writer.append(currentStyle.href);
			writer.append(" \\\\t ");
			writer.append(currentStyle.target);
			writer.append("  }}{\\fldrslt");
		}

		writer.append("{\\rtlch \\ltrch");

		if (currentStyle.fontWeight != null && currentStyle.fontWeight.toLowerCase().equals("bold"))
		{
			writer.append("\\b");
		}

		writer.append(" \\hich\\dbch\\loch");

		if (currentStyle.underline)
		{
			writer.append("\\ul");
		}
		if (currentStyle.italic)
		{
			writer.append("\\i");
		}
		if (currentStyle.strikethrough)
		{
			writer.append("\\strike");
		}
		if (currentStyle.subscript)
		{
			writer.append("\\sub");
		}
		if (currentStyle.superscript)
		{
			writer.append("\\super");
		}

		if (!((currentStyle.background == null) || currentStyle.background.equals("")))
		{
			String highlightIndex = colorIndexes.get(currentStyle.background);
					  writer.append("\\highlight");
					  writer.append(highlightIndex);
		}
		if (currentStyle.fontFamily != null)
		{
			String fontIndex = fontIndexes.get(currentStyle.fontFamily);
			if (!((fontIndex == null) || fontIndex.equals("")))
			{
					  writer.append("\\");
					  writer.append(fontIndex);
			}
			else
			{
					  writer.append("\\");
					  writer.append("f0");
			}
		}
		else
		{
				  writer.append("\\");
				  writer.append("f0");
		}

		String fontSize = "";
		if (!((currentStyle.fontSize == null) || currentStyle.fontSize.equals("")))
		{
			String css = currentStyle.fontSize.trim();
			int num = (int)parseMeasure(css);

			// parseMeasure returns -9.1456824E07F for an undefined length
			if (num != -9.1456824E07F)
			{
				fontSize = String.valueOf((num));
			}
			else
			{
				if (!("medium".equals(css)))
				{
					if ("small".equals(css))
					{
						fontSize = "26";
					}
					else
					{

						if ("large".equals(css))
						{
							fontSize = "36";
						}
						else
						{
							fontSize = "32";
						}
					}
				}
				else
				{
					fontSize = "32";
				}
			}
				  writer.append("\\fs");
				  writer.append(fontSize);
		}
		else
		{
				  writer.append("\\");
				  writer.append("fs21");
		}

		if (!((currentStyle.color == null) || currentStyle.color.equals("")))
		{
			String foregroundIndex = colorIndexes.get(currentStyle.color);

			writer.append("\\cf");
			writer.append(foregroundIndex);
		}

		writer.append(" ");
		writer.append(escapeRtf(text));
		writer.append(" ");
		writer.append("}");
		if (this.anchor)
		{
				  writer.append("}}\\sectd \\ltrsect\\linex0\\sectdefaultcl\\sftnbj");
		}
		writer.append("\r\n");
	}

	/** 
	 Escapes text to be rendered literally in RTF. Backslashes and braces are escaped,
	 other non-ASCII characters above 0xFF are written as RTF unicode escapes,
	 control characters and characters from 0x80 to 0xFF as hex codes.
	 
	 @param text text to translate to RTF
	 @return the encoded text, or null if text is null
	*/
	public static String escapeRtf(String text)
	{
		if (text == null)
		{
			return text;
		}
		int len = text.length();
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
		{
			char ch = text.charAt(i);
			if (ch >= '\u0020' && ch < '\u0080')
			{
				if (ch == '\\' || ch == '{' || ch == '}')
				{
					  sb.append('\\');
				}
				sb.append(ch);
			}
			else if (ch >= '\u0020' && (ch < '\u0080' || ch > '\u00FF'))
			{
				sb.append("\\u");
				sb.append((short)ch);
				sb.append("?");
			}
			else
			{
					  sb.append("\\'");
					  sb.append(String.format("%02x", (int) ch));
			}
		}

		return sb.toString();
	}
}
