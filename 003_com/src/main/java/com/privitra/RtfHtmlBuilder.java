package com.privitra;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns the lines that RtfReader splits from an RTF text into HTML, with the color table, font
 * table and document defaults that RtfConverter parsed. The work is done by RtfHtmlConverter, which is
 * handed the font names of the FontTableParser.
 */
public final class RtfHtmlBuilder {
	public List<String> lines = new ArrayList<String>();
	public ColorTableParser colorTable;
	public FontTableParser fontTable;
	public FontSettings defaults;
	private final RtfHtmlConverter table;

	public RtfHtmlBuilder(File sourceFile, String baseUrl) {
		this.table = new RtfHtmlConverter(sourceFile, baseUrl);
	}

	public final void convert() {
		RtfFontTable fonts = new RtfFontTable();
		if (fontTable != null) {
			for (Map.Entry<String, FontTableParser.FontEntry> e : fontTable.fonts.entrySet()) {
				FontEntry font = new FontEntry();
				font.key = e.getKey();
				font.name = e.getValue().name;
				fonts.table.put(e.getKey(), font);
			}
		}
		table.lines = lines;
		table.colorTable = colorTable;
		table.fontTable = fonts;
		table.defaults = defaults;
		table.process();
	}

	public final String toHtml() {
		return table.getOutput();
	}
}
