/*
 * Pairs a name with a value; format joins them as name;value.
 */
package com.privitra;

public final class ClipboardEntry
{

public String name;  
public String value;

    public final String format()
    {
	    return name+';'+value;	
    }

}
