/*
 * Collects only the font size from RTF control words and ignores every other callback, keeping the
 * size as a point string.
 */
package com.privitra;

public final class FontSettings extends RtfParser
{
    String fontSize;
    
    public FontSettings() {
        this.fontSize = "";
    }
    
    @Override
    public final String resolveCode(final int options) {
        return "";
    }
    
    @Override
    public final void handleWord(final String name, final boolean value, final boolean hasValue) {
    }
    
    @Override
    public final void onControl(final String name) {
    }
    
    @Override
    public final void handleNumericWord(final String name, final int value) {
        // RTF font sizes are given in half-points
        if ("fs".equals(name)) {
            // Because value / 2.0 is a double, fs 25 gives "12.5pt" and fs 24 gives "12.0pt".
            this.fontSize = value / 2.0 + "pt";
        }
    }
}
