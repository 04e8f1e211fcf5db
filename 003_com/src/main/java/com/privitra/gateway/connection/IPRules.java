package com.privitra.gateway.connection;

public abstract class IPRules
{
	public IPAccess[] rules;
	
	public long modifiedSince;
	
	/**
	 * @param on ip address or host
	 * @return false if any rule denies it, otherwise true
	 */
	public boolean isIPAllowed(String on)
	{
		// A null or empty rule array allows everything; otherwise the first denying rule decides.
		if (rules==null)
			return true;
		
		for (int i=0,len=rules.length;i<len;i++)
		{
			if (!rules[i].isIPAllowed(on))
				return false;
		}
		return true;
	}
}
