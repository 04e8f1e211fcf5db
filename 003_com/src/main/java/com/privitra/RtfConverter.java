/*
 * Converts incoming Rich Text Format clipboard bytes to HTML. If the bytes do not start with an
 * RTF header, they are read as UTF-16LE plain text instead. On the RTF path, RtfReader splits the
 * text into destination groups and lines. The fonttbl, colortbl and defpro destinations are parsed
 * into font, color and default settings. All of these go to an RtfHtmlBuilder rooted at the
 * configured web root, whose HTML becomes the entry value. Any failure is logged, and the entry
 * comes back with no value; encodeData returns null.
 */
package com.privitra;

import com.privitra.gateway.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;

import net.renvatec.utils.DataView;

public final class RtfConverter extends ClipboardData {
    private int tag;


    @Override
    public int getFormatId() {
        return 0xc0a6;
    }

    @Override
    public int getLocalId() {
        return tag;
    }

    @Override
    public void setLocalId(int value) {
        this.tag = value;
    }

    @Override
    public String getFormatName() {
        return "Rich Text Format";
    }

    @Override
    public ClipboardEntry parseData(DataView data, int len) {
        String str = null;
        ClipboardEntry si = new ClipboardEntry();
        si.name = mimeTypeOf(49338);

        RtfReader reader = new RtfReader();
        try {
            // Decoded as Cp1252 to test for the "{\rtf" prefix, and the same string is then fed to
            // the reader.
            str = new String(data.getData(), data.getPosition(), len, "Cp1252");
            boolean isRtf = str.length() > 4 && str.startsWith("{\\rtf");

            if (isRtf) {
                File root = Config.getInstance().getWWWRoot().toFile();
                File dir = new File("/temp/");
                System.out.println("RTF:" + str);
                BufferedReader bufferedReader = new BufferedReader(new StringReader(str));
                // The same "/temp/" path is passed to the HTML builder below.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                reader.read(bufferedReader);
                // An empty or missing destinations map counts as a parse error and drops to the
                // catch block.
                if (reader.destinations == null || reader.destinations.size() == 0) {
                    throw new RuntimeException("parse error");
                }
                reader.fontTable = new FontTableParser();
                reader.colorTable = new ColorTableParser();
                reader.defaults = new FontSettings();
                reader.htmlBuilder = new RtfHtmlBuilder(root, "/temp/");
                String fonttbl = reader.destinations.get("fonttbl");
                // The font table is parsed only when it begins with "{\fonttbl"; the color and
                // default parsers get their destinations even when they are absent.
                if (fonttbl != null && !"".equals(fonttbl) && fonttbl.startsWith("{\\fonttbl")) {
                    reader.fontTable.new FontTableHandler().parse(fonttbl);
                }
                reader.colorTable.parse(reader.destinations.get("colortbl"));
                reader.defaults.parse(reader.destinations.get("defpro"));
                // The builder's lines and all three tables must be set before convert and toHtml
                // run.
                reader.htmlBuilder.lines = reader.lines;
                reader.htmlBuilder.colorTable = reader.colorTable;
                reader.htmlBuilder.fontTable = reader.fontTable;
                reader.htmlBuilder.defaults = reader.defaults;
                reader.htmlBuilder.convert();
                si.value = reader.htmlBuilder.toHtml();
                return si;
            } else {
                // Non-RTF data is re-decoded from the same bytes as UTF-16LE and labeled as
                // Unicode text.
                si.name = mimeTypeOf(CF_UNICODETEXT);
                si.value = new String(data.getData(), data.getPosition(), len, "UTF-16LE");
                return si;
            }
        } catch (Throwable e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            logger.severe("RTF format error:" + str);
        }
        return si;
    }

    @Override
    public byte[] encodeData(String data) throws IOException {
        return null;
    }
}
