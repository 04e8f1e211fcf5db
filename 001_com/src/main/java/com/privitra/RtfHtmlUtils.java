/*
 * Static helpers and lookup tables that turn HTML editor content into RTF pieces. Named CSS
 * colours and rgb() strings become hex colours, list markers are sorted into template keys,
 * Chinese text is rewritten as GB2312 byte escapes, and tag names are pulled from HTML lines. The
 * static initializer fills every table once; the tables are public, writable and shared by all
 * callers. Each htmlEntities value is also a listTemplates key, and classifyKey returns the
 * remaining listTemplates keys, so either path ends at one RTF list definition. containsChinese is
 * the test that both classifyKey and encodeGb2312Rtf branch on.
 */
package com.privitra;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members; being final with no declared constructor, it still gets the default
 * public constructor, but an instance carries no state of its own.
 */
public final class RtfHtmlUtils {

    //css里的颜色到rgb(HEX)的映射
    public static final HashMap<String, String> namedColors = new HashMap<>();
    //针对grb2312字符集下,对Editor中的不同字体做一个编码映射
    public static final HashMap<String, String> fontCharsets = new HashMap<>();
    /**
     * Maps six exact keys (three HTML entity names and three single letters) to RTF \'hh hex
     * escapes. Every value is also a key of listTemplates, so a get here followed by a get there
     * yields a list definition. Lookups are case-sensitive, so "&Uuml;" finds nothing.
     */
    public static final HashMap<String, String> htmlEntities = new HashMap<>();
    /**
     * Maps a marker key to RTF text: a {\list ...} group with nine \listlevel groups and a
     * \listname, then a space and "listid" followed by the same number as the group's own \listid.
     * Because the id comes last, splitting at the final space gives the group and its id. The keys
     * are the six escapes held in htmlEntities plus the six non-empty strings classifyKey can
     * return.
     */
    public static final HashMap<String, String> listTemplates = new HashMap<>();
    /**
     * Insertion-ordered list of distinct non-empty strings that only addIfAbsent fills in this
     * class. Nothing here clears it, so it keeps growing with each new value for as long as the
     * class is loaded.
     */
    public static final List<String> items = new ArrayList<>();
    /**
     * Public, non-final flag that starts as false; any code can change it, and the new value is
     * then seen by every caller of this class.
     */
    public static boolean enabled = false;

	
    static {
        // Keys are lowercase CSS colour names, plus windowtext and windowframe; each value is "#"
        // followed by six lowercase hex digits, the same form rgbToHex produces for three in-range
        // components. HashMap lookups are exact, so a caller must lowercase and trim a name such
        // as "Red " before get, otherwise it gets null.
        namedColors.put("black", "#000000");
        namedColors.put("silver", "#c0c0c0");
        namedColors.put("gray", "#808080");
        namedColors.put("white", "#ffffff");
        namedColors.put("maroon", "#800000");
        namedColors.put("red", "#ff0000");
        namedColors.put("purple", "#800080");
        namedColors.put("fuchsia", "#ff00ff");
        namedColors.put("green", "#008000");
        namedColors.put("lime", "#00ff00");
        namedColors.put("olive", "#808000");
        namedColors.put("yellow", "#ffff00");
        namedColors.put("navy", "#000080");
        namedColors.put("blue", "#0000ff");
        namedColors.put("teal", "#008080");
        namedColors.put("aqua", "#00ffff");
        namedColors.put("orange", "#ffa500");
        namedColors.put("aliceblue", "#f0f8ff");
        namedColors.put("antiquewhite", "#faebd7");
        namedColors.put("aquamarine", "#7fffd4");
        namedColors.put("azure", "#f0ffff");
        namedColors.put("beige", "#f5f5dc");
        namedColors.put("bisque", "#ffe4c4");
        namedColors.put("blanchedalmond", "#ffe4c4");
        namedColors.put("blueviolet", "#8a2be2");
        namedColors.put("brown", "#a52a2a");
        namedColors.put("burlywood", "#deb887");
        namedColors.put("cadetblue", "#5f9ea0");
        namedColors.put("chartreuse", "#7fff00");
        namedColors.put("chocolate", "#d2691e");
        namedColors.put("coral", "#ff7f50");
        namedColors.put("cornflowerblue", "#6495ed");
        namedColors.put("cornsilk", "#fff8dc");
        namedColors.put("crimson", "#dc143c");
        namedColors.put("darkblue", "#00008b");
        namedColors.put("darkcyan", "#008b8b");
        namedColors.put("darkgoldenrod", "#b8860b");
        namedColors.put("darkgray", "#a9a9a9");
        namedColors.put("darkgreen", "#006400");
        namedColors.put("darkgrey", "#a9a9a9");
        namedColors.put("darkkhaki", "#bdb76b");
        namedColors.put("darkmagenta", "#8b008b");
        namedColors.put("darkolivegreen", "#556b2f");
        namedColors.put("darkorange", "#ff8c00");
        namedColors.put("darkorchid", "#9932cc");
        namedColors.put("darkred", "#8b0000");
        namedColors.put("darksalmon", "#e9967a");
        namedColors.put("darkseagreen", "#8fbc8f");
        namedColors.put("darkslateblue", "#483d8b");
        namedColors.put("darkslategray", "#2f4f4f");
        namedColors.put("darkslategrey", "#2f4f4f");
        namedColors.put("darkturquoise", "#00ced1");
        namedColors.put("darkviolet", "#9400d3");
        namedColors.put("deeppink", "#ff1493");
        namedColors.put("deepskyblue", "#00bfff");
        namedColors.put("dimgray", "#696969");
        namedColors.put("dimgrey", "#696969");
        namedColors.put("dodgerblue", "#1e90ff");
        namedColors.put("firebrick", "#b22222");
        namedColors.put("floralwhite", "#fffaf0");
        namedColors.put("forestgreen", "#228b22");
        namedColors.put("gainsboro", "#dcdcdc");
        namedColors.put("ghostwhite", "#f8f8ff");
        namedColors.put("gold", "#ffd700");
        namedColors.put("goldenrod", "#daa520");
        namedColors.put("greenyellow", "#adff2f");
        namedColors.put("grey", "#808080");
        namedColors.put("honeydew", "#f0fff0");
        namedColors.put("hotpink", "#ff69b4");
        namedColors.put("indianred", "#cd5c5c");
        namedColors.put("indigo", "#4b0082");
        namedColors.put("ivory", "#fffff0");
        namedColors.put("khaki", "#f0e68c");
        namedColors.put("lavender", "#e6e6fa");
        namedColors.put("lavenderblush", "#fff0f5");
        namedColors.put("lawngreen", "#7cfc00");
        namedColors.put("lemonchiffon", "#fffacd");
        namedColors.put("lightblue", "#add8e6");
        namedColors.put("lightcoral", "#f08080");
        namedColors.put("lightcyan", "#e0ffff");
        namedColors.put("lightgoldenrodyellow", "#fafad2");
        namedColors.put("lightgray", "#d3d3d3");
        namedColors.put("lightgreen", "#90ee90");
        namedColors.put("lightgrey", "#d3d3d3");
        namedColors.put("lightpink", "#ffb6c1");
        namedColors.put("lightsalmon", "#ffa07a");
        namedColors.put("lightseagreen", "#20b2aa");
        namedColors.put("lightskyblue", "#87cefa");
        namedColors.put("lightslategray", "#778899");
        namedColors.put("lightslategrey", "#778899");
        namedColors.put("lightsteelblue", "#b0c4de");
        namedColors.put("lightyellow", "#ffffe0");
        namedColors.put("limegreen", "#32cd32");
        namedColors.put("linen", "#faf0e6");
        namedColors.put("mediumaquamarine", "#66cdaa");
        namedColors.put("mediumblue", "#0000cd");
        namedColors.put("mediumorchid", "#ba55d3");
        namedColors.put("mediumpurple", "#9370db");
        namedColors.put("mediumseagreen", "#3cb371");
        namedColors.put("mediumslateblue", "#7b68ee");
        namedColors.put("mediumspringgreen", "#00fa9a");
        namedColors.put("mediumturquoise", "#48d1cc");
        namedColors.put("mediumvioletred", "#c71585");
        namedColors.put("midnightblue", "#191970");
        namedColors.put("mintcream", "#f5fffa");
        namedColors.put("mistyrose", "#ffe4e1");
        namedColors.put("moccasin", "#ffe4b5");
        namedColors.put("navajowhite", "#ffdead");
        namedColors.put("oldlace", "#fdf5e6");
        namedColors.put("olivedrab", "#6b8e23");
        namedColors.put("orangered", "#ff4500");
        namedColors.put("orchid", "#da70d6");
        namedColors.put("palegoldenrod", "#eee8aa");
        namedColors.put("palegreen", "#98fb98");
        namedColors.put("paleturquoise", "#afeeee");
        namedColors.put("palevioletred", "#db7093");
        namedColors.put("papayawhip", "#ffefd5");
        namedColors.put("peachpuff", "#ffdab9");
        namedColors.put("peru", "#cd853f");
        namedColors.put("pink", "#ffc0cb");
        namedColors.put("plum", "#dda0dd");
        namedColors.put("powderblue", "#b0e0e6");
        namedColors.put("rosybrown", "#bc8f8f");
        namedColors.put("royalblue", "#4169e1");
        namedColors.put("saddlebrown", "#8b4513");
        namedColors.put("salmon", "#fa8072");
        namedColors.put("sandybrown", "#f4a460");
        namedColors.put("seagreen", "#2e8b57");
        namedColors.put("seashell", "#fff5ee");
        namedColors.put("sienna", "#a0522d");
        namedColors.put("skyblue", "#87ceeb");
        namedColors.put("slateblue", "#6a5acd");
        namedColors.put("slategray", "#708090");
        namedColors.put("slategrey", "#708090");
        namedColors.put("snow", "#fffafa");
        namedColors.put("springgreen", "#00ff7f");
        namedColors.put("steelblue", "#4682b4");
        namedColors.put("tan", "#d2b48c");
        namedColors.put("thistle", "#d8bfd8");
        namedColors.put("tomato", "#ff6347");
        namedColors.put("turquoise", "#40e0d0");
        namedColors.put("violet", "#ee82ee");
        namedColors.put("wheat", "#f5deb3");
        namedColors.put("whitesmoke", "#f5f5f5");
        namedColors.put("yellowgreen", "#9acd32");
        namedColors.put("rebeccapurple", "#663399");
        namedColors.put("windowtext", "#000000");
        namedColors.put("windowframe", "#cccccc");


        // Keys are exact font family names and values are decimal numbers held as strings. Plain
        // family names map to "0", while variants named with a suffix such as CE or Cyr map to
        // other numbers. A family not listed here makes get return null, so the caller must supply
        // its own default.
        fontCharsets.put("Times New Roman", "0");
        fontCharsets.put("Wingdings", "0");
        fontCharsets.put("Calibri", "0");
        fontCharsets.put("SimSun Western", "0");
        fontCharsets.put("Cambria Math", "238");
        fontCharsets.put("Times New Roman CE", "238");
        fontCharsets.put("Times New Roman Cyr", "204");
        fontCharsets.put("Times New Roman Greek", "161");
        fontCharsets.put("Times New Roman Tur", "162");
        fontCharsets.put("Times New Roman (Hebrew)", "177");
        fontCharsets.put("Times New Roman (Arabic)", "178");
        fontCharsets.put("Times New Roman Baltic", "186");
        fontCharsets.put("Times New Roman (Vietnamese)", "163");
        fontCharsets.put("Cambria Math CE", "238");
        fontCharsets.put("Cambria Math Cyr", "204");
        fontCharsets.put("Cambria Math Greek", "161");
        fontCharsets.put("Cambria Math Tur", "162");
        fontCharsets.put("Cambria Math (Vietnamese)", "163");
        fontCharsets.put("Calibri CE", "238");
        fontCharsets.put("Calibri Cyr", "204");
        fontCharsets.put("Calibri Greek", "161");
        fontCharsets.put("Calibri Tur", "162");
        fontCharsets.put("Calibri Baltic", "186");
        fontCharsets.put("Calibri (Vietnamese)", "163");

        // The three single-letter keys n, u and l match only as whole keys, not as letters inside
        // a longer string, so only an exact "n" leads to the \'6e template.
        htmlEntities.put("&Oslash;", "\\'d8");
        htmlEntities.put("&sup2;", "\\'b2");
        htmlEntities.put("n", "\\'6e");
        htmlEntities.put("&uuml;", "\\'fc");
        htmlEntities.put("u", "\\'75");
        htmlEntities.put("l", "\\'6c");

        // Each value is one long literal joined with + and \r\n breaks, and it carries its list id
        // twice: as \listid inside the group and after the final space. An edit to either one must
        // change the other to keep them equal.
        listTemplates.put("\\'d8", "{\\list\\listtemplateid-180952002\\listhybrid" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698699\\'01{\\uc1\\u-3880 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li420\\lin420 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li840\\lin840 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li1260\\lin1260 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698689\\'01{\\uc1\\u-3988 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li1680\\lin1680 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2100\\lin2100 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2520\\lin2520 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698689\\'01{\\uc1\\u-3988 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2940\\lin2940 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li3360\\lin3360 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\lin3780\\lin3780 }{\\listname ;}\\listid1060592375} listid1060592375");
        listTemplates.put("\\'b2", "\r\n" + "{\\list\\listtemplateid2104630422\\listhybrid\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698701\\'01{\\uc1\\u-3918 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li420\\lin420 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li840\\lin840 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li1260\\lin1260 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698689\\'01{\\uc1\\u-3988 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li1680\\lin1680 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2100\\lin2100 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2520\\lin2520 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698689\\'01{\\uc1\\u-3988 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2940\\lin2940 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li3360\\lin3360 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\lin3780\\lin3780 }\r\n" + "{\\listname ;}\\listid291835555} listid291835555");
        listTemplates.put("\\'6e", "\r\n" + "{\\list\\listtemplateid-1288116766\\listhybrid" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li420\\lin420 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li840\\lin840 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li1260\\lin1260 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698689\\'01{\\uc1\\u-3988 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li1680\\lin1680 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2100\\lin2100 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2520\\lin2520 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698689\\'01{\\uc1\\u-3988 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2940\\lin2940 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li3360\\lin3360 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\lin3780\\lin3780 }\r\n" + "{\\listname ;}\\listid1398242267} listid1398242267");
        listTemplates.put("\\'fc", "\r\n" + "{\\list\\listtemplateid-253884060\\listhybrid\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698697\\'01{\\uc1\\u-3844 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li420\\lin420 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li840\\lin840 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li1260\\lin1260 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698689\\'01{\\uc1\\u-3988 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li1680\\lin1680 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2100\\lin2100 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2520\\lin2520 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698689\\'01{\\uc1\\u-3988 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2940\\lin2940 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li3360\\lin3360 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\lin3780\\lin3780 }\r\n" + "{\\listname ;}\\listid1232227299} listid1232227299");
        listTemplates.put("\\'75", "\r\n" + "{\\list\\listtemplateid65161874\\listhybrid\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li420\\lin420 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li840\\lin840 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li1260\\lin1260 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698689\\'01{\\uc1\\u-3988 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li1680\\lin1680 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2100\\lin2100 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2520\\lin2520 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698689\\'01{\\uc1\\u-3988 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2940\\lin2940 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li3360\\lin3360 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\lin3780\\lin3780 }\r\n" + "{\\listname ;}\\listid1293752087} listid1293752087");
        listTemplates.put("\\'6c", "\r\n" + "{\\list\\listtemplateid1523070284\\listhybrid\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698689\\'01{\\uc1\\u-3988 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li420\\lin420 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li840\\lin840 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li1260\\lin1260 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698689\\'01{\\uc1\\u-3988 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li1680\\lin1680 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2100\\lin2100 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2520\\lin2520 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698689\\'01{\\uc1\\u-3988 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li2940\\lin2940 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li3360\\lin3360 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\lin3780\\lin3780 }\r\n" + "{\\listname ;}\\listid1703633483} listid1703633483");
        // dic, dic), charu, chinese, (chinese) and charl are exactly the non-empty results of
        // classifyKey. So a marker such as "1." is classified, looked up here, and lands on one of
        // these nine-level groups without any further mapping.
        listTemplates.put("dic", "\r\n" + "{\\list\\listtemplateid1051201032\\listhybrid\r\n" + "{\\listlevel\\levelnfc0\\levelnfcn0\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698703\\'02\\'00.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420\\li420\\lin420 } \r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'01);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li840\\lin840 } \r\n" + "{\\listlevel\\levelnfc2\\levelnfcn2\\leveljc2\\leveljcn2\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698715\\'02\\'02.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li1260\\lin1260 } \r\n" + "{\\listlevel\\levelnfc0\\levelnfcn0\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698703\\'02\\'03.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420\\li1680\\lin1680 } \r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'04);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li2100\\lin2100 } \r\n" + "{\\listlevel\\levelnfc2\\levelnfcn2\\leveljc2\\leveljcn2\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698715\\'02\\'05.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420\\li2520\\lin2520 } \r\n" + "{\\listlevel\\levelnfc0\\levelnfcn0\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698703\\'02\\'06.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420\\li2940\\lin2940 } \r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'07);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420\\li3360\\lin3360 } \r\n" + "{\\listlevel\\levelnfc2\\levelnfcn2\\leveljc2\\leveljcn2\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698715\\'02\\'08.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420\\lin3780 }\r\n" + "{\\listname ;}\\listid1530023518} listid1530023518");
        // dic) differs from dic mainly in its first level's \leveltext, which ends with ) where
        // dic has a full stop. This pairs with classifyKey's test for a ) anywhere in a key that
        // starts with a digit.
        listTemplates.put("dic)", "\r\n" + "{\\list\\listtemplateid472575180\\listhybrid\r\n" + "{\\listlevel\\levelnfc0\\levelnfcn0\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698705\\'02\\'00);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li420\\lin420 } \r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'01);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li840\\lin840 }\r\n" + "{\\listlevel\\levelnfc2\\levelnfcn2\\leveljc2\\leveljcn2\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698715\\'02\\'02.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li1260\\lin1260 }\r\n" + "{\\listlevel\\levelnfc0\\levelnfcn0\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698703\\'02\\'03.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li1680\\lin1680 }\r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'04);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li2100\\lin2100 }\r\n" + "{\\listlevel\\levelnfc2\\levelnfcn2\\leveljc2\\leveljcn2\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698715\\'02\\'05.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li2520\\lin2520 }\r\n" + "{\\listlevel\\levelnfc0\\levelnfcn0\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698703\\'02\\'06.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li2940\\lin2940 }\r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'07);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li3360\\lin3360 }\r\n" + "{\\listlevel\\levelnfc2\\levelnfcn2\\leveljc2\\leveljcn2\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698715\\'02\\'08.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li3780\\lin3780 }{\\listname ;}\\listid129981295} listid129981295");
        // charu is the entry picked for markers whose first character is an uppercase letter; from
        // its second level on it repeats the same level texts as dic and dic).
        listTemplates.put("charu", "\r\n" + "{\\list\\listtemplateid-258207536\\listhybrid\r\n" + "{\\listlevel\\levelnfc3\\levelnfcn3\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698709\\'02\\'00.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420\\li420\\lin420 }\r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'01);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420\\li840\\lin840 }\r\n" + "{\\listlevel\\levelnfc2\\levelnfcn2\\leveljc2\\leveljcn2\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698715\\'02\\'02.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420\\li1260\\lin1260 }\r\n" + "{\\listlevel\\levelnfc0\\levelnfcn0\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698703\\'02\\'03.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420\\li1680\\lin1680 }\r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'04);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420\\li2100\\lin2100 }\r\n" + "{\\listlevel\\levelnfc2\\levelnfcn2\\leveljc2\\leveljcn2\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698715\\'02\\'05.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420\\li2520\\lin2520 }\r\n" + "{\\listlevel\\levelnfc0\\levelnfcn0\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698703\\'02\\'06.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420\\li2940\\lin2940 }\r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'07);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420\\li3360\\lin3360 }\r\n" + "{\\listlevel\\levelnfc2\\levelnfcn2\\leveljc2\\leveljcn2\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698715\\'02\\'08.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420\\li3780\\lin3780 }{\\listname ;}\\listid1274903643} listid1274903643");
        // chinese starts its indents at 2940 and steps by 420 per level: 2940 + 8 × 420 = 6300,
        // the last level's \li and \lin. From the second level on it reuses the same level texts
        // as the escape-keyed entries.
        listTemplates.put("chinese", "\r\n" + "{\\list\\listtemplateid1788930792\\listhybrid\r\n" + "{\\listlevel\\levelnfc39\\levelnfcn39\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698707\\'02\\'00\\'a1\\'a2;}\r\n" + "{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\fbias0\\hres0\\chhres0 \\fi-420\\li2940\\lin2940 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li3360\\lin3360 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li3780\\lin3780 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698689\\'01{\\uc1\\u-3988 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li4200\\lin4200 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li4620\\lin4620 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li5040\\lin5040 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698689\\'01{\\uc1\\u-3988 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li5460\\lin5460 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698691\\'01{\\uc1\\u-3986 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li5880\\lin5880 }\r\n" + "{\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698693\\'01{\\uc1\\u-3979 ?};}{\\levelnumbers;}\\f1\\fbias0\\hres0\\chhres0 \\fi-420\\li6300\\lin6300 }\r\n" + "{\\listname ;}\\listid1580476549} listid1580476549");
        // (chinese) indents start at 3397 and step by 420: 3397 + 8 × 420 = 6757, matching the
        // ninth level. Its first level text wraps the number in parentheses, pairing with
        // classifyKey's check that the key both starts with ( and ends with ).
        listTemplates.put("(chinese)", "\r\n" + "{\\list\\listtemplateid-1036099726\\listhybrid\r\n" + "{\\listlevel\\levelnfc39\\levelnfcn39\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698711\\'03(\\'00);}{\\levelnumbers\\'02;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0 \\fi-420\\li3397\\lin3397 }\r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'01);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li3817\\lin3817 }\r\n" + "{\\listlevel\\levelnfc2\\levelnfcn2\\leveljc2\\leveljcn2\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698715\\'02\\'02.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li4237\\lin4237 }\r\n" + "{\\listlevel\\levelnfc0\\levelnfcn0\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698703\\'02\\'03.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li4657\\lin4657 }\r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'04);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li5077\\lin5077 }\r\n" + "{\\listlevel\\levelnfc2\\levelnfcn2\\leveljc2\\leveljcn2\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698715\\'02\\'05.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li5497\\lin5497 }\r\n" + "{\\listlevel\\levelnfc0\\levelnfcn0\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698703\\'02\\'06.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li5917\\lin5917 }\r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'07);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li6337\\lin6337 }\r\n" + "{\\listlevel\\levelnfc2\\levelnfcn2\\leveljc2\\leveljcn2\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698715\\'02\\'08.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li6757\\lin6757 }\r\n" + "{\\listname ;}\\listid1393236004} listid1393236004");
        // charl is the entry for markers starting with a lowercase letter; its first level text
        // ends with ), unlike charu, whose first level ends with a full stop.
        listTemplates.put("charl", "\r\n" + "{\\list\\listtemplateid-1158126076\\listhybrid\r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'00);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li420\\lin420 }\r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'01);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li840\\lin840 }\r\n" + "{\\listlevel\\levelnfc2\\levelnfcn2\\leveljc2\\leveljcn2\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698715\\'02\\'02.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li1260\\lin1260 }\r\n" + "{\\listlevel\\levelnfc0\\levelnfcn0\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698703\\'02\\'03.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li1680\\lin1680 }\r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'04);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li2100\\lin2100 }\r\n" + "{\\listlevel\\levelnfc2\\levelnfcn2\\leveljc2\\leveljcn2\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698715\\'02\\'05.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li2520\\lin2520 }\r\n" + "{\\listlevel\\levelnfc0\\levelnfcn0\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698703\\'02\\'06.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li2940\\lin2940 }\r\n" + "{\\listlevel\\levelnfc4\\levelnfcn4\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698713\\'02\\'07);}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li3360\\lin3360 }\r\n" + "{\\listlevel\\levelnfc2\\levelnfcn2\\leveljc2\\leveljcn2\\levelfollow0\\levelstartat1\\lvltentative\\levelspace0\\levelindent0{\\leveltext\\leveltemplateid67698715\\'02\\'08.;}{\\levelnumbers\\'01;}\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\hres0\\chhres0\\fi-420 \\li3780\\lin3780 }\r\n" + "{\\listname ;}\\listid2084597752} listid2084597752");
    }

    /**
     * Appends entity to items unless it is null, empty or already present. contains compares with
     * equals and scans the whole list, so each call takes time linear in the list's size. Case and
     * spacing count, so "a" and "A " are both kept.
     */
    public static void addIfAbsent(String entity) {
        // null is checked before equals, so a null argument returns quietly instead of throwing
        // NullPointerException.
        if (entity == null || entity.equals("")) {
            return;
        }
        // A repeat leaves the list untouched, so each string keeps the position of its first
        // insertion.
        if (items.contains(entity)) return;
        items.add(entity);
    }

    /**
     * Chooses a listTemplates key for a list marker by checking, in fixed order, for Chinese
     * content, then a leading digit, then a leading letter. Traces: "(一)" gives "(chinese)", "一、"
     * gives "chinese", "1." gives "dic", "1)" gives "dic)", "A." gives "charu", "a)" gives
     * "charl", and "-" or "" give "". A null key throws NullPointerException at length().
     */
    public static String classifyKey(String key) {
    	//! 0-9 a-z A-Z     chinese   符号
        if (key.length() == 0)
            return "";
        // The empty check above must stay before this line, because charAt(0) on "" throws
        // StringIndexOutOfBoundsException. Only this first character decides the digit and letter
        // cases below.
        char ch = key.charAt(0);

        // This test runs before the digit and letter tests. containsChinese is also true for many
        // non-ASCII strings, so under a UTF-8 default charset a marker like "é)" is classed as
        // chinese and never reaches the letter test.
        if (containsChinese(key)) {
            // Both ends must be ASCII parentheses; full-width brackets around Chinese text fall
            // through to "chinese".
            if (key.startsWith("(") && key.endsWith(")"))
                return "(chinese)";
            return "chinese";

        }
        // Character.isDigit accepts any Unicode decimal digit, not just 0 to 9, but only the first
        // character is checked.
        if (Character.isDigit(ch)) {
            // The ) may sit anywhere, not only at the end: "1)" and "1(a)" both give "dic)", while
            // "1." gives "dic".
            if (key.indexOf(")") >= 0)
                return "dic)";
            return "dic";
        }
        // Character.isLetter accepts letters from any script, so a non-Latin letter can reach this
        // branch when containsChinese returned false for it.
        if (Character.isLetter(ch)) {
            // Case comes from the first letter only: "Ab" gives "charu" and "aB" gives "charl".
            if (Character.isUpperCase(ch))
                return "charu";

            return "charl";

        }
        // Keys led by punctuation, spaces or symbols, such as "-" or " 1.", get "" because nothing
        // is trimmed; listTemplates has no "" key, so looking this result up returns null.
        return "";
    }

    

    /**
     * Returns true if str contains a character from U+4E00 to U+9FA5, or, failing that, if
     * encoding str with the platform default charset yields more bytes than chars. The second test
     * makes the result depend on that charset: under UTF-8, "ü" (2 bytes for 1 char) gives true,
     * while under a single-byte default it gives false. "" gives false, and null throws.
     */
    public static boolean containsChinese(String str) {
        String regEx = "[\u4e00-\u9fa5]";
        Pattern pat = Pattern.compile(regEx);
        Matcher matcher = pat.matcher(str);
        boolean flg = false;
        // find searches anywhere in the string rather than requiring a full match, so one
        // ideograph among ASCII text is enough: "abc中" gives true.
        if (matcher.find()) {
            flg = true;
        } else if (str.getBytes().length > str.length()) {
            // Reached only when no ideograph matched; under a UTF-8 default, "café" (5 bytes, 4
            // chars) lands here and gives true.
            flg = true;
        }
        return flg;
    }

    /**
     * Returns key unchanged unless containsChinese is true. Otherwise it encodes the whole string
     * to GB2312 and writes every byte as an RTF \'hh escape in lowercase hex, ASCII characters
     * included, so an "a" in such a string becomes \'61. A character GB2312 cannot map is replaced
     * by the encoder's replacement bytes. A null key throws inside containsChinese.
     */
    public static String encodeGb2312Rtf(String key) {
    	if(containsChinese(key)) {
    		String destKey = "";
    		try {
    			// This throws UnsupportedEncodingException only if the runtime lacks GB2312; the
    			// catch then prints the trace and the method returns "", not the original key,
    			// because the loop never ran.
    			byte[] bytes = key.getBytes("GB2312");
    			int sz = bytes.length;
    			// The loop emits one escape per byte, so a character GB2312 stores in two bytes
    			// yields two escapes, and an ASCII character yields one.
    			for (int i=0; i<sz; i ++) {
    				// Masking with 0xFF maps the signed byte to 0..255; without it, a byte such as
    				// 0x80 would become a negative int and toHexString would print ffffff80.
    				int hex = bytes[i] & 0xFF;
    				destKey += "\\'" + Integer.toHexString(hex);
    			}
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    		return destKey;
    	}else
    		return key;
    }

    /**
     * Returns the lowercased name of the first opening tag in line, or "" if the trimmed line
     * starts with "</", has no <, or has no space or > after it. The name ends at the first space
     * after the <, or at the first > if there is no space, and is then cut at any > it contains.
     * Traces: "<P class=x>" gives "p", "<p>hello world" gives "p", "</p>" gives "". A null line
     * throws.
     */
    public static String getTagName(String line) {
    	// Trimming first lets a closing tag with leading whitespace, such as "  </b>", still hit
    	// the early return below.
    	line = line.trim();
        if (line.startsWith("</"))
			return "";//可能是这种格式 <p>这是一个<strong>例子</strong></p>

        // From here the line does not start with "</", though text may come before the first <;
        // "hi <b>" gives "b".
        int startPos = line.indexOf("<");
        if (startPos == -1)
            return "";
        // If the first < opens a closing tag after some text, the search moves to the next <:
        // "a</b><i>" skips "</b>" and gives "i". Only one closing tag is skipped this way.
        if (line.indexOf("</") == startPos) {
            startPos = line.indexOf("<", startPos + 1);
        }
        // No further < after the skipped closing tag, as in "a</b>", leaves nothing to name, so
        // the result is "".
        if (startPos == -1)
            return "";
        // A space is tried first so attributes are dropped: "<img src=x>" ends at the space and
        // gives "img".
        int endPos = line.indexOf(" ", startPos + 1);
        if (endPos == -1) {
            endPos = line.indexOf(">", startPos + 1);
        }

        // Both searches failed, as in "<br", so no end of the name exists and "" is returned.
        if (endPos < 0)
            return "";
        // startPos + 1 skips the < itself; for "<>" both indexes meet and the name is "".
        String tmp = line.substring(startPos + 1, endPos);
        tmp = tmp.toLowerCase();
        // This handles a space found only after the tag has closed: "<b>x y" first yields "b>x",
        // which is cut to "b".
        if (tmp.contains(">")) {
            tmp = tmp.substring(0, tmp.indexOf(">"));
        }
        // A name that is only a slash is reported as "", as in "a</b></ x>", where the search
        // reaches the second closing tag and the space ends the name right after the slash.
        if (tmp.equals("/"))//有的 tag 连接左边否，如这种 <img src="" />
            tmp = "";
        return tmp;
    }

     /**
      * Turns a CSS rgb() string into "#" plus two lowercase hex digits per comma-separated value.
      * Trace: "rgb(255, 0, 128)" loses "rgb" and the parentheses, splits into "255", " 0" and "
      * 128", and yields ff, 00 and 80, giving "#ff0080". Each value must be an integer from 0 to
      * 255 to give two digits. The number of values is not checked, so "rgb(1,2)" gives "#0102".
      */
     public static String rgbToHex(String line) {
     	String ret = "#";
     	// Only the literal text "rgb" is removed, so "rgba(0,0,0,1)" leaves "a0" as the first
     	// piece and parseInt throws NumberFormatException; a percentage such as "50%" throws the
     	// same way.
     	line = line.replace("rgb", "");
     	line = line.replace("(", "");
     	line = line.replace(")", "");
        for (String num : line.split(",")) {
        	// trim removes the space after each comma, which parseInt would otherwise reject.
        	int hex = Integer.parseInt(num.trim());
			String hexStr = Integer.toHexString(hex);
			// Values 0 to 15 give one hex digit, so they are padded to two: 0 becomes "00" and 10
			// becomes "0a".
			if (hexStr.length()<2)
				hexStr = "0" + hexStr;
			ret += hexStr;
		}

		// The result keeps the order of the input values, so the red, green and blue fields of
		// rgb() map to the first, second and third digit pairs.
		return ret;
    }
   
}
