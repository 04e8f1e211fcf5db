/*
 * Parses one HTML table row into HtmlTableCell children and renders them as RTF. parseRow reads
 * the border and background from the row tag's attributes, then cuts the body into balanced td or
 * th blocks and hands each block to parseCell. parseCell builds a cell that takes this row's font,
 * colours and layout fields, then lets the cell parse its own content. The RTF methods give
 * unsized cells an equal share of totalWidth and write them in order.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class HtmlTableParser extends HtmlElement
{
	public HtmlTableParser()
	{
		this.cells = new ArrayList<HtmlTableCell>();
		this.tagName = "tr";
		this.bgColor = "";
		this.border = 0;
		this.cellPadding = 0;
		this.cellCount = 0;
		this.cellTagCount = 0;
		this.totalWidth = 0;
		this.innerWidth = 0;
		this.alignment = "";
		this.textStyle = "";
	}

	List<HtmlTableCell> cells;
	String bgColor;
	int border;
	int cellPadding;
	int cellCount;
	private int cellTagCount;
	int totalWidth;
	int innerWidth;
	String alignment;
	private String textStyle;
	int[] columnWidths;

	@Override
	public final void parseRow(String prefix, String html)
	{
		// For example, the prefix "<tr>" gives the tag name "tr", and "<tr" has length 3.
		this.tagName = prefix.replace("<", "").replace(">", "");
		int l = prefix.replace(">", "").length();
		int i = html.indexOf(">");
		// The attribute text runs from the end of the tag name to the first '>'. For html "<tr
		// border='1'>x</tr>" this gives " border='1'".
		String s = html.substring(l, i);
		l = (html = html.substring(i + 1)).length();
		// This removes the closing tag, which is the tag name plus 2 characters ("</tr>" is 3 + 2
		// = 5), so html must end with the closing tag of the same name.
		l = l - prefix.replace(">", "").length() - 2;
		html = html.substring(0, l).trim();
		i = 0;
		String v = "";
		HashMap<String, String> map;
		// Each attribute name ends one part and its value starts the next. For example, "
		// border='1' style='a:b'" splits into " border", "'1' style" and "'a:b'". The value of
		// part i is part i+1 cut at its first space, so part 0 gives border 1.
		String[] parts = s.replaceAll("\"", "'").split("=");
		l = parts.length;
		new HashMap<String, String>();
		for (i = 0; i < l; i++)
		{
			if (i + 1 < l)
			{
				v = parts[(i + 1)].trim();
				if (v.indexOf(" ") >= 0)
					v = v.substring(0, v.indexOf(" "));
			}
			v = v.trim().replace("'", "");
			if (parts[i].toLowerCase().endsWith("border"))
			{
				this.border = parseAttribute(v, "border");
			}
			else if (parts[i].toLowerCase().endsWith("style"))
			{
				// Style values can contain spaces, so the whole next part is taken. Unless it is
				// the last part, its final word is the next attribute's name, and that word is cut
				// off.
				if (i + 1 < l)
					v = parts[(i + 1)].trim();
				if (i + 1 + 1 != l)
					v = v.substring(0, v.lastIndexOf(" ")).trim();
				map = parseStyleMap(v);
				if ((map.containsKey("background"))
						&& (!((String) map.get("background")).trim().startsWith("url")))
				{
					this.bgColor = ((String) map.get("background"))
							.trim();
				}
				// background-color is checked after background, so it wins when both are set.
				// Values that start with url are ignored.
				if ((map.containsKey("background-color"))
						&& (!((String) map.get("background-color")).trim().startsWith("url")))
				{
					this.bgColor = ((String) map.get("background-color"))
							.trim();
				}
				if (this.bgColor.indexOf("rgb") >= 0)
					this.bgColor = ColorUtil.rgbToHex(this.bgColor);
				applyBackground(this.bgColor);
			}
		}
		prefix = "td";
		// Cells are td unless the body has no "<td" at all, in which case th is used.
		i = html.indexOf("<td");
		if (i == -1)
			prefix = "th";
		this.cellTagCount = countOccurrences(html, "<".concat(String.valueOf(prefix)));
		// A body with no cell tags is wrapped in a span and parsed as one cell.
		if (this.cellTagCount <= 0)
		{
			parseCell("span", "<span >".concat(String.valueOf(html)).concat("</span>"));
			return;
		}
		String str = html;
		do
		{
			String open = "<".concat(String.valueOf(prefix));
			String close = "</".concat(String.valueOf(prefix));
			l = str.indexOf(open);
			i = str.indexOf(close);
			// Parsing stops if no further opening tag exists or if the first closing tag comes
			// before it. Any text in front of the opening tag is skipped.
			if ((l < 0) || (i <= l))
				return;
			// The extra +1 takes the '>' of the closing tag. For "</td" that means the 5
			// characters of "</td>".
			String cell = str.substring(l, i + close.length() + 1);
			// extend the cell until its opening and closing tags balance
			while (countOccurrences(cell, open) != countOccurrences(cell, close))
			{
				i = str.indexOf(close, i + close.length() + 1);
				if (i < 0)
					break;
				cell = str.substring(l, i + close.length() + 1);
			}
			// If the tags never balance before the text runs out, this cell and everything after
			// it are dropped.
			if (countOccurrences(cell, open) != countOccurrences(cell, close))
				return;
			parseCell(prefix, cell);
			str = str.substring(i + close.length() + 1);
		}
		while (str.length() > 0);
	}

	@Override
	public final void parseCell(String prefix, String html)
	{
		// Only td, th and span cells are parsed.
		if (!"td".equals(prefix) && !"th".equals(prefix) && !"span".equals(prefix))
			return;
		HtmlTableCell htc;
		(htc = new HtmlTableCell()).font = this.font;
		htc.lineHeight = this.lineHeight;
		htc.textColor = this.textColor;
		htc.spacing = this.spacing;
		htc.table = this;

		htc.applyStyle(this.style);

		htc.cellPadding = this.cellPadding;
		// The index is the cell's position in cells, read before it is added.
		htc.index = this.cells.size();
		htc.cellCount = this.cellCount;
		htc.cellTagCount = this.cellTagCount;
		htc.totalWidth = this.totalWidth;
		htc.border = this.border;
		htc.alignment = this.alignment;
		htc.bgColor = this.bgColor;
		htc.columnWidths = this.columnWidths;
		this.cells.add(htc);
		// The cell parses its own block with a prefix such as "<td>", so the closing-tag
		// arithmetic in parseRow applies to it as well.
		htc.parseRow("<".concat(String.valueOf(prefix)).concat(">"), html);
	}

	/**
	 * A cell with width 0 gets totalWidth divided by the number of cells, and that width is stored
	 * back on the cell. offset gives each cell its start. For example, 600 across 3 unsized cells
	 * gives widths of 200 and offsets of 0, 200 and 400.
	 */
	public final String toRtfString()
	{
		String s = "";
		int offset = 0;
		for (int i = 0; i < this.cells.size(); i++)
		{
			int i1;
			if ((i1 = this.cells.get(i).width) == 0)
			{
				i1 = this.totalWidth
						/ this.cells.size();
				this.cells.get(i).width = i1;
			}
			s = s + this.cells.get(i).toRtf(offset);
			offset += i1;
		}
		return s;
	}

	public final void appendTableRtf(StringBuilder sb)
	{
		// Only center and right emit an alignment control word. Any other value leaves the
		// default.
		if (this.textAlign.equals("center"))
		{
			sb.append("\\qc");
		}
		else if (this.textAlign.equals("right"))
		{
			sb.append("\\qr");
		}
		for (int i = 0; i < this.cells.size(); i++)
			this.cells.get(i).appendRtf(true, sb);
	}

	@Override
	public final void appendRtf(boolean addHeader, StringBuilder sb)
	{
		// addHeader is ignored, and the row is always rendered through appendTableRtf.
		appendTableRtf(sb);
	}
}
