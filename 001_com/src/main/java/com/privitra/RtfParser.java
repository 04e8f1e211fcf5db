/*
 * Turns RTF source into a list of Paragraph objects built from TextRun pieces, by walking the text
 * once with a small state machine in parse. Plain text collects in a buffer and goes to handleWord
 * with isText true. A control word without a number goes to the abstract onControl, and one with a
 * number goes to handleNumericWord, so subclasses decide which bare words reach handleWord. New
 * text runs take their formatting from shared fields (italic, underline, strike, subscript,
 * superscript, charFormat), which parse saves at each '{' and restores at the matching '}'. The
 * position field is the one cursor for both parse and handleWord's picture skipping, and
 * colorTable, fontTable and styleInfo must be set before formatting words or text arrive.
 */
package com.privitra;

import com.privitra.tools.Html;
import com.privitra.tools.NumberUtil;

import java.awt.Color;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public abstract class RtfParser {
    /**
     * Index of the character parse is reading. handleWord moves it past picture data, so the scan
     * in parse resumes after the picture. It starts at 0 from the instance initializer, and parse
     * does not reset it.
     */
    private int position;
    private String rtfText;
    /**
     * Only read here: \chbrdr is ignored while it equals "table". It starts as an empty string.
     */
    String destination;
    /**
     * Group nesting counter, incremented at each '{' after onGroupOpen runs and decremented at
     * each '}'.
     */
    private int depth;
    /**
     * Set from the \li parameter and copied to a paragraph's indent when \par closes it.
     */
    int listLevel;
    private String imageWidth;
    private String imageHeight;
    private String scaleX;
    private String scaleY;
    private String foreColor;
    private String backColor;
    private String fontName;
    private String unusedText;
    ColorTableParser colorTable;
    RtfFontTable fontTable;
    FontSettings styleInfo;
    boolean italic;
    boolean underline;
    boolean strike;
    boolean subscript;
    boolean superscript;
    boolean inListText;
    /**
     * Set by \chbrdr and cleared once the next text run takes it as charBorder; borderWidth from
     * \brdrw likewise lasts for one run only.
     */
    boolean pendingBorder;
    /**
     * True after a run whose hyperlink flag is set was added, so the next text reconfigures that
     * run instead of adding a new one.
     */
    private boolean appendToLast;
    int borderWidth;
    int unicodeSkip;
    String alignment;
    CssStyle charFormat;
    public String documentBase;
    public File sourceFile;
    /**
     * Finished paragraphs. \par appends currentParagraph here and starts a new one, so runs after
     * the last \par stay only in currentParagraph.
     */
    List<Paragraph> paragraphs;
    Paragraph currentParagraph;

    // Decodes a run of consecutive \'hh escapes and appends the text; returns the index after the run.
    private static final int decodeHexRun(String rtf, int pos, int end, StringBuilder out) {
        // Bytes are collected until the run ends and then decoded all at once, so a two-byte GBK
        // character split across two escapes stays together.
        List<Byte> bytes = new ArrayList<>();
        int i = pos;
        while (i < end) {
            // pos must point at the first hex digit after \'. Each step reads exactly two
            // characters, and a non-hex character gives -1 from hexDigitValue.
            byte hi = hexDigitValue(rtf.charAt(i++));
            byte b = (byte) ((hi << 4) | hexDigitValue(rtf.charAt(i++)));
            bytes.add(b);
            // Another \' right after the pair continues the run; skipping its two characters
            // leaves i on the next hex digit.
            if (i <= end - 1 && rtf.charAt(i) == '\\' && rtf.charAt(i + 1) == '\'') {
                i += 2;
                continue;
            }
            byte[] arr = new byte[bytes.size()];
            int size = bytes.size();
            for (int i3 = 0; i3 < size; i3++) {
                arr[i3] = bytes.get(i3).byteValue();
            }
            try {
                // Example: \'c4\'e3 followed by x gives bytes 0xC4 and 0xE3. 0xC4 lies in
                // 0x81-0xFE and 0xE3 in 0x40-0xFE, so GBK is used, and i ends on the x.
                out.append(new String(arr, isGbk(arr) ? "gbk" : "ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                out.append(new String(arr));
            }
            break;
        }
        // parse subtracts one from this index because its loop adds one after every step.
        return i;
    }

    // True if some byte pair lies in the GBK lead/trail byte ranges.
    private static boolean isGbk(byte[] bytes) {
        // Bytes are checked as aligned pairs (0,1), (2,3) and so on. The lone last byte of an
        // odd-length array is never tested, and a one-byte array always gives false.
        int j = 0;
        int n = bytes.length - 1;
        while (j < n) {
            int b1 = bytes[j++] & 0xff;
            int b2 = bytes[j++] & 0xff;
            // 129-254 is 0x81-0xFE for the lead byte and 64-254 is 0x40-0xFE for the trail byte;
            // one matching pair is enough.
            if (b1 >= 129 && b1 <= 254 && b2 >= 64 && b2 <= 254) {
                return true;
            }
        }
        return false;
    }

    // Reads the number of a \\uN escape, appends the character and skips the unicodeSkip fallback characters.
    private int readUnicodeEscape(String text, int index, int textLength, StringBuilder out) {
        int j = index;
        if (text.charAt(j) == '-') {
            j++;
        }
        while (isDecimalDigit(text.charAt(j))) {
            j++;
        }
        int codePoint = NumberUtil.parseInt(text.substring(index, j));
        // RTF writes code points above 32767 as negative signed 16-bit values; masking with 65535
        // maps, for example, -4064 to 61472.
        if (codePoint < 0) {
            codePoint &= 65535;
        }
        // The cast keeps only the low 16 bits, so one escape yields exactly one UTF-16 unit.
        out.append(Character.toString((char) codePoint));
        if (this.unicodeSkip > 0 && j < textLength) {
            // A single space ends the number and does not count as a fallback character.
            if (text.charAt(j) == ' ') {
                j++;
            }
            // Each pass consumes one fallback: a plain character, a \'hh escape as four
            // characters, or any other backslash item as three characters.
            for (int i2 = 0; i2 < this.unicodeSkip; i2++) {
                if (j < textLength && text.charAt(j++) == '\\' && j < textLength) {
                    char next = text.charAt(j);
                    if (next == 'u') {
                        return j - 1;
                    }
                    if (next == '\'') {
                        j += 3;
                    } else {
                        j += 2;
                    }
                }
            }
        }
        return j;
    }

    /**
     * Does nothing for null or empty input. Otherwise it scans from position to the end and emits
     * text, bare words and numbered words in document order.
     */
    public void parse(String rtfContent) {
        if (rtfContent != null && !"".equals(rtfContent)) {
            this.rtfText = rtfContent;
            // 0: text, 1: after backslash, 2: control word, 3: numeric parameter, 4/5: hex digits, 6: binary data
            int state = 0;
            StringBuilder buffer = new StringBuilder();
            boolean isHex = false;
            // Name of the control word being read; state 3 needs it once the number ends.
            String phase = "";
            // The character formatting in force at each open '{', put back at its '}'.
            ArrayDeque<Object[]> outerFormats = new ArrayDeque<>();
            this.depth = 0;
            int textLength = rtfContent.length();
            while (this.position < textLength) {
                char currentChar = rtfContent.charAt(this.position);
                // break dispatch leaves the state switch at once, and every path still reaches
                // position++ at the loop's end, which is why each escape case adds only one for
                // the escaped character.
                dispatch:
                switch (state) {
                    case 0:
                        switch (currentChar) {
                            // Line breaks in RTF source are not content and are dropped.
                            case '\n':
                            case '\r':
                                break;
                            case '{':
                                // Text gathered so far belongs to the enclosing group's
                                // formatting, so it is emitted before the new group starts.
                                if (buffer.length() > 0) {
                                    handleWord(buffer.toString(), true, isHex);
                                    isHex = false;
                                    buffer = new StringBuilder();
                                }
                                // The flags are boxed here and unboxed when popped; charFormat is
                                // stored by reference.
                                outerFormats.push(new Object[] {this.italic, this.underline, this.strike, this.subscript, this.superscript, this.charFormat});
                                onGroupOpen();
                                this.depth++;
                                break;
                            case '}':
                                if (buffer.length() > 0) {
                                    handleWord(buffer.toString(), true, isHex);
                                    isHex = false;
                                    buffer = new StringBuilder();
                                }
                                // The formatting of the enclosing group applies again; RtfParagraph and
                                // RtfTableConverter give each group a new charFormat in onGroupOpen, so
                                // the saved one is as the group found it.
                                if (!outerFormats.isEmpty()) {
                                    Object[] outer = outerFormats.pop();
                                    this.italic = (Boolean) outer[0];
                                    this.underline = (Boolean) outer[1];
                                    this.strike = (Boolean) outer[2];
                                    this.subscript = (Boolean) outer[3];
                                    this.superscript = (Boolean) outer[4];
                                    this.charFormat = (CssStyle) outer[5];
                                }
                                // An unmatched '}' skips the restore above but still lowers depth,
                                // which can then go below zero.
                                this.depth--;
                                break;
                            default:
                                if (currentChar == '\\') {
                                    // A backslash that is the last character of the input is
                                    // ignored.
                                    if (this.position + 1 < textLength) {
                                        switch (rtfContent.charAt(this.position + 1)) {
                                            case '\'':
                                                // Pending plain text is emitted first. The decoded
                                                // characters are then appended to buffer as ordinary
                                                // text, not marked as hex.
                                                if (buffer.length() > 0 && !isHex) {
                                                    handleWord(buffer.toString(), true, isHex);
                                                    buffer.setLength(0);
                                                }
                                                this.position = decodeHexRun(rtfContent, this.position + 2, textLength, buffer) - 1;
                                                break dispatch;
                                            // Control symbols: \- becomes a soft hyphen, \\ a
                                            // backslash, \_ a plain hyphen and \~ a no-break
                                            // space; position++ here steps over the symbol
                                            // character.
                                            case '-':
                                                buffer.append('\u00ad');
                                                this.position++;
                                                break dispatch;
                                            case '\\':
                                                buffer.append('\\');
                                                this.position++;
                                                break dispatch;
                                            case '_':
                                                buffer.append('-');
                                                this.position++;
                                                break dispatch;
                                            case 'u':
                                                if (isDecimalDigit(rtfContent.charAt(this.position + 2)) || rtfContent.charAt(this.position + 2) == '-') {
                                                    this.position = readUnicodeEscape(rtfContent, this.position + 2, textLength, buffer) - 1;
                                                    break dispatch;
                                                }
                                                break;
                                            case '~':
                                                buffer.append('\u00a0');
                                                this.position++;
                                                break dispatch;
                                            default:
                                                break;
                                        }
                                        // Text before a control word is emitted now, so the word's
                                        // effect applies only to what follows.
                                        if (buffer.length() > 0 && !isHex) {
                                            handleWord(buffer.toString(), true, isHex);
                                            buffer = new StringBuilder();
                                        }
                                        state = 1;
                                    }
                                    break;
                                }
                                if (isHex) {
                                    handleWord(buffer.toString(), true, isHex);
                                    buffer = new StringBuilder();
                                    isHex = false;
                                    buffer.append(currentChar);
                                }
                                buffer.append(currentChar);
                                break;
                        }
                        break;
                    case 1:
                        if (currentChar == '\'') {
                            state = 4;
                            if (!isHex) {
                                buffer = new StringBuilder();
                            }
                            break;
                        }
                        if (isHex) {
                            handleWord(buffer.toString().trim(), true, isHex);
                            buffer = new StringBuilder();
                            isHex = false;
                        }
                        // A non-letter after the backslash that state 0 did not handle, such as \*
                        // or \{, is consumed here and produces nothing.
                        if (!Character.isLetter(currentChar)) {
                            if (currentChar == '\\' && rtfContent.charAt(this.position - 1) == '\\') {
                                buffer.append(currentChar);
                                state = 2;
                                break;
                            }
                            state = 0;
                            phase = null;
                            break;
                        }
                        // A letter starts a control word; falling through lets case 2 append this
                        // first letter.
                        state = 2;
                        // fall through
                    case 2:
                        if (Character.isLetter(currentChar)) {
                            buffer.append(currentChar);
                        } else {
                            phase = buffer.toString().trim();
                            buffer = new StringBuilder();
                            // The word ends at the first non-letter. A digit or minus starts its
                            // numeric parameter; anything else makes it a bare word for onControl.
                            if (!isDecimalDigit(currentChar) && currentChar != '-') {
                                onControl(phase);
                                phase = null;
                                state = 0;
                                // One whitespace delimiter belongs to the control word and is
                                // consumed. Any other delimiter is read again on the next pass,
                                // such as the backslash in \b\i or the brace in \par}.
                                if (!Character.isWhitespace(currentChar)) {
                                    this.position--;
                                }
                            } else {
                                state = 3;
                                buffer.append(currentChar);
                            }
                        }
                        break;
                    case 3:
                        if (isDecimalDigit(currentChar)) {
                            buffer.append(currentChar);
                            break;
                        }
                        // For \binN the N data bytes that follow are skipped.
                        if (phase.equals("bin")) {
                            phase = null;
                            // Example: \bin4, a space, then four data bytes. The space is
                            // consumed, position += 4 lands on the last data byte, and the loop's
                            // increment moves past it.
                            int binLength = Integer.parseInt(buffer.toString().trim());
                            buffer = new StringBuilder();
                            state = 0;
                            if (!Character.isWhitespace(currentChar)) {
                                this.position--;
                            }
                            this.position += binLength;
                            break;
                        }
                        // Example: \fs24 reaches handleNumericWord as ("fs", 24); numbered words
                        // never go to onControl.
                        handleNumericWord(phase, Integer.parseInt(buffer.toString().trim()));
                        phase = null;
                        buffer = new StringBuilder();
                        state = 0;
                        if (!Character.isWhitespace(currentChar)) {
                            this.position--;
                        }
                        break;
                    case 4:
                        if (Character.digit(currentChar, 16) == -1) {
                            state = 0;
                            break;
                        }
                        if (!isHex) {
                            buffer = new StringBuilder();
                            isHex = true;
                        }
                        buffer.append(currentChar);
                        state = 5;
                        break;
                    case 5:
                        state = 0;
                        if (Character.digit(currentChar, 16) != -1) {
                            // Hex digits are kept as pairs followed by a space, the form
                            // decodeHexString splits on.
                            buffer.append(currentChar);
                            buffer.append(" ");
                        }
                        break;
                    default:
                        break;
                }
                this.position++;
            }
            // Text or an unfinished word left at the end is trimmed and goes to onControl, not
            // handleWord.
            if (buffer.length() > 0) {
                onControl(buffer.toString().trim());
            }
        }
    }

    // Called whenever a group '{' is opened.
    public void onGroupOpen() {
    }

    /**
     * Receives each control word that has no numeric parameter, without its backslash, plus any
     * text left over when parse ends.
     */
    public abstract void onControl(String str);

    /**
     * With isText true, controlWord is text; with it false, controlWord is a control word name.
     * isHex marks text made of space-separated hex pairs.
     */
    public void handleWord(String controlWord, boolean isText, boolean isHex) {
        if (controlWord.equals("perpictdatastart") && !isText) {
            // Picture data runs up to \perpictdataend and becomes an image run
            String textContent = "";
            boolean isWmf = false;
            int startPos = this.position;
            int endPos = this.rtfText.indexOf("\\perpictdataend", this.position);
            // Without an end marker, nothing is added and position is unchanged.
            if (endPos != -1) {
                // The marker \perpictdataend is 15 characters long, so position ends just past it
                // and the scan in parse continues after the picture.
                this.position = endPos + 15;
                String imgData = this.rtfText.substring(startPos, endPos);
                // Each value is the text between the keyword and the next backslash, kept only if
                // it starts with a digit. An earlier \picwgoal, which gives "goal...", therefore
                // leaves imageWidth as it was.
                if (imgData.contains("picw")) {
                    int s = imgData.indexOf("picw") + "picw".length();
                    String picWidth = imgData.substring(s, imgData.indexOf("\\", s));
                    if (isDecimalDigit(picWidth.charAt(0))) {
                        this.imageWidth = picWidth;
                    }
                }
                if (imgData.contains("pich")) {
                    int s2 = imgData.indexOf("pich") + "pich".length();
                    String picHeight = imgData.substring(s2, imgData.indexOf("\\", s2));
                    if (isDecimalDigit(picHeight.charAt(0))) {
                        this.imageHeight = picHeight;
                    }
                }
                if (imgData.contains("picscalex")) {
                    int s3 = imgData.indexOf("picscalex") + "picscalex".length();
                    String scX = imgData.substring(s3, imgData.indexOf("\\", s3));
                    if (isDecimalDigit(scX.charAt(0))) {
                        this.scaleX = scX;
                    }
                }
                if (imgData.contains("picscaley")) {
                    int s4 = imgData.indexOf("picscaley") + "picscaley".length();
                    String scY = imgData.substring(s4, imgData.indexOf("\\", s4));
                    if (isDecimalDigit(scY.charAt(0))) {
                        this.scaleY = scY;
                    }
                }
                // For a metafile with no blipuid, the hex data runs from the first space after
                // wmetafile up to the next '}'. With blipuid after wmetafile, it starts after the
                // first '}' that follows wmetafile. Line breaks inside the data are removed.
                if (imgData.contains("wmetafile")) {
                    int s5 = imgData.indexOf("wmetafile") + "wmetafile".length();
                    if (!imgData.contains("blipuid")) {
                        isWmf = true;
                        int index = imgData.indexOf(" ", s5) + 1;
                        imgData = imgData.substring(index, imgData.indexOf("}", index)).replace("\r\n", "");
                    } else if (imgData.indexOf("blipuid") > s5) {
                        isWmf = true;
                        int index2 = imgData.indexOf("}", s5) + 1;
                        imgData = imgData.substring(index2, imgData.indexOf("}", index2)).replace("\r\n", "");
                    }
                }
                // With blipuid, the data is what follows the '}' closing the blipuid group, up to
                // the next '}'.
                if (imgData.contains("blipuid")) {
                    int index3 = imgData.indexOf("blipuid") + "blipuid".length();
                    int index4 = imgData.indexOf("}", index3) + 1;
                    imgData = imgData.substring(index4, imgData.indexOf("}", index4)).replace("\r\n", "");
                }
                // The image run carries the raw hex string, the metafile flag, documentBase and
                // sourceFile, with no character CSS.
                TextRun imageRun = new TextRun();
                imageRun.configure(textContent, this.italic, this.underline, this.strike, this.subscript, this.superscript, this.inListText, "", this.alignment);
                imageRun.kind = "img";
                imageRun.hexData = imgData;
                imageRun.wmf = isWmf;
                imageRun.filePrefix = this.documentBase;
                imageRun.file = this.sourceFile;
                this.currentParagraph.addRun(imageRun);
            }
            return;
        }
        if (isText) {
            // Inside list text, a known symbol entry replaces the whole text; hex decoding is
            // tried only when no entry exists.
            if (this.inListText) {
                if (RtfSymbolEntities.SYMBOL_ENTITIES.containsKey(controlWord)) {
                    controlWord = RtfSymbolEntities.SYMBOL_ENTITIES.get(controlWord);
                } else if (isHex) {
                    controlWord = decodeHexString(controlWord);
                }
            } else if (isHex) {
                controlWord = decodeHexString(controlWord);
            }
            // After Html.fromText, each doubled backslash is turned back into one.
            String htmlText = Html.fromText(controlWord).replace("\\\\", "\\");
            // The run added just before was a hyperlink, so this text goes into that run through
            // configure instead of becoming a new run.
            if (this.appendToLast) {
                TextRun lastRun = this.currentParagraph.runs.get(this.currentParagraph.runs.size() - 1);
                lastRun.configure(htmlText, this.italic, this.underline, this.strike, this.subscript, this.superscript, this.inListText, this.charFormat.toCss(this.styleInfo), this.alignment);
                // The border flag and width apply to this one run and are cleared for the next.
                lastRun.charBorder = this.pendingBorder;
                lastRun.indentTwips = this.borderWidth;
                lastRun.widthText = this.charFormat.fontSize;
                this.pendingBorder = false;
                this.appendToLast = false;
                this.borderWidth = 0;
                return;
            }
            TextRun newRun = new TextRun();
            newRun.configure(htmlText, this.italic, this.underline, this.strike, this.subscript, this.superscript, this.inListText, this.charFormat.toCss(this.styleInfo), this.alignment);
            newRun.charBorder = this.pendingBorder;
            newRun.indentTwips = this.borderWidth;
            newRun.widthText = this.charFormat.fontSize;
            this.pendingBorder = false;
            // A hyperlink run makes the next text call update it in place.
            this.appendToLast = newRun.hyperlink;
            this.borderWidth = 0;
            this.currentParagraph.addRun(newRun);
            return;
        } else if (controlWord.equals("listtext")) {
            this.inListText = true;
            return;
        } else if (controlWord.equals("sub")) {
            // \sub and \super exclude each other, and \nosupersub clears both.
            this.superscript = false;
            this.subscript = true;
            return;
        } else if (controlWord.equals("super")) {
            this.superscript = true;
            this.subscript = false;
            return;
        } else if (controlWord.equals("nosupersub")) {
            this.subscript = false;
            this.superscript = false;
            return;
        } else if (controlWord.equals("strike")) {
            this.strike = true;
            return;
        } else if (controlWord.equals("b") && !isText) {
            // Bold lives in charFormat rather than in a boolean, so it is saved and restored with
            // charFormat at group bounds.
            this.charFormat.fontWeight = "bold";
            return;
        } else if (controlWord.equals("i")) {
            this.italic = true;
            return;
        } else if (controlWord.equals("ul")) {
            this.underline = true;
            return;
        } else if (controlWord.equals("ulnone")) {
            this.underline = false;
            return;
        } else if (controlWord.equals("tab")) {
            // A tab ends list text and becomes a run of eight spaces without character CSS.
            this.inListText = false;
            TextRun tabRun = new TextRun();
            tabRun.configure("        ", this.italic, this.underline, this.strike, this.subscript, this.superscript, this.inListText, "", this.alignment);
            this.currentParagraph.addRun(tabRun);
            return;
        } else if (controlWord.equals("par")) {
            // An empty paragraph gets a two-space run so it still has content. The paragraph takes
            // the current \li value and alignment as it is closed.
            if (this.currentParagraph.runs.size() == 0) {
                TextRun emptyRun = new TextRun();
                emptyRun.configure("  ", false, false, false, false, false, false, "", this.alignment);
                this.currentParagraph.addRun(emptyRun);
            }
            this.currentParagraph.indent = this.listLevel;
            this.currentParagraph.alignment = this.alignment;
            this.paragraphs.add(this.currentParagraph);
            this.currentParagraph = new Paragraph();
            return;
        } else if (controlWord.equals("qc")) {
            this.alignment = "center";
            return;
        } else if (controlWord.equals("ql") || controlWord.equals("qj")) {
            // Left and justified both clear alignment, leaving no explicit alignment.
            this.alignment = "";
            return;
        } else if (controlWord.equals("qr")) {
            this.alignment = "right";
            return;
        } else if (controlWord.equals("ldblquote")) {
            // Curly quotes become plain double quotes, each in its own run.
            TextRun openQuote = new TextRun();
            openQuote.configure("\"", this.italic, this.underline, this.strike, this.subscript, this.superscript, this.inListText, "", this.alignment);
            this.currentParagraph.addRun(openQuote);
            return;
        } else if (controlWord.equals("rdblquote")) {
            TextRun closeQuote = new TextRun();
            closeQuote.configure("\"", this.italic, this.underline, this.strike, this.subscript, this.superscript, this.inListText, "", this.alignment);
            this.currentParagraph.addRun(closeQuote);
            return;
        } else if (controlWord.equals("chbrdr") && !this.destination.equals("table")) {
            // Only outside a "table" destination does \chbrdr mark the next text run with a
            // character border.
            this.pendingBorder = true;
            return;
        } else {
            // Other control words are ignored.
            return;
        }
    }

    // Decodes space-separated hex byte pairs as GBK text; other input is returned unchanged.
    public static String decodeHexString(String controlWord) {
        // Null and empty input both give an empty string.
        if (controlWord == null || controlWord.equals("")) {
            return "";
        }
        // Any character other than a space or a hex digit means the text is not hex, and it is
        // returned as it is.
        for (int i = 0; i < controlWord.length(); i++) {
            if (controlWord.charAt(i) != ' ' && Character.digit(controlWord.charAt(i), 16) == -1) {
                return controlWord;
            }
        }
        // Only a lone item of at most two characters or space-separated pairs are decoded, so
        // "c4e3" with no spaces comes back unchanged. Example: "41 42 " splits into "41" and "42",
        // because split drops trailing empty pieces, and gives bytes 0x41 and 0x42.
        if (controlWord.length() <= 2 || controlWord.trim().indexOf(" ") != -1) {
            String[] hexPairs = controlWord.split(" ");
            byte[] bytes = new byte[hexPairs.length];
            for (int i2 = 0; i2 < hexPairs.length; i2++) {
                bytes[i2] = (byte) Integer.parseInt(hexPairs[i2], 16);
            }
            try {
                controlWord = new String(bytes, "gbk");
            } catch (UnsupportedEncodingException ex) {
                // If the charset is missing, the stack trace is printed and the hex text itself is
                // returned.
                ex.printStackTrace();
            }
            return controlWord;
        } else {
            return controlWord;
        }
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onGroupOpenPlaceholderRemoved() {
    }

    public void handleNumericWord(String controlWord, int paramValue) {
        // Handles a control word that had a numeric parameter; words not listed below are ignored.
        if (controlWord.equals("brdrw")) {
            this.borderWidth = paramValue;
            return;
        }
        if (controlWord.equals("li")) {
            this.listLevel = paramValue;
        } else if (controlWord.equals("strike")) {
            this.strike = false;
        } else if (controlWord.equals("b")) {
            this.charFormat.fontWeight = "";
        } else if (controlWord.equals("i")) {
            this.italic = paramValue != 0;
        } else if (controlWord.equals("ul")) {
            this.underline = paramValue != 0;
        } else if (controlWord.equals("cf")) {
            // The number indexes colorTable.colors, and the color becomes six lowercase hex digits
            // with no '#'.
            this.foreColor = toHex(this.colorTable.colors.get(paramValue));
            this.charFormat.color = this.foreColor;
        } else if (controlWord.equals("cb")) {
            this.backColor = toHex(this.colorTable.colors.get(paramValue));
            this.charFormat.backgroundColor = this.backColor;
        } else if (controlWord.equals("highlight")) {
            // \highlight0 clears the highlight; other values look up a color the same way as \cf.
            if (paramValue != 0) {
                this.backColor = toHex(this.colorTable.colors.get(paramValue));
                this.charFormat.background = this.backColor;
                return;
            }
            this.backColor = "";
            this.charFormat.background = this.backColor;
        } else if (controlWord.equals("fs")) {
            // \fs is given in half-points, so \fs24 gives "12.0pt" because a double is turned into
            // text.
            this.charFormat.fontSize = paramValue / 2.0 + "pt";
        } else if (controlWord.equals("f")) {
            // Font numbers are looked up as "f" plus the number. A missing entry leaves the key
            // itself, such as "f3", as the font family.
            this.fontName = "f" + paramValue;
            FontEntry entry = this.fontTable.table.get(this.fontName);
            if (entry != null) {
                this.fontName = entry.name;
            }
            this.charFormat.fontFamily = this.fontName;
        } else if ("uc".equals(controlWord)) {
            // Sets how many fallback characters readUnicodeEscape skips; 0 skips none.
            this.unicodeSkip = paramValue;
        }
    }

    /**
     * Each subclass supplies the string for an integer code.
     */
    public abstract String resolveCode(int code);

    public static String toHex(Color color) {
        // Each channel is 0-255, so toHexString gives one or two digits and one leading zero is
        // enough. For example, Color(255, 8, 0) gives "ff0800".
        String red = Integer.toHexString(color.getRed());
        if (red.length() != 2) {
            red = "0" + red;
        }
        String green = Integer.toHexString(color.getGreen());
        if (green.length() != 2) {
            green = "0" + green;
        }
        String blue = Integer.toHexString(color.getBlue());
        if (blue.length() != 2) {
            blue = "0" + blue;
        }
        return red + green + blue;
    }

    private static byte hexDigitValue(char digit) {
        // Gives 0-15 for a hex digit of either case and -1 for anything else, cast to byte.
        return (byte) "0123456789ABCDEF".indexOf(Character.toUpperCase(digit));
    }

    public static boolean isDecimalDigit(char c) {
        // Accepts only ASCII 0-9, unlike Character.isDigit, which also accepts digits of other
        // scripts.
        return "0123456789".indexOf(c) != -1;
    }

    {
        // Defaults for every new parser: no alignment, 100 percent picture scale, a fresh CssStyle
        // and an empty paragraph ready for runs. colorTable, fontTable and styleInfo are not set
        // here and stay null until assigned.
        position = 0;
        rtfText = "";
        destination = "";
        listLevel = 0;
        imageWidth = "0";
        imageHeight = "0";
        scaleX = "100";
        scaleY = "100";
        foreColor = "";
        backColor = "";
        fontName = "";
        unusedText = "";
        italic = false;
        underline = false;
        strike = false;
        subscript = false;
        superscript = false;
        inListText = false;
        pendingBorder = false;
        appendToLast = false;
        borderWidth = 0;
        unicodeSkip = 1;
        alignment = "";
        charFormat = new CssStyle();
        paragraphs = new ArrayList();
        currentParagraph = new Paragraph();
    }
}
