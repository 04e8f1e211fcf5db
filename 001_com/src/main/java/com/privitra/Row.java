/*
 * Writes one table row as a tr element and each cell as a td. Each td takes its inline border,
 * background and width from the cell's CellBorder, and its align from the cell's alignment. The
 * cell's paragraphs are then rendered into the same builder. Cells with no paragraphs are left out
 * entirely, and a row with no cells writes nothing.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

public final class Row {
    private List<Cell> cells = new ArrayList<Cell>();

    public final void addCell(Cell oCell) {
        cells.add(oCell);
    }

    /**
     * The index must be within the cells added so far, otherwise List.get throws.
     */
    public final void setCellFormat(int iCellPointer, CellBorder border) {
        cells.get(iCellPointer).border = border;
    }

    public final void render(int mode, StringBuilder sb) {
        if (cells.size() == 0) {
            return;
        }
        sb.append("<tr >");
        for (int iCellPointer = 0; iCellPointer < cells.size(); iCellPointer++) {
            Cell cell = cells.get(iCellPointer);
            if (cell.paragraphs.size() == 0) {
                continue;
            }
            // Each side is either none or width, pt solid and color, so a bottom of 0.75 and black
            // gives border-bottom:0.75pt solid black;.
            sb.append("<td "
                    + (cell.border.width > 0 ? (" width='" + cell.border.width + "' ") : "")
                    + " style= 'padding:0cm 5pt 0cm 5pt; "
                    + (cell.border.background.equals("") ? "" : "background:" + cell.border.background + "; ")
                    + " border-bottom:"
                    + (cell.border.bottomNone ? "none ;" : (cell.border.bottomWidth + "pt solid " + cell.border.bottomColor + ";"))
                    + " border-top:"
                    + (cell.border.topNone ? " none ;" : (cell.border.topWidth + "pt solid " + cell.border.topColor + ";"))
                    + " border-left:"
                    + (cell.border.leftNone ? " none ;" : (cell.border.leftWidth + "pt solid " + cell.border.leftColor + ";"))
                    + " border-right:"
                    + (cell.border.rightNone ? "none ;" : (cell.border.rightWidth + "pt solid " + cell.border.rightColor + ";"))
                    + "' " +
                    (cell.alignment == "" ? "" : "align='" + cell.alignment + "'") + ">");
            // Length before the paragraphs, compared afterwards to see whether they wrote
            // anything.
            int sbStartLength = sb.length();
            for (int iParagraphPointer = 0; iParagraphPointer < cell.paragraphs.size(); iParagraphPointer++) {
                cell.paragraphs.get(iParagraphPointer).render(mode, sb);
            }
            //пустая ячейка получает &zwnj;
            if (sb.length() == sbStartLength) {
                sb.append("&zwnj;");
            }
            sb.append("</td>\r\n");
        }
        sb.append("</tr>\r\n");
    }
}
