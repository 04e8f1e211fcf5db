package com.privitra.gateway.connection;

import com.privitra.proxy.EnvArg;

public class HttpOption implements Cloneable
{
    public String scheme;
    public int port;
    public String path;  
    public String []headers;
    /**
     * Paths the proxy lets through (prefixes); an entry "@id" names another server whose links
     * the pages use.
     */
    public String []whitelist;
    public EnvArg []args;
    public boolean replaceAbsoluteLink;
    public boolean forwardHeaders;
    
    /**
     * Shallow copy through Object.clone: the copy and the original share the same headers array.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {  
        return super.clone();
    }
}
