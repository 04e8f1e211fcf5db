package com.privitra.gateway.client;

import com.google.zxing.WriterException;
import com.privitra.HtmlToRtf;
import com.privitra.gateway.Config;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Two factor authentication key of a user, stored in the client store.
 *
 */
public class TwoFactorAuth {
	public static int STATUS_NONE=0;
	public static int STATUS_DISABLED=1;
	public static int STATUS_ENABLED=2;

	/**
	 * is 2fa enabled for this user
	 */
	public boolean enabled;

	/**
	 * Totp secret key, binary
	 */
	public byte[] secret;

	/**
	 * Store key this record was found or created under. getTwoFactorAuth and createIfAbsent set
	 * it, and setTwoFA writes back under it so an update replaces the same entry. It is transient,
	 * so serializers that honour the keyword leave it out.
	 */
	transient public byte[] digest;

	private static final Logger logger = Logger.getLogger(TwoFactorAuth.class.getSimpleName());

	/**
	 * @param secret
	 *            secret key, 20 bytes
	 * @param enabled
	 *            is 2fa enabled for this user
	 */
	public TwoFactorAuth(byte[] secret, boolean enabled) {
		this.secret = secret;
		this.enabled = enabled;
	}

	/**
	 * @return enabled flag followed by the 20 byte secret
	 */
	public byte[] toBytes() {
		// Layout is byte 0 for the enabled flag and bytes 1 to 20 for the secret. A secret shorter
		// than 20 bytes makes arraycopy throw, and bytes past 20 are dropped.
		byte[] bytes = new byte[21];
		bytes[0] = enabled ? (byte) 1 : (byte) 0;
		System.arraycopy(secret, 0, bytes, 1, 20);
		return bytes;
	}

	/**
	 * @param bytes
	 * @return null when bytes is not 21 bytes long
	 */
	public static TwoFactorAuth fromBytes(byte[] bytes) {
		if (bytes == null || bytes.length != 21) {
			return null;
		}

		byte[] skey = new byte[20];
		System.arraycopy(bytes, 1, skey, 0, 20);

		// Only a flag byte of exactly 1 means enabled; 0, 2 or any other value reads as disabled.
		boolean enabled = bytes[0] == 1;
		return new TwoFactorAuth(skey, enabled);
	}

