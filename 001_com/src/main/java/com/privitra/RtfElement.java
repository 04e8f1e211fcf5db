package com.privitra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shared base class for the HTML to RTF conversion tree.
 *
 * <p>Parses HTML tags and their inline attributes into {@link #currentStyle}, converts CSS
 * measurements, keeps the color table and splits HTML content into tags that are handed to
 * {@link #writeTag} and {@link #writeBlock}.
 */
public abstract class RtfElement {

    /** All children (leaf nodes and sub-elements) of this element. */
    List<RtfElement> children = new ArrayList<>();

    /** RTF color table. Named colors are stored as their resolved value. */
    List<String> colors;

    List<String> fonts;

    /** Maps color string to its 1-based RTF color index. */
    HashMap<String, String> colorIndexes;

    HashMap<String, String> fontIndexes;

    boolean anchor = false;
    boolean spaceRun = false;
    boolean strikethrough = false;
    boolean subscript = false;
    String alignment = "";
    boolean hasBreak = false;

    /** Style active at this element; replaced by a copy in {@link #attachStyle}. */
    TextStyle currentStyle = new TextStyle(this);

    /** Parent node in the tree. */
    RtfElement parent;

    /** Style that {@link #currentStyle} was copied from. */
    TextStyle parentStyle;

    private String lastTag = "";
    int depth = 0;

    String content = "";

    private String pendingText = "";

    // Set when a chbrdr border style was applied.
    private boolean borderChanged = false;

    // Border width in twips taken from the chbrdr style.
    private int indent = 0;

    private String[] headingSizes = {"22", "18", "10.5"};

    // ── Template methods ───────────────────────────────────────────────────────

    public void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * Handles a tag whose content holds nested markup.
     *
     * @param tag     tag in angle brackets.
     * @param content HTML of the tag including its content.
     */
    abstract public void writeBlock(String tag, String content);

    /**
     * Writes the RTF of this element.
     *
     * @param paraComplete true when the paragraph is closing.
     * @param buffer       output StringBuilder.
     */
    abstract public void writeText(boolean paraComplete, StringBuilder buffer);

    // ── Static helpers ─────────────────────────────────────────────────────────

    /** Counts non-overlapping occurrences of {@code substring} in {@code text}. */
    public static final int countOccurrences(String text, String substring) {
        int number = 0;
        int index = 0;
        int length;
        // An empty substring returns 0, because indexOf would otherwise match at the same position
        // forever.
        if ((length = substring.length()) == 0) {
            return number;
        }
        while ((index = text.indexOf(substring, index)) != -1) {
            number++;
            // Advancing by the full length keeps matches from overlapping. "aaaa" holds "aa"
            // twice.
            index += length;
        }
        return number;
    }

    /**
     * Converts a CSS measurement string (with optional px/pt/em/in/cm unit suffix) to an RTF
     * twip integer.
     *
     * @param length   CSS value such as "14px", "1.5em", "12pt".
     * @param property context hint: "width", "left", or "border" — determines the
     *                 twip factor.
     * @return value in RTF twips.
     */
    public static int parseLength(String length, String property) {
        float twips = 0;
        length = length.trim();
        int l = length.length();

        if (property.equals("width")) {
            if (length.endsWith("px")) {
                twips = 12f;
                length = length.substring(0, l - 2);
            } else if (length.endsWith("pt")) {
                twips = 16f;
                length = length.substring(0, l - 2);
            } else if (length.endsWith("em")) {
                twips = 192f;
                length = length.substring(0, l - 2);
            } else if (length.endsWith("in")) {
                twips = 1152f;
                length = length.substring(0, l - 2);
            } else if (length.endsWith("cm")) {
                twips = 2926.08f;
                length = length.substring(0, l - 2);
            } else {
                // A value without a recognised unit uses the px factor. "12px" and "12" both give
                // 144 for width.
                twips = 12f;
            }
        } else if (property.equals("left")) {
            if (length.endsWith("px")) {
                twips = 10f;
                length = length.substring(0, l - 2);
            } else if (length.endsWith("pt")) {
                twips = 40f;
                length = length.substring(0, l - 2);
            } else if (length.endsWith("em")) {
                twips = 320f;
                length = length.substring(0, l - 2);
            } else if (length.endsWith("in")) {
                // For "left", "in" uses the same factor as px, so "2in" gives 20.
                twips = 10;
                length = length.substring(0, l - 2);
            } else if (length.endsWith("cm")) {
                twips = 25.4f;
                length = length.substring(0, l - 2);
            } else {
                twips = 10f;
            }
        } else if (property.equals("border")) {
            if (length.endsWith("px")) {
                twips = 20f;
                length = length.substring(0, l - 2);
            } else if (length.endsWith("pt")) {
                twips = 10f;
                length = length.substring(0, l - 2);
            } else if (length.endsWith("em")) {
                twips = 320f;
                length = length.substring(0, l - 2);
            } else if (length.endsWith("in")) {
                twips = 10;
                length = length.substring(0, l - 2);
            } else if (length.endsWith("cm")) {
                twips = 25.4f;
                length = length.substring(0, l - 2);
            } else {
                twips = 20f;
            }
        }

        try {
            // The factor is applied to the number left after the unit is removed. "1.5em" with
            // "left" gives 480.
            twips *= Float.parseFloat(length);
        } catch (NumberFormatException exception) {
            System.out.println(exception.getMessage() + " value :" + length);
            exception.printStackTrace();
            // An unparsable number gives 0 after printing the error. An unknown property leaves
            // the factor at 0, so the result is also 0.
            twips = 0;
        }

        // The cast truncates toward zero. "0.5cm" as "left" gives 12, not 12.7.
        return (int) twips;
    }

    /**
     * Converts a CSS measurement (px/pt/em/in/%) to a float.
     * Unlike {@link #parseLength}, this does not apply property-specific factors.
     */
    public static float parseMeasure(String value) {
        float size = 0;
        int l = value.length();

        if (value.endsWith("px")) {
            value = value.substring(0, l - 2);
            size = 2;
        } else if (value.endsWith("pt")) {
            value = value.substring(0, l - 2);
            size = 2.66666667f;
        } else if (value.endsWith("em")) {
            value = value.substring(0, l - 2);
            // Example: "1.5em" gives 48.
            size = 32;
        } else if (value.endsWith("in")) {
            value = value.substring(0, l - 2);
            size = 192;
        } else if (value.endsWith("%")) {
            value = value.substring(0, l - 1);
            // Percentages multiply by 0, so any "%" value returns 0.
            size = 0;
        } else {
            size = 2;
        }

        try {
            size *= Float.parseFloat(value);
        } catch (NumberFormatException exception) {
            System.out.println(exception.getMessage() + " value :" + value);
            exception.printStackTrace();
            // A failed parse returns a large negative value instead of 0, so callers can tell it
            // apart from a real 0.
            size = -91456824;
        }

        return size;
    }

    // ── Style application ──────────────────────────────────────────────────────

    /**
     * Applies HTML formatting tags (b, strong, i, u, a, sub, sup, del) and their inline
     * HTML attributes (style, align, href, target) into {@link #currentStyle}.
     *
     * @param tag  opening tag text starting with {@code <}.
     * @param attr raw attribute string.
     */
    public final void parseTag(String tag, String attr) {
        if (tag.startsWith("<b") || tag.startsWith("<strong")) {
            currentStyle.fontWeight = "bold";
        } else if (tag.startsWith("<u") && !tag.startsWith("<ul")) {
            currentStyle.underline = true;
        } else if (tag.startsWith("<i")) {
            currentStyle.italic = true;
        } else if (tag.startsWith("<sub")) {
            currentStyle.subscript = true;
        } else if (tag.startsWith("<sup")) {
            currentStyle.superscript = true;
        } else if (tag.startsWith("<del")) {
            currentStyle.strikethrough = true;
        } else if (tag.startsWith("<a")) {
            currentStyle.underline = true;
            anchor = true;
        }

        // Double quotes become single quotes, so the later single-quote stripping removes both
        // kinds.
        attr = attr.replaceAll("\"", "'");

        // Splitting on '=' leaves each piece holding the previous value and the next name. For
        // "align='x' style='y'" the pieces are "align", "'x' style" and "'y'", so names are
        // matched with endsWith.
        String[] attributes = attr.split("=");
        // When the last piece is reached there is no i + 1, so value keeps the previous value.
        String value = "";
        int arrayLen = 0;
        for (int i = 0; i < attributes.length; i++) {
            String name = attributes[i].trim().toLowerCase();
            if (i + 1 < attributes.length) {
                value = attributes[i + 1].trim();
                // Cuts the value at its first space to drop the following attribute name. A value
                // that starts with a space is kept whole.
                if (value.indexOf(" ") > 0) {
                    value = value.substring(0, value.indexOf(" ")).trim();
                }
            }
            value = value.replaceAll("'", "");
            if (name.equals("style") || name.endsWith("style")) {
                int pos = i + 1;
                // The style value is reread without the space cut, because CSS text contains
                // spaces.
                value = attributes[pos].trim();
                arrayLen = i + 1 + 1;
                // When more pieces follow, the part after the last space is the next attribute
                // name and is removed. This throws if that value has no space.
                if (arrayLen != attributes.length) {
                    value = value.substring(0, value.lastIndexOf(" ")).trim();
                }
                if (value.contains("mso-spacerun")) {
                    spaceRun = true;
                }
                TextStyle cs = currentStyle;
                // Entities, quotes and '=' are removed so that only "name:value;" pairs reach
                // parseCss.
                String cssText = value.replaceAll("&quot;", "").replaceAll("&amp;", "").replaceAll("'", "").replaceAll("\"", "").replace("=", "");
                HashMap<String, String> styleSht = parseCss(cssText);
                if (styleSht.containsKey("color")) {
                    cs.color = styleSht.get("color");
                    // Values starting with "url(" are not registered as colors and clear the color
                    // instead.
                    if (!cs.color.startsWith("url(")) {
                        cs.element.addColor(cs.color);
                    } else {
                        cs.color = "";
                    }
                }
                if (styleSht.containsKey("font-size")) {
                    cs.fontSize = styleSht.get("font-size");

                }
                if (styleSht.containsKey("font-family")) {
                    cs.fontFamily = styleSht.get("font-family");
                }
                if (styleSht.containsKey("font-style")
                    && "italic,oblique".contains(styleSht.get("font-style"))) {
                    cs.italic = true;
                }
                if (styleSht.containsKey("font-weight")) {
                    cs.fontWeight = styleSht.get("font-weight");
                }
                if (styleSht.containsKey("background")) {
                    String background = styleSht.get("background").trim();
                    // "none" clears the background, "transparent" and "url(" values leave any
                    // earlier background unchanged, and anything else is registered as a color.
                    if (!background.startsWith("url(") && !background.equals("none") && !background.equals("transparent")) {
                        cs.background = background;
                        cs.element.addColor(cs.background);
                    } else if (background.equals("none")) {
                        cs.background = "";
                    }
                }
                if (styleSht.containsKey("background-color")) {
                    cs.background = styleSht.get("background-color").trim();
                    if (!cs.background.startsWith("url(")) {
                        cs.element.addColor(cs.background);
                    } else {
                        cs.background = "";
                    }
                }
                // See if a border was included
                if (styleSht.containsKey("chbrdr")) {
                    ((RtfElement) cs.element).borderChanged = true;
                    ((RtfElement) cs.element).indent = parseLength(styleSht.get("chbrdr"), "border");
                }
            } else if (name.equals("align") || name.endsWith("align")) {
                alignment = value;
            } else if (name.equals("target") || name.endsWith("target")) {
                currentStyle.target = value;
            } else if (name.equals("href") || name.endsWith("href")) {
                currentStyle.href = value;
            }
        }

    }

    /** Copies {@code style} into {@link #currentStyle} and records the original. */
    public final void attachStyle(TextStyle style) {
        // A copy is kept so changes made by this element do not affect the style it inherited
        // from.
        this.currentStyle = style.copy();
        this.parentStyle = style;
    }

    // ── CSS parsers ────────────────────────────────────────────────────────────

    /**
     * Parses an inline CSS attribute string into a map keyed by property name.
     *
     * @param cssText   raw CSS text.
     * @return map of {@code property-name → value} pairs.
     */
    public static HashMap<String, String> parseCss(String cssText) {

        HashMap<String, String> css = new HashMap<>();

        cssText = cssText.replaceAll("'", "");
        cssText = cssText.replace("\"", "");

        String[] properties = cssText.split(";");

        for (int i = 0; i < properties.length; i++) {
            if (properties[i].contains(":")) {
                if (properties[i].split(":").length == 2) {
                    css.put(properties[i].split(":")[0].trim(), properties[i].split(":")[1].trim());
                }
            }
        }

        return css;

    }

    /**
     * Parses a CSS {@code border} shorthand value into a map with {@code brdrcf} (color)
     * and {@code brdrw} (width) keys.
     */
    public static HashMap<String, String> parseBorder(String attribute) {

        HashMap<String, String> css = new HashMap<>();

        attribute = attribute.replaceAll("'", "");
        attribute = attribute.replace("\"", "");

        // Tokens are separated by single spaces, so only the first token of "rgb(1, 2, 3)" starts
        // with "rgb".
        String[] properties = attribute.toLowerCase().split(" ");

        for (int i = 0; i < properties.length; i++) {
            if (properties[i].endsWith("px") || properties[i].endsWith("pt")
                || properties[i].endsWith("em") || properties[i].endsWith("in")) {
                // The last length token wins. Only px, pt, em and in are recognised here, although
                // parseLength also accepts cm.
                css.put("brdrw", String.valueOf(parseLength(properties[i], "border")));
            } else if (properties[i].startsWith("#")) {
                css.put("brdrcf", properties[i]);
            } else if (RtfHtmlUtils.namedColors.containsKey(properties[i].trim().toLowerCase())) {
                css.put("brdrcf", RtfHtmlUtils.namedColors.get(properties[i].trim().toLowerCase()));
            } else if (properties[i].startsWith("rgb")) {
                // Cuts from the first "rgb" in the whole attribute to its first ')', so a color
                // written with spaces is kept intact.
                css.put("brdrcf", attribute.substring(attribute.toLowerCase().indexOf("rgb"), attribute.indexOf(")") + 1));
            }
        }

        return css;

    }

    // ── Color table helpers ────────────────────────────────────────────────────

    /**
     * Adds {@code color} to {@link #colors} if not already present and records its
     * 1-based index in {@link #colorIndexes}.  Named colors (e.g. "red") are first resolved
     * via {@link RtfHtmlUtils#namedColors} before storage.
     */
    public final void addColor(String color) {
        // Null and empty colors are ignored and get no index.
        if (color == null || color.equals("")) return;

        // The duplicate check compares the raw string with stored values, so a named color and its
        // resolved form can both be added.
        if (!colors.contains(color)) {
            if (RtfHtmlUtils.namedColors.containsKey(color.toLowerCase().trim())) {
                colors.add(RtfHtmlUtils.namedColors.get(color.toLowerCase().trim()));
            } else {
                colors.add(color);
            }
            // The index is keyed by the string passed in, not by the resolved value. "red"
            // therefore maps to the position of the resolved color, and later lookups must use the
            // same spelling.
            colorIndexes.put(color, Integer.toString(colors.size()));
        }
    }

    public final void addChild(RtfElement child) {
        this.children.add(child);
    }

    // ── Tag hierarchy ──────────────────────────────────────────────────────────

    /**
     * Handles a single tag together with its markup.
     *
     * @param name    tag name, with or without angle brackets.
     * @param content HTML of the tag.
     */
    abstract public void writeTag(String name, String content);

    /**
     * Processes a sequence of HTML tags from {@code textBeingParsed}.
     * For each tag, either passes it to {@code writeTag} or to {@code writeBlock}
     * for content with nested markup.
     *
     * @param kind             {@code "base"} enables the check for nested markup.
     * @param tag              tag name to process.
     * @param textBeingParsed  remaining HTML string.
     */
    public final void convertTags(String kind, String tag, String textBeingParsed) {
        String endTag;
        String startTag;
        int posFirstStart;
        int posFirstEnd;
        while (true) {
            // An empty tag would match every position, so parsing stops.
            if (tag.length() == 0) {
                return;
            }
            endTag = "</".concat(tag);
            startTag = "<".concat(tag);
            posFirstStart = textBeingParsed.indexOf(startTag);
            posFirstEnd = textBeingParsed.indexOf(endTag);

            // Catch leading text before the first matched tag
            if (posFirstStart > 0) {
                String leading = textBeingParsed.substring(0, posFirstStart);
                writeTag("<span>", "<span " + ">" + leading + "</span>");
                textBeingParsed = textBeingParsed.substring(posFirstStart);
                posFirstStart = textBeingParsed.indexOf(startTag);
                posFirstEnd = textBeingParsed.indexOf(endTag);
            }

            if (tag.equals("br")) {
                writeTag("<br>", "<br>");
                // Skips the br tag up to and including its closing ">", at least its four characters.
                textBeingParsed = textBeingParsed.substring(Math.max(4, textBeingParsed.indexOf(">") + 1));
            } else if (posFirstEnd < 0 && !"<img><br><hr>".contains("<" + tag + ">")) {
                // Unpaired tag: skip past the first '>'
                textBeingParsed = textBeingParsed.substring(textBeingParsed.indexOf(">") + 1);
            } else if ("<img><br><hr>".contains("<" + tag + ">")) {
                // Self-closing: find '/>' or '>' after the start tag
                posFirstEnd = textBeingParsed.indexOf("/>", posFirstStart);
                if (posFirstEnd >= 0) {
                    writeTag("<img>", textBeingParsed.substring(posFirstStart, posFirstEnd + 2));
                    textBeingParsed = textBeingParsed.substring(posFirstEnd + 2);
                } else {
                    posFirstEnd = textBeingParsed.indexOf(">", posFirstStart);
                    if (posFirstEnd >= 0) {
                        textBeingParsed = textBeingParsed.substring(posFirstEnd + 1);
                    } else {
                        // With no '>' at all, only "<" and the tag name are skipped, so the loop
                        // still makes progress.
                        textBeingParsed = textBeingParsed.substring(posFirstStart + tag.length() + 1);
                    }
                }
            } else {
                // Extend tag search until opening and closing tag counts are balanced
                String span = textBeingParsed.substring(posFirstStart, posFirstEnd + endTag.length() + 1);
                // Widens the span one closing tag at a time until it holds as many start tags as
                // end tags, so nested tags of the same name stay in one span. For example,
                // "<div><div>a</div></div>" first stops at the inner "</div>", where the counts
                // are 2 and 1, then extends to the outer one. When no further end tag exists, the
                // loop stops with posFirstEnd below zero.
                while (countOccurrences(span, startTag) != countOccurrences(span, endTag)) {
                    posFirstEnd = textBeingParsed.indexOf(endTag, posFirstEnd + endTag.length() + 1);
                    if (posFirstEnd < 0) break;
                    span = textBeingParsed.substring(posFirstStart, posFirstEnd + endTag.length() + 1);
                }

                // The span is only emitted and consumed when an end tag was found. Otherwise
                // the unmatched start tag is skipped up to its first '>'.
                if (posFirstEnd > 0) {
                    // Only "base" parsing decides between writeTag and writeBlock. Any other kind
                    // always hands the whole span to writeTag.
                    if ("base".equals(kind)) {
                        // A span holding several span tags, or not starting with a tag, has nested
                        // markup and goes to writeBlock.
                        if (countOccurrences(span, "<span") != 0
                            && (!span.startsWith("<") || countOccurrences(span, "<span") != 1)) {
                            writeBlock("<" + tag + ">", span);
                        } else if (countOccurrences(span, "<span") == 1
                            && span.charAt(span.indexOf(">") + 1) == '<') {
                            writeTag(tag, span);
                        } else {
                            int posInsideStart = span.indexOf(">", span.indexOf(startTag));
                            int posInsideEnd = span.indexOf(endTag);
                            // Sends the span to writeTag only when the text between the first
                            // start tag's '>' and the first end tag holds no '<'. Anything else is
                            // nested markup.
                            if (posInsideStart > 0 && posInsideEnd > posInsideStart
                                && !span.substring(posInsideStart + 1, posInsideEnd).contains("<")) {
                                writeTag(tag, span);
                            } else {
                                writeBlock("<" + tag + ">", span);
                            }
                        }
                    } else {
                        writeTag("<" + tag + ">", span);
                    }
                    // Skips the end tag name plus one character, which assumes the '>' follows the
                    // name directly. "</b>" for tag "b" removes four characters.
                    textBeingParsed = textBeingParsed.substring(posFirstEnd + endTag.length() + 1);
                } else {
                    textBeingParsed = textBeingParsed.substring(textBeingParsed.indexOf(">") + 1);
                }
            }

            // Empty input returns without writing the trailing span.
            if (textBeingParsed.length() <= 0) return;

            String nextTag = RtfHtmlUtils.getTagName(textBeingParsed);
            // When no tag remains, the leftover text is wrapped in a span after the loop.
            if (nextTag.equals("")) {
                break;
            }
            // Trimmed only after the next tag name is read, so whitespace between tags never
            // reaches writeTag as text.
            textBeingParsed = textBeingParsed.trim();
            tag = nextTag;
        }
        // Plain text with no further tags — wrap verbatim
        writeTag("<span>", "<span >" + textBeingParsed + "</span>");
    }
}
