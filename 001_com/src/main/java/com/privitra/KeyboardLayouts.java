package com.privitra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * This class is used to load the keyboard layouts, and provide functions to get
 * format data for character.
 *
 */
public class KeyboardLayouts {

	/**
	 * Scan codes of the non-extended keys, 56 entries.
	 */
	public static final int[] fallbackCodes = new int[] { 1, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 133, 134, 82, 55, 197,
			14, 15, 58, 28, 42, 54, 29, 91, 56, 57, 184, 221, 29, 199, 207, 211, 201, 209, 200, 203, 208, 205, 69, 53, 55, 71,
			72, 73, 75, 76, 77, 79, 80, 81, 82, 83, 74, 78, 28, 70 };

	/**
	 * Cache of loaded layouts. Key is keyboard layout, such as 0x0409, 0x0407;
	 * Value is the layout, represented by Hashtable<Character, KeyEntry>
	 */
	private static Hashtable<Long,Hashtable<Character, KeyEntry>> layoutCache;

	static {
		// Keyed by the requested id, not the id actually loaded, so a fallback layout is stored
		// under the id that asked for it.
		layoutCache = new Hashtable<Long, Hashtable<Character, KeyEntry>>();
	}

	/**
	 * <p>
	 * The function returns true if dwhkl is an extended keyboard layout
	 * identifier, false if it is not. <br>
	 * </p>
	 * 
	 * @param dwhkl
	 *            The keyboard layout identifier of the layout to be queried.
	 * @return true if dwhkl is an extended keyboard layout identifier, false if
	 *         it is not.
	 */
	public static boolean isExtendedLayoutId(long dwhkl) { 		
		// check if the layout identifier is an extended keyboard layout
		if ((dwhkl >= 0 && dwhkl <= 3758096384L) ||
				(dwhkl == 3758162961L)) {
			// Values from 0 through 3758096384 inclusive, plus 3758162961, are not extended.
			// Negative values and every other value above that range are extended.
			return false; // not an extended keyboard layout
		} else {
			return true; // is an extended keyboard layout
		}
	}


	/**
	 * <p>
	 * There is format entry metadata for a character in the corresponding
	 * keyboard layout. if is the first time that we want to get the format
	 * entry of “/”,we will load “/”’s format entry in to the JAVA runtime
	 * memory for the second time to use. <br>
	 * </p>
	 * 
	 * @param kch
	 *            get a key entry for the character ch
	 * @param dwhkl
	 *            The keyboard layout identifier of the layout to be queried.
	 * @return The key entry for the character
	 */
	public static KeyEntry getKeyEntry(char kch, long dwhkl) {
		// If current keyboard layout is 0, use default keyboard layout (us layout)
		// If current keyboard layout is an extended layout, use default keyboard layout
		// If current key entry table is null, use default keyboard layout (us layout)
		if(dwhkl == 0 || isExtendedLayoutId(dwhkl)) {
			// Zero and all extended ids share the built-in 1033 layout.
			dwhkl = 1033L;
		}

		Hashtable<Character, KeyEntry> formatSpecMap =  layoutCache.get(dwhkl);

		if( formatSpecMap == null) {
			// loadLayout returns null only when the resource file is missing. The 1033 layout is
			// built in and parsed from a string.
			formatSpecMap = loadLayout(dwhkl);
			if (formatSpecMap == null ) {
				formatSpecMap = loadLayout(1033L);
			}
			if (formatSpecMap != null) {
				// The fallback map is cached under the requested id, so a missing resource file is
				// looked up once, not on every call.
				layoutCache.put(dwhkl, formatSpecMap);
			}
		}
		if (formatSpecMap == null) {
			return null;
		} else {
			// Returns null for a character the layout does not define.
			return formatSpecMap.get(Character.valueOf(kch));
		}
	}

	/**
	 * This function will parse a layout which is presented by a string, and
	 * return a Hashtable data structure.
	 * @param rawdata raw text que describes the layout, each line represents a key and all the lines are seperated by \n 
	 * @return a hash table that contains the key entries for the layout. Key is the keyboard key and value is the key entry.
	 */
	private final static Hashtable<Character, KeyEntry> parseLayoutDefinition(String rawdata) {		
		String[] lines = rawdata.split("\n");
		String line;
		KeyEntry entry;

		Hashtable<Character, KeyEntry> formatEntries = new Hashtable<Character, KeyEntry>();
		for (int i = 0; i < lines.length; i = i + 1) {
			line = lines[i];
			// Lines shorter than five characters, blank ones included, are skipped. A later line
			// with the same kind replaces an earlier one.
			if ((line != null) && (line.length() >= 5)) {
				entry = new KeyEntry(line);
				formatEntries.put(Character.valueOf((char) entry.keyChar), entry);
			}
		}
		// load the format style of SPACE explicitly (57 is the scan code of the space key)
		KeyEntry spaceEntry = new KeyEntry();
		// Added after parsing, so it overrides any parsed entry for space.
		spaceEntry.keyChar = ' ';
		spaceEntry.keyCode = 57;
		formatEntries.put(Character.valueOf(' '), spaceEntry);
		
		// init the Tab KeyEntry
		KeyEntry tabEntry = new KeyEntry();
		// Tab shares keyCode 57 with space, and also overrides any parsed tab entry.
		tabEntry.keyChar = '\t';
		tabEntry.keyCode = 57;
		formatEntries.put(Character.valueOf('\t'), tabEntry);
		return formatEntries;
	}

