package com.privitra;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/*
 * Color table parser. Works by parsing each color component
 * and adding it to a Color variable. The colors are stored 
 * in a list, one on each ';'.
 */
public final class ColorTableParser extends RtfParser {
  List<Color> colors;

  private int red = 0;

  private int green = 0;

  private int blue = 0;

  @Override
  public void parse(String input) {
    if (input == null || "".equals(input)) {
      return;
    }
    // The colors list is only created here, so it stays null until a color table is parsed.
    if (!input.startsWith("{\\colortbl")) {
      return;
    }
    colors = new ArrayList<Color>();
    super.parse(input);
  }

  @Override
  public void handleNumericWord(String keyword, int param) {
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
  public void onControl(String text) {
    handleWord(text, false, false);
  }

  @Override
  public void handleWord(String keyword, boolean hasParam, boolean isHex) {
    // Components carry over between entries, so an entry without \green reuses the last green, and
    // a leading ";" gives black. Values outside 0-255 make the Color constructor throw.
    if (keyword.equals(";")) {
      Color c = new Color(red, green, blue);
      colors.add(c);
    }
  }

  @Override
  public String resolveCode(int mode) {
    return "";
  }
}
