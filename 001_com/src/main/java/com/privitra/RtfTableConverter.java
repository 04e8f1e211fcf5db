/*
 * Builds a table model from RTF table control words and renders it as HTML. The parent parser
 * passes control words to handleWord and numeric ones to handleNumericWord: row definition words
 * such as cellx, borders and shading fill CellBorder entries in order, \cell closes the collected
 * paragraphs into a Cell, and \row adds the Row to the Table and attaches the most recent borders
 * to its cells. Borders and shading are recorded only for the first definition of each \irow
 * index, or while no \irow has been seen. resolveCode then writes the Table as an HTML table.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This class is for handling word like \trqc,\irow,\trqc\cellx...
 */
public final class RtfTableConverter extends RtfParser
{
    /**
     * CellBorder entries in cellx order across all rows; each row takes the last cellCount of
     * them.
     */
    private List<CellBorder> cells = new ArrayList<>();
    /**
     * Side named by the last clbrdr word; brdrw and brdrcf apply to this side and are skipped
     * while it is empty.
     */
    private String borderSide = "";
    private String rowAlignment = "";
    /**
     * irowMatches is true when the last \irow differed from the one before, and irowSeen turns
     * true at the first \irow; format words are recorded while irowMatches is true or no \irow has
     * been seen.
     */
    private boolean irowMatches = false;
    private boolean irowSeen = false;
    /**
     * CellBorder being filled by format words; it is stored and replaced at each recorded \cellx.
     */
    private CellBorder currentCell = new CellBorder();
    private Table table = new Table();
    private Row currentRow = new Row();
    private Cell cellData = new Cell();
    /**
     * Right edge of the previous cell in twips, or -1 before the first cellx of a row.
     */
    private int lastIrow = -1;
    private int firstCellX = -1;
    /**
     * Cells closed by \cell since the last \row.
     */
    private int cellCount = 0;

    public RtfTableConverter()
    {
        destination = "table";
    }

    @Override
    public final void onControl(String word)
    {
        handleWord(word, false, false);
    }

    @Override
    public final void onGroupOpen()
    {
        // Each opening brace clears the character formatting flags and starts a new style.
        italic = false;
        underline = false;
        strike = false;
        subscript = false;
        superscript = false;
        inListText = false;
        charFormat = new CssStyle();
    }

    @Override
    public final void handleWord(String control, boolean numeric, boolean negative)
    {
        super.handleWord(control, numeric, negative);

        if (control.equals("cell"))
        {
            // \cell stores the current paragraph with the list level as indent, gives the cell the
            // current alignment and paragraphs, and starts fresh lists for the next cell.
            currentParagraph.indent = listLevel;
            paragraphs.add(currentParagraph);
            cellData.alignment = alignment;
            cellData.paragraphs = paragraphs;

            currentRow.addCell(cellData);
            paragraphs = new ArrayList<>();
            cellData = new Cell();
            currentParagraph = new Paragraph();
            cellCount++;
        }
        else if (control.equals("row"))
        {
            // The last row alignment seen becomes the table's alignment, used as the align
            // attribute in resolveCode.
            table.title = rowAlignment;
            table.addRow(currentRow);

            //Set cellFormat after adding all row cells
            for (int i = 0; i < cellCount; i++)
            {
                // With 7 stored borders and 3 cells the row gets entries 4, 5 and 6; the row
                // object was already added, so the formats land on it.
                CellBorder cb = cells.get(cells.size() - cellCount + i);
                currentRow.setCellFormat(i, cb);
            }

            currentRow = new Row();
            cellData = new Cell();
            currentParagraph = new Paragraph();
            cellCount = 0;
        }
        else if (control.equals("trqc"))
        {
            // Center align table rows
            rowAlignment = "center";
        }
        else if (control.equals("trqj") || control.equals("trql"))
        {
            rowAlignment = "";
        }
        else if (control.equals("trqr"))
        {
            // Right align table rows
            rowAlignment = "right";
        }
        else if (control.equals("trowd"))
        {
            // Reset the current border side
            borderSide = "";
        }
        else if (control.equals("clvertalt") || control.equals("clvertalc") || control.equals("clvertalb"))
        {
            // vertical alignment is not handled
        }
        else if (control.equals("clbrdrb"))
        {
            borderSide = "bottom";
        }
        else if (control.equals("clbrdrt"))
        {
            borderSide = "top";
        }
        else if (control.equals("clbrdrl"))
        {
            borderSide = "left";
        }
        else if (control.equals("clbrdrr"))
        {
            borderSide = "right";
        }
        else if (control.equals("brdrtbl") || control.equals("brdrnone"))
        {
            if (irowMatches || !irowSeen)
            {
                // Marks the current side as having no border.
                currentCell.setBorderNone(borderSide, true);
            }
        }
    }

