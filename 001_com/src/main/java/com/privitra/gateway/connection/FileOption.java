package com.privitra.gateway.connection;

import com.privitra.websocket.file.FileConfig;

public class FileOption implements Cloneable
{    
    public String type;
    public Integer port;
    public String username;
    public String password;
    public String domain;    
    public String keyfile;
    public String keyfilePwd;    
    public String share;
    public String path;
    public Boolean uploadable;
    
    /**
     * check if server port is listening or not
     */
    public Integer portCheckTimes;
    /**
     * interval to check if server port is listening or not.
     */
    public Integer portCheckInterval;
    
    /**
     * Overwrites only the fields set here, so values already in p act as defaults.
     */
    public void assignConfig(FileConfig p)
    {    
        if (port != null)
            p.port = port;
        // An empty password counts as unset and leaves the password in p in place.
        if (password != null&& !password.equals(""))
            p.pwd = password;
        if (username != null)
            p.username = username;
        if (domain != null)
            p.domain = domain;
        if (share != null)
            p.share = share;
        if (path != null)
            p.path = path;
        
        if (uploadable != null)
            p.uploadable = uploadable;
        
        if (keyfile != null)
        {
            // keyfilePwd goes with keyfile even when it is null, replacing any passphrase p
            // already held.
            p.keyfile = keyfile;
            p.keyfilePwd = keyfilePwd;
        }
        if (portCheckInterval != null)
            p.portCheckInterval = portCheckInterval;
        if (portCheckTimes != null)
            p.portCheckTimes = portCheckTimes;
   }

    /**
     * Strings and the Integer and Boolean wrappers are immutable, so sharing them between the
     * copies keeps the copies independent. password is not copied, so a clone starts without one.
     */
    @Override
    public Object clone()
    {
        FileOption o = new FileOption();
        o.port = this.port;
        o.type = this.type;
        o.username = this.username;
        o.keyfile = this.keyfile;
        o.keyfilePwd = this.keyfilePwd;
        o.portCheckInterval = this.portCheckInterval;
        o.portCheckTimes = this.portCheckTimes;
        o.share = this.share;
        o.path = this.path;
        o.uploadable = this.uploadable;
        o.domain = this.domain;
        return o;
    }
}
