/*
 * Turns one HTML table row into RTF. writeBlock reads the row's border and style attributes, then
 * cuts the row body into td or th cells. Each cell becomes an RtfCell that shares this row's
 * colour and font tables. buildCellDefinitions emits each cell's borders, shading and right edge,
 * and appendContent writes the row alignment followed by each cell's text.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RtfTableBuilder extends RtfElement {

	List<RtfCell> cells = new ArrayList<RtfCell>();
	String backgroundColor = "";
	int borderWidth = 0;
	int cellPadding = 0;
	int topBorder = 0;
	/**
	 * Number of opening cell tags in the row, passed to every cell it creates.
	 */
	private int cellCount = 0;
	int totalWidth = 0;
	int spacing = 0;
	String borderColor="";
	private String leftBorderColor = "";
	int[] widths;
	
	public RtfTableBuilder() {
		content = "tr";
	}
	
	@Override
	public final void writeBlock(String tag, String ele)
	{
		// Keeps the bare tag name, e.g. "<tr>" becomes "tr".
		content = tag.replace("<", "").replace(">", "");
		
		String openTag = tag.replace(">", "");
		int tagLength = openTag.length();
		int openIndex = ele.indexOf(">");
		// For "<tr border=1>x</tr>" with tag "<tr>", attributes is " border=1", and cutting
		// tagLength + 2 characters removes "</tr>", leaving "x".
		String attributes = ele.substring(tagLength, openIndex);
		String elementString =  ele.substring(openIndex + 1);
		elementString = elementString.substring(0, elementString.length() - tagLength - 2).trim();
		
		String key = "";
		String value = "";
		// Splitting on '=' puts each value at the front of the next piece, followed by the next
		// key, so a value is cut at its first space, e.g. " border='1' style" gives 1 for key "
		// border".
		String [] attrs = attributes.replaceAll("\"", "'").split("=");
		new HashMap<String, String>();
		for (int a = 0; a < attrs.length; a++)
		{
			if(a + 1 < attrs.length)
			{
				value = attrs[a + 1].trim();
				if (value.indexOf(" ") >= 0)
				{
					value = value.substring(0,value.indexOf(" "));
				}
			}
			value = value.trim().replace("'", "");
			key = attrs[a];
			if (key.toLowerCase().endsWith("border"))
			{
				borderWidth = parseLength(value, "border");
			}
			// A style takes the whole next piece, since CSS has spaces; unless it is the last
			// piece, its trailing word, the next key, is dropped.
			if (key.toLowerCase().endsWith("style"))
			{
				if(a + 1 < attrs.length)
				{
					value = attrs[a + 1].trim();
				}
				if ((a+1) + 1 != attrs.length)
				{
					int pos = value.lastIndexOf(" ");
					value = value.substring(0, pos).trim();
				}
				Map<String, String> styleMap = parseCss(value);
				if (styleMap.containsKey("background") && !styleMap.get("background").trim().startsWith("url"))
				{
					backgroundColor = styleMap.get("background").trim();
				}
				// Checked after background, so background-color wins when both are set; url values
				// are ignored.
				if (styleMap.containsKey("background-color") && !styleMap.get("background-color").trim().startsWith("url"))
				{
					backgroundColor = styleMap.get("background-color").trim();
				}
				if (backgroundColor.indexOf("rgb") >= 0)
				{
					backgroundColor = RtfHtmlUtils.rgbToHex(backgroundColor);
				}
				// Goes into the shared colour table, whose index buildCellDefinitions later writes
				// for shading.
				addColor(backgroundColor);
			}
		}
		String cellName = "td";
		// A row without td is treated as a header row of th cells.
		if (elementString.indexOf("<td") == -1) 
		{
			cellName = "th";
		}
		cellCount = countOccurrences(elementString,"<" + cellName);
		if(cellCount > 0)
		{
			 parseCells(cellName, elementString);
		}
		else
		{
			//add as  text
			writeTag("span", "<span >" + elementString + "</span>");
		}
			
	}
	
	/**
	 * Repeatedly cuts the first cell off the front of the remaining text until no cell is left or
	 * the tags stop balancing.
	 */
	private void parseCells(String cellName,
			String elementString) {
		String openTag = "<"+cellName;
		String closeTag = "</"+cellName;
		int openIdx;
		int closeIdx;
		String cellChunk;
		int cellOffset = 0;

		do 
		{
			openIdx = elementString.indexOf(openTag);
			closeIdx = elementString.indexOf(closeTag);
			if (openIdx < 0 ||  closeIdx <= openIdx)
				break;
			// The chunk runs one character past the closing tag name to take its '>', e.g.
			// "<td>a</td><td>b</td>" gives "<td>a</td>".
			cellChunk = elementString.substring(openIdx,closeIdx + closeTag.length() + 1);
			
			// is the cell reall a table cell?
			if(countOccurrences(cellChunk, openTag) != countOccurrences(cellChunk, closeTag)) 
			{
				// find the next closing
				while(countOccurrences(cellChunk, openTag) != countOccurrences(cellChunk, closeTag) && closeIdx >= 0)
				{
					// A nested cell leaves open and close counts unequal, so the end moves to the
					// next closing tag until they match or none is left.
					closeIdx = elementString.indexOf(closeTag, closeIdx + closeTag.length()+1);
					if (closeIdx >= 0)
					{
						cellChunk = elementString.substring(openIdx, closeIdx + closeTag.length() + 1);
					}
				}
			}
			if(countOccurrences(cellChunk, openTag) == countOccurrences(cellChunk, closeTag))
			{
				writeTag(cellName,cellChunk);
				// The rest starts right after this cell's '>', so the next search finds the
				// following cell.
				cellOffset = closeIdx + closeTag.length() + 1;
				elementString = elementString.substring(cellOffset);
			}
			else
			{
				// unbalanced cell tags, nothing more can be parsed
				break;
			}
			
		}while (elementString.length() > 0);
		
	}
	
	
	
	
	@Override
	public final void writeTag(String type, String data)
	{
		// Only td and th make cells; any other tag is ignored.
		if ( !"td".equals(type) && !"th".equals(type) )
		{
			return;
		}
		
		RtfCell cell = new RtfCell();
		cell.colors = colors;
		cell.colorIndexes = colorIndexes;
		cell.fonts = fonts;
		cell.fontIndexes = fontIndexes;
		cell.parent = this;
		cell.attachStyle(currentStyle);
		// The cell's position is the number of cells added so far, so the first cell gets 0.
		cell.setupTableInfoIntoCell( cellPadding, cells.size(), topBorder, cellCount, totalWidth, borderWidth, borderColor, backgroundColor, widths);
		
		cells.add(cell);
		cell.writeBlock("<" + type + ">", data);
		
	}
	
	public final String buildCellDefinitions()
	{
		String rtfCells = "";
		int cellOffset = 0;
		for (int i = 0; i < cells.size(); i++)
		{
			int cWidd = cells.get(i).width;
			// A zero width gets an even share and is written back, e.g. totalWidth 6000 over 3
			// cells gives 2000 each.
			if (cWidd == 0)
			{
				cWidd = totalWidth / cells.size();
				cells.get(i).width = cWidd;
			}
			
			String token = "\\clvertalt";
			if (cells.get(i).topBorderWidth > 0)
			{
				token += "\\clbrdrt\\brdrs\\brdrw" + cells.get(i).topBorderWidth;
				// A side's own colour wins over the table border colour; with neither, no colour
				// code is written.
				if (!cells.get(i).topBorderColor.equals(""))
				{
					token += "\\brdrcf" + cells.get(i).colorIndexes.get(cells.get(i).topBorderColor);
				}
				else
				{
					if (!cells.get(i).tableBorderColor.equals(""))
					{
						token += "\\brdrcf" + cells.get(i).colorIndexes.get(cells.get(i).tableBorderColor);
					}
				}
			}
			if (cells.get(i).leftBorderWidth > 0)
			{
				token += "\\clbrdrl\\brdrs\\brdrw" + cells.get(i).leftBorderWidth;
				if (!cells.get(i).leftBorderColor.equals(""))
				{
					token += "\\brdrcf" + cells.get(i).colorIndexes.get(cells.get(i).leftBorderColor);
				}
				else
				{
					if (!cells.get(i).tableBorderColor.equals(""))
					{
						token += "\\brdrcf" + cells.get(i).colorIndexes.get(cells.get(i).tableBorderColor);
					}
				}
			}
			if (cells.get(i).bottomBorderWidth > 0)
			{
				token += "\\clbrdrb\\brdrs\\brdrw" + cells.get(i).bottomBorderWidth;
				if (!cells.get(i).bottomBorderColor.equals(""))
				{
					token += "\\brdrcf" + cells.get(i).colorIndexes.get(cells.get(i).bottomBorderColor);
				}
				else
				{
					if (!cells.get(i).tableBorderColor.equals(""))
					{
						token += "\\brdrcf" + cells.get(i).colorIndexes.get(cells.get(i).tableBorderColor);
					}
				}
			}
			if (cells.get(i).rightBorderWidth > 0)
			{
				token += "\\clbrdrr\\brdrs\\brdrw" + cells.get(i).rightBorderWidth;
				if (!cells.get(i).rightBorderColor.equals(""))
				{
					token += "\\brdrcf" + cells.get(i).colorIndexes.get(cells.get(i).rightBorderColor);
				}
				else
				{
					if (!cells.get(i).tableBorderColor.equals(""))
					{
						token += "\\brdrcf" + cells.get(i).colorIndexes.get(cells.get(i).tableBorderColor);
					}
				}
			}
			
			if (!cells.get(i).backgroundColor.equals(""))
			{
				token += "\\clcbpat" + cells.get(i).colorIndexes.get(cells.get(i).backgroundColor);
			}
			token += "\\cltxlrtb";
			// \cellx is the cell's right edge measured from the row start, e.g. widths 2000 and
			// 3000 give 2000 then 5000.
			token += "\\cellx" + (cells.get(i).width + cellOffset);
			rtfCells += token;
			
			cellOffset += cWidd;
		}
		return rtfCells;
	}
	
	public final void appendContent(StringBuilder b)
	{
		// Left alignment writes no code.
		if (alignment.equals("center"))
		{
			b.append("\\qc");
		}
		else if (alignment.equals("right"))
		{
			b.append("\\qr");
		}
		for (int i = 0; i < cells.size(); i++)
		{
			cells.get(i).writeText(true, b);
		}
		
	}
	
	/**
	 * The flag is ignored; output is always the full row content.
	 */
	@Override
	public final void writeText(boolean b, StringBuilder builder)
	{
		appendContent(builder);
	}
	
}
