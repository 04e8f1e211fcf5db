/*
 * Builds an HTML table from RTF table control words. Cell border, width and shading words fill a
 * pending RtfCellBorders, which each counted \cellx appends to cells. \cell closes the collected
 * paragraphs into a cell of the current row, and \row adds the row to the table and pairs it with
 * the most recent borders. Border definitions are recorded only while \irow is absent or has
 * changed, so a repeated definition for the same row adds no cells.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

public final class RtfTable extends RtfControlHandler {
    /**
     * Border definitions for every counted cell across all rows; each row takes the last
     * cellsInRow entries.
     */
    private List<RtfCellBorders> cells = new ArrayList<>();
    /**
     * The side named by the latest \clbrdr word; brdrw and brdrcf apply only while it is set.
     */
    private String currentBorderSide = "";
    private String rowAlignment = "";
    private boolean newRow = false;
    private boolean hasIrow = false;

    public RtfTable() {
        this.handlerName = "table";
    }

    @Override
    public final void onControlWord(String controlWord) {
        // Plain control words carry no parameter and save no content.
        this.handleControlWord(controlWord, false, false);
    }

    @Override
    public final void reset() {
        // Clears only the inherited character formatting and style; table, row and border state
        // persist.
        this.bold = false;
        this.italic = false;
        this.underline = false;
        this.strike = false;
        this.superscript = false;
        this.subscript = false;
        this.style = new CssStyle();
    }

    private RtfCellBorders currentCell = new RtfCellBorders();
    private RtfTableBlock table = new RtfTableBlock();
    private RtfRowCells currentRow = new RtfRowCells();
    private RtfCellContent currentCellData = new RtfCellContent();
    /**
     * The last \irow seen, or -1 before any; lastCellX is the previous right boundary and is reset
     * when \irow changes.
     */
    private int lastIrow = -1;
    private int lastCellX = -1;
    private int cellsInRow = 0;

    @Override
    public final void handleControlWord(String controlWord, boolean hasValue, boolean saveContent) {
        super.handleControlWord(controlWord, hasValue, saveContent);
        if (controlWord.equals("cell")) {
            // The open paragraph joins the list before the list moves into the cell, and fresh
            // objects then start the next cell.
            this.currentParagraph.format = this.paragraphFormat;
            this.paragraphs.add(this.currentParagraph);
            this.currentCellData.format = this.cellFormat;
            this.currentCellData.paragraphs = this.paragraphs;
            this.currentRow.addCell(this.currentCellData);
            this.paragraphs = new ArrayList<>();
            this.currentCellData = new RtfCellContent();
            this.currentParagraph = new RtfParagraph();
            ++cellsInRow;
        } else if (controlWord.equals("row")) {
            // The alignment in force at each \row overwrites the table's, so the last row's
            // alignment wins.
            table.align = rowAlignment;
            table.addRow(currentRow);

            for (int i = 0; i < cellsInRow; i++) {
                // E.g. with 5 entries in cells and 3 cells in the row, cells 0 to 2 take entries 2
                // to 4. If there are fewer entries than cells, the index goes negative and get
                // throws.
                int cellIndex = cells.size() - cellsInRow + i;
                currentRow.setCellBorders(i, cells.get(cellIndex));
            }

            currentRow = new RtfRowCells();
            currentCellData = new RtfCellContent();
            currentParagraph = new RtfParagraph();
            cellsInRow = 0;
        } else if (controlWord.equals("trqc")) {
            this.rowAlignment = "center";
        } else if (!controlWord.equals("trqj") && !controlWord.equals("trql")) {
            if (controlWord.equals("trqr")) {
                this.rowAlignment = "right";
            } else if (controlWord.equals("trowd")) {
                // A new row definition clears the border side, so later border words do not land
                // on the previous side.
                this.currentBorderSide = "";
            } else if (!controlWord.equals("clvertalt") && !controlWord.equals("clvertalc") && !controlWord.equals("clvertalb")) {
                if (controlWord.equals("clbrdrb")) {
                    this.currentBorderSide = "bottom";
                } else if (controlWord.equals("clbrdrt")) {
                    this.currentBorderSide = "top";
                } else if (controlWord.equals("clbrdrl")) {
                    this.currentBorderSide = "left";
                } else if (controlWord.equals("clbrdrr")) {
                    this.currentBorderSide = "right";
                } else if ((controlWord.equals("brdrtbl") || controlWord.equals("brdrnone")) && (newRow || !hasIrow)) {
                    // Marks the current side borderless, but only for a row definition that is
                    // being recorded.
                    currentCell.setNoBorder(currentBorderSide, true);
                }
            }
        } else {
            // Reached for \trqj and \trql, which clear the alignment.
            rowAlignment = "";
        }
    }

    @Override
    public final void handleControlWordValue(String controlWord, int value) {
        super.handleControlWordValue(controlWord, value);
        if (controlWord.equals("irow")) {
            hasIrow = true;
            // A changed \irow starts a new definition and restarts the width differencing.
            if (lastIrow != value) {
                newRow = true;
                lastCellX = -1;
            } else {
                newRow = false;
            }
            lastIrow = value;
        } else if (!controlWord.equals("clwWidth")) {
            if (controlWord.equals("cellx")) {
                if (newRow || !hasIrow) {
                    int cellWidth;
                    // \cellx gives a right boundary, so the width is its difference from the
                    // previous one; 1440 then 4320 give 96 and 192 pixels after integer division
                    // by 15.
                    if (lastCellX == -1) {
                        cellWidth = value;
                    } else {
                        cellWidth = value - lastCellX;
                    }
                    lastCellX = value;
                    // twips to pixels
                    currentCell.width = cellWidth / 15;
                    // The finished cell is stored and a fresh one collects the next cell's border
                    // words, which must therefore come before its \cellx.
                    cells.add(currentCell);
                    currentCell = new RtfCellBorders();
                }
            } else if (controlWord.equals("brdrw")) {
                if (!currentBorderSide.equals("") && (newRow || !hasIrow)) {
                    // twips to points, at least 0.75
                    float borderWidth = value / 20.0F;
                    if (borderWidth < 0.75F) {
                        borderWidth = 0.75F;
                    }
                    if ("bottom".equals(currentBorderSide)) {
                        currentCell.bottomWidth = borderWidth;
                    } else if ("top".equals(currentBorderSide)) {
                        currentCell.topWidth = borderWidth;
                    } else if ("left".equals(currentBorderSide)) {
                        currentCell.leftWidth = borderWidth;
                    } else if ("right".equals(currentBorderSide)) {
                        currentCell.rightWidth = borderWidth;
                    }
                    // A width turns the side back on even if brdrnone had marked it off.
                    currentCell.setNoBorder(currentBorderSide, false);
                }
            } else if (!controlWord.equals("clcbpatraw") && !controlWord.equals("clcbpat")) {
                if (controlWord.equals("brdrcf") && !currentBorderSide.equals("") && (newRow || !hasIrow)) {
                    // The value indexes the color table; an index outside it throws.
                    String borderColor = "#" + colorToHex(colorTable.colors.get(value));
                    if ("bottom".equals(currentBorderSide)) {
                        currentCell.bottomColor = borderColor;
                    } else if ("top".equals(currentBorderSide)) {
                        currentCell.topColor = borderColor;
                    } else if ("left".equals(currentBorderSide)) {
                        currentCell.leftColor = borderColor;
                    } else if ("right".equals(currentBorderSide)) {
                        currentCell.rightColor = borderColor;
                    }
                }
            } else if (newRow || !hasIrow) {
                // \clcbpat and \clcbpatraw set the cell shading from the color table.
                currentCell.backgroundColor = "#" + colorToHex(colorTable.colors.get(value));
            }
        }
    }

    @Override
    public final String toHtml(int indent) {
        RtfTableBlock tableBlock = table;
        StringBuilder htmlBuilder = new StringBuilder();
        // A table with no rows renders as an empty string.
        if (tableBlock.rows.size() == 0) {
            return "";
        } else {
            String alignAttr = tableBlock.align == "" ? "" : "align=" + tableBlock.align;
            htmlBuilder.append("<table cellspacing=0 cellpadding=0 style=\" border-collapse:collapse;border:none;\"" + alignAttr + ">\r\n");
            // Rows render in order, each appended by its own appendHtml with indent 2.
            for (int i = 0; i < tableBlock.rows.size(); i++) {
                RtfRowCells row = tableBlock.rows.get(i);
                row.appendHtml(2, htmlBuilder);
            }
            htmlBuilder.append("\r\n</table>");
            return htmlBuilder.toString();
        }
    }
}
