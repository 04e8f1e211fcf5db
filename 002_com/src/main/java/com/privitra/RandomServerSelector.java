/*
 * Returns every server in random order. It shuffles the caller's list in place and joins the
 * server IDs with commas, or returns null when the list is empty.
 */
package com.privitra;

import com.privitra.usage.ServerUsageInfo;

import java.util.Collections;
import java.util.List;

public class RandomServerSelector extends ServerSelector
{

    public RandomServerSelector()
    {
    }

    public final String selectServer(List<ServerUsageInfo> servers, String emailAddress)
    {
        Collections.shuffle(servers);
        String ret = null;
        for(ServerUsageInfo info : servers)
        {
            String serverID = info.getServerID();
            if(ret == null)
                ret = serverID;
            else
                ret = ret + "," + serverID;
        }

        return ret;
    }
}