    @Override
    public final void handleNumericWord(String control, int paramValue)
    {
        super.handleNumericWord(control, paramValue);

        // Check if we have a keyword that needs special handling
        if (control.equals("irow"))
        {
            // Cell formats are only recorded when the row index changes
            irowSeen = true;

            // Repeated row definitions with the same index, as in \irow0 then \irow0 again, are
            // skipped; \irow1 then records again and restarts the cell edges.
            if (lastIrow != paramValue)
            {
                irowMatches = true;
                firstCellX = -1;
            }
            else
            {
                irowMatches = false;
            }

            lastIrow = paramValue;
        }
        else if (control.equals("clcbpatraw") || control.equals("clcbpat"))
        {
            if (irowMatches || !irowSeen)
            {
                // Shading is the colour-table entry at the index, written as # plus hex.
                currentCell.background = "#" + toHex(colorTable.colors.get(paramValue));
            }
        }
        else if (control.equals("clwWidth"))
        {
            // cell width is taken from cellx
        }
        else if (control.equals("cellx"))
        {
            // Calculate the difference between the current cell position and the previous one
            // and use it as the width of the current cell
            if (irowMatches || !irowSeen)
            {
                // If firstCellX is -1, then this is the first cell in the row
                if (firstCellX == -1)
                {
                    firstCellX = paramValue;
                }
                else
                {
                    // Widths come from the difference between right edges: \cellx1500 then
                    // \cellx4500 give 1500 and 3000 twips, so 100 and 200 pixels, and firstCellX
                    // then holds 4500 for the next cell.
                    paramValue = paramValue - firstCellX;
                    firstCellX += paramValue;
                }

                // 15 twips per pixel
                int cellWidth = paramValue / 15;

                // Each recorded cellx stores the cell and starts a new one, so format words before
                // a cellx belong to that cell.
                currentCell.width = cellWidth;
                cells.add(currentCell);
                currentCell = new CellBorder();
            }
        }
        else if (control.equals("brdrw"))
        {
            if (!borderSide.equals("") && (irowMatches || !irowSeen))
            {
                // Border width in twips is raised to at least 15 and divided by 20 to get points:
                // brdrw10 gives 0.75 and brdrw30 gives 1.5.
                if (paramValue / 20.0f < 0.75f)
                {
                    paramValue = (int) (0.75f * 20.0f);
                }

                float borderWidth = paramValue / 20.0f;

                if ("bottom".equals(borderSide))
                {
                    currentCell.bottomWidth = borderWidth;
                }
                else if ("top".equals(borderSide))
                {
                    currentCell.topWidth = borderWidth;
                }
                else if ("left".equals(borderSide))
                {
                    currentCell.leftWidth = borderWidth;
                }
                else if ("right".equals(borderSide))
                {
                    currentCell.rightWidth = borderWidth;
                }

                // A width clears the no-border mark for this side.
                currentCell.setBorderNone(borderSide, false);
            }
        }
        else if (control.equals("brdrcf"))
        {
            if (!borderSide.equals("") && (irowMatches || !irowSeen))
            {
                // Border colour for the current side, taken from the colour table at the index.
                String borderColor = "#" + toHex(colorTable.colors.get(paramValue));

                if ("bottom".equals(borderSide))
                {
                    currentCell.bottomColor = borderColor;
                }
                else if ("top".equals(borderSide))
                {
                    currentCell.topColor = borderColor;
                }
                else if ("left".equals(borderSide))
                {
                    currentCell.leftColor = borderColor;
                }
                else if ("right".equals(borderSide))
                {
                    currentCell.rightColor = borderColor;
                }
            }
        }
    }

    @Override
    public final String resolveCode(int character)
    {
        Table table = this.table;
        StringBuilder html = new StringBuilder();
        String tableDefinition = "";

        // An empty table yields an empty string; otherwise the table tag carries the
        // collapsed-border style and, when an alignment was set, an align attribute, and each row
        // renders itself into the builder.
        if (table.rows.size() == 0)
        {
            return "";
        }

        tableDefinition = "<table cellspacing=0 cellpadding=0 style=\" border-collapse:collapse;"
                + "border:none;\""
                + (table.title == "" ? "" : "align=" + table.title);
        html.append(tableDefinition + ">\r\n");

        for (int i = 0; i < table.rows.size(); i++)
        {
            Row r = table.rows.get(i);
            r.render(2, html);
        }

        html.append("\r\n</table>");

        return html.toString();
    }
}
