/*
 * Performs one side of a Diffie-Hellman exchange through the Java security providers: from the
 * peer's public value y and group parameters p and g, it generates a local key pair in the same
 * group, derives the shared secret and returns it with the local keys encoded as fixed-length byte
 * arrays. It also offers an MD5 digest helper and raw AES encryption in ECB mode without padding.
 * Provider and key failures are printed and rethrown as IOException, so callers handle one
 * exception type.
 */
package com.privitra;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeyExchange 
{
	public KeyExchangeResult exchangeResult = null;
	
	public KeyExchange()
	{
	}
	
	/**
	 * Carries the local public and private values, each sized by the caller's numBits argument,
	 * plus the shared secret exactly as the key agreement returns it; auxiliaryKey is not filled
	 * in here.
	 */
	public static final class KeyExchangeResult
	{
		public byte[] publicKey;
		byte[] privateKey;
		byte[] sharedSecret;
		public byte[] auxiliaryKey;

		private KeyExchangeResult()
		{
		}
	}
	
	static String[] strings;
	
	static KeyExchangeResult generateKeyExchange(final BigInteger p, final BigInteger g, final BigInteger y, final int numBits) throws IOException 
	{
		final KeyPairGenerator keygen;
		final KeyAgreement myKeyAgree;
		final KeyFactory keyFactory;
		try 
		{
			keygen = KeyPairGenerator.getInstance("DH");
			myKeyAgree = KeyAgreement.getInstance("DH");
			keyFactory = KeyFactory.getInstance("DH");
		} 
		catch (final NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
			throw new IOException("No sucn algorithm: (Diffie-Hellman)");
		}
		try 
		{
			final DHPublicKey theirPublicKey = (DHPublicKey) keyFactory.generatePublic(new DHPublicKeySpec(y, p, g));
			final DHParameterSpec dhSpec = new DHParameterSpec(p, g);
			// The local key pair is built on the same p and g as the peer's key so the agreement
			// can combine the two.
			keygen.initialize(dhSpec);
			final KeyPair keypair = keygen.generateKeyPair();
			myKeyAgree.init(keypair.getPrivate());
			myKeyAgree.doPhase(theirPublicKey, true);
			final KeyExchangeResult result = new KeyExchangeResult();
			result.publicKey = keyToBytes(keypair.getPublic(), numBits);
			result.privateKey = keyToBytes(keypair.getPrivate(), numBits);
			result.sharedSecret = myKeyAgree.generateSecret();
			return result;
		} 
		catch (final GeneralSecurityException e) 
		{
			e.printStackTrace();
			throw new IOException(e);
		}
	}
	
	private static byte[] keyToBytes(final Key myKey, final int numBits) throws IOException 
	{
		if (myKey == null) 
		{
			throw new IOException("key is null)");
		}
		if (myKey instanceof DHPublicKey) 
		{
			return toFixedLengthBytes(((DHPublicKey) myKey).getY(), numBits);
		} 
		else if (myKey instanceof DHPrivateKey) 
		{
			return toFixedLengthBytes(((DHPrivateKey) myKey).getX(), numBits);
		}
		throw new IOException("key " + myKey.getClass().getSimpleName() + " to bytes");
	}

	/**
	 * Keeps the low-order numBits bytes when the two's-complement encoding is longer, as with the
	 * leading sign byte toByteArray adds when the top bit is set, and left-pads with zeros when
	 * shorter; e.g. numBits 4 and value 0x01FF give 00 00 01 FF.
	 */
	private static byte[] toFixedLengthBytes(final BigInteger numBI, final int numBits) 
	{
		final byte[] all = numBI.toByteArray();
		
		if (all.length > numBits) 
		{
			final byte[] md5 = new byte[numBits];
			System.arraycopy(all, all.length - numBits, md5, 0, numBits);
			return md5;
		} 
		else if (all.length < numBits) 
		{
			final byte[] md5 = new byte[numBits];
			System.arraycopy(all, 0, md5, numBits - all.length, all.length);
			return md5;
		} 
		else 
		{
			return all;
		}
	}

	static byte[] md5(final byte[] data) throws IOException 
	{
		try
		{
			MessageDigest md5;
			md5 = MessageDigest.getInstance("MD5");
			md5.update(data);
			return md5.digest();
		} 
		catch (final NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			throw new IOException("No such alogrithm: MD5");
		}
	}

	public static byte[] aesEncryptEcb(final byte[] params, final byte[] data) throws IOException 
	{
		try 
		{
			final SecretKeySpec aesKey = new SecretKeySpec(params, "AES");
			// With NoPadding, data must be a whole number of 16-byte blocks and params a valid AES
			// key length, or the provider error surfaces as IOException.
			final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey);

			return cipher.doFinal(data);
		} 
		catch (final GeneralSecurityException e) 
		{
			e.printStackTrace();
			throw new IOException(e);
		}
	}
}
