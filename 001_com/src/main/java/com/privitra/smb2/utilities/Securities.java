package com.privitra.smb2.utilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Gets the digests, MACs and ciphers that NTLM and SMB2 signing need; MD4 and RC4 come from
 * Bouncy Castle when the JDK has none.
 */
public final class Securities {

	static {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private Securities() {
	}

	public static MessageDigest getMD4MessageDigest(String algorithm) throws NoSuchAlgorithmException {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			return MessageDigest.getInstance(algorithm, Security.getProvider(BouncyCastleProvider.PROVIDER_NAME));
		}
	}

	public static Mac getMD5Mac(String algorithm) throws NoSuchAlgorithmException {
		return Mac.getInstance(algorithm);
	}

	public static Cipher getRC4Cipher(String algorithm) {
		try {
			try {
				return Cipher.getInstance(algorithm);
			} catch (NoSuchAlgorithmException e) {
				return Cipher.getInstance(algorithm, Security.getProvider(BouncyCastleProvider.PROVIDER_NAME));
			}
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new SecurityException(e);
		}
	}
}
