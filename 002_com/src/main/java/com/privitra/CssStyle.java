/*
 * Builds an inline CSS declaration string from the style fields in a fixed order, skipping any
 * field left empty. No field may be null, because each is compared with equals.
 */
package com.privitra;

public final class CssStyle {
    String color = "";
    String backgroundColor = "";
    String background = "";
    String fontSize = "";
    String fontFamily = "";
    String fontWeight = "";

    public final String toCss(FontSettings fontInfo) {
        StringBuilder result = new StringBuilder();

        if (!this.color.equals("")) {
            // Colors hold bare hex digits and the # is added here; e.g. "FF0000" gives
            // color:#FF0000;.
            result.append("color:#" + this.color).append(";");
        }
        if (!backgroundColor.equals("")) {
            result.append("background-color:#" + backgroundColor).append(";");
        }
        if (!background.equals("")) {
            result.append("background:#" + this.background).append(";");
        }

        if (!this.fontSize.equals("")) {
            result.append("font-size:" + this.fontSize).append(";");
        } else if (fontInfo != null) {
            if (fontInfo.fontSize != null && !fontInfo.fontSize.equals("")) {
                // Copies the fallback size into this style, so later calls keep it even when given
                // a different fontInfo or none.
                fontSize = fontInfo.fontSize;
                result.append("font-size:" + this.fontSize).append(";");
            }
        }

        if (!this.fontFamily.equals("")) {
            result.append("font-family:" + this.fontFamily).append(";");
        }

        if (!this.fontWeight.equals("")) {
            result.append("font-weight:" + this.fontWeight).append(";");
        }
        return result.toString();
    }
}
