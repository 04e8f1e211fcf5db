/*
 * Computes a SHA-512 digest of the given text prefixed with a fixed key string and encoded as
 * UTF-8.
 */
package com.privitra.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthUtils
{

	private static final Logger logger = Logger.getLogger("AuthUtils");

	public final static byte[] getHash(String params) throws NoSuchAlgorithmException
	{
		String str = "Spark Secret Key " + params;
		MessageDigest message = MessageDigest.getInstance("SHA-512");
		byte[] byteHash;

		byteHash = null;
		try
		{
			// Every Java platform must support UTF-8, so this catch, which would leave the result
			// null, is not expected to run.
			byteHash = message.digest(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e)
		{
			logger.log(Level.SEVERE, "User name hash", e);
		}
		return byteHash;

	}
}
