/*
 * Renders its text runs as one HTML paragraph in a single pass. Output of boxed runs is buffered
 * in sRun along with the largest font size among them. The buffer is wrapped in a bordered span
 * and flushed when an unboxed run or the end of the list arrives. An empty run list yields an
 * empty string rather than an empty paragraph.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

/**
* Paragraph of text runs rendered as HTML, with optional alignment and an
* indent given in twentieths of a point. Consecutive boxed runs are wrapped
* in a bordered span sized to the largest font among them.
*/
public final class HtmlParagraph {
    /**
     * An indent is applied only when the rendered text contains "listtext".
     */
    int indent = 0;
    String align = "";
    List<RtfTextRun> runs = new ArrayList<RtfTextRun>();

    public final void addRun(RtfTextRun r) {
        this.runs.add(r);
    }

    public final String toHtml(int mso) {
        String res = "";
        String sRun = "";
        // Zero marks that no boxed run has been seen yet in the current group.
        float maxsize = 0;
        if (this.runs.size() == 0) {
            return "";
        }

        for (int i = 0; i < this.runs.size(); i++) {
            if (this.runs.get(i).boxed) {
                sRun += this.runs.get(i).toHtml(mso);
                if (maxsize == 0) {
                    maxsize = this.runs.get(i).getFontSize();
                } else {
                    if (maxsize < this.runs.get(i).getFontSize()) {
                        maxsize = this.runs.get(i).getFontSize();
                    }
                }
            } else {
                // A pending boxed group is closed before the unboxed run is appended, and maxsize
                // is reset so the next group measures its own fonts.
                if (!sRun.equals("")) {
                    sRun = "<span style='font-size:" + maxsize
                          + "pt;border-bottom:0.75pt solid ; border-top:0.75pt solid; border-left:0.75pt solid ; border-right:0.75" + "pt solid '>"
                          + sRun + "</span>";
                    maxsize = 0;
                }
                res += sRun;
                sRun = "";
                res += this.runs.get(i).toHtml(mso);
            }
        }
        // Boxed runs at the end of the list are flushed here, since no unboxed run follows to
        // trigger the flush inside the loop.
        if (!sRun.equals("")) {
            sRun = "<span style='font-size:" + maxsize
                  + "pt;border-bottom:0.75pt solid ; border-top:0.75pt solid; border-left:0.75pt solid ; border-right:0.75" + "pt solid '>"
                  + sRun + "</span>";
            res += sRun;
        }

        String indentStr = "";

        // Integer division converts twentieths to points. For example, indent 360 gives left:18pt,
        // and 370 also gives 18pt.
        if ((res.indexOf("listtext") >= 0) && (this.indent > 0)) {
            indentStr = "style = 'position: relative;" + "left:" + (this.indent / 20) + "pt'";
        }

        res =
           "<p " + indentStr + (this.align == "" ? "" : "align='" + this.align + "'") + ">" + res + "</p>";

        return res;
    }

}
