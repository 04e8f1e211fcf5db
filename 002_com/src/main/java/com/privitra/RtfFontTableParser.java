/*
 * Fills a caller-supplied map of FontEntry objects, keyed by font id, from an RTF font table
 * group. Each numeric \f keyword creates a fresh entry and makes it current, and later charset,
 * pitch, panose, alternate-name and name values are written onto that current entry. The
 * pendingKey field links a panose or falt keyword to the value word that follows it. Control words
 * are routed into handleWord with no parameter.
 */
package com.privitra;

import java.util.HashMap;

/*
 * Font table parser. Handle \f0, \fcharset*, 
 * and \fprq* commands. Non-tag elements are
 * regarded as the font names. 
 */
public final class RtfFontTableParser extends RtfParser {

  // Font family keywords
  private String fontFamilyKeywords =
    "\\fnil | \\froman | \\fswiss | \\fmodern | \\fscript | \\fdecor | \\ftech" +
    " | \\fbidi";

  private String fontName = "";

  private String currentFontKey = "";

  // The font name parts are stored here
  private String fontNameBuffer = "";

  private String lastValue = "";

  private String pendingKey = "";

  //                     Font key
  private HashMap<String, FontEntry> fontMap;

  public RtfFontTableParser(HashMap<String, FontEntry> fontMap) {
    this.fontMap = fontMap;
  }

  @Override
  public String resolveCode(int mode) {
    return null;
  }

  @Override
  public void onControl(String text) {
    handleWord(text, false, false);
  }

  @Override
  public void handleNumericWord(String keyword, int param) {
    if (keyword.equals("f")) {
      // The key joins keyword and number, so \f0 gives "f0"; a repeated \f0 replaces the earlier
      // entry and clears the name buffer.
      currentFontKey = keyword + param;
      fontNameBuffer = "";
      FontEntry fontEntry = new FontEntry();
      fontEntry.key = currentFontKey;
      fontMap.put(currentFontKey, fontEntry);
    }
    else if (keyword.equals("fcharset")) {
      // Assumes a \f keyword has already created the entry for currentFontKey.
      fontMap.get(currentFontKey).charset = String.valueOf(param);      
    }
    else if (keyword.equals("fprq")) {
      fontMap.get(currentFontKey).pitch = String.valueOf(param);
    }
  }

  @Override
  public void handleWord(String keyword, boolean hasParam, boolean isHex) {
    // Only records which field the next value word should fill; nothing is written yet.
    if (keyword.equals("panose") || keyword.equals("falt")) {
      pendingKey = keyword;
      return;
    }
    if (hasParam) {
      if ("panose".equals(pendingKey)) {
        pendingKey = "";
        fontMap.get(currentFontKey).panose = keyword;
        return;
      }
      if ("falt".equals(pendingKey)) {
        pendingKey = "";
        fontMap.get(currentFontKey).altName = keyword;
        return;
      }
      // Bare "@" or ";" values carry no name and leave the entry unchanged.
      if (keyword.equals("@") || keyword.equals(";")) {
        return;
      }
      lastValue = keyword;

      // Strip the ';' characters
      lastValue = lastValue.replace(";", "");
      if (isHex) {
        lastValue = decodeHexString(lastValue);
      }

      fontMap.get(currentFontKey).name = lastValue;
      pendingKey = "";
      return;
    }

    if (keyword.equals("fonttbl")) {
      return;
    }
    else {
      // Keep storing the name stuff
      fontNameBuffer += keyword;
      fontMap.get(currentFontKey).nameParts = fontNameBuffer;
    }
  }
}
