package com.privitra;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class RtfHtmlConverter {

    private String title = "";

    /** The lines of rtf */
    public List<String> lines = new ArrayList<>();

    /** The child objects */
    private List<RtfParser> blocks = new ArrayList<>();

    /** The color table */
    public ColorTableParser colorTable;

    /** The font table */
    public RtfFontTable fontTable;

    /** The document defaults (\def... control words) */
    public FontSettings defaults;

    /** The number of fallback characters after a Unicode escape (the uc control word) */
    public int unicodeSkip = 1;

    /** The base url */
    private String baseUrl;

    /** The file being converted */
    private File sourceFile;

    public RtfHtmlConverter(File sourceFile, String baseUrl) {
        this.sourceFile = sourceFile;
        this.baseUrl = baseUrl;
    }

    /**
     * Builds an array of RTF parsing objects for each line of rtf
     */
    public final void process() {
        // With no lines no blocks are built, and getOutput returns an empty string.
        if (lines == null || lines.size() == 0) return;
        
        for (int i = 0; i < lines.size(); i++) {
            // A line that starts a row or contains a cell marker goes to the table converter.
            // Every other line is treated as a paragraph.
            if (lines.get(i).startsWith("\\trowd") || lines.get(i).contains("\\intbl")) {
                RtfTableConverter tableElement = new com.privitra.RtfTableConverter();
                tableElement.colorTable = colorTable;
                tableElement.fontTable = fontTable;
                tableElement.styleInfo = defaults;
                tableElement.documentBase = baseUrl;
                tableElement.sourceFile = sourceFile;
                // Every block gets the same shared tables and code page, so these fields must be
                // set before buildBlocks runs.
                tableElement.unicodeSkip = unicodeSkip;
                tableElement.parse(lines.get(i));
                blocks.add(tableElement);
            } else {
                RtfParagraph rtfParagraph = new com.privitra.RtfParagraph();
                rtfParagraph.colorTable = colorTable;
                rtfParagraph.fontTable = fontTable;
                rtfParagraph.styleInfo = defaults;
                rtfParagraph.documentBase = baseUrl;
                rtfParagraph.sourceFile = sourceFile;
                rtfParagraph.unicodeSkip = unicodeSkip;
                rtfParagraph.parse(lines.get(i));

                // A run that was still open when the line ended is added to the paragraphs here.
                // Without this, trailing text in the line would be dropped.
                if (rtfParagraph.currentParagraph.runs.size() > 0) {
                    rtfParagraph.currentParagraph.indent = rtfParagraph.listLevel;
                    rtfParagraph.currentParagraph.alignment = rtfParagraph.alignment;
                    rtfParagraph.paragraphs.add(rtfParagraph.currentParagraph);
                }

                blocks.add(rtfParagraph);
            }


        }
    }

    /**
     * Writes the HTML of all blocks
     *
     * @return The HTML for the page
     */
    public final String getOutput() {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < blocks.size(); i++) {
            // Blocks are written in line order, and each is followed by CRLF.
            buffer.append(blocks.get(i).resolveCode(2));
            buffer.append("\r\n"); // Add line breaks
        }
        return buffer.toString();
    }
}
