/*
 * Turns a list of RTF lines into handler objects and then into plain text. The caller fills lines
 * and the shared context, color table, style sheet and output mode before calling parseLines. Each
 * line becomes an RtfTable when it starts with \trowd or contains \intbl, otherwise an
 * RtfTextLine, and both receive the same shared settings. toText then joins each handler's text.
 */
package com.privitra;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class RtfTextAssembler {

  // RTF lines to be parsed
  public List<String> lines;

  public FontInfo context;

  public int outputMode;

  public ColorTableParser colorTable;

  public RtfStyles styleSheet;

  private String inputEncoding;

  private File sourceFile;

  private String pendingText = "";

  // Handlers of the parsed lines
  private List<RtfControlHandler> elements;

  public RtfTextAssembler(File sourceFile, String inputEncoding) {
    lines = new ArrayList<String>();
    elements = new ArrayList<RtfControlHandler>();
    // Copied into every handler during parseLines, so a change must be made before that call.
    outputMode = 1;
    this.sourceFile = sourceFile;
    this.inputEncoding = inputEncoding;
  }

  public void parseLines() {
    // With no lines no handlers are created and toText returns an empty string.
    if (this.lines == null || this.lines.size() == 0) {
      return;
    }
    for (int i = 0; i < this.lines.size(); i++) {
      if (this.lines.get(i).startsWith("\\trowd") || this.lines.get(i).contains("\\intbl")) {
        RtfTable rtfTable = new RtfTable();
        rtfTable.colorTable = colorTable;
        rtfTable.styleSheet = styleSheet;
        rtfTable.context = context;
        rtfTable.inputEncoding = inputEncoding;
        rtfTable.sourceFile = sourceFile;
        rtfTable.outputMode = outputMode;
        rtfTable.parseColorTable(this.lines.get(i));
        elements.add(rtfTable);
        continue;
      }
      RtfTextLine textLine = new RtfTextLine();
      textLine.colorTable = colorTable;
      textLine.styleSheet = styleSheet;
      textLine.context = context;
      textLine.inputEncoding = inputEncoding;
      textLine.sourceFile = sourceFile;
      textLine.outputMode = outputMode;
      textLine.parseColorTable(this.lines.get(i));
      // A line's current run is added to its runs only when it holds children, taking the line's
      // text and style.
      if (textLine.run.children.size() > 0) {
        textLine.run.text = textLine.text;
        textLine.run.style = textLine.style;
        textLine.runs.add(textLine.run);
      }
      elements.add(textLine);
    }
  }

  public String toText() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < this.elements.size(); i++) {
      // Text is always requested with mode 2, whatever outputMode holds; each handler's text ends
      // with CRLF.
      sb.append(this.elements.get(i).getText(2));
      sb.append("\r\n");
    }
    return sb.toString();
  }
}
