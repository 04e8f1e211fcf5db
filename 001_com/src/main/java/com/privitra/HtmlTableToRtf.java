/*
 * Converts an HTML table into RTF table markup. writeBlock reads the table's opening-tag
 * attributes (border, align, background, width and inline style) into fields and counts the rows,
 * then extractElements cuts out each balanced tr element. writeTag parses each one into an
 * RtfTableBuilder that shares the table's colour and font tables. appendRtfTable, reached through
 * writeText, later writes a row definition, the cells and a row terminator for every collected
 * row.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class HtmlTableToRtf extends RtfElement {
    /**
     * One builder per tr, in document order; the row index passed to each builder is its position
     * in this list.
     */
    private List<RtfTableBuilder> rows = new ArrayList();
    private int tableWidth = 0;
    private int borderWidth = 0;
    private String borderColor = "";
    private String background = "";
    private String borderCollapse = "";
    private int rowCount = 0;
    /**
     * Null until the first row is parsed, then set from that row's cell widths.
     */
    private int[] columnWidths;

    public HtmlTableToRtf() {
        this.content = "table";
    }

    @Override
    public final void writeBlock(String openTag, String html) {
        // The tag name without brackets becomes the content, so "<table>" gives "table".
        this.content = openTag.replace("<", "").replace(">", "");
        String tagStart = openTag.replace(">", "");
        int tagStartLength = tagStart.length();
        int tagEnd = html.indexOf(">");
        // Example: for openTag "<table>" and html "<table border=1><tr>..</tr></table>",
        // attributes is " border=1".
        String attributes = html.substring(tagStartLength, tagEnd);
        String afterTag = html.substring(tagEnd + 1);
        // The last tagStart.length() + 2 characters are removed, which is the length of
        // "</table>", so html must end exactly with the closing tag.
        String body = afterTag.substring(0, afterTag.length() - tagStart.length() - 2).trim();
        HtmlTableToRtf table = this;
        String value = "";
        attributes = attributes.replaceAll("\"", "'");
        // Splitting on "=" leaves each part ending with an attribute name and starting with the
        // previous attribute's value. For example, "border='1' width='50%'" gives [" border", "'1'
        // width", "'50%'"].
        String[] parts = attributes.split("=");
        new HashMap();

        for (int i = 0; i < parts.length; ++i) {
            // On the last part no new value is read, so value keeps the one from the previous
            // pass.
            if (i + 1 < parts.length) {
                value = parts[i + 1].trim();
                if (value.indexOf(" ") >= 0) {
                    value = value.substring(0, value.indexOf(" "));
                }
            }

            value = value.trim().replace("'", "");
            // Names are matched by suffix, so any attribute name ending in one of these words is
            // handled the same way.
            if (parts[i].toLowerCase().endsWith("border")) {
                table.borderWidth = parseLength(value, "border");
            } else if (parts[i].toLowerCase().endsWith("align")) {
                table.alignment = value;
            } else if (parts[i].toLowerCase().endsWith("background")) {
                if (!value.trim().startsWith("url")) {
                    table.background = value;
                }
            } else if (parts[i].toLowerCase().endsWith("width")) {
                if (value.indexOf("%") >= 0) {
                    value = value.replace("%", "");
                    // Percent widths are scaled against 8400, so width="50%" gives 4200; a
                    // non-numeric value throws NumberFormatException.
                    table.tableWidth = (int) (8400 * Double.parseDouble(value) / 100);
                } else {
                    table.tableWidth = parseLength(value, "width");
                }
            } else if (parts[i].toLowerCase().endsWith("style")) {
                // A style value can contain spaces, so the whole next part is taken again instead
                // of only its first word.
                if (i + 1 < parts.length) {
                    value = parts[i + 1].trim();
                }

                // If more attributes follow, the next attribute's name is cut off at the last
                // space. For example, "'width:100px; border:none' align" becomes "'width:100px;
                // border:none'".
                if (i + 1 + 1 != parts.length) {
                    value = value.substring(0, value.lastIndexOf(" ")).trim();
                }

                HashMap style;
                if ((style = parseCss(value)).containsKey("width")) {
                    table.tableWidth = parseLength((String) style.get("width"), "width");
                }

                if (style.containsKey("border-collapse")) {
                    table.borderCollapse = ((String) style.get("border-collapse")).trim();
                }

                if (style.containsKey("background")) {
                    if (!((String) style.get("background")).trim().startsWith("url")) {
                        table.background = ((String) style.get("background")).trim();
                    }
                }

                if (style.containsKey("border") || style.containsKey("mso-border-alt")) {
                    if (style.containsKey("border")) {
                        value = (String) style.get("border");
                    }

                    // Because mso-border-alt is read second, it wins when both border keys are
                    // present.
                    if (style.containsKey("mso-border-alt")) {
                        value = (String) style.get("mso-border-alt");
                    }

                    if (value.equals("none")) {
                        table.borderWidth = 0;
                    } else {
                        HashMap border;
                        if ((border = parseBorder(value)).containsKey("brdrw")) {
                            // A brdrw value that is not an integer makes parseInt throw
                            // NumberFormatException.
                            table.borderWidth = Integer.parseInt((String) border.get("brdrw"));
                        }

                        if (border.containsKey("brdrcf")) {
                            table.borderColor = (String) border.get("brdrcf");
                            // Colours that start with "url" are dropped. Any other colour is
                            // registered through addColor so the table's colour list includes it.
                            if (!table.borderColor.trim().startsWith("url")) {
                                table.addColor(table.borderColor);
                            } else {
                                table.borderColor = "";
                            }
                        }
                    }
                }
            }
        }

        // Every "<tr" substring in body is counted, so rows of nested tables are included in
        // rowCount.
        this.rowCount = countOccurrences(body, "<tr");
        this.extractElements("tr", body);
    }

    /**
     * Walks html from left to right and passes each complete tag element to writeTag, shortening
     * html after each one. It stops when no opening tag remains, when a closing tag comes first,
     * when the element never balances, or when html runs out.
     */
    private void extractElements(String tag, String html) {
        while (true) {
            String openTag = "<" + tag;
            String closeTag = "</" + tag;
            int start = html.indexOf(openTag);
            int end = html.indexOf(closeTag);
            if (start < 0 || end <= start) {
                return;
            }

            // The +1 keeps the '>' after "</tr", so the element ends with "</tr>" only when the
            // closing tag has no space before '>'.
            String element = html.substring(start, end + closeTag.length() + 1);

            // extend to a later closing tag until nested elements are balanced
            while (countOccurrences(element, openTag) != countOccurrences(element, closeTag) && (end = html.indexOf(closeTag, end + closeTag.length() + 1)) >= 0) {
                element = html.substring(start, end + closeTag.length() + 1);
            }

            // If the counts never balance, html cannot be shortened, so extraction stops here.
            if (countOccurrences(element, openTag) == countOccurrences(element, closeTag)) {
                this.writeTag(tag, element);
                html = html.substring(end + closeTag.length() + 1);
            } else {
                break;
            }

            if (html.length() <= 0) {
                break;
            }
        }

    }

    /**
     * Creates the builder for one row. The builder shares the same colour and font collections as
     * the table, so colours it adds are seen by the table too.
     */
    @Override
    public final void writeTag(String tag, String html) {
        RtfTableBuilder row;
        (row = new RtfTableBuilder()).colors = this.colors;
        row.colorIndexes = this.colorIndexes;
        row.fonts = this.fonts;
        row.fontIndexes = this.fontIndexes;
        row.parent = this;
        row.attachStyle(this.currentStyle);
        int rowIndex = this.rows.size();
        int rowCount = this.rowCount;
        int tableWidth = this.tableWidth;
        int borderWidth = this.borderWidth;
        String borderColor = this.borderColor;
        String background = this.background;
        int[] columnWidths = this.columnWidths;
        // The row's index in rows (0 for the first row) and the table's rowCount are handed to the
        // builder through these two fields.
        row.cellPadding = rowIndex;
        row.topBorder = rowCount;
        row.totalWidth = tableWidth;
        row.spacing = borderWidth;
        row.borderColor = borderColor;
        row.backgroundColor = background;
        // For the first row this is still null, because columnWidths is filled only after that row
        // has been parsed.
        row.widths = columnWidths;
        row.borderWidth = row.spacing;
        this.rows.add(row);
        row.writeBlock("<" + tag + ">", html);
        // Only the first row sets column widths. Every later row receives this same array
        // reference.
        if (this.rows.size() == 1) {
            this.columnWidths = new int[this.rows.get(0).cells.size()];

            for (int i = 0; i < this.columnWidths.length; ++i) {
                this.columnWidths[i] = this.rows.get(0).cells.get(i).width;
            }
        }

    }

    /**
     * Writes the table as RTF. Each row gets \trowd\irowN, the shared rowProperties, the cell
     * definitions and the row content. The same definition is then written again inside the group
     * that ends with \row.
     */
    public final void appendRtfTable(StringBuilder builder) {
        String rowAlign = "";
        builder.append("{\\rtlch\\ltrch\\par \\ltrrow}");
        // Only "center" and "right" add an alignment control word; any other alignment leaves the
        // row properties without one.
        if (this.alignment.equals("center")) {
            rowAlign = "\\trqc";
        } else if (this.alignment.equals("right")) {
            rowAlign = "\\trqr";
        }

        String rowProperties = "\\irowband0\\ltrrow\\ts19" + rowAlign + "\\trgaph108\\trleft-108\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \r\n\\trftsWidth1\\trftsWidthB3\\trftsWidthA3\\trautofit1\\trpaddl108\\trpaddr108\\trpaddfl3\\trpaddft3\\trpaddfb3\\trpaddfr3\\tbllkhdrrows\\tbllkhdrcols\\tbllknocolband\\tblind0\\tblindtype3 ";

        for (int i = 0; i < this.rows.size(); ++i) {
            String rowStart = "\\trowd\\irow";
            rowStart = rowStart + i;
            // Only the final index gets \lastrow. With 3 rows that is irow2.
            if (i == this.rows.size() - 1) {
                rowStart = rowStart + "\\lastrow";
            }

            rowStart = rowStart + "\r\n";
            builder.append(rowStart);
            builder.append(rowProperties + "\r\n");
            builder.append(this.rows.get(i).buildCellDefinitions() + "\r\n");
            this.rows.get(i).appendContent(builder);
            builder.append("\\pard \\ltrpar\\ql \\li0\\ri0\\widctlpar\\intbl\\wrapdefault\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 ");
            builder.append("\r\n{\\rtlch\\fcs1 \\af37\\afs21 \\ltrch\\fcs0 \\ul\\loch\\af37\\hich\\af37\\dbch\\af13 \\trowd \\irow");
            int lastRow = this.rows.size() - 1;
            builder.append(i + (i == lastRow ? "\\lastrow" : ""));
            builder.append(rowProperties);
            builder.append(this.rows.get(i).buildCellDefinitions());
            builder.append("\\row \\ltrrow }");
        }

        // A closing paragraph with \itap0 follows the table, so the text after it is outside the
        // table.
        builder.append("\\pard \\ltrpar\\qj \\li0\\ri0\\nowidctlpar\\wrapdefault\\faauto\\rin0\\lin0\\itap0 {\\rtlch\\fcs1 \\af0\\afs21 \\ltrch\\fcs0 \\loch\\af0\\hich\\af0\\dbch\\af13\\insrsid4267828\\par} ");
    }

    /**
     * The inline flag is ignored, and the whole table is always written.
     */
    @Override
    public final void writeText(boolean inline, StringBuilder builder) {
        this.appendRtfTable(builder);
    }
}
