/*
 * Splits RTF source into its top-level brace groups and sorts each piece into table rows,
 * paragraph text or stored destination groups. parse feeds the source line by line to
 * processChunk, which counts braces across calls through shared fields, cuts each finished
 * top-level group and the text before it out of a growing output buffer, and hands non-table
 * pieces to readControlWord. Table pieces collect in tableBuffer until a group holding \lastrow
 * ends them; paragraph pieces collect in pendingText until a destination group or a starred group
 * ends them. After the last line, parse flushes both buffers and splitRows splits what is left of
 * the buffer around its table rows.
 */
package com.privitra;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * RTF Parser
 *
 * Splits the RTF source into its top-level groups. Table rows and paragraph
 * text are collected into {@link #lines}, known destination groups and the
 * "def" control words into {@link #controlWords}.
 */
public final class RtfGroupSplitter
{
    public RtfFontTable fontTable;
    /**
     * True while the pieces being cut belong to a table; they are appended to tableBuffer instead
     * of going to readControlWord.
     */
    private boolean inTable = false;
    /**
     * hasPending and pendingText hold paragraph text built up from several pieces; each place that
     * adds the text to lines also empties pendingText.
     */
    private boolean hasPending = false;
    private String pendingText = "";
    private String tableBuffer = "";
    public List<String> lines = new ArrayList<>();
    /**
     * Text before a group outside a table, and every complete top-level group, in the order they
     * are cut.
     */
    private List<String> tokens = new ArrayList<>();
    /**
     * Maps a listed destination name such as fonttbl to its whole group text; the key defpro holds
     * every def-word segment concatenated.
     */
    public HashMap<String, String> controlWords = new HashMap<>();
    /**
     * groupDepth counts opening braces and closeCount closing braces since the current top-level
     * group began; the group is complete when they are equal. Both persist across processChunk
     * calls, so a group may span several lines.
     */
    private int groupDepth = 0;
    private int closeCount = 0;
    /**
     * Offset of the current top-level opening brace in the output buffer; it is zero once the text
     * before the group has been cut away.
     */
    private int groupStart = 0;
    private int groupEnd = 0;
    /**
     * Destination names whose groups go into controlWords; readControlWord tests a name by looking
     * for the name plus a semicolon anywhere in this string.
     */
    private String ignoredDestinations = "fonttbl;colortbl;stylesheet;mmathPr;info;upr;themedata";
    public FontSettings defaults;
    public RtfHtmlConverter htmlConverter;
    public ColorTableParser colorTable;
    public int unicodeSkip = 1; // digit of the last "uc" control word

    public final void parse(BufferedReader sourceReader) throws IOException
    {
        StringBuilder output = new StringBuilder("");
        try
        {
            String contents = sourceReader.readLine();
            // Drops the first character of the first line, for RTF the document's opening brace,
            // so its child groups are counted at depth one. This line gets no line break appended,
            // unlike the later lines.
            contents = contents.substring(1);
            // The offset passed is the buffer length before the chunk is appended, so positions
            // found in the chunk map to positions in the buffer.
            processChunk(output.length(), contents, output);

            while (contents != null)
            {
                contents = sourceReader.readLine();

                if (contents != null)
                {
                    contents += "\r\n";
                    processChunk(output.length(), contents, output);
                }
            }

            // Paragraph text or table text still open at end of input is flushed to lines before
            // the leftover buffer is split.
            if (!pendingText.equals(""))
            {
                lines.add(pendingText);
                pendingText = "";
            }
            if (inTable && !tableBuffer.equals(""))
            {
                lines.add(tableBuffer);
                tableBuffer = "";
                inTable = false;
            }
            String toConvert = output.toString();
            splitRows(toConvert);
        }
        finally
        {
            // The reader is closed even when processing throws.
            sourceReader.close();
        }
    }

    private void splitRows(String content)
    {
        if (content.length() > 0)
        {
            String currentRow = "";
            int startIndex = -1;
            int endIndex = -1;
            String allRowsContent = "";
            // Text before the first \trowd becomes one line; everything from it through the last
            // \row (four characters, hence +4) is the row content, and what follows the last \row
            // is the trailing content.
            if (content.indexOf("\\trowd") >= 0)
            {
                startIndex = content.indexOf("\\trowd");
                lines.add(content.substring(0, content.indexOf("\\trowd")));

                String substringFromTrowd = content.substring(startIndex);

                endIndex = substringFromTrowd.lastIndexOf("\\row");
                allRowsContent = substringFromTrowd.substring(0, endIndex + 4);

                content = substringFromTrowd.substring(substringFromTrowd.lastIndexOf("\\row") + 4);
            }
            // With no \trowd both indexes are -1, so the inner loop adds the whole content as one
            // line and returns.
            startIndex = allRowsContent.indexOf("\\trowd");
            endIndex = allRowsContent.indexOf("\\row");

            while (true)
            {
                // Runs at most once: it adds the trailing content, unless it is empty or a lone
                // closing brace, and ends the method when the row content does not start with
                // \trowd followed later by \row.
                while (endIndex <= startIndex || startIndex != 0)
                {
                    if (content.length() > 0 && !content.equals("}"))
                    {
                        lines.add(content);
                    }

                    return;
                }

                // Moves the first row, through its \row, from the row content into currentRow.
                currentRow += allRowsContent.substring(0, endIndex + 4);
                allRowsContent = allRowsContent.substring(endIndex + 4);
                startIndex = allRowsContent.indexOf("\\trowd");
                endIndex = allRowsContent.indexOf("\\row");

                // Text between two rows ends the current row line and becomes a line of its own,
                // while rows with nothing between them (startIndex 0) stay in one line. For
                // example "\trowd X\row\trowd Y\row B}" gives one line holding both rows, then "
                // B}".
                if (startIndex > 0)
                {
                    lines.add(currentRow);
                    currentRow = "";
                    lines.add(allRowsContent.substring(0, allRowsContent.indexOf("\\trowd")));
                    allRowsContent = allRowsContent.substring(allRowsContent.indexOf("\\trowd"));
                    startIndex = allRowsContent.indexOf("\\trowd");
                    endIndex = allRowsContent.indexOf("\\row");
                }
                else if (startIndex == -1)
                {
                    // For the last row the rest of the row content is appended and the line is
                    // added; the next pass finds startIndex -1 and returns.
                    currentRow += allRowsContent;
                    lines.add(currentRow);
                }
            }
        }
    }

    private void processChunk(int lengthOutputBeforeRead, String currentRead, StringBuilder allOutput)
    {
        String fileOutputDelta = "";
        int indexCurrentCharInChunk = 0;
        int charsFlag = 1;
        char indexChar;
        int indexOfUC = currentRead.lastIndexOf("\\uc");

        if (indexOfUC != -1)
        {
            indexChar = currentRead.charAt(indexOfUC + 3);

            if (RtfParser.isDecimalDigit(indexChar))
            {
                unicodeSkip = indexChar - '0';
            }
        }

        // Escaped braces are swapped for placeholder strings before the scan, so only real group
        // braces are counted; the placeholders stay in the stored text.
        while (currentRead.indexOf("\\{") >= 0)
        {
            currentRead = currentRead.replace("\\{", "++==++");
        }

        while (currentRead.indexOf("\\}") >= 0)
        {
            currentRead = currentRead.replace("\\}", "@@==@@");
        }

        // The chunk is appended to the buffer, which may still hold an unfinished group from
        // earlier lines.
        allOutput.append(currentRead);

        // Each pass finds the next opening and closing brace at or after the scan index; the loop
        // ends when neither is left.
        while (charsFlag > 0)
        {
            int indexStartChar = currentRead.indexOf("{", indexCurrentCharInChunk);

            if (indexStartChar - 1 > 0 && currentRead.charAt(indexStartChar - 1) == '\\')
            {
                indexStartChar = currentRead.indexOf("{", indexStartChar + 1);
            }

            int indexStopChar = currentRead.indexOf("}", indexCurrentCharInChunk);

            if (indexStopChar - 1 > 0 && currentRead.charAt(indexStopChar - 1) == '\\')
            {
                indexStopChar = currentRead.indexOf("}", indexStopChar + 1);
            }

            // charsFlag ends as 1 if only an opening brace remains, 2 if only a closing one, and 3
            // if both.
            charsFlag = 0;

            if (indexStartChar >= 0)
            {
                charsFlag++;
            }

            if (indexStopChar >= 0)
            {
                charsFlag += 2;
            }

            if (charsFlag == 3)
            {
                // With both present, whichever comes first is consumed; an opening brace deepens
                // the group and, at depth one, records the brace's buffer offset.
                if (indexStartChar < indexStopChar)
                {
                    groupDepth++;
                    indexCurrentCharInChunk = indexStartChar + 1;

                    if (groupDepth == 1)
                    {
                        groupStart = lengthOutputBeforeRead + indexCurrentCharInChunk - 1;
                    }
                }
                else if (indexStartChar > indexStopChar)
                {
                    closeCount++;
                    indexCurrentCharInChunk = indexStopChar + 1;
                }
            }
            else if (charsFlag == 2)
            {
                closeCount++;
                indexCurrentCharInChunk = indexStopChar + 1;
            }
            else if (charsFlag == 1)
            {
                groupDepth++;
                indexCurrentCharInChunk = indexStartChar + 1;

                if (groupDepth == 1)
                {
                    groupStart = lengthOutputBeforeRead + indexCurrentCharInChunk - 1;
                }
            }

            // A new top-level group has begun after some text: that text, the buffer before
            // groupStart, is cut out and routed, then the buffer is rebased so the group's brace
            // sits at offset 0 and scanning resumes just past it.
            if (groupDepth == 1 && groupStart > 0)
            {
                fileOutputDelta = allOutput.substring(0, groupStart);

                // Text before a new "{" group; table text is recognised by "\trowd" or "\intbl".
                if (!inTable)
                {
                    // Text starting with \trowd or containing \intbl switches to table mode and
                    // ends any pending paragraph.
                    if (fileOutputDelta.startsWith("\\trowd") || fileOutputDelta.contains("\\intbl"))
                    {
                        inTable = true;
                        tableBuffer += fileOutputDelta;

                        if (hasPending)
                        {
                            lines.add(pendingText);
                            hasPending = false;
                            pendingText = "";
                        }
                    }
                    else
                    {
                        tokens.add(fileOutputDelta);
                        readControlWord(fileOutputDelta);
                    }
                }
                else
                {
                    // Picture data inside a table is bracketed by \perpictdatastart and
                    // \perpictdataend markers.
                    if (fileOutputDelta.contains("\\pict"))
                    {
                        fileOutputDelta = "\\perpictdatastart" + fileOutputDelta + "\\perpictdataend";
                    }

                    tableBuffer += fileOutputDelta;
                }

                allOutput = allOutput.replace(0, groupStart, "");
                currentRead = allOutput.toString();
                indexCurrentCharInChunk = 1;
                lengthOutputBeforeRead = 0;
                groupStart = 0;
            }

            // Equal opening and closing counts mean the top-level group is closed; groupEnd is one
            // past its closing brace, and the group is routed, removed from the buffer, and every
            // counter reset for the next group.
            if (groupDepth == closeCount && groupDepth > 0)
            {
                groupEnd = lengthOutputBeforeRead + indexCurrentCharInChunk;
                fileOutputDelta = allOutput.substring(groupStart, groupEnd);

                if (inTable)
                {
                    // Wrap picture data in markers.
                    if (fileOutputDelta.contains("\\pict"))
                    {
                        fileOutputDelta = "\\perpictdatastart" + fileOutputDelta + "\\perpictdataend";
                    }

                    // A group containing \lastrow ends the table: the buffer, with this group,
                    // becomes one line.
                    if (fileOutputDelta.contains("\\lastrow"))
                    {
                        inTable = false;
                        tableBuffer += fileOutputDelta;
                        lines.add(tableBuffer);
                        tableBuffer = "";
                    }
                    else
                    {
                        tableBuffer += fileOutputDelta;
                    }
                }
                else
                {
                    // Outside a table a whole group goes to readControlWord, which stores it as a
                    // destination or adds it to the paragraph.
                    readControlWord(fileOutputDelta);
                }

                allOutput = allOutput.replace(groupStart, groupStart + groupEnd - groupStart, "");
                currentRead = allOutput.toString();
                tokens.add(fileOutputDelta);
                indexCurrentCharInChunk = groupDepth = closeCount = groupStart = groupEnd = lengthOutputBeforeRead = 0;
            }
        }
    }

    private String readControlWord(String wordSegment)
    {
        String word;
        StringBuilder controlWord = new StringBuilder();
        int indexFirstLetter = 0;
        word = wordSegment;

        // If word is an escaped symbol like \'d7, the coming char after back slash ( \ ) will not be a letter
        if ((word = word.replace("\r\n", "")).startsWith("{\\*\\"))
        {
            // The letters start at 4 after "{\*\", 2 after "{\", 1 after "\", and 0 otherwise;
            // line breaks are removed only from this working copy.
            indexFirstLetter = 4;
        }
        else if (word.startsWith("{\\"))
        {
            indexFirstLetter = 2;
        }
        else if (word.startsWith("\\"))
        {
            indexFirstLetter = 1;
        }

        // Collects the run of letters, for example "fonttbl" from "{\fonttbl{\f0 ...}}"; a digit,
        // space or backslash ends it.
        for (int i = indexFirstLetter; i < word.length(); i++)
        {
            char currentChar = word.charAt(i);

            if (Character.isLetter(currentChar))
            {
                controlWord.append(currentChar);
            }
            else
            {
                break;
            }
        }

        // A plain "{\" group is either a listed destination, stored whole under its name and
        // ending any pending paragraph, or body content appended to the pending paragraph.
        if (indexFirstLetter == 2)
        {
            String oriText = controlWord.toString() + ";";
            String testStr = ignoredDestinations;

            if (testStr.contains(oriText))
            {
                controlWords.put(controlWord.toString(), wordSegment);

                if (hasPending)
                {
                    lines.add(pendingText);
                    hasPending = false;
                    pendingText = "";
                }
            }
            else
            {
                if (!hasPending)
                {
                    hasPending = true;
                }

                if (wordSegment.contains("\\pict"))
                {
                    wordSegment = "\\perpictdatastart" + wordSegment + "\\perpictdataend";
                }

                pendingText += wordSegment;
            }
        }
        else
        {
            if (controlWord.toString().startsWith("def"))
            {
                // Words beginning with def, such as \deff0 or a starred \defchp group, are
                // appended to the single defpro entry.
                if (controlWords.get("defpro") == null)
                {
                    controlWords.put("defpro", "");
                }

                controlWords.put("defpro", controlWords.get("defpro") + wordSegment);
            }
            else if ("pard".equals(controlWord.toString()) && indexFirstLetter == 1)
            {
                // A segment starting with \pard starts or extends the pending paragraph.
                if (!hasPending)
                {
                    hasPending = true;
                }

                pendingText += wordSegment;
            }
            else if (hasPending)
            {
                // While a paragraph is pending, plain text or backslash segments extend it, and a
                // starred group (index 4) ends it without being kept.
                if (indexFirstLetter < 2)
                {
                    pendingText += wordSegment;
                }
                else
                {
                    lines.add(pendingText);
                    hasPending = false;
                    pendingText = "";
                }
            }
            else if (word.indexOf("\\par") >= 0 || word.startsWith("\\cbpat"))
            {
                // With no paragraph pending, a segment containing \par or starting with \cbpat
                // becomes a line on its own, with its line breaks removed.
                lines.add(word);
                hasPending = false;
                pendingText = "";
            }
        }

        return controlWord.toString();
    }
}
