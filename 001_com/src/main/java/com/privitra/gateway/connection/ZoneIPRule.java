package com.privitra.gateway.connection;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * IP rules by zone ("HTTP_API", "CONFIG", "TCP", ...): the first rule whose range holds the
 * address decides; with no rule for the zone or none matching, noRuleNoAccess decides.
 */
public class ZoneIPRule {

	public Map<String, IPAccess[]> zoneRules = new HashMap<String, IPAccess[]>();

	public boolean allowIP(String zone, String ip, boolean noRuleNoAccess) {
		IPAccess[] rules = zoneRules == null ? null : zoneRules.get(zone);
		if (rules == null || rules.length == 0)
			return !noRuleNoAccess;
		byte[] addr;
		try {
			addr = InetAddress.getByName(ip).getAddress();
		} catch (UnknownHostException e) {
			return false;
		}
		for (IPAccess rule : rules) {
			if (rule.range != null && rule.range.hasIp(addr))
				return rule.allow;
		}
		return !noRuleNoAccess;
	}
}