	/**
	 * get user name hash.
	 * 
	 * @throws NoSuchAlgorithmException
	 */
	private final static byte[] getHash(String userName) throws NoSuchAlgorithmException {
		// sha 512
		String toHash = "Spark Secret Key " + userName;
		// The store key is the 64 byte SHA-512 of a fixed prefix plus the user name. Case matters,
		// so "Bob" and "bob" give different keys.
		MessageDigest digest = MessageDigest.getInstance("SHA-512");
		byte[] digestBytes = null;
		try {
			digestBytes = digest.digest(toHash.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// should be impossible
			logger.log(Level.SEVERE, "User name hash", e);
		}

		return digestBytes;
	}

	/**
	 * getQRCode to setup 2fa.
	 * 
	 * @param userName
	 * @param height
	 * @param width
	 * @param comment
	 *            the label of the QRCode
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws WriterException
	 * @throws IOException
	 */
	public static byte[] get2FAQRPng(String userName, int height, int width, String comment) throws NoSuchAlgorithmException,
	        WriterException, IOException {
		// When getTwoFA() is 0, null is returned and no key is looked up or created.
		if (Config.getInstance().getTwoFA() == 0) {
			return null;
		}

		// On first use this creates a new disabled key and commits it, so asking for a QR code
		// writes to the store.
		TwoFactorAuth skey = createIfAbsent(userName);
		String base32Key = HtmlToRtf.base32Encode(skey.secret);
		String otpAuth = HtmlToRtf.buildOtpAuthUri(base32Key, userName, comment);
		return HtmlToRtf.encodeQrPng(otpAuth, width, height);
	}

	/**
	 * getTwoFactorAuth
	 * 
	 * @param userName
	 * @return 2fa key for this user or null when not exist;
	 */
	public static TwoFactorAuth getTwoFactorAuth(String userName) throws NoSuchAlgorithmException {
		if (Config.getInstance().getTwoFA() == 0) {
			return null;
		}

		ClientStore cstore = ClientStore.getInstance();
		byte[] digest = getHash(userName);

		TwoFactorAuth ret = cstore.get(digest);
		// Lookup order is the exact name first, then the lower-cased name. digest ends up as the
		// key that was tried last.
		String userNameLower = userName.toLowerCase();
		/*
		 * not found with the given name, retry with the lower case name.
		 */
		if (ret == null && !userNameLower.equals(userName)) {
			digest = getHash(userNameLower);
			ret = cstore.get(digest);
		}
		if (ret != null) {
			// Remembers which key matched, so a later put goes to the existing entry instead of
			// creating a second one.
			ret.digest = digest;
		}

		return ret;
	}

	/**
	 * Returns STATUS_NONE both when no key exists and when getTwoFA() is 0. A missing SHA-512
	 * provider becomes an unchecked exception.
	 */
	public static int getStaus(String userName){
		TwoFactorAuth tfa;
		try {
			tfa = getTwoFactorAuth(userName);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		if(tfa==null)
			return STATUS_NONE;
		if(tfa.enabled)
			return STATUS_ENABLED;
		return STATUS_DISABLED;
	}

	/** 
	 * 
	 * @param userName
	 * @param close close the store after delete
	 */
	public static boolean delete(String userName, boolean close) throws NoSuchAlgorithmException{
		ClientStore store=ClientStore.getInstance();
		// Deletes the exact-case key, falling back to lower case like the lookup.
		byte[] deleted=store.delete(getHash(userName));
		if(deleted==null && !userName.toLowerCase().equals(userName))
			deleted=store.delete(getHash(userName.toLowerCase()));
		// Commits only when an entry was removed; close still runs when nothing was deleted.
		if(deleted!=null)
			store.commit();
		if(close)
			store.close();
		if(deleted!=null)
			return true;
		return false;
	}

	/**
	 * @param userName
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static TwoFactorAuth createIfAbsent(String userName) throws NoSuchAlgorithmException {
		TwoFactorAuth ret = getTwoFactorAuth(userName);
		if (ret == null) {
			ClientStore cstore = ClientStore.getInstance();
			SecureRandom rng = new SecureRandom();
			byte[] secretKey = new byte[20];
			rng.nextBytes(secretKey);

			// New keys are always stored under the lower-case name, so the lower-case fallback in
			// getTwoFactorAuth finds them for any casing of the name.
			byte[] digest = getHash(userName.toLowerCase());
			ret = new TwoFactorAuth(secretKey, false);
			ret.digest = digest;
			cstore.put(digest, ret);
			cstore.commit();

			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("created skey " + Arrays.toString(digest) + " for " + userName);
			}
		}
		return ret;
	}

	/**
	 * enable or disable 2fa.
	 * 
	 * @param userName
	 * @param enabled
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static boolean setTwoFA(String userName, boolean enabled, String code) throws NoSuchAlgorithmException {
		TwoFactorAuth skey = getTwoFactorAuth(userName);
		if (skey == null) {
			return false;
		}

		// The code must equal the current TOTP value exactly. On a match true is returned, but the
		// store is written only when the flag actually changes.
		String expectedCode = HtmlToRtf.totpNow(skey.secret);
		logger.fine("setTwoFa, enable:" + enabled + " code:" + code);
		if (expectedCode.equals(code)) {
			if (skey.enabled != enabled) {
				skey.enabled = enabled;
				ClientStore store = ClientStore.getInstance();
				store.put(skey.digest, skey);
				store.commit();
				logger.fine("setTwoFa sucess");
			}
			return true;
		} else {
			logger.warning("setTwoFa, code mismatch, actual:" + code);
		}

		return false;
	}
}
