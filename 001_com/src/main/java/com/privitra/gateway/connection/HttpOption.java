package com.privitra.gateway.connection;

public class HttpOption implements Cloneable
{
    public String scheme;
    public int port;
    public String path;  
    public String []headers;
    
    /**
     * Shallow copy through Object.clone: the copy and the original share the same headers array.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {  
        return super.clone();
    }
}
