/*
 * Holds Diffie-Hellman group values and keys as plain longs, plus a static modular power and a
 * big-endian long-to-bytes helper.
 */
package com.privitra;

public final class DiffieHellman 
{
	// Generator and modulus
	public long generator = 0;
	public long modulus = 0;
	public long limit = Integer.MAX_VALUE;

	public long privateKey = 0;
	public long publicKey = 0;
	public long sharedSecret = 0;

	public DiffieHellman() 
	{
	}

	public DiffieHellman(final long mod, final long gen) throws Exception 
	{
		if (mod < this.limit && gen < this.limit) 
		{
			this.modulus = mod;
			this.generator = gen;
		} 
		else 
		{
			throw new Exception("Modulus or generator too large.");
		}
	}

	/**
	 * Scans all 64 exponent bits from the top, squaring each step and multiplying by base on a set
	 * bit; e.g. 3^5 mod 7: leading zeros keep 1, then bits 1, 0, 1 give 3, 2, 5.
	 */
	public static long modPow(final long base, long exponent,final long modulus) 
	{
		long tmp = 1;
		for (int i = 0; i < 64; i++) 
		{
			tmp = (tmp * tmp) % modulus;
			if ((exponent & 0x8000000000000000L) != 0) 
			{
				tmp = (tmp * base) % modulus;
			}
			exponent = (exponent << 1);
		}
		return tmp;
	}

	public static byte[] longToBytes(final long l) 
	{
		final byte[] result = new byte[8];

		for (int i = 0; i < 8; i++) 
		{
			result[i] = (byte) ((l >> ((8 - i - 1) * 8)) & 0xFF);
		}
		return result;
	}
}
