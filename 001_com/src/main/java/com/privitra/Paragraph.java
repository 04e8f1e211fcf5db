/*
 * Renders one paragraph's text runs as HTML into a shared StringBuilder. Consecutive runs with a
 * character border are collected and wrapped together in one bordered span, whose font size is the
 * largest width among them. After all runs are written, a p tag carrying any list indent and
 * alignment is inserted where this paragraph's output began.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

public final class Paragraph {
    int indent = 0;
    String alignment = "";
    private int outlineLevel = -1;
    List<TextRun> runs = new ArrayList<TextRun>();

    public final void addRun(TextRun newRun) {
        runs.add(newRun);
    }

    public final void render(int mode, StringBuilder sb) {
        String group = "";
        float groupWidth = 0;

        if (runs.size() == 0) {
            return;
        }
        // Marks where this paragraph's output starts, so the opening tag can be inserted
        // afterwards and the listtext search sees only this paragraph.
        int intParagraphStart = sb.length();
        for (int intRunPtr = 0; intRunPtr < runs.size(); intRunPtr++) {
            if (runs.get(intRunPtr).charBorder) {
                group = group + runs.get(intRunPtr).toHtml(mode);
                // Zero marks a fresh group, and the group keeps its widest run, so widths 10, 12
                // and 9 give 12pt.
                if (groupWidth == 0) {
                    groupWidth = runs.get(intRunPtr).getWidthPt();
                } else {
                    if (groupWidth < runs.get(intRunPtr).getWidthPt()) {
                        groupWidth = runs.get(intRunPtr).getWidthPt();
                    }
                }
            } else {
                if (!group.equals("")) {
                    group = "<span style='font-size:" + groupWidth + "pt;border-bottom:0.75" +
                            "pt solid ; border-top:0.75pt solid; border-left:0.75pt solid ; border-right:0.75" +
                            "pt solid '>" + group + "</span>";
                    groupWidth = 0;
                }
                // A plain run first flushes any pending bordered group, so the output keeps the
                // order of the runs.
                sb.append(group + runs.get(intRunPtr).toHtml(mode));
                group = "";
            }
        }
        if (!group.equals("")) {
            sb.append("<span style='font-size:" + groupWidth + "pt;border-bottom:0.75" +
                    "pt solid ; border-top:0.75pt solid; border-left:0.75pt solid ; border-right:0.75" +
                    "pt solid '>" + group + "</span>");

        }
        String strStyle = "";
        // List-text runs put listtext into their style. The indent is divided by 20 in integer
        // division, so 370 gives 18pt.
        if (sb.indexOf("listtext", intParagraphStart) >= 0 && indent > 0) {
            strStyle = "style=\"position: relative;left:" + indent / 20 + "pt;";
        }
        if (alignment != null && alignment.length() > 0) {
            if (strStyle.length() == 0) {
                strStyle = "style=\"text-align:" + alignment + ";";
            } else {
                strStyle += "text-align:" + alignment + ";";
            }
        }
        if (strStyle.length() > 0) {
            strStyle = strStyle + "\"";
        }
        sb.insert(intParagraphStart, "<p " + strStyle + ">");
        sb.append("</p>");
    }
}
