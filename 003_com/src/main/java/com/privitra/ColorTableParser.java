/*
 * Collects the colors of an RTF color table. parse accepts only text that starts with
 * "{\colortbl", starts a fresh color list and passes the text to the inherited parse, with the
 * overrides below receiving control words and text. The red, green and blue words set the current
 * components, and each ";" appends one Color. Components are kept between entries, so an entry
 * that omits one reuses the previous value.
 */
package com.privitra;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public final class ColorTableParser
extends RtfDestination {
    List<Color> colors;
    private int red = 0;
    private int green = 0;
    private int blue = 0;

    @Override
    public final void parse(String text) {
        // Null, empty or non-table input returns before colors is assigned, so an earlier list, or
        // null, stays in place.
        if (text == null || "".equals(text)) {
            return;
        }
        if (!text.startsWith("{\\colortbl")) {
            return;
        }
        this.colors = new ArrayList<Color>();
        super.parse(text);
    }

    @Override
    public final void onControlWord(String word, int value) {
        if ("red".equals(word)) {
            this.red = value;
            return;
        }
        if ("green".equals(word)) {
            this.green = value;
            return;
        }
        if ("blue".equals(word)) {
            this.blue = value;
            return;
        }
    }

    @Override
    public final void onPlainText(String text) {
        this.onText(text, false, false);
    }

    @Override
    public final void onText(String text, boolean escaped, boolean unicode) {
        // each ';' closes one color entry of the table
        if (text.equals(";")) {
            // java.awt.Color rejects components outside 0 to 255 with IllegalArgumentException.
            this.colors.add(new Color(this.red, this.green, this.blue));
        }
    }

    @Override
    public final String getResult(int index) {
        return "";
    }
}
