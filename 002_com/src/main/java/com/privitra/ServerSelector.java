/*
 * Base for strategies that choose servers from usage records and an email address.
 */
package com.privitra;

import com.privitra.usage.ServerUsageInfo;

import java.util.List;

public abstract class ServerSelector
{
    public ServerSelector()
    {
    }

    public abstract String selectServer(List<ServerUsageInfo> servers, String emailAddress);
}
