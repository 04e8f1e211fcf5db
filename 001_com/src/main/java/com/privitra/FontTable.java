package com.privitra;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FontTable {

    private String title = "";

    /** The lines of rtf */
    public List<String> lines = new ArrayList<>();

    /** The child objects */
    private List<RtfParser> blocks = new ArrayList<>();

    /** A stylesheet */
    public ColorTable styleSheet;

    /** The color table */
    public FontTable2 colorTable;

    /** The font table */
    public ColorTable2 fontTable;

    /** The code page */
    public int codePage = 1;

    /** The base url */
    private String baseUrl;

    /** The file being converted */
    private File sourceFile;

    public FontTable(File sourceFile, String baseUrl) {
        this.sourceFile = sourceFile;
        this.baseUrl = baseUrl;
    }

    /**
     * Builds an array of RTF parsing objects for each line of rtf
     */
    public final void buildBlocks() {
        // With no lines no blocks are built, and toRtf returns an empty string.
        if (lines == null || lines.size() == 0) return;
        
        for (int i = 0; i < lines.size(); i++) {
            // A line that starts a row or contains a cell marker goes to the table converter.
            // Every other line is treated as a paragraph.
            if (lines.get(i).startsWith("\\trowd") || lines.get(i).contains("\\intbl")) {
                RtfTableConverter tableElement = new com.privitra.RtfTableConverter();
                tableElement.styleSheet = styleSheet;
                tableElement.colorTable = colorTable;
                tableElement.fontTable = fontTable;
                tableElement.documentBase = baseUrl;
                tableElement.sourceFile = sourceFile;
                // Every block gets the same shared tables and code page, so these fields must be
                // set before buildBlocks runs.
                tableElement.codePage = codePage;
                tableElement.parse(lines.get(i));
                blocks.add(tableElement);
            } else {
                RtfParagraph rtfParagraph = new com.privitra.RtfParagraph();
                rtfParagraph.styleSheet = styleSheet;
                rtfParagraph.colorTable = colorTable;
                rtfParagraph.fontTable = fontTable;
                rtfParagraph.documentBase = baseUrl;
                rtfParagraph.sourceFile = sourceFile;
                rtfParagraph.codePage = codePage;
                rtfParagraph.parse(lines.get(i));

                // A run that was still open when the line ended is added to the paragraphs here.
                // Without this, trailing text in the line would be dropped.
                if (rtfParagraph.currentRun.items.size() > 0) {
                    rtfParagraph.currentRun.lines = rtfParagraph.lines;
                    rtfParagraph.currentRun.fonts = rtfParagraph.fonts;
                    rtfParagraph.paragraphs.add(rtfParagraph.currentRun);
                }

                blocks.add(rtfParagraph);
            }


        }
    }

    /**
     * Writes the rtf of all blocks
     *
     * @return The RTF for the page
     */
    public final String toRtf() {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < blocks.size(); i++) {
            // Blocks are written in line order, and each is followed by CRLF.
            buffer.append(blocks.get(i).resolveCode(2));
            buffer.append("\r\n"); // Add line breaks
        }
        return buffer.toString();
    }
}
