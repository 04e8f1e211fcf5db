package com.privitra.proxy;

public class EnvArg {

	public String name;
	public String value;
	/**
	 * Only HEADER arguments named with AUTH_PREFIX take part in authorization; other HEADER
	 * arguments are copied as plain request headers.
	 */
	public Location location;   //value from where
	/*
	 * authorization(name Authorization.#Scheme#.#definition#):
	 *    #Scheme# :
	 *        "Basic" or "NTLM".
	 *    #definition#:
	 *        "user", "password"
	 *  e.g.:  Authorization.NTLM.user=admin
	 *         Authorization.NTLM.password=P@ssword
	 */
	public static final String AUTH_PREFIX = "Authorization.";
	public static final String AUTH_BASIC_PREFIX = "Authorization.Basic.";
	public static final String AUTH_NTLM_PREFIX = "Authorization.NTLM.";

	public enum Location {
		POST, HEADER;
	}

	@Override
	public String toString() {
		// Prints the value too, so a password argument appears in plain text wherever this string
		// is logged.
		return "EnvArg{" + "name='" + name + '\'' + ", value='" + value + '\'' + ", location=" + location + '}';
	}

}
