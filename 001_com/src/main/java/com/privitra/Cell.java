package com.privitra;

import java.util.ArrayList;
import java.util.List;

/**
 * A table cell read from RTF: its paragraphs, its alignment and its border and shading format.
 */
public final class Cell {
	List<Paragraph> paragraphs = new ArrayList<Paragraph>();
	String alignment = "";
	CellBorder border = new CellBorder();
}
