/*
 * Holds a static map from two-character keys to replacement text, filled once when the class
 * loads.
 */
package com.privitra;

import java.util.HashMap;

public final class EntityTable {
	public static final HashMap<String, String> entities = new HashMap<String, String>();
	
	static{
		entities.put("d8", "&Oslash;"); 
		entities.put("b2", "&sup2;"); 
		entities.put("6e", "n"); 
		entities.put("fc", "&uuml;"); 
		entities.put("75", "u"); 
		entities.put("6c", "l"); 
	}
}
