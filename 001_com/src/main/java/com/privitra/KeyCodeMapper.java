package com.privitra;

import java.util.HashMap;

/**
 * This class is used to provide layout and VK convert service<br/>
 */
public final class KeyCodeMapper {
	
	//Codes returned for the entries of the layout tables
	private static int[] keyCodesPrimary = {
		 41,  2,  3,   4,  5,  6,  7,  8, 9, 10, 11, 12, 13, 16, 17, 18,
		 19, 20, 21,  22, 23, 24, 25, 26, 27, 43, 30, 31, 32, 33, 34, 35, 36, 37,
		 38, 39, 40,  44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 86
	};
	//Codes returned for the entries of functionScanCodes
	private static int[] keyCodesSecondary = {
		  1,  59,  60, 61, 62, 63, 64, 65, 66, 67, 68, 133, 134, 82, 55, 197,
		 14,  15, 58, 28, 42, 54, 29, 91, 56, 57, 184, 221, 29, 199, 207, 211,
		201, 209, 200, 203, 208, 205, 69, 53, 55, 71, 72, 73, 75, 76,
		 77,  79, 80, 81, 82, 83, 74, 78, 28, 70                               
	};

	//Keys that do not depend on the keyboard layout
	private static int[] functionScanCodes = { 
		27, 112, 113, 114, 115, 116, 117, 118, /* Escape, F1-F7 */ 119, 120, 121, 122, 123, 45, 44, 19, /* F8-F12, Insert, PrtSc, Pause */
		8, 9, 20, 13, 16, 16, 17, 91, /* Backspace, Tab, CapsLock, Enter(Num), LeftShift, RightShift, LeftCtrl, LeftGUI, */
		18, 32, 18, 93, 17, 36, 35, 46, /* LeftAlt, Space, altRight, CtxMenu, RightCtrl, Home, End, Delete */ 
		33, 34, 38, 37, 40, 39, 144, 111, /* PageUp, PageDown, Up, Left, Down, Right, NumLock, NumPadDivide,*/ 
		106, 103, 104, 105, 100, 101, 102, 97, 98, 99,  96, /* NumPadAsterisk, NumPadSeven - NumPadZero */ 
		110, 109, 107, 13, 145 /* NumPadDecimal, NumPadSubtract, NumPadAdd, NumPadEnter, ScrollLock  */
	};

	//Default layout (en-us)
	private static int[] layoutTableDefault= {
		     	192, 49,  50,  51,  52,  53,  54,  55,  56,  57,  48, 189, 187,  81,  87,  69,  82,
		 		84,  89,  85,  73,  79,  80,  219, 221, 220, 65,  83, 68,  70,  71, 72,  74,  75,/* 219 [{ 221 ]} 220 \| */
		 		76,  186, 222, 90,  88,  67,  86,  66,  78,  77,  188, 190, 191/* 186 ;: 222 '"  188 ,< 190 .> 191 /? */
	};
	
	//Layout for en-gb
	private static int[] layoutTableVariant1 = {
		     	223, 49,  50,  51,  52,  53,  54,  55,  56,  57,  48, 189, 187,  81,  87,  69,  82,
		 		84,  89,  85,  73,  79,  80,  219, 221, 222, 65,  83, 68,  70,  71, 72,  74,  75,
		 		76,  186, 192, 90,  88,  67,  86,  66,  78,  77,  188, 190, 191, 220                               
	};
	
	//Layout for fr-ca and en-ca
	private static int[] layoutTableVariant2 = {
		     	222, 49,  50,  51,  52,  53,  54,  55,  56,  57,  48, 189, 187,  81,  87,  69,  82,
		 		84,  89,  85,  73,  79,  80,  219, 221, 220, 65,  83, 68,  70,  71, 72,  74,  75,
		 		76,  186, 192, 90,  88,  67,  86,  66,  78,  77,  188, 190, 191                              
	};
	
	//Layout for fr-fr
	private static int[] layoutTableVariant3 = {
		     	222, 49,  50,  51,  52,  53,  54,  55,  56,  57,  48, 219, 187,  65,  90,  69,  82,
		 		84,  89,  85,  73,  79,  80,  221, 186, 220, 81,  83, 68,  70,  71, 72,  74,  75,
		 		76,  77,  192, 87,  88,  67,  86,  66,  78,  188, 190, 191, 223                               
	};
	
