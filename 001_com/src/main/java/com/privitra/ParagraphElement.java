/*
 * Turns a block-level HTML fragment (paragraph, div, heading, list) into a tree of child elements
 * and writes it as RTF. parseTag removes the opening and closing tags and reads attributes, then
 * passes the inner content on to addChild. addChild picks an element subclass for each tag, copies
 * this element's context into it and parses it. writeRtf writes the paragraph controls and then
 * each child in order.
 */
package com.privitra;

public final class ParagraphElement extends HtmlElement {
    private String text = "";
    private String cssClass = "";
    private boolean hasBlock = false;
    private String[] headingSizes = new String[] { "22", "18", "10.5" };

    public ParagraphElement() {
        tagName = "p";
    }

    @Override
    public final void parseTag(String openingTag, String html) {
        tagName = openingTag.replace("<", "").replace(">", "");

        if (openingTag.startsWith("<ul")) {
            isList = true;
        } else if (openingTag.startsWith("<li")) {
            isListItem = true;
        }

        openingTag = openingTag.replace(">", "");

        int pos = html.indexOf(">");
        // Example: html "<p class=x>hi</p>" with openingTag "<p" gives pos 10 and beforeTag "
        // class=x".
        String beforeTag = html.substring(openingTag.length(), pos);
        html = html.substring(pos + 1);

        // Removes the closing tag by length: for "<p" it drops the last 4 characters, so "hi</p>"
        // becomes "hi".
        html = html.substring(0, html.length() - openingTag.length() - 2).trim();
        // "<h2" gives level 2 and font size "18". A level above 3, or a number that fails to
        // parse, becomes 2.
        if (openingTag.length() > 2 && openingTag.startsWith("<h") && Character.isDigit(openingTag.charAt(2))) {
            String num = openingTag.replace("<h", "").trim();
            int level;
			try {
				level = Integer.parseInt(num);
				if (level > headingSizes.length)
					   level = headingSizes.length - 1;
			} catch (Exception e) {
				level = headingSizes.length - 1;
			}
            style.fontWeight = "bold";
            style.fontSize = headingSizes[level - 1];
        }

        // Extract info from opening tag
        parseAttributes(openingTag, beforeTag);
        // Content with no extracted block is wrapped in a span, so addChild parses it as inline.
        String blockText = ColorUtil.extractBlock(html);
        if (!blockText.equals("")) {
            appendBlock("block", blockText, html);
        } else {
            addChild("<span>", "<span >" + html + "</span>");
        }
    }

    @Override
    public final void addChild(String tag, String html) {
        // contains() matches substrings of these lists. "<br>" is in two of them, and the test
        // order below makes it a VoidElement.
        if ("<img><br><hr>".contains(tag)
                || "<p>,<div>,<h1>,<h2>,<h3>,<blockquote>,<ul>,<nav>,<li>,<header>,<footer>,<form>".contains(tag)
                || "<span>,<a>,<b>,<font>,<u>,<i>,<sub>,<sup>,<del>,<q>,<br>,<strong>,<button>".contains(tag)
                || "<table>,<tr>,<th>,<td>".contains(tag)) {
            // Create child element
            HtmlElement newEl;
            if ("<p>,<div>,<h1>,<h2>,<h3>,<blockquote>,<ul>,<nav>,<li>,<header>,<footer>,<form>".contains(tag)) {
                newEl = new ParagraphElement();
            } else if ("<table>,<tr>,<th>,<td>".contains(tag)) {
                newEl = new TableElement();
            } else if ("<img><br><hr>".contains(tag)) {
                newEl = new VoidElement();
            } else {
                newEl = new InlineElement();
            }

            // Context is copied and the child attached before parseTag, because parsing may
            // recurse into the child's own addChild.
            newEl.baseFont = baseFont;
            newEl.document = document;
            newEl.listLevel = listLevel;
            newEl.nestingLevel = nestingLevel;
            newEl.parent = this;
            newEl.setStyle(style);
            attachChild(newEl);

            newEl.parseTag(tag, html);
            // The list flag comes from this element after parsing, and the style sheet is applied
            // last.
            newEl.isList = isList;
            newEl.applyStyleSheet(styleSheet);

            // Only the first child inherits the list-item flag.
            if (children.size() == 1) {
                newEl.isListItem = isListItem;
            }
        } else {
            // Unrecognised tags are only logged and never attached.
            System.out.println("no process tag:" + tag);
        }
    }

    @Override
    public final void writeRtf(boolean writeParagraph, StringBuilder output) {
        // A fresh paragraph that resets formatting starts only when not already inside one.
        if (!inParagraph) {
            output.append("\\pard\\plain \\ltrpar");
        }

        if (align.equals("center")) {
            output.append("\\qc");
        } else if (align.equals("right")) {
            output.append("\\qr");
        }

        for (int i = 0; i < children.size(); i++) {
            children.get(i).inParagraph = inParagraph;
            children.get(i).writeRtf(true, output);

            // A paragraph break is written only when the next sibling is a p or div.
            if (i + 1 < children.size()) {
                // Add new line between paragraphs
                if (children.get(i + 1).tagName.equals("p") || children.get(i + 1).tagName.equals("div"))
                    output.append("{\\rtlch\\ltrch\\par}");
            }
        }

        // Close paragraph if not already
        if (!output.toString().endsWith("{\\rtlch\\ltrch\\par}") && writeParagraph) {
            // Checking the output's end avoids writing a second break right after one.
            output.append("{\\rtlch\\ltrch\\par}");
        }
    }
}
