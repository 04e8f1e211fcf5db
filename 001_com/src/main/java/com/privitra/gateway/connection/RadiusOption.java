/*
 * Holds RADIUS connection settings and builds them from a data source's string property map; each
 * numeric or flag setting keeps its field default when its key is absent. The string constants are
 * the property names that fromSource reads.
 */
package com.privitra.gateway.connection;

import java.util.Map;

public class RadiusOption implements Cloneable{
	public String sharedSecret;
	public String authProtocol="pap";
	public int authPort = 1812;
	public int acctPort = 1813;
	public boolean requireOTP = false;
	public int timeout = 6000;
	public int retryCount=3;
	private static final String AUTH_PORT="authenticationPort";
	private static final String ACCOUNTING_PORT ="accountingPort";
	public static final String SHARED_SECRET = "sharedSecret";
	private static final String AUTH_PROTOCOL="authProtocol";
	private static final String TIME_OUT ="timeout";
	private static final String RETRY_COUNT="retryCount";
	private static final String REQUIRE_OTP ="requireOTP";
	/**
	 * Shallow Object.clone copy; all fields are primitives or Strings, so the copy can be changed
	 * without affecting the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	public static RadiusOption fromSource(DataSource source)
	{
		RadiusOption result = new RadiusOption();
		Map<String, String> properties = source.properties;
		result.sharedSecret = properties.get(SHARED_SECRET);
		result.authProtocol = properties.get(AUTH_PROTOCOL);
		String tmp = properties.get(AUTH_PORT);
		if(tmp!=null)
			result.authPort = Integer.parseInt(tmp);
		tmp = properties.get(ACCOUNTING_PORT);
		if(tmp!=null)
			result.acctPort = Integer.parseInt(tmp);
		tmp = properties.get(TIME_OUT);
		if(tmp!=null)
			result.timeout = Integer.parseInt(tmp, 10);
		tmp = properties.get(RETRY_COUNT);
		if(tmp!=null)
			result.retryCount = Integer.parseInt(tmp, 10);
		tmp = properties.get(REQUIRE_OTP);
		if(tmp!=null)
			result.requireOTP = Boolean.parseBoolean(tmp);
		return result;
	}
}
