/*
 * Converts a block-level HTML element such as p, div, an h heading, ul or li into an RTF paragraph
 * node in an RtfElement tree. writeBlock strips the outer tag, applies heading styles, parses
 * attributes through parseTag, and passes the inner markup to convertTags or wraps bare text in a
 * span. writeTag creates a child renderer for each recognised tag and gives it this node's colour
 * and font tables and style. writeText then emits paragraph controls and each child's RTF in
 * order.
 */
package com.privitra;

public final class HtmlBlockNode extends RtfElement {
	private String pendingText = "";
	private String pendingAttr = "";
	private boolean seenOpen = false;

	private String headingSizes[] = new String[] { "22", "18", "10.5" };

	public HtmlBlockNode() {
		content = "p";
	}

	@Override
	public final void writeBlock(String tag, String htmlContent) {
		// content becomes the bare tag name, e.g. "<h2>" gives "h2". The parent's writeText
		// compares it with "p" and "div" to place paragraph marks.
		content = tag.replace("<", "").replace(">", "");

		// These flags are copied to children in writeTag.
		if (tag.startsWith("<ul")) {
			strikethrough = true;
		} else if (tag.startsWith("<li")) {
			subscript = true;
		}

		String tagValue;
	
		String restStr;

		tagValue = tag.replace(">", "");

		int index = tagValue.length();

		// Example: tag "<p>" with "<p class=x>hi</p>" gives tagValue "<p" (length 2),
		// fullHeaderTag " class=x", restStr "hi</p>", and dropping 2+2 trailing characters leaves
		// "hi".
		String fullHeaderTag = htmlContent.substring(index,
				htmlContent.indexOf(">"));
		restStr = htmlContent.substring(htmlContent.indexOf(">") + 1);

		String subTagValue = restStr.substring(0, restStr.length()
				- tagValue.length() - 2);

		// we only trim the sub tag level only
		subTagValue = subTagValue.trim();

		String headingLevelStr;

		// The heading level picks the font size: h1 gives "22", h2 "18", h3 "10.5". Levels above 3
		// and non-numeric levels both become 2, so they get "18".
		if (tagValue.startsWith("<h") && !tagValue.startsWith("<header")) {
			headingLevelStr = tagValue.replace("<h", "").trim();

			int hLevel = 0;
			boolean validLevel = false;
			try {
				hLevel = Integer.parseInt(headingLevelStr);

				validLevel = true;
			} catch (Exception e) {
			}
			if (!validLevel) {
				hLevel = headingSizes.length - 1;
			} else {
				if (hLevel > headingSizes.length) {
					hLevel = headingSizes.length - 1;
				}
			}

			currentStyle.fontWeight = "bold";

			currentStyle.fontSize = headingSizes[hLevel - 1];
		}

		parseTag(tagValue, fullHeaderTag);

		String subTagName;

		subTagName = RtfHtmlUtils.getTagName(subTagValue);
		// Inner text with no tag name is wrapped in a span so that it gets an inline renderer.
		if (subTagName.equals("")) {

			// need to check mis leading unclose tag

			writeTag("<span>", "<span " + ">" + subTagValue + "</span>");
		} else {
			convertTags("block", subTagName, subTagValue);
		}
	}

	@Override
	public final void writeTag(String tag, String childHtmlContent) {
		// Tags are matched by substring search in these lists, and any unlisted tag is skipped
		// with a console message.
		if (!("<img><br><hr>".contains(tag))
				&& !("<p>,<div>,<h1>,<h2>,<h3>,<blockquote>,<ul>,<nav>,<li>,<header>,<footer>,<form>"
						.contains(tag))
				&& !("<span>,<a>,<b>,<font>,<u>,<i>,<sub>,<sup>,<del>,<q>,<br>,<strong>,<button>"
						.contains(tag))
				&& !("<table>,<tr>,<th>,<td>".contains(tag))) {
			System.out.println("no process tag:" + tag);// htmlContent can be
														// very long
			return;
		}

		// Block tags are tested first and the image list third, so "<br>" gets an RtfPicture even
		// though it also appears in the inline list.
		RtfElement renderer;
		if ("<p>,<div>,<h1>,<h2>,<h3>,<blockquote>,<ul>,<nav>,<li>,<header>,<footer>,<form>"
				.contains(tag)) {
			renderer = new HtmlBlockNode();
		} else if ("<table>,<tr>,<th>,<td>".contains(tag)) {
			renderer = new HtmlTableToRtf();
		} else if ("<img><br><hr>".contains(tag)) {
			renderer = new RtfPicture();
		} else {
			renderer = new InlineNode();
		}

		// Children share the parent's colour and font tables, so indexes stay consistent across
		// the whole tree.
		renderer.colors = colors;
		renderer.colorIndexes = colorIndexes;
		renderer.fonts = fonts;

		renderer.fontIndexes = fontIndexes;
		renderer.parent = this;
		renderer.attachStyle(currentStyle);
		addChild(renderer);

		// strikethrough is assigned after writeBlock, so the parent's value replaces whatever the
		// child's own writeBlock set.
		renderer.writeBlock(tag, childHtmlContent);
		renderer.strikethrough = strikethrough;

		renderer.setDepth(depth);
		// Only the first child inherits subscript.
		if (children.size() == 1) {
			renderer.subscript = subscript;
		}
	}

	@Override
	public final void writeText(boolean end, StringBuilder output) {
		if (!hasBreak) {
			// start a new plain paragraph
			output.append("\\pard\\plain \\ltrpar");
		}

		if (alignment.equals("center")) {
			output.append("\\qc");
		} else if (alignment.equals("right")) {
			output.append("\\qr");
		}

		String pardCmdStr;
		pardCmdStr = "{\\rtlch\\ltrch\\par}";

		for (int i = 0; i < children.size(); i++) {
			children.get(i).hasBreak = this.hasBreak;
			children.get(i).writeText(true, output);
			// A paragraph mark goes between two children only when the next one is a p or div
			// node.
			if (i + 1 < children.size()) {
				if (children.get(i + 1).content.equals("p")
						|| children.get(i + 1).content.equals("div")) {
					output.append(pardCmdStr);
				}
			}
		}

		// A closing mark is added only when end is true and the output does not already end with
		// one, which avoids a doubled break.
		if (!output.toString().endsWith(pardCmdStr)) {
			if (end) {
				output.append(pardCmdStr);
			}
		}
	}
}
