/*
 * Converts one HTML table cell into RTF. setupTableInfoIntoCell has to run before writeBlock,
 * because writeBlock's fallbacks read the table values it stores, including columnWidths.
 * writeBlock reads the width, align and style attributes (background and borders), fills in
 * inherited colour, default borders and column width, and then hands the inner HTML to writeTag as
 * child nodes. writeTag creates block or inline nodes that share this cell's colour and font
 * tables. writeText later writes an in-table paragraph with the cell's alignment, then each
 * child's text, and ends the cell.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class RtfCell extends RtfElement {

	/**
	 * Child nodes in document order; writeText writes them one after another.
	 */
	private List<RtfElement> cellChildren = new ArrayList<RtfElement>();
	// attributes
	int width = 0;
	int bottomBorderWidth = 0;
	int topBorderWidth = 0;
	int leftBorderWidth = 0;
	int rightBorderWidth = 0;
	int defaultBorderWidth = 0;
	String bottomBorderColor = "";
	String topBorderColor = "";
	String leftBorderColor = "";
	String rightBorderColor = "";
	String backgroundColor = "";
	String inheritedBackgroundColor = "";
	String tableBorderColor = "";
	int columnIndex = 0;
	int rowIndex = 0;
	int columnCount;
	int rowCount;
	/**
	 * Widths of the first row's cells. Cells in later rows with no width of their own take the
	 * entry at their column index.
	 */
	int[] columnWidths;
	String pendingContent = "";
	/**
	 * Width that percentage widths are taken of. With 9000 and width='50%', the cell width is
	 * 4500.
	 */
	int availableWidth = 0;

	public RtfCell() {
		this.content = "td";
	}

	/**
	 * Takes over the table's values that the cell's attributes fall back on: its place in the
	 * table, the width to share, the table border and its color, the row background and the
	 * column widths of the first row.
	 */
	public final void setupTableInfoIntoCell(int rowIndex, int columnIndex, int rowCount, int columnCount, int availableWidth,
			int defaultBorderWidth, String tableBorderColor, String inheritedBackgroundColor, int[] columnWidths) {
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		this.availableWidth = availableWidth;
		this.defaultBorderWidth = defaultBorderWidth;
		this.tableBorderColor = tableBorderColor;
		this.inheritedBackgroundColor = inheritedBackgroundColor;
		this.columnWidths = columnWidths;
	}

	@Override
	public final void writeBlock(String tag, String html) {
		RtfCell tdCell = this;
		tdCell.content = tag.replace("<", "");
		tdCell.content = tdCell.content.replace(">", "");
		if (tdCell.content.equals("th")) {
			tdCell.alignment = "center";
		}
		String openTag = tag.replace(">", "");
		int tagEnd = html.indexOf(">");
		String attributes = html.substring(openTag.length(), tagEnd);
		String afterTag = html.substring(tagEnd + 1);
		// inner html without the closing tag
		String s = afterTag.substring(0, afterTag.length() - openTag.length() - 2).trim();
		RtfCell htmlCell = tdCell;
		// Splitting on '=' leaves each piece holding the previous value followed by the next
		// attribute name. For " width='50%' align='center'" the pieces are " width", "'50%' align"
		// and "'center'". That is why keys are matched with endsWith and why a value is the first
		// word of the next piece.
		String[] keys = attributes.replaceAll("\"", "'").split("\\=");
		String paramValue = "";
		for (int i = 0; i < keys.length; i++) {
			if (i + 1 < keys.length) {
				paramValue = keys[i + 1].trim();
				if (paramValue.indexOf(" ") > 0) {
					paramValue = paramValue.substring(0, paramValue.indexOf(" "))
							.trim();
				}
			}
			paramValue = paramValue.replaceAll("'", "");
			if (!keys[i].trim().toLowerCase().equals("width") && !keys[i].trim().toLowerCase().endsWith("width")) {
				if (!keys[i].trim().toLowerCase().equals("style") && !keys[i].trim().toLowerCase().endsWith("style")) {
					if (keys[i].trim().toLowerCase().equals("align")
							|| keys[i].trim().toLowerCase().endsWith("align")) {
						htmlCell.alignment = paramValue;
					}
				} else {
					// The whole style value is taken from the next piece. A trailing word after
					// the last quote is the next attribute's name and is cut off.
					String styleValue = keys[i + 1].trim();
					if (styleValue.lastIndexOf(" ") > 0 && styleValue.lastIndexOf(" ") > styleValue.lastIndexOf("'")) {
						styleValue = styleValue.substring(0, styleValue.lastIndexOf(" ")).trim();
					}
					paramValue = styleValue.replaceAll("'", "");
					String styleString = paramValue;
					String colorValue = "";
					HashMap<String, String> styleMap = parseCss(styleString);
					if (styleMap.containsKey("background") || styleMap.containsKey("background-color")) {
						// A non-url background is preferred over background-color. "inherit" takes
						// the row colour, rgb(...) is turned into hex, and transparent or url
						// values clear the colour.
						if (styleMap.containsKey("background")
								&& !styleMap.get("background").trim().startsWith("url")) {
							colorValue = styleMap.get("background").trim();
						} else if (styleMap.containsKey("background-color")
								&& !styleMap.get("background-color").trim().startsWith("url")) {
							colorValue = styleMap.get("background-color").trim();
						}
						if (colorValue.equals("inherit")) {
							htmlCell.backgroundColor = htmlCell.inheritedBackgroundColor;
						} else {
							if (colorValue.indexOf("rgb") >= 0) {
								colorValue = RtfHtmlUtils.rgbToHex(colorValue);
							}
							if (!colorValue.toLowerCase().equals("transparent") && !colorValue.startsWith("url")) {
								htmlCell.backgroundColor = colorValue;
								htmlCell.addColor(htmlCell.backgroundColor);
							} else {
								htmlCell.backgroundColor = "";
							}
						}
					}
					if (styleMap.containsKey("width")) {
						htmlCell.width = parseLength(styleMap.get("width"), "width");
					}
					Set<String> cssKeys = styleMap.keySet();
					Iterator<String> cssIterator = cssKeys.iterator();
					while (cssIterator.hasNext()) {
						String cssKey = cssIterator.next();
						if (cssKey.startsWith("border") || cssKey.startsWith("mso-border")) {
							String cssValue = styleMap.get(cssKey);
							RtfCell borderCell = htmlCell;
							String borderKey = cssKey;
							if (borderKey.startsWith("border") || borderKey.startsWith("mso-border")) {
								int borderWidth = 0;
								String borderColor = "";
								// parseBorder supplies the width under brdrw and the colour under
								// brdrcf; a url colour is dropped. Side-specific keys set one
								// side. The plain border shorthand gives half its width to each of
								// the four sides, so brdrw 30 becomes 15 per side.
								HashMap<String, String> borderMap = parseBorder(cssValue);
								if (borderMap.containsKey("brdrw")) {
									borderWidth = Integer.parseInt(borderMap.get("brdrw"));
								}
								if (borderMap.containsKey("brdrcf")) {
									borderColor = borderMap.get("brdrcf");
									if (!borderColor.trim().startsWith("url")) {
										borderCell.addColor(borderColor);
									} else {
										borderColor = "";
									}
								}
								if ("border-bottom".equals(borderKey) || "mso-border-bottom-alt".equals(borderKey)) {
									borderCell.bottomBorderColor = borderColor;
									borderCell.bottomBorderWidth = borderWidth;
								} else if ("border-top".equals(borderKey) || "mso-border-top-alt".equals(borderKey)) {
									borderCell.topBorderColor = borderColor;
									borderCell.topBorderWidth = borderWidth;
								} else if ("border-left".equals(borderKey) || "mso-border-left-alt".equals(borderKey)) {
									borderCell.leftBorderColor = borderColor;
									borderCell.leftBorderWidth = borderWidth;
								} else if ("border-right".equals(borderKey) || "mso-border-right-alt".equals(borderKey)) {
									borderCell.rightBorderColor = borderColor;
									borderCell.rightBorderWidth = borderWidth;
								} else if ("border".equals(borderKey) || "mso-border-alt".equals(borderKey)) {
									borderCell.bottomBorderColor = borderColor;
									borderCell.bottomBorderWidth = borderWidth / 2;
									borderCell.topBorderColor = borderColor;
									borderCell.topBorderWidth = borderWidth / 2;
									borderCell.leftBorderColor = borderColor;
									borderCell.leftBorderWidth = borderWidth / 2;
									borderCell.rightBorderColor = borderColor;
									borderCell.rightBorderWidth = borderWidth / 2;
								}
							}
						}
					}
				}
			} else if (paramValue.indexOf("%") >= 0) {
				paramValue = paramValue.replace("%", "");
				htmlCell.width = (htmlCell.availableWidth * Integer.parseInt(paramValue)) / 100;
			} else {
				htmlCell.width = parseLength(paramValue, "width");
			}
		}
		// These fallbacks run after all attributes, so a cell without a style attribute also
		// gets the inherited colour and default borders.
		if (htmlCell.backgroundColor.equals("") && !htmlCell.inheritedBackgroundColor.equals("")) {
			htmlCell.backgroundColor = htmlCell.inheritedBackgroundColor;
			htmlCell.addColor(htmlCell.backgroundColor);
		}
		// Missing borders fall back to the table's default width on the table's outer edges and to
		// 15 on inner edges. In a 3x3 table with a default of 30, the cell at row 0, column 1 gets
		// top 30 and 15 on the bottom, left and right.
		if (htmlCell.bottomBorderWidth == 0 && htmlCell.defaultBorderWidth > 0) {
			if (htmlCell.rowIndex + 1 == htmlCell.rowCount) {
				htmlCell.bottomBorderWidth = htmlCell.defaultBorderWidth;
			} else {
				htmlCell.bottomBorderWidth = 15;
			}
		}
		if (htmlCell.topBorderWidth == 0 && htmlCell.defaultBorderWidth > 0) {
			if (htmlCell.rowIndex == 0) {
				htmlCell.topBorderWidth = htmlCell.defaultBorderWidth;
			} else {
				htmlCell.topBorderWidth = 15;
			}
		}
		if (htmlCell.leftBorderWidth == 0 && htmlCell.defaultBorderWidth > 0) {
			if (htmlCell.columnIndex == 0) {
				htmlCell.leftBorderWidth = htmlCell.defaultBorderWidth;
			} else {
				htmlCell.leftBorderWidth = 15;
			}
		}
		if (htmlCell.rightBorderWidth == 0 && htmlCell.defaultBorderWidth > 0) {
			if (htmlCell.columnIndex + 1 == htmlCell.columnCount) {
				htmlCell.rightBorderWidth = htmlCell.defaultBorderWidth;
			} else {
				htmlCell.rightBorderWidth = 15;
			}
		}
		// Only rows after the first borrow the column width, and only when the index lies inside
		// columnWidths.
		if (htmlCell.rowIndex > 0) {
			if (htmlCell.width == 0 && htmlCell.columnWidths.length > htmlCell.columnIndex) {
				htmlCell.width = htmlCell.columnWidths[htmlCell.columnIndex];
			}
		}
		// Only the first child tag in the inner HTML becomes its own node. Text before it and
		// everything left after it are wrapped in spans. Inner text with no tag becomes a single
		// span.
		String subTag = RtfHtmlUtils.getTagName(s);
		if (!subTag.equals("")) {
			String subHtml = s;
			String startTag = "<" + subTag;
			String endTag = "</" + subTag;
			int startPos = subHtml.indexOf(startTag);
			int endPos = subHtml.indexOf(endTag);
			if (startPos > 0) {
				String prefixHtml = subHtml.substring(0, startPos);
				if (prefixHtml.trim().length() > 0) {
					this.writeTag("span", "<span >" + prefixHtml + "</span>");
				}
				subHtml = subHtml.substring(startPos);
				startPos = subHtml.indexOf(startTag);
				endPos = subHtml.indexOf(endTag);
			}
			if (subTag.equals("br")) {
				this.writeTag("br", "<br>");
				// Skips the br tag up to and including its closing ">".
				subHtml = subHtml.substring(subHtml.indexOf(">") + 1);
			} else if (endPos > startPos) {
				// innerHtml runs from the start tag through the first matching end tag and its
				// '>'. For "<p>a</p>" the end is 4+3+1=8, which covers the whole element. It is
				// written as one node only when it has as many start as end tags, so a nested tag
				// of the same name stays in the trailing span.
				String innerHtml = subHtml.substring(startPos, endPos + endTag.length() + 1);
				if ("<img><br><hr>".contains("<" + subTag + ">")) {
					subHtml.substring(subHtml.indexOf(">") + 1);
				} else {
					int startCount = countOccurrences(innerHtml, startTag);
					int endCount = countOccurrences(innerHtml, endTag);
					if (startCount == endCount) {
						this.writeTag(subTag, innerHtml);
						subHtml = subHtml.substring(endPos + endTag.length() + 1);
					}
				}
			}
			if (subHtml.length() > 0 && subHtml.trim().length() > 0) {
				this.writeTag("span", "<span >" + subHtml + "</span>");
			}
		} else {
			writeTag("span", "<span >" + s + "</span>");
		}
	}

	@Override
	public final void writeTag(String tagName, String html) {
		RtfCell tdCell = this;
		RtfElement htmlNode;
		if ("<p>,<div>,<h1>,<h2>,<h3>,<blockquote>,<ul>,<nav>,<li>,<header>,<footer>,<form>"
				.contains("<" + tagName + ">")) {
			htmlNode = new HtmlBlockNode();
		} else {
			htmlNode = new InlineNode();
		}
		htmlNode.colors = tdCell.colors;
		htmlNode.colorIndexes = tdCell.colorIndexes;
		htmlNode.fonts = tdCell.fonts;
		htmlNode.fontIndexes = tdCell.fontIndexes;
		htmlNode.parent = tdCell;
		htmlNode.attachStyle(tdCell.currentStyle);
		tdCell.cellChildren.add(htmlNode);
		htmlNode.writeBlock("<" + tagName + ">", html);
		htmlNode.strikethrough = tdCell.strikethrough;
		htmlNode.setDepth(tdCell.depth);
		if (tdCell.children.size() == 1) {
			htmlNode.subscript = tdCell.subscript;
		}
	}

	@Override
	public final void writeText(boolean hasMoreChildren, StringBuilder buffer) {
		// Alignment maps to \qc for center, \qr for right and \qj otherwise. \intbl marks the
		// paragraph as inside a table.
		String line = "pard";
		String alignValue = "qj";
		if (alignment.equals("center")) {
			alignValue = "qc";
		} else if (alignment.equals("right")) {
			alignValue = "qr";
		}
		line = line + " \\ltrpar\\" + alignValue;
		line = line + " \\li0\\ri0\\nowidctlpar\\intbl\\wrapdefault\\faauto\\rin0\\lin0";
		line = line + " ";
		buffer.append("\\" + line + "");
		boolean reserved = false;
		String prefix = "";
		for (int i = 0; i < cellChildren.size(); i++) {
			// Every child gets hasBreak set, and only the last child is told that no more children
			// follow.
			cellChildren.get(i).hasBreak = true;
			cellChildren.get(i).writeText(!(cellChildren.size() == (i+1)), buffer);
			if (reserved) {
				cellChildren.size();
			}
			if (prefix.contains("\\listtext")) {
				reserved = true;
			}
		}
		// Closes the cell with a \cell group and a CRLF.
		buffer.append("{\\rtlch\\ltrch\\loch\\hich\\dbch\\cell}" + "\r\n");
	}

}
