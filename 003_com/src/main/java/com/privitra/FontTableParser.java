/*
 * Collects font names from font-table input into the fonts map. The nested FontTableHandler
 * receives control words with numeric arguments through handleControlValue, and words and text
 * through handleControl and onText. An f control with argument n opens the entry "fn". Later
 * control-flagged text becomes that entry's name, so a name must follow its f control. currentKey
 * is the only link between the two steps.
 */
package com.privitra;

import java.util.HashMap;

public final class FontTableParser {
    HashMap<String, FontEntry> fonts = new HashMap<String, FontEntry>();

    public final class FontEntry {
        String name;

        public FontEntry() {
            name = "";
        }
    }

    public final class FontTableHandler extends RtfDestination {

        private String currentKey = "";

        private String pendingText = "";

        private String currentText = "";

        private String pendingTag = "";
        private FontTableParser owner;

        public FontTableHandler() {
            super();
            owner = FontTableParser.this;
        }

        @Override
        public final void onText(String text) {
            // Plain text goes in as a word without the control flag, so it takes the else branch
            // of handleControl.
            handleControl(text, false, false);
        }

        @Override
        public final void handleControlValue(String controlName, int arg) {
            if (controlName.equals("f")) {
                // Argument 2 gives the key "f2", and put replaces any earlier entry that has the
                // same key.
                this.currentKey = controlName + arg;
                FontEntry current = new FontEntry();
                owner.fonts.put(this.currentKey, current);
                return;
            }

            if (controlName.equals("fcharset")) {
                owner.fonts.get(this.currentKey);
                return;
            }
            if (controlName.equals("fprq")) {
                owner.fonts.get(this.currentKey);
                return;
            }
        }

        @Override
        public final String lookupChar(int uchar) {
            return null;
        }

        @Override
        public final void handleControl(String wtext, boolean hasControl, boolean hasParam) {

            // panose and falt only arm pendingTag, so the next control-flagged word is dropped
            // instead of becoming the name.
            if (wtext.equals("panose") || wtext.equals("falt")) {
                this.pendingTag = wtext;
                return;
            }

            if (hasControl) {
                if ("panose".equals(pendingTag)) {

                    pendingTag = "";
                    owner.fonts.get(this.currentKey);
                    return;
                }
                if ("falt".equals(pendingTag)) {

                    pendingTag = "";
                    owner.fonts.get(this.currentKey);
                    return;
                }

                if (wtext.equals("@")) {
                    return;
                }

                if (wtext.equals(";")) {
                    return;
                }

                this.currentText = wtext;

                // Removes every semicolon, so "Arial;" becomes "Arial".
                this.currentText = this.currentText.replace(";", "");

                if (hasParam)
                    this.currentText = decodeHexText(this.currentText);
                // With no entry for currentKey (no f control seen yet), get returns null and this
                // assignment throws NullPointerException.
                owner.fonts.get(this.currentKey).name = this.currentText;
                this.pendingTag = "";
            } else {
                if (wtext.equals("fonttbl")) {
                    return;

                }
                // Text without the control flag accumulates in pendingText; the word fonttbl
                // itself is skipped.
                this.pendingText += wtext;
                owner.fonts.get(this.currentKey);
            }

        }

    }
}
