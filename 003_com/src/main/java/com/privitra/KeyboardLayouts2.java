/*
 * Looks up per-character key mappings for a keyboard layout id. Each layout's table is loaded from
 * a classpath text file on first use and cached in a static Hashtable shared by all callers.
 */
package com.privitra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class KeyboardLayouts2
{
    private static Hashtable<Long, Hashtable<Character, KeyMapping>> layoutCache;
    
    static {
        KeyboardLayouts2.layoutCache = new Hashtable<Long, Hashtable<Character, KeyMapping>>();
    }
    
    public static boolean isUnsupportedLayout(final long layout) {
        // Negative ids and ids above 3758096384 count as unsupported, except 3758162961, which is
        // accepted.
        return (layout < 0L || layout > 3758096384L) && layout != 3758162961L;
    }
    
    public static boolean isZeroLayout(final long layout) {
        return layout == 0L;
    }
    
    /**
     * Unsupported layouts fall back to 1033. A missing resource is not cached, so every later call
     * for that layout tries the load again and returns null. A loaded table returns null for
     * characters it lacks.
     */
    public static KeyMapping getKeyEntry(final char c, long layout) {
        if (isUnsupportedLayout(layout)) {
            layout = 1033L;
        }
        Hashtable<Character, KeyMapping> table = KeyboardLayouts2.layoutCache.get(layout);
        if (table == null) {
            final InputStream is = KeyboardLayouts2.class.getClassLoader().getResourceAsStream("keyboard/" + layout + ".txt");
            table = loadKeyTable(is);
            if (table != null) {
                KeyboardLayouts2.layoutCache.put(layout, table);
            }
        }
        if (table == null) {
            return null;
        }
        return table.get(c);
    }
    
    private static final Hashtable<Character, KeyMapping> loadKeyTable(final InputStream is) {
        if (is == null) {
            return null;
        }
        final Hashtable<Character, KeyMapping> t = new Hashtable<Character, KeyMapping>();
        final BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String s = null;
        try {
            while ((s = br.readLine()) != null) {
                // Lines shorter than five characters are skipped. Each longer line is parsed by
                // KeyMapping and keyed by its keyChar, so for a duplicate character the later line
                // wins.
                if (s.length() >= 5) {
                    final KeyMapping e = new KeyMapping(s);
                    t.put(e.keyChar, e);
                }
            }
        }
        catch (IOException e2) {
            e2.printStackTrace();
        }
        // Space and tab are put after the file's lines, so they replace any entries the file gave
        // them, and both get key code 57. If an IOException occurs mid-file, the table still holds
        // the entries read so far plus these two.
        final KeyMapping space = new KeyMapping();
        space.keyChar = ' ';
        space.keyCode = 57;
        t.put(' ', space);
        final KeyMapping tab = new KeyMapping();
        tab.keyChar = '\t';
        tab.keyCode = 57;
        t.put('\t', tab);
        return t;
    }
    
    public static boolean isExtendedScancode(final int code) {
        // Only the first 56 entries of KeyboardLayouts.fallbackCodes are checked, so that array
        // must hold at least 56. A code found there is not extended, and any other code is.
        final int[] fallbackCodes = KeyboardLayouts.fallbackCodes;
        for (int i = 0; i < 56; ++i) {
            if (fallbackCodes[i] == code) {
                return false;
            }
        }
        return true;
    }
}