	/**
	 * This function will parse a layout which is presented by layout file, and
	 * return a Hashtable data structure.
	 * @param rawdata raw text that describes the layout, each line represents a key and all the lines are seperated by \n 
	 * @return a hash table that contains the key entries for the layout. Key is the keyboard key and value is the key entry
	 */
	private final static Hashtable<Character, KeyEntry> readLayoutStream(InputStream rawdata) {
		// Null means the resource was not found; getKeyEntry then falls back to 1033.
		if (rawdata == null) {
			return null;
		}
		String line;
		KeyEntry entry;
		// Read the file, and do simple analysis the content
		Hashtable<Character, KeyEntry> formatEntries = new Hashtable<Character, KeyEntry>();
		// No charset is given, so the platform default is used to decode the file.
		BufferedReader in = new BufferedReader(new InputStreamReader(rawdata));

		try {
			while ((line = in.readLine()) != null) {
				if ((line != null) && (line.length() >= 5)) {
					entry = new KeyEntry(line);
					formatEntries.put(Character.valueOf((char) entry.keyChar), entry);
				}
			}
		} catch (IOException e) {
			// A read error keeps the entries read so far. The partial map still gets space and
			// tab, is returned, and is cached by getKeyEntry.
			e.printStackTrace();
		}

		// load the format style of SPACE explicitly (57 is the scan code of the space key)
		KeyEntry spaceEntry = new KeyEntry();
		spaceEntry.keyChar = ' ';
		spaceEntry.keyCode = 57;
		formatEntries.put(Character.valueOf(' '), spaceEntry);
		
		// init the Tab KeyEntry
		KeyEntry tabEntry = new KeyEntry();
		tabEntry.keyChar = '\t';
		tabEntry.keyCode = 57;
	    formatEntries.put(Character.valueOf('\t'), tabEntry);
		return formatEntries;
	}
	
	/**
	 * This function will load a keyboard layout through a keyboard layout identifier
	 * @param dwhkl The keyboard layout identifier
	 * @return a hash table that contains the key entries for the layout. Key is the keyboard key and value is the key entry
	 */
	private final static Hashtable<Character, KeyEntry> loadLayout(long dwhkl) {
		// 1033 is built in and needs no resource file.
		if (dwhkl == 1033L) {
			return parseLayoutDefinition("` 29 0\n~ 29 1\n1 2 0\n! 2 1\n2 3 0\n@ 3 1\n3 4 0\n# 4 1\n4 5 0\n$ 5 1\n5 6 0\n% 6 1\n6 7 0\n^ 7 1\n7 8 0\n& 8 1\n8 9 0\n* 9 1\n9 a 0\n( a 1\n0 b 0\n) b 1\n- c 0\n_ c 1\n= d 0\n+ d 1\nq 10 0\nQ 10 1\nw 11 0\nW 11 1\ne 12 0\nE 12 1\nr 13 0\nR 13 1\nt 14 0\nT 14 1\ny 15 0\nY 15 1\nu 16 0\nU 16 1\ni 17 0\nI 17 1\no 18 0\nO 18 1\np 19 0\nP 19 1\n[ 1a 0\n{ 1a 1\n] 1b 0\n} 1b 1\na 1e 0\nA 1e 1\ns 1f 0\nS 1f 1\nd 20 0\nD 20 1\nf 21 0\nF 21 1\ng 22 0\nG 22 1\nh 23 0\nH 23 1\nj 24 0\nJ 24 1\nk 25 0\nK 25 1\nl 26 0\nL 26 1\n; 27 0\n: 27 1\n' 28 0\n\" 28 1\n\\ 2b 0\n| 2b 1\nz 2c 0\nZ 2c 1\nx 2d 0\nX 2d 1\nc 2e 0\nC 2e 1\nv 2f 0\nV 2f 1\nb 30 0\nB 30 1\nn 31 0\nN 31 1\nm 32 0\nM 32 1\n, 33 0\n< 33 1\n. 34 0\n> 34 1\n/ 35 0\n? 35 1");
		} else {
			// The id is written in decimal, e.g. 1031 loads keyboard/1031.txt from the classpath.
			return readLayoutStream(KeyboardLayouts.class.getClassLoader().getResourceAsStream("keyboard/"+dwhkl+".txt"));
		}
	}
}