	//Layout for fr-be
	private static int[] layoutTableVariant4 = {
	     	 	222, 49,  50,  51,  52,  53,  54,  55,  56,  57,  48, 219, 189,  65,  90,  69,  82,
		 		84,  89,  85,  73,  79,  80,  221, 186, 220, 81,  83, 68,  70,  71, 72,  74,  75,
		 		76,  77,  192, 87,  88,  67,  86,  66,  78,  188, 190, 191, 187                              
	};
	
	//Layout for fr-ch and de-ch
	private static int[] layoutTableVariant5 = {
	     	 	191, 49,  50,  51,  52,  53,  54,  55,  56,  57,  48, 219, 221, 81,  87,  69,  82
		 		,84, 90,  85,  73,  79,  80,  186, 192, 223, 65,  83, 68,  70,  71, 72,  74,  75
		 		,76, 222, 220, 89,  88,  67,  86,  66,  78,  77,  188,190, 189, 226                               
	};
	
	//Layout for de-de
	private static int[] layoutTableVariant6 = {
	     	 	220, 49,  50,  51,  52,  53,  54,  55,  56,  57, 48,  219, 221, 81,  87,  69,  82
		 		, 84, 90, 85,   73, 79,  80,  186, 187, 191, 65, 83,  68,  70,  71, 72,  74, 75 
		 		, 76, 192,222,  89, 88,   67, 86,  66, 78,   77, 188, 190, 189, 226                         
	};
	
	//Layout for es-es
	private static int[] layoutTableVariant7 = {
		     	220, 49,  50,  51,  52,  53,  54,  55,  56,  57,  48, 219, 221, 81,  87,  69,  82
		 		, 84,  89,  85,  73,  79, 80, 186, 187, 191, 65, 83, 68,  70,  71, 72,  74,  75 
		 		, 76,  192, 222, 90, 88,  67, 86,  66,  78,  77,  188, 190, 189, 226                               
	};
	
	//Layout for nb-no and nn-no
	private static int[] layoutTableVariant8 = {
	     	 	220, 49,  50,  51,  52,  53,  54,  55,  56,  57,  48, 187, 219, 81,  87,  69,  82
		 		, 84, 89, 85,   73, 79,  80,  221, 186, 191, 65, 83,  68,  70,  71, 72,  74, 75 
		 		, 76, 192,222,  90, 88,   67, 86,  66, 78,   77, 188, 190, 189, 226                               
	};
	
	//Layout for sv-se
	private static int[] layoutTableVariant9 = {
	     	 	220, 49,  50,  51,  52,  53,  54,  55,  56,  57,  48, 187, 219, 81,  87,  69,  82
		 		, 84, 89, 85,   73, 79,  80,  221, 186, 191, 65, 83,  68,  70,  71, 72,  74, 75 
		 		, 76, 192,222, 90, 88,   67, 86,  66, 78,   77, 188, 190, 189, 226                               
	};
	
	//Layout for the extended layout 0xE0010411
	private static int[] layoutTableVariant10 = {
	     	 	220, 49,  50,  51,  52,  53,  54,  55,  56,  57,  48, 189, 222, 81,  87,  69,  82
		 		, 84, 89, 85,   73, 79,  80,  192, 219, 221, 65, 83,  68,  70,  71, 72,  74, 75 
		 		, 76, 187,186, 90, 88,   67, 86,  66, 78,   77, 188, 190, 191, 226                               
	};
	
	/**
	 * Maps a layout id to its table. Several ids share one table, and ids with no entry fall back
	 * to layoutTableDefault in getVirtualKey.
	 */
	private static HashMap<Long, int[]> layoutTables = new HashMap<Long, int[]>();

