package com.privitra;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/*
 * Color table parser. Works by parsing each color component
 * and adding it to a Color variable. The colors are stored 
 * in a list, one on each ';'.
 */
public final class ColorTableParser extends RtfControlHandler {
  List<Color> colors;

  private int red = 0;

  private int green = 0;

  private int blue = 0;

  @Override
  public void parseColorTable(String input) {
    if (input == null || "".equals(input)) {
      return;
    }
    // The colors list is only created here, so it stays null until a color table is parsed.
    if (!input.startsWith("{\\colortbl")) {
      return;
    }
    colors = new ArrayList<Color>();
    super.parseColorTable(input);
  }

  @Override
  public void onControlNumber(String keyword, int param) {
    if ("red".equals(keyword)) {
      red = param;
    }
    else if ("green".equals(keyword)) {
      green = param;
    }
    else if ("blue".equals(keyword)) {
      blue = param;
    }
  }

  @Override
  public void onText(String text) {
    onKeyword(text, false, false);
  }

  @Override
  public void onKeyword(String keyword, boolean hasParam, boolean isHex) {
    // Components carry over between entries, so an entry without \green reuses the last green, and
    // a leading ";" gives black. Values outside 0-255 make the Color constructor throw.
    if (keyword.equals(";")) {
      Color c = new Color(red, green, blue);
      colors.add(c);
    }
  }

  @Override
  public String getText(int mode) {
    return "";
  }
}
