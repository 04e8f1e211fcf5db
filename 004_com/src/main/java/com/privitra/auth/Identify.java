/*
 * Declares one boolean check over a hash, username, two dates, IV and algorithm.
 */
package com.privitra.auth;

import java.util.Date;

public interface Identify {
	boolean identify(String hash, String username, Date t, Date t1, byte[] iv, String algorithm);
}
