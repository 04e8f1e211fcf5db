package com.privitra;

public final class SessionInfo2
{

public String name;  
public String value;

    public final String format()
    {
	    return name+';'+value;	
    }

}
