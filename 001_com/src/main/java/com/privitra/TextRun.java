/*
 * Holds one run of formatted text or an embedded image and turns it into an HTML fragment.
 * configure stores the text and formatting flags, restores the brace placeholders, and turns
 * HYPERLINK field text into a link URL and target. toHtml wraps the text in formatting tags and a
 * span or anchor. For images, mode 1 inlines the text as a base64 data URI. Other modes call
 * writeImage, which writes hexData to disk only in mode 2, and then reference imageName.
 */
package com.privitra;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.UUID;

public final class TextRun {
  File file;
  boolean wmf = false;
  private boolean listText = false;
  private boolean italic   = false;
  private boolean underline = false;
  private boolean strike    = false;
  private boolean subscript = false;
  private boolean superscript = false;
  boolean charBorder = false;
  boolean hyperlink = false;

  private String linkUrl = "";
  private String linkTarget = "_blank";

  String kind = "";
  private String text = "";
  String filePrefix;
  private String style = "";
  private String fontFace = "";
  String hexData = "";
  String widthText = "";

  private int imageCounter = 0;
  int indentTwips = 0;
  /**
   * A random UUID gives each run its own file name, and writeImage swaps it for a .wmf name for
   * WMF images.
   */
  private String imageName = filePrefix + "RTF." + UUID.randomUUID().toString() + ".png";

  public final void configure(String strText, boolean cItalic, boolean cUnderline, boolean cStrike, 
    boolean cSubscript, boolean cSuperscript, boolean cListText, String strStyle, String strFontFace) {
    // replace already covers every occurrence, so each loop body runs at most once.
    while (strText.indexOf("++==++") >= 0) {
      strText = strText.replace("++==++", "{");
    }
    while (strText.indexOf("@@==@@") >= 0) {
      strText = strText.replace("@@==@@", "}");
    }
    if (strText.equals("&#09;")) {
      strText = "        ";
    }
    this.text = strText;
    this.italic = cItalic;
    this.underline = cUnderline;
    this.strike = cStrike;
    this.subscript = cSubscript;
    this.superscript = cSuperscript;
    this.listText = cListText;
    this.fontFace = strFontFace;
    this.style = strStyle;
    if (listText) {
      this.style += "listtext:true;";
    }
    // The field text is split on a literal backslash-t, so "page.html" \t _self yields linkUrl
    // page.html and linkTarget _self. Without that separator the URL stays empty and the target
    // stays _blank. The visible text is then cleared.
    if (this.text.contains("HYPERLINK")) {
      this.text = this.text.replace("HYPERLINK", "").replace("&nbsp;", "").trim();
      hyperlink = true;
      if (this.text.split("\\\\t").length > 1) {
        linkUrl = this.text.split("\\\\t")[0].replace("\"", "").replace("\\", "").trim();
        linkTarget = this.text.split("\\\\t")[1].trim();
      }
      this.text = "";
    }
  }

  /**
   * A widthText of 12pt gives 12.0, while text that is not a number makes parseFloat throw.
   */
  public final float getWidthPt() {
    return Float.parseFloat(widthText.replace("pt", "").trim());
  }

  //Преобразуем HEX строку в бинарные данные и записываем в файл
  private void writeImage(int intMode) {
    if (hexData == null || hexData.length() == 0) {
      return;
    }
    try {
      if (intMode == 2) {
        if (wmf) {
          imageName = filePrefix + "RTF." + UUID.randomUUID().toString() + ".wmf";
        }
        File fileImage;
        if (wmf) {
          fileImage = new File(file, imageName);
        } else {
          fileImage = new File(file, imageName);
        }
        BufferedOutputStream os =
          new BufferedOutputStream(new FileOutputStream(fileImage));
        int iEnd = hexData.length();
        int iStart = 0;
        // Each pair of hex characters becomes one byte, high digit first, so 4F gives 4 shifted
        // left by 4 plus 15, which is 79.
        while (iStart < iEnd) {
          os.write((hexValue(hexData.charAt(iStart++)) << 4) + hexValue(hexData.charAt(iStart++)));
        }
        os.close();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static String linkHref(String url) {
    // Whitespace and control characters are removed and the text is lowercased before the check,
    // so Java Script: is matched too. Any other URL is returned unchanged.
    String compact = url.replaceAll("[\\s\\x00-\\x1f]", "").toLowerCase(Locale.ROOT);
    if (compact.startsWith("javascript:") || compact.startsWith("vbscript:")) {
      return "";
    }
    return url;
  }

  private static String escapeAttribute(String value) {
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  //Преобразуем hex буквенные данные в десятичное число
  private static int hexValue(int symbol) {
    // ASCII 0 to 9 are 48 to 57, A to F are 65 to 70 and a to f are 97 to 102, so each branch maps
    // its range onto 0 to 15.
    if (symbol <= 57) {
      return symbol - 48;
    } else if (symbol <= 70) {
      return symbol - 55;
    } else {
      return symbol - 87;
    }
  }

  //Получаем html код TextRun - если это изображение - оно преобразуется в data или в тег img
  public final String toHtml(int mode) {
    String resultString = this.text;
    if ("img".equals(kind)) {
      if (mode == 1) {
        resultString = "<img src='data:image/";
        if (wmf) {
          resultString += "wmf";
        } else {
          resultString += "png";
        }
        resultString += ";base64," + this.text + "'/>";
      } else {
        writeImage(mode);
        resultString = "<img src='" + imageName + "'/>";
      }
      return resultString;
    }
    // Underlined text turns each pair of spaces into one &nbsp;, while other text turns it into a
    // space plus &nbsp;, so eight spaces become four such pairs.
    if (this.underline) {
      resultString = "<u>" + resultString.replaceAll("  ", "&nbsp;") + "</u>";
    } else {
      resultString = resultString.replaceAll("  ", " &nbsp;");
    }
    // The tags nest in this order, so italic struck superscript text gives sup around del around
    // i.
    if (italic) {
      resultString = "<i>" + resultString + "</i>";
    }
    if (strike) {
      resultString = "<del>" + resultString + "</del>";
    }
    if (subscript) {
      resultString = "<sub>" + resultString + "</sub>";
    }
    if (superscript) {
      resultString = "<sup>" + resultString + "</sup>";
    }
    float indentPoints = (float) indentTwips / 20;
    if (charBorder) {
      this.style += " chbrdr:" + indentPoints;
    }
    // A link ignores the run's style, and both attributes are escaped after the URL passes through
    // linkHref.
    if (hyperlink) {
      resultString = "<a href=\"" + escapeAttribute(linkHref(linkUrl)) + "\" target=\""
              + escapeAttribute(linkTarget) + "\"><span " + ">" +
              resultString + "</span></a>";
    } else {
      if (style.equals("") || resultString.equals("")) {
        if (!resultString.equals("")) {
          resultString = "<span >" + resultString + "</span>";
        }
      } else {
        resultString = "<span style='" + style + "' >" + resultString + "</span>";
      }

    }
    return resultString;
  }
}
