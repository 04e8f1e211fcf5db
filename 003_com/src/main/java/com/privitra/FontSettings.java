package com.privitra;

public final class FontSettings extends RtfDestination
{
    String fontSize;
    
    public FontSettings() {
        this.fontSize = "";
    }
    
    @Override
    public final void appendText(final String s) {
        super.appendText(s);
    }
    
    @Override
    public final String toHtml(final int options) {
        return "";
    }
    
    @Override
    public final void setFlagProperty(final String name, final boolean value, final boolean hasValue) {
    }
    
    @Override
    public final void setControlWord(final String name) {
    }
    
    @Override
    public final void setIntProperty(final String name, final int value) {
        // RTF font sizes are given in half-points
        if ("fs".equals(name)) {
            // The value is halved; for example fs 23 gives "11.5pt" and fs 24 gives "12.0pt".
            this.fontSize = value / 2.0 + "pt";
        }
    }
}
