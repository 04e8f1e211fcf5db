/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. Text becomes UTF-16LE
 * bytes before encryption, and the result is returned as Base64; decryption reverses each step in
 * the opposite order. The overloads take a key as raw bytes, as Base64 text, or no key (the class
 * default), and each one ends in the byte-array variant. Every call builds a fresh Cipher but uses
 * the one static IV spec, so encrypt and decrypt only round-trip when they share it.
 */
package com.privitra.tools;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

	/**
	 * Sixteen bytes, the AES block size, which is the IV length CBC mode requires.
	 */
	private final static byte[] ivBytes = new byte[] { 0x41, 0x3B, 0x40, 0x23, 0x24, 0x25, 0x58, 0x53, 0x64, 0x64, 0x66,
			0x6B, 0x32, 0x66, 0x33, 0x67 };

	private static final IvParameterSpec params = new IvParameterSpec(ivBytes);

	/**
	 * Sixteen bytes, so this default works as an AES-128 key.
	 */
	private final static byte[] DEFAULT_KEY = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * The decoded key length must be one AES accepts (for example 16 bytes); otherwise cipher.init
	 * throws InvalidKeyException.
	 */
	public static String encrypt(String text, String keyBase64) throws InvalidKeyException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		byte[] key = Base64.decode(keyBase64);
		return encrypt(text, key);
	}

	public static String encrypt(String text, byte[] key) throws InvalidKeyException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException {
		// Null input yields null rather than an exception. PKCS5 always adds padding, so the
		// ciphertext is (n / 16 + 1) * 16 bytes: an empty string gives 16 bytes, and "abc" (6
		// bytes) also gives 16.
		if (text == null) {
			return null;
		}

		Cipher cipher;
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

		cipher.init(Cipher.ENCRYPT_MODE, keySpec, params);

		// UTF-16LE writes two bytes per BMP character and no byte-order mark; decrypt must decode
		// with the same charset.
		byte[] textBytes = text.getBytes("UTF-16LE");
		byte[] encrypted = cipher.doFinal(textBytes);

		String base64 = Base64.encode(encrypted);

		return base64;
	}

	public static String encrypt(String text) throws InvalidKeyException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException {
		return encrypt(text, DEFAULT_KEY);
	}

	public static String decrypt(String text, String keyBase64) throws InvalidKeyException,
			InvalidAlgorithmParameterException, UnsupportedEncodingException, IllegalBlockSizeException,
			BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
		byte[] key = Base64.decode(keyBase64);
		return decrypt(text, key);
	}

	public static String decrypt(String text) throws InvalidKeyException, InvalidAlgorithmParameterException,
			UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		return decrypt(text, DEFAULT_KEY);
	}

	public static String decrypt(String text, byte[] key) throws InvalidKeyException,
			InvalidAlgorithmParameterException, UnsupportedEncodingException, IllegalBlockSizeException,
			BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
		if (text == null) {
			return null;
		}

		Cipher cipher;
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

		cipher.init(Cipher.DECRYPT_MODE, keySpec, params);

		// Ciphertext whose decoded length is not a multiple of 16 makes doFinal throw
		// IllegalBlockSizeException; a wrong key typically fails the padding check with
		// BadPaddingException.
		byte[] textBytes = Base64.decode(text);
		byte[] decrypted = cipher.doFinal(textBytes);

		String output = new String(decrypted, "UTF-16LE");

		return output;
	}

	/**
	 * Round-trip self-check; the assert only runs when assertions are enabled with -ea.
	 */
	public static void main(String[] argv) {
		String test = "we are trying to do the best!";
		String crypt = null;
		try {
			crypt = AES.encrypt(test, DEFAULT_KEY);
			test = AES.decrypt(crypt, DEFAULT_KEY);

			assert test.equals("we are trying to do the best!");

		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
}
