/*
 * Prefers a server the user already has usage on: the first server whose usage records include the
 * email, matched ignoring case, is returned alone. Otherwise every server ID is returned
 * comma-joined, in random order because the constructor sets shuffle, or in weight order when
 * shuffle is off; either way the caller's list is reordered in place. A null email skips the
 * affinity check, and an empty list gives null.
 */
package com.privitra;

import com.privitra.usage.ServerUsageInfo;
import com.privitra.usage.ServerUserUsageInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UserAffinityServerSelector extends ServerSelector
{

    public UserAffinityServerSelector()
    {
        shuffle = true;
    }

    private static String joinServerIds(List<ServerUsageInfo> servers)
    {
        String ret = null;
        for(Iterator<ServerUsageInfo> iterator = servers.iterator(); iterator.hasNext();)
        {
            ServerUsageInfo info = iterator.next();
            String serverID = info.getServerID();
            if(ret == null)
                ret = serverID;
            else
                ret = ret + "," + serverID;
        }

        return ret;
    }

    public final String selectServer(List<ServerUsageInfo> servers, String emailAddress)
    {
        for(Iterator<ServerUsageInfo> iterator = servers.iterator(); iterator.hasNext();)
        {
            ServerUsageInfo info = iterator.next();
            for(ServerUserUsageInfo usage : info.getUserUsages())
            {
                if(emailAddress != null && emailAddress.equalsIgnoreCase(usage.getEmailAddress()))
                    return info.getServerID();
            }

        }

        if(shuffle)
        {
            Collections.shuffle(servers);
            return joinServerIds(servers);
        } else
        {
            Collections.sort(servers, ServerUsageInfo.WEIGHT_COMPARATOR);
            return joinServerIds(servers);
        }
    }

    private boolean shuffle;
}