	static {
		// The map is private and only read in getVirtualKey, so every entry must be registered in
		// this block.
		layoutTables.put(1033L, layoutTableDefault);
		layoutTables.put(2057L, layoutTableVariant1);
		layoutTables.put(2060L, layoutTableVariant4);
		layoutTables.put(3084L, layoutTableVariant2);
		layoutTables.put(4105L, layoutTableVariant2);
		layoutTables.put(1036L, layoutTableVariant3);
		layoutTables.put(4108L, layoutTableVariant5);
		layoutTables.put(2055L, layoutTableVariant5);
		layoutTables.put(1031L, layoutTableVariant6);
		layoutTables.put(1034L, layoutTableVariant7);
		layoutTables.put(2058L, layoutTableVariant7);
		layoutTables.put(3082L, layoutTableVariant7);
		layoutTables.put(4106L, layoutTableVariant6);
		layoutTables.put(5130L, layoutTableVariant6);
		layoutTables.put(6154L, layoutTableVariant6);
		layoutTables.put(7178L, layoutTableVariant6);
		layoutTables.put(8202L, layoutTableVariant6);
		layoutTables.put(9226L, layoutTableVariant6);
		layoutTables.put(10250L, layoutTableVariant6);
		layoutTables.put(11274L, layoutTableVariant6);
		layoutTables.put(12298L, layoutTableVariant6);
		layoutTables.put(13322L, layoutTableVariant6);
		layoutTables.put(14346L, layoutTableVariant6);
		layoutTables.put(15370L, layoutTableVariant6);
		layoutTables.put(16394L, layoutTableVariant6);
		layoutTables.put(17418L, layoutTableVariant6);
		layoutTables.put(18442L, layoutTableVariant6);
		layoutTables.put(19466L, layoutTableVariant6);
		layoutTables.put(20490L, layoutTableVariant6);
		layoutTables.put(1044L, layoutTableVariant8);
		layoutTables.put(2068L, layoutTableVariant8);
		layoutTables.put(1040L, layoutTableVariant7);
		layoutTables.put(66576L, layoutTableVariant7);
		layoutTables.put(1053L, layoutTableVariant9);
		layoutTables.put(99997L, layoutTableVariant6);
		layoutTables.put(99998L, layoutTableVariant4);
		// isExtendedLayoutId reports this id as not extended, which is the only way its table is
		// ever reached; every other extended id is redirected to 1033 first.
		layoutTables.put(3758162961L, layoutTableVariant10);
	}
	/**
	 * <p>
	 * Translates a key code using the table of the given keyboard layout.
	 * Extended layouts and unknown layouts use the default table. Keys that
	 * do not depend on the layout are looked up in functionScanCodes.<br>
	 * </p>
	 * 
	 * @param scanCode
	 *            Key code to be translated.
	 * @param dwhkl
	 *            Keyboard layout handle used to translate the code.
	 * @return The translated code, or zero if the code is not known.
	 */
	public final static int getVirtualKey(int scanCode, long dwhkl) {
		
		// Extended ids have no table of their own, so they use the 1033 table. Negative values
		// also count as extended here.
		if(KeyboardLayouts.isExtendedLayoutId(dwhkl)) {
			dwhkl = 1033L;		
		}

		int[] layoutTable = layoutTables.get(dwhkl);
		if(layoutTable == null) {
			layoutTable = layoutTableDefault;		
		}
		
		// Layout tables are parallel to keyCodesPrimary by index, so a table may be shorter than
		// keyCodesPrimary but never longer. For example, the default table has 47 entries against
		// 48. Layout tables are searched before functionScanCodes, so a code found in both
		// resolves through the layout. Example: on the default layout, scanCode 81 sits at index
		// 13 and returns keyCodesPrimary[13] = 16.
		for(int i = 0; i < layoutTable.length; i ++) {
			if(layoutTable[i] == scanCode) {
				return keyCodesPrimary[i];
			}
		}
		
		// functionScanCodes and keyCodesSecondary must keep the same length and order (56 each).
		// The first match wins, so for codes listed twice (13, 16, 17, 18) the later entry's
		// result is never returned: 16 always yields 42, never 54. Example: 27 is at index 0 and
		// returns 1.
		for(int i = 0; i < functionScanCodes.length;i ++) {
			if(scanCode == functionScanCodes[i]) {
				return keyCodesSecondary[i];
			}
		}
	
		// Zero signals that the code is in neither table.
		return 0;
	}	
}
